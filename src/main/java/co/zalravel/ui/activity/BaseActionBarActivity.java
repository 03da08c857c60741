/*
 * Wraps each subclass screen in a shared frame of a custom action bar above a content area.
 * onCreate installs the base layout, and the overridden setContentView calls then place the
 * subclass layout inside that content area instead of replacing the whole window. Subclasses drive
 * the bar through the protected setters, which forward to the ActionBar component. In debug
 * builds, or when the force_dev preference is set, setDevMenuVisible adds a menu that picks which
 * API servers the app uses. That choice is stored both in preferences and on the application
 * object.
 */
package co.zalravel.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ActionBar;

public abstract class BaseActionBarActivity extends BaseFragmentActivity {
    /**
     * Container that receives every subclass layout; it stays null until initLayout runs, so
     * subclasses must call super.onCreate before setting their content.
     */
    private RelativeLayout contentView;
    private ActionBar actionBar;
    /**
     * Optional field registered by subclasses through setInputField; the back button hides the
     * soft keyboard for it before closing the screen.
     */
    private EditText inputField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    /**
     * 레이아웃 설정
     */
    private void initLayout() {
        // Calls the superclass version directly, because this class overrides setContentView to
        // add into contentView, which does not exist yet at this point.
        super.setContentView(R.layout.activity_common_base);

        contentView = findViewById(R.id.content_view);

        actionBar = findViewById(R.id.action_bar);
        // The back button closes the screen through the overridden finish, so no close animation
        // plays.
        actionBar.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputField!=null) {
                    AppUtils.hideKeyboard(inputField);
                }
                finish();
            }
        });
    }

    @Override
    public void setContentView(View view) {
        // Adds rather than replaces, so calling this twice leaves both views stacked in the
        // content area.
        contentView.addView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates against contentView with attachToRoot false so the layout keeps its
        // RelativeLayout parameters, then attaches it exactly once through setContentView(View).
        View v = LayoutInflater.from(this).inflate(layoutResID, contentView, false);
        setContentView(v);
    }

    protected void setInputField(EditText editText) {
        this.inputField = editText;
    }

    /**
     * 개발 빌드이거나 강제 개발 모드일 때 액션바에 서버 선택 메뉴를 보여준다.
     */
    protected void setDevMenuVisible(boolean isBuild) {
        // Both conditions are needed: isBuild from the caller, and either a debug build or the
        // force_dev preference; otherwise the developer action is turned off with a null listener.
        if (isBuild && (BridgeApplication.getInstance().isDebugBuild() || SpUtils.getBoolean2("force_dev"))) {
            actionBar.setDeveloperAction(true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick (View v){
                            final String[] simpleList = {"DEV", "REAL", "REAL US", "Custom"};

                            boolean isDev = SpUtils.getBoolean2("admin_dev");
                            boolean isReal = SpUtils.getBoolean2("admin_real_us");

                            // Preselects the stored choice: admin_real_us true gives 2 (REAL US)
                            // whatever admin_dev holds; otherwise admin_dev true gives 0 (DEV) and
                            // false gives 1 (REAL). Custom (3) is never preselected, so after
                            // choosing it the list reopens on one of the first three.
                            int pos = 0;
                            if (!isReal) {
                                pos = isDev ? 0 : 1;
                            } else {
                                pos = 2;
                            }

                            AlertDialog.Builder popupAlert = new AlertDialog.Builder(BaseActionBarActivity.this);
                            popupAlert.setTitle("Developer mode");
                            popupAlert.setSingleChoiceItems(simpleList, pos, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog,int position){
                                    final BridgeApplication application = BridgeApplication.getInstance();
                                    // Each fixed choice writes both flags so the preselection
                                    // above finds one clear state, then sets api_server and
                                    // api_search_server on the application object and shows the
                                    // chosen name.
                                    if (position == 0) {
                                        SpUtils.putBoolean2("admin_dev", true);
                                        SpUtils.putBoolean2("admin_real_us", false);
                                        application.putValue("api_server", application.getString(R.string.api_server_dev));
                                        application.putValue("api_search_server", "dev.search.service.example");

                                        AppUtils.showDebugInfo(BaseActionBarActivity.this, simpleList[position]);
                                    } else if (position == 1) {
                                        SpUtils.putBoolean2("admin_dev", false);
                                        SpUtils.putBoolean2("admin_real_us", false);

                                        // A stored nearest_api_server takes priority over the
                                        // default string resource; REAL US reads the same key but
                                        // falls back to the US server resource instead.
                                        application.putValue("api_server", SpUtils.getStringOrDefault("nearest_api_server", getResources().getString(R.string.api_server)));

                                        application.putValue("api_search_server", getResources().getString(R.string.api_search_server));

                                        AppUtils.showDebugInfo(BaseActionBarActivity.this, simpleList[position]);
                                    } else if (position == 2) {
                                        SpUtils.putBoolean2("admin_dev", false);
                                        SpUtils.putBoolean2("admin_real_us", true);

                                        application.putValue("api_server", SpUtils.getStringOrDefault("nearest_api_server", getResources().getString(R.string.api_server_us)));

                                        application.putValue("api_search_server", getResources().getString(R.string.api_search_server));

                                        AppUtils.showDebugInfo(BaseActionBarActivity.this, simpleList[position]);
                                    } else {
                                        // Custom writes no flags or server values here; the server
                                        // entry is left to the helper dialog.
                                        DialogHelper.showSecretServerDialog(BaseActionBarActivity.this);
                                    }

                                    // Closes the picker after any choice, including Custom, so the
                                    // helper dialog is left on screen by itself.
                                    dialog.dismiss();
                                }
                            });
                            popupAlert.show();
                        }
                    });
        } else {
            actionBar.setDeveloperAction(false, null);
        }
    }

    /**
     * 컨텐트뷰를 보여주거나 감출수 있다.
     */
    protected void setContentVisible(boolean visible) {
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 액션바를 보여주거나 감출수 있다.
     */
    protected void setActionBarVisible(boolean visible) {
        if (visible) {
            actionBar.setVisibility(View.VISIBLE);

        } else {
            actionBar.setVisibility(View.GONE);
        }
    }

    /**
     * 액션바의 타이틀을 설정한다.
     *
     * @param title 텍스트
     */
    protected void setActionBarTitle(CharSequence title) {
        actionBar.setTitleFor(title, ActionBar.STANDARD_TITLE);
    }

    protected void setActionBarSubtitle(CharSequence title, String what) {
        actionBar.setTitleFor(title, what);
    }

    protected void setActionBarTitleColor(int color) {
        actionBar.setTitleColor(color);
    }

    protected void setActionButton(View.OnClickListener clickListener, String title) {
        actionBar.setTitleClickListener(clickListener, title);
    }

    protected void setActionBarBackground(int color) {
        actionBar.setBackgroundResource(color);
    }

    /**
     * 액션바를 보여주거나 감출수 있다.
     */
    protected void setActionBarShown(boolean flag) {
        actionBar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * 액션바의 Back button을 가능하게 하거나 불가능하게 할수 있다.
     */
    protected void setBackButtonEnabled(boolean flag) {
        // Disabling also clears the click listener; enabling again only restores visibility and
        // does not reinstall the finish listener set in initLayout.
        actionBar.setBackButtonVisibility(flag ? true : false);
        if (!flag) {
            actionBar.setBackButton(null);
        }
    }

    protected void setActionIcon(int imageResId, View.OnClickListener clickListener) {
        actionBar.addImageButton(imageResId, clickListener);
    }

    protected void setActionText(CharSequence text, View.OnClickListener clickListener) {
        actionBar.addTextButton(text, clickListener);
    }

    protected void setActionBarTitleResource(int resId){
        // Passes the value on to the bar's removeButtonAt; no title is changed.
        actionBar.removeButtonAt(resId);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both the enter and exit animation resources, so the screen closes without a
        // transition, whether from the back button or a subclass call.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
