/*
 * Runs a three-page tabbed screen with pages for ruby tips, the tutor profile and the credit FAQ,
 * which the user can swipe between or pick from three header tabs. Header clicks and page swipes
 * both go through selectTab, which restyles the headers, shows one underline and moves the pager,
 * so the two stay in step. The intent extra "to" can open the screen on the tip or profile page.
 * On each resume it fetches the tutor record, stores status, group, credit and PayPal email in
 * preferences, and posts bus events so other listeners see the new values.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.PaypalInfoEnteredEvent;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.chat.ChatApi;
import co.zalravel.data.model.IsTutor;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.CreditFaqFragment;
import co.zalravel.ui.fragment.RubyTipFragment;
import co.zalravel.ui.fragment.TutorProfileFragment;
import co.zalravel.ui.widget.CustomViewPager;

/**
 * Summary:<br>
 *     크레딧 선물과 튜터 등록을 수행하는 Acivity<br>
 */
public class TutorActivity extends BaseActionBarActivity {
    private static final String TAG = TutorActivity.class.getSimpleName();
    private        TutorPagerAdapter  pagerAdapter;
    private        CustomViewPager viewPager;
    /**
     * Static reference that onCreate sets to the most recently created instance of this activity.
     */
    private static TutorActivity   instance;
    private        TextView        tipText, tutorText, faqText;
    private        RelativeLayout  rubyTipLayout;
    private        RelativeLayout  tutorProfileLayout;
    private        RelativeLayout  faqLayout;
    private        View            baseLine1;
    private        View            baseLine2;
    private        View            baseLine3;
    /**
     * Credit from the latest confirmTutor response; stays 0 until a response with a non-null row
     * arrives.
     */
    private        float           credit;

    /**
     * Static, so it is fetched once when the class is first loaded, not once per activity.
     */
    public static final BridgeApplication application = BridgeApplication.getInstance();

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {

        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_tutor );
        setActionBarTitle ( getString ( R.string.chat_credit ) );
        // Requests the app tracker from the application; the returned value is not kept.
        application.getTracker ( BridgeApplication.TrackerId.APP_TRACKER );

        // Set before initViews, so the reference exists even if a later step in initViews throws.
        instance = this;
        initViews ();
    }


    /**
     * The order matters: the pager and its adapter are set up before the intent extra is read,
     * because selectTab does nothing while viewPager is still null.
     */
    private void initViews () {

        tipText = ( TextView ) findViewById ( R.id.tip_txt );
        tutorText = ( TextView ) findViewById ( R.id.tutor_txt );
        faqText = ( TextView ) findViewById ( R.id.faq_txt );
        rubyTipLayout = ( RelativeLayout ) findViewById ( R.id.ruby_tip );
        tutorProfileLayout = ( RelativeLayout ) findViewById ( R.id.tutor_profile );
        faqLayout = ( RelativeLayout ) findViewById ( R.id.faq_layout );

        // Each header passes one of the three keys "tip", "profile" or "FAQ"; selectTab compares
        // them with case-sensitive equals, so "faq" would match nothing.
        tutorProfileLayout.setOnClickListener ( new View.OnClickListener () {

            @Override
            public void onClick ( View v ) {

                selectTab ( "profile" );
            }
        } );

        rubyTipLayout.setOnClickListener ( new View.OnClickListener () {

            @Override
            public void onClick ( View v ) {

                selectTab ( "tip" );
            }
        } );

        faqLayout.setOnClickListener ( new View.OnClickListener () {

            @Override
            public void onClick ( View v ) {

                selectTab ( "FAQ" );
            }
        } );

        baseLine1 = findViewById ( R.id.base_line1 );
        baseLine2 = findViewById ( R.id.base_line2 );
        baseLine3 = findViewById ( R.id.base_line3 );
        pagerAdapter = new TutorPagerAdapter ( getSupportFragmentManager () );
        viewPager = ( CustomViewPager ) findViewById ( R.id.tutorViewPager );
        viewPager.setAdapter ( pagerAdapter );
        // Keeps one page on each side of the current one alive, so from the middle page both
        // neighbours stay created.
        viewPager.setOffscreenPageLimit ( 1 );
        viewPager.setPagingEnabled ( true );

        viewPager.setOnPageChangeListener ( new ViewPager.SimpleOnPageChangeListener () {

            @Override
            public void onPageScrolled ( int arg0, float arg1, int arg2 ) {

            }

            @Override
            public void onPageSelected ( int position ) {

                // Positions follow the adapter constants: 0 is RUBY_TIP, 1 is TUTOR_PROFILE and 2
                // is CREDIT_FAQ. With getCount fixed at 3, the default case is never reached by a
                // real page.
                switch ( position ) {
                    case 0:
                        selectTab ( "tip" );
                        break;
                    case 1:
                        selectTab ( "profile" );
                        break;
                    case 2:
                        selectTab ( "FAQ" );
                        break;
                    default:
                        break;
                }
            }
        } );

        // "gift" opens the tip page and "tutor" opens the profile page. Any other value, or no
        // extra, skips selectTab, so the pager stays on page 0 and the headers keep the colours
        // set in the layout.
        Intent intent = getIntent ();

        if ( intent != null ) {
            if ( "gift".equals ( intent.getStringExtra ( "to" ) ) ) {
                selectTab ( "tip" );
            }


            else if ( "tutor".equals ( intent.getStringExtra ( "to" ) ) ) {
                selectTab ( "profile" );
            }
        }
    }


    /**
     * The chosen tab gets the bridge_bar_free text colour, a white background and a visible
     * underline; the other two get the disabled colour, transparent_20 and hidden underlines. A
     * key other than the three leaves every view and the pager unchanged.
     */
    private void selectTab ( String tab ) {

        if ( viewPager != null ) {
            if ( tab.equals ( "tip" ) ) {
                tipText.setTextColor ( getResources ().getColor ( R.color.bridge_bar_free ) );
                tutorText.setTextColor ( getResources ().getColor ( R.color.disabled ) );
                faqText.setTextColor ( getResources ().getColor ( R.color.disabled ) );
                rubyTipLayout.setBackgroundColor ( getResources ().getColor ( R.color.white ) );
                tutorProfileLayout.setBackgroundColor ( getResources ().getColor ( R.color.transparent_20 ) );
                faqLayout.setBackgroundColor ( getResources ().getColor ( R.color.transparent_20 ) );
                // When a swipe triggered this call, the pager is already on this item, so only the
                // header styling changes.
                viewPager.setCurrentItem ( pagerAdapter.RUBY_TIP );
                baseLine1.setVisibility ( View.VISIBLE );
                baseLine2.setVisibility ( View.GONE );
                baseLine3.setVisibility ( View.GONE );
            }


            else if ( tab.equals ( "profile" ) ) {
                tipText.setTextColor ( getResources ().getColor ( R.color.disabled ) );
                tutorText.setTextColor ( getResources ().getColor ( R.color.bridge_bar_free ) );
                faqText.setTextColor ( getResources ().getColor ( R.color.disabled ) );
                rubyTipLayout.setBackgroundColor ( getResources ().getColor ( R.color.transparent_20 ) );
                tutorProfileLayout.setBackgroundColor ( getResources ().getColor ( R.color.white ) );
                faqLayout.setBackgroundColor ( getResources ().getColor ( R.color.transparent_20 ) );
                viewPager.setCurrentItem ( pagerAdapter.TUTOR_PROFILE );
                baseLine1.setVisibility ( View.GONE );
                baseLine2.setVisibility ( View.VISIBLE );
                baseLine3.setVisibility ( View.GONE );
            }


            else if ( tab.equals ( "FAQ" ) ) {
                tipText.setTextColor ( getResources ().getColor ( R.color.disabled ) );
                tutorText.setTextColor ( getResources ().getColor ( R.color.disabled ) );
                faqText.setTextColor ( getResources ().getColor ( R.color.bridge_bar_free ) );
                rubyTipLayout.setBackgroundColor ( getResources ().getColor ( R.color.transparent_20 ) );
                tutorProfileLayout.setBackgroundColor ( getResources ().getColor ( R.color.transparent_20 ) );
                faqLayout.setBackgroundColor ( getResources ().getColor ( R.color.white ) );
                viewPager.setCurrentItem ( pagerAdapter.CREDIT_FAQ );
                baseLine1.setVisibility ( View.GONE );
                baseLine2.setVisibility ( View.GONE );
                baseLine3.setVisibility ( View.VISIBLE );
            }
        }
    }

    /**
     * Runs on every resume, not only the first, so coming back from another screen refreshes the
     * stored tutor values.
     */
    @Override
    public void onResume () {
        super.onResume ();

        ChatApi.getInstance ().confirmTutor ( new BaseApi2.ErrorListener<IsTutor> () {
            @Override
            public void onResponse ( IsTutor response ) {
                IsTutor.Row row = response.row;
                // If row is null, nothing is stored and no event is posted.
                if ( row != null ) {
                    Log.d ( TAG, "Tutor status: " + row.status );
                    Log.d ( TAG, "Tutor group: " + row.group );
                    Log.d ( TAG, "Tutor credit: " + row.credit );

                    // A null status or group is not written, so the earlier stored value stays.
                    // The TitleSpec below still carries the null.
                    if ( row.status != null )
                        SpUtils.putString2 ( "tutor_status", row.status );

                    if ( row.group != null )
                        SpUtils.putString2 ( "tutor_group", row.group );

                    // Credit is a primitive float, so it is written every time a row arrives, even
                    // when it is 0.
                    SpUtils.putFloat2 ( "tutor_credit", row.credit );
                    credit = row.credit;

                    // A null email leaves the stored email and the entered flag as they were. A
                    // non-null one sets both and tells listeners that PayPal info now exists.
                    if ( row.paypal_email != null ) {
                        SpUtils.putString2 ( "paypal_email", row.paypal_email );
                        SpUtils.putBoolean2 ( "user_paypal_info_entered", true );
                        BusHelper.postOnMainThread ( new PaypalInfoEnteredEvent () );
                    }

                    BusHelper.postOnMainThread ( new TitleSpec ( row.status, row.group, row.credit ) );
                }
            }

            @Override
            public void onError ( int errorStatus, String errorMessage ) {
                // Only logs the error; the stored values and the credit field keep what they held
                // before.
                Log.d ( TAG, errorMessage );
            }
        } );
    }

    /**
     * Serves exactly three pages. The constants are instance fields, so callers read them through
     * pagerAdapter.
     */
    private class TutorPagerAdapter extends FragmentPagerAdapter {
        public final int RUBY_TIP      = 0;
        public final int TUTOR_PROFILE = 1;
        public final int CREDIT_FAQ    = 2;

        private RubyTipFragment     rubyTipFragment;
        private TutorProfileFragment tutorProfileFragment;
        private CreditFaqFragment    creditFaqFragment;


        public TutorPagerAdapter ( FragmentManager fm ) {
            super ( fm );
        }

        /**
         * The first call creates all three fragments at once; later calls return the same objects.
         * A position other than 0 or 1 returns the FAQ fragment, so for example 5 also gives
         * creditFaqFragment.
         */
        @Override
        public Fragment getItem ( int position ) {
            if ( rubyTipFragment == null )
                rubyTipFragment = new RubyTipFragment ();

            if ( tutorProfileFragment == null )
                tutorProfileFragment = new TutorProfileFragment ();

            if ( creditFaqFragment == null )
                creditFaqFragment = new CreditFaqFragment ();

            return position == RUBY_TIP ? rubyTipFragment : position == TUTOR_PROFILE ?
                tutorProfileFragment : creditFaqFragment;
        }

        @Override
        public int getCount () {
            // Must match the three constants and the three cases in onPageSelected.
            return 3;
        }
    }
}
