/*
 * Shows the voice screen as a ViewPager with a single page that holds the fragment returned by
 * VoiceFragment.getInstance. The page sits under an action bar with the voice colour and a centred
 * subtitle. On every resume it shows the voice guide unless the voice_guide preference is false,
 * and a missing preference counts as true.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.fragment.VoiceFragment;
import co.zalravel.voice.VoiceNotifier;

public class VoiceActionbarActivity extends BaseActionBarActivity {
    private VoicePagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 구글 분석
        BridgeApplication app = BridgeApplication.getInstance();
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_pager_defaul);
        setActionBarBackground(R.color.bridge_bar_voice);
        setActionBarSubtitle(getString(R.string.bridge_voice_title), ActionBar.CENTER_TITLE);
        
        initLayout();
    }

    private void initLayout() {
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new VoicePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume rather than only at creation, so a change to the preference takes
        // effect the next time the screen resumes.
        boolean isVoiceGuide = SpUtils.getBooleanOrDefault("voice_guide", true);
        if(isVoiceGuide) {
            VoiceNotifier.showVoiceGuide();
        }
    }
    
    private class VoicePagerAdapter extends FragmentStatePagerAdapter {
        public VoicePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
            // The position is ignored; because getCount returns 1, only position 0 is ever
            // requested.
            return VoiceFragment.getInstance();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
