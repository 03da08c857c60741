// Stand-in for Google Play services' SupportMapFragment (com.google.android.gms.maps, not served by any
// registry): no map is drawn. A plain support-v4 Fragment with an empty view; its GoogleMap keeps the
// markers and camera it is given, and reports itself loaded once the fragment's view is shown.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        final GoogleMap loadedMap = getMap();
        getView().post(new Runnable() {
            @Override
            public void run() {
                loadedMap.onLoaded();
            }
        });
    }

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
