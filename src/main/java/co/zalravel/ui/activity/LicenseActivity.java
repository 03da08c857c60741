/*
 * Builds the open-source license screen when the activity is created. initLayout inflates one row
 * per library from three string resources and appends the rows to a vertical container in a fixed
 * order. createLicenseView does the inflation and fills in the title, website and description
 * text.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.R;

/**
 * LicenseActivity
 * 라이선스액티비티  */

public class LicenseActivity extends BaseActionBarActivity{

    /**
     * Set in initLayout before any row is created, because createLicenseView uses it as the
     * inflation parent.
     */
    private LinearLayout listContainer;


    /**
     * initLayout() 메소드 호출*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
    }

    /**
     * Gson, lame4android등 사용한 라이브러리의 라이선스 행을 목록에 추가한다.
     * */

    private void initLayout() {

        // The content view must be set first, otherwise findViewById cannot find the list
        // container.
        setContentView(R.layout.activity_license);

        setActionBarTitle(getString(R.string.register_intro_agreement_license));

        listContainer = (LinearLayout) findViewById(R.id.list);

        View licenseView;

        // Rows appear in the order they are added here; each extra library needs one more
        // create-and-add pair with its three resource ids.
        licenseView = createLicenseView(R.string.license_gson_title, R.string.license_gson_website, R.string.license_gson_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_lame4android_title, R.string.license_lame4android_website, R.string.license_lame4android_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_liblame_title, R.string.license_liblame_website, R.string.license_liblame_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_libwave_title, R.string.license_libwave_website, R.string.license_libwave_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_libphonenumber_title, R.string.license_libphonenumber_website, R.string.license_libphonenumber_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_otto_title, R.string.license_otto_website, R.string.license_otto_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_sonic_ndk_title, R.string.license_sonic_ndk_website, R.string.license_sonic_ndk_description);
        listContainer.addView(licenseView);

        licenseView = createLicenseView(R.string.license_volley_title, R.string.license_volley_website, R.string.license_volley_description);
        listContainer.addView(licenseView);
    }



    /**
     *  제목, 웹사이트, 설명 문자열 리소스로 라이선스 행 뷰를 만든다.
     *
     *  @return 만든 행 뷰
     */

    private View createLicenseView(int strResTitle, int strResWebsite, int strResDescription) {

        // Passing the container with attachToRoot false gives the row the container's layout
        // params without adding it, so the caller adds it exactly once.
        View view = LayoutInflater.from(this).inflate(R.layout.row_license, listContainer, false);

        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView website = (TextView) view.findViewById(R.id.website);
        final TextView description = (TextView) view.findViewById(R.id.description);

        // setText with an int loads a string resource, so all three arguments must be string
        // resource ids, not plain numbers.
        title.setText(strResTitle);
        website.setText(strResWebsite);
        description.setText(strResDescription);

        return view;
    }
}
