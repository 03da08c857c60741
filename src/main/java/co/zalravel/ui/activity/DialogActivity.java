/*
 * Hosts a family of popup dialogs in one activity and picks which one to show from the
 * "dialogType" string extra in onCreate. Each show method builds its own AlertDialog, or for a
 * forced update sets a layout as the activity's content. Its yes/no or list handlers then write
 * SpUtils flags, launch other activities or post a report, and end the activity. The credit path
 * runs in two steps: loadCreditItems fetches and parses the items into creditLabels, and
 * showCreditChargeDialog then lists them. A receiver registered in onCreate and removed in
 * onDestroy lets any "closeDialog" broadcast finish the activity from outside.
 */
package co.zalravel.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.ApiClient2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallRecord;
import co.zalravel.data.model.CreditItems;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.fragment.SettingsFragment;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity itself shows no content of its own except in the force-update path, so its dimmed
 * window mostly serves as a backdrop for a separate dialog window.
 */
public class DialogActivity extends BaseFragmentActivity {

    public static final String TAG = DialogActivity.class.getSimpleName();
    /**
     * A static field captured when the class is first initialised, so every instance and every
     * anonymous listener below share the same application object.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Filled by loadCreditItems from the server response and read by showCreditChargeDialog, so it
     * is only meaningful after a credit response has arrived.
     */
    private String[] creditLabels;
    /**
     * Created and registered at the end of onCreate and unregistered in onDestroy; both calls must
     * stay paired or the activity leaks the receiver.
     */
    private BroadcastReceiver closeReceiver;
    /**
     * Only showCreditChargeDialog assigns this field; the other dialog methods declare local
     * builders that shadow it.
     */
    AlertDialog.Builder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate");
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        // A window feature has to be requested before any content is added, and the force-update
        // path adds content later through setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fresh LayoutParams replaces the window's attributes, and only the dim flag and an 80%
        // dim amount are set here.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int width = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int height=((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);
        // A missing extra gives null, which matches none of the literal comparisons below and
        // therefore reaches the final fallback dialog.
        String dialogType = getIntent().getStringExtra("dialogType");
        Log.d(TAG, "dialogType : " + dialogType);
        if ("freeCallReview".equals(dialogType)) {
            showFreeCallReviewDialog();
        } else if ("Spam".equals(dialogType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		// For a 1080 by 1920 screen this gives 928 (1080 × 0.86 = 928.8, truncated) by
        		// 1042 (1920 × 0.543 = 1042.56). The attributes are applied again so this size
        		// takes effect.
        		params.width = (int)(width * 0.86);
        		params.height = (int)(height * 0.543);
        		getWindow().setAttributes(params);
        		showSpamDialog();	
        } else if ("invite_popup_2min".equals(dialogType)) {
        	showInvitePopup2Min();
        }else if("invite_popup_60min".equals(dialogType)) {
        	showInvitePopup60Min();
        } else if ("test_dialog".equals(dialogType)) {
            showTestDialog();
        } else if ("pstn_to_free_call_auto".equals(dialogType)) {
            showPstnToFreeCallDialog();
        } else if ("first_pstn_to_free_call".equals(dialogType)) {
            showFirstPstnToFreeCallDialog();
        } else if ("credit".equals(dialogType)) {
            // The request is asynchronous, so onCreate returns before any dialog is visible; the
            // list only appears once the response callback runs.
            loadCreditItems();
        } else if ("force_update".equals(dialogType)) {
            // An absent "forceUpdate" extra counts as false, which keeps a close button on the
            // update screen.
            boolean updateAvailable = getIntent().getBooleanExtra("forceUpdate", false);
            showForceUpdateDialog(updateAvailable);
        }
        else {
            // Any unrecognised dialogType, including null, shows the fixed test alert.
            showAlertDialog();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("closeDialog");
        // The receiver is registered after the dialog is already built, so a broadcast sent before
        // this point is not seen.
        closeReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter only admits "closeDialog", so this check passes for every delivered
                // intent; it matches the action case-insensitively.
                if (intent.getAction().equalsIgnoreCase("closeDialog")) {
                	finish();
                }
            }
        };
        registerReceiver(closeReceiver, filter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }
    /**
     * Shows a yes/no invite prompt that shares through the activity found by findKakaoActivity
     * when the region test passes and that activity exists, and otherwise opens
     * FirstInviteActivity. Before leaving, yes clears two popup flags.
     */
    private void showInvitePopup2Min() {
    	Log.d(TAG, "inviteDialog(2)");
    	// Null when the package is absent or lacks the expected activity, which forces the second
    	// branch below.
    	final ActivityInfo info = findKakaoActivity();
    	final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout= (LinearLayout) inflater.inflate(R.layout.dialog_yes_or_no, null);
		TextView titleText = (TextView) layout
				.findViewById(R.id.txt_yes_or_no_desc);
		RelativeLayout yesLayout = (RelativeLayout) layout
				.findViewById(R.id.layout_yes_or_no_yes);
		RelativeLayout noLayout = (RelativeLayout) layout
				.findViewById(R.id.layout_yes_or_no_no);

		String language = getResources().getConfiguration().locale.getLanguage();
		// Comparing from the literal side means a null stored country simply fails the test.
		// Either a "KR" stored country or a "ko" device language qualifies, but only together with
		// a found activity.
		if (("KR".equals(SpUtils.getString2("user_country")) || 
				"ko".equals(language)) &&  info != null) {
			titleText.setText(getString(R.string.incoming_call_dialog_invite_kakao));
			yesLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both flags are stored false on either yes path, not on no or cancel.
					SpUtils.putBoolean2("free_call_review_dialog", false);
					SpUtils.putBoolean2("60min_popup_dialog", false);

					 Intent shareIntent = new Intent(Intent.ACTION_SEND);
					 shareIntent.setType("text/plain");
					 shareIntent.putExtra(Intent.EXTRA_TEXT, 
					 StringUtils.getLocalizedString(R.string.
							 fragment_settings_invite_2min_content));

					 // The explicit component sends the share straight to the found activity,
					 // without a chooser.
					 ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
					 shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					 shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
							 Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 shareIntent.setComponent(name);
					 startActivity(shareIntent);
					dialog.dismiss();
					DialogActivity.this.finish();
				}
			});
		} else {
			// This fallback runs for other regions or when the target activity was not found;
			// "afterCall" is passed as true to the invite screen.
			titleText.setText(getString(R.string.dialog_invite_sms));
			yesLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SpUtils.putBoolean2("free_call_review_dialog", false);
					SpUtils.putBoolean2("60min_popup_dialog", false);

	    		 Intent intent = new Intent(DialogActivity.this, FirstInviteActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	     intent.putExtra("afterCall", true);
	    		 startActivity(intent);
	    		 dialog.dismiss();
	             finish();
				}
			});
		}
		noLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				DialogActivity.this.finish();
			}
		});
		// Zero spacing lets the custom layout fill the dialog without the default inset.
		dialog.setView(layout, 0, 0, 0, 0);
		// Touching outside cancels the dialog, which reaches the cancel listener set below and
		// finishes the activity.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// The listener is attached after show(), but it still handles every cancel that happens
		// later, including back presses and outside touches.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DialogActivity.this.finish();
			}
		});   
    }
    
    /**
     * Follows the same flow as showInvitePopup2Min, but shares a different text resource, and
     * neither yes path writes any preference flags.
     */
    private void showInvitePopup60Min() {
    	Log.d(TAG, "inviteDialog(60)");
    	final ActivityInfo info = findKakaoActivity();
    	final AlertDialog dialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout= (LinearLayout) inflater.inflate(R.layout.dialog_yes_or_no, null);
		TextView titleText = (TextView) layout
				.findViewById(R.id.txt_yes_or_no_desc);
		RelativeLayout yesLayout = (RelativeLayout) layout
				.findViewById(R.id.layout_yes_or_no_yes);
		RelativeLayout noLayout = (RelativeLayout) layout
				.findViewById(R.id.layout_yes_or_no_no);

		String language = getResources().getConfiguration().locale.getLanguage();
		if (("KR".equals(SpUtils.getString2("user_country")) || 
				"ko".equals(language)) && info != null )
		{
			titleText.setText(getString(R.string.incoming_call_dialog_invite_kakao));
			yesLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 Intent shareIntent = new Intent(Intent.ACTION_SEND);
					 shareIntent.setType("text/plain");
					 shareIntent.putExtra(Intent.EXTRA_TEXT, 
					 		StringUtils.getLocalizedString
					 		(R.string.fragment_setting_invite_send_content));

					 ComponentName name = new ComponentName(info.applicationInfo.packageName, info.name);
					 shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					 shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
							 Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 shareIntent.setComponent(name);
					 startActivity(shareIntent);

					dialog.dismiss();
					DialogActivity.this.finish(); 
				}
			});
		} else {
			titleText.setText(getString(R.string.dialog_invite_sms));
			yesLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		 Intent intent = new Intent(DialogActivity.this, FirstInviteActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	     intent.putExtra("afterCall", true);
		    		 startActivity(intent);

					 dialog.dismiss();
		             finish();
				}
			});
		} 
		noLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				DialogActivity.this.finish();
			}
		});
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DialogActivity.this.finish();
			}
		});   
    }
    
    /**
     * Looks up one fixed package together with its activities and returns the activity whose class
     * name equals the fixed name. It returns null when the package is not installed or no activity
     * matches.
     */
    private ActivityInfo findKakaoActivity() {
        PackageManager pm = app.getPackageManager();
        ActivityInfo mainActiviy = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo
            		("com.kakao.talk", PackageManager.GET_ACTIVITIES);
            // The first match ends the search; every activity name is logged while scanning.
            for (ActivityInfo aInfo : packageInfo.activities) {
                Log.d(TAG, aInfo.name);
                if ("com.kakao.talk.activity.SplashActivity".equals(aInfo.name)) {
                    mainActiviy = aInfo;
                    return mainActiviy;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "name not found");
            return null;
        }
        Log.d(TAG, "out of try/catch");
        return null;
    }
    
    /**
     * Holds one spam category row: a drawable name that is resolved at display time, and the label
     * shown beside it.
     */
    private class SpamItem {
        private String iconName;
        private String title;

        public SpamItem(final String iconName, final String title) {
            this.iconName = iconName;
            this.title = title;
        }
    }
    
    /**
     * Binds SpamItem rows into the row layout passed to the constructor, reusing recycled views
     * when the list offers them.
     */
    private class SpamItemAdapter extends ArrayAdapter<SpamItem> {
        private Context context;
        private ArrayList<SpamItem> items;
        private int layoutId;

        public SpamItemAdapter(Context context, int layoutId,
                ArrayList<SpamItem> list) {
            super(context, layoutId, list);
            this.context = context;
            this.items = list;
            this.layoutId = layoutId;
        }

        /**
         * A recycled convertView skips inflation, so every field must be set again below for the
         * new position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                // apply layout
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutId, null);
            }

            // The position indexes the same list handed to the ArrayAdapter superclass, so it
            // lines up with the click index the dialog reports.
            SpamItem info = items.get(position);

            if (info != null) {
                // set icon
                ImageView img = (ImageView) v.findViewById(R.id.img_spam);
                // set title
                TextView title = (TextView) v.findViewById(R.id.txt_spam);

                if (img != null) {
                    // getIdentifier returns 0 when no drawable of that name exists in the
                    // "co.zalravel" package.
                    img.setImageResource(getResources().getIdentifier(
                            items.get(position).iconName, "drawable",
                            "co.zalravel"));
                }

                if (title != null) {
                    title.setText(info.title);
                }

                // set additional attributes
                v.setTag(info);
            }else{
                SpamItem item = (SpamItem) v.getTag();
            }

            return v;
        }
    }
	/**
	 * Needed because the Builder constructor that takes a theme is only available from Honeycomb,
	 * which onCreate checks before calling.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSpamDialog() {
		Log.d(TAG, "spamDialog()");
        // The reported number comes from the intent; when it is absent, the title and the report
        // both use a fixed number instead.
        final String number = getIntent().getStringExtra("number");

        // This local builder shadows the builder field.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.spamAlert);
        
        // The order of these five rows fixes the index mapping in the click handler below, so
        // reordering them changes which type gets reported.
        ArrayList<SpamItem> spamItems = new ArrayList<SpamItem>();
        spamItems.add(new SpamItem("icon_spam_gamble",
                app.getString(R.string.floating_view_spam_gamble)));
        spamItems.add(new SpamItem("icon_spam_loan",
                app.getString(R.string.floating_view_spam_loan)));
        spamItems.add(new SpamItem("icon_spam_telemarketing",
                app.getString(R.string.floating_view_spam_tm)));
        spamItems.add(new SpamItem("icon_spam_adult",
                app.getString(R.string.floating_view_spam_adult)));
        spamItems.add(new SpamItem("icon_spam_etc",
                app.getString(R.string.floating_view_spam_etc)));

        SpamItemAdapter adapter = new SpamItemAdapter(DialogActivity.this,
                R.layout.row_spam_item, spamItems);

        // Dialog Title
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogHeader = inflater.inflate(R.layout.row_spam_header, null);
        ImageView dialogImage = (ImageView) dialogHeader
                .findViewById(R.id.img_spam);
        TextView dialogTitle = (TextView) dialogHeader
                .findViewById(R.id.txt_spam);
        dialogImage.setImageResource(R.drawable.icon_spam_spam);
        
        final String title;
        // PhoneNumberUtils.formatNumber applies the platform's formatting to the raw string before
        // it is appended to the localised prefix.
        if(number != null)
            title = getString(R.string.floating_view_spam) + " " 
            + PhoneNumberUtils.formatNumber(number);
        else
            title = getString(R.string.floating_view_spam) + " " + 
            PhoneNumberUtils.formatNumber("010-1234-5678");
            
        Log.d(TAG, "number : " + number + " title : " + title); 
        dialogTitle.setText(title);
        // The title gets a fixed green colour and a white header background.
        dialogTitle.setTextColor(Color.parseColor("#25bc74"));
        dialogHeader.setBackgroundColor(app.getApplicationContext().getResources().getColor(R.color.white));
        // View.setPadding takes raw pixels, so this 18 is not scaled by screen density; the list
        // below uses the same value.
        dialogHeader.setPadding(18, 0, 18, 0);

        Configuration conf = getResources().getConfiguration();
        // Titles in any language other than Korean are set to 18sp.
        if(!conf.locale.getLanguage().equals("ko"))
            dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        builder.setCustomTitle(dialogHeader);
  
        // Any row tap builds the report, shows a toast, posts it and finishes, so the dialog needs
        // no explicit dismiss.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Map<String, String> reportParam = new HashMap<String, String>();
                // The index follows the row order above: tapping the fourth row gives i = 3 and
                // sends type "adult".
                switch (i) {
                case 0:
                    reportParam.put("type", "gamble");
                    break;
                case 1:
                    reportParam.put("type", "loan");
                    break;
                case 2:
                    reportParam.put("type", "telemarketing");
                    break;
                case 3:
                    reportParam.put("type", "adult");
                    break;
                case 4:
                    reportParam.put("type", "etc");
                    break;
                case 5:
                    reportParam.put("type", "etc");
                    break;
                default:
                    break;
                }
                if(number != null)
                    reportParam.put("phone", number);
                else
                    reportParam.put("phone", "010-1234-5678");
                // The SIM's ISO country is upper-cased with the US locale, so "kr" becomes "KR"
                // however the device locale treats letter case.
                String simCountry = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.US);
                // With no SIM the string is empty, so the device's default locale country is used
                // instead.
                if(simCountry.equals(""))
                    simCountry = Locale.getDefault().getCountry();
                reportParam.put("sim_country", simCountry);
                Toast.makeText(app, app.getString(R.string.floating_view_spam_complete), Toast.LENGTH_SHORT).show();
                // The endpoint is read from a string resource, and the post is issued right after
                // the toast, without waiting for any result.
                ApiClient.postParams(app.getString(R.string.spam_report), reportParam);
                Log.d(TAG, "sent spam report " + reportParam.values());
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // show() both builds and displays the dialog and returns it, so the tweaks below are
        // applied to a dialog that is already visible.
        android.app.AlertDialog alert = builder.show();
        // make floating view dismiss when touched outside
        alert.setCanceledOnTouchOutside(true);

        //remove divider under dialog title
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // The divider is looked up by name in the platform's resources; the null check below
        // leaves everything unchanged when no such view is found.
        View divider = alert.getWindow().getDecorView().findViewById(dividerId);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }

        // set padding for the list
        ViewGroup.LayoutParams paramsList = alert
                .getListView().getLayoutParams();
        // The padding matches the header's 18 pixels so the list and title line up; the existing
        // layout params are set again afterwards.
        alert.getListView().setPadding(18, 0, 18, 0);
        alert.getListView().setLayoutParams(paramsList);
	}
	
	
    /**
     * Used as the fallback for unknown types: it shows a fixed message, and both buttons and a
     * cancel end the activity.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Alerttest");

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(getString(R.string.call_utils_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        builder.setNegativeButton(getString(R.string.call_utils_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Shows whatever text the "test_msg" extra carries; a missing extra leaves the message null.
     */
    private void showTestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String msg = getIntent().getStringExtra("test_msg");

        builder.setMessage(msg);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(getString(R.string.call_utils_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Review prompt. Yes opens the store page for co.zalravel and stores false for the 60-minute
     * popup flag.
     */
    private void showFreeCallReviewDialog() {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog comes straight from an empty builder; the custom layout supplies the text and
		// both buttons.
		final AlertDialog dialog = builder.create();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout= (LinearLayout) inflater.inflate(R.layout.dialog_yes_or_no, null);
		TextView titleText = (TextView) layout
				.findViewById(R.id.txt_yes_or_no_desc);
		RelativeLayout yesLayout = (RelativeLayout) layout
				.findViewById(R.id.layout_yes_or_no_yes);
		RelativeLayout noLayout = (RelativeLayout) layout
				.findViewById(R.id.layout_yes_or_no_no);
		titleText.setText(getString(R.string.dialog_content));
		yesLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the 60-minute popup flag is written here, and only on the yes path.
				SpUtils.putBoolean2("60min_popup_dialog", false);

				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=co.zalravel"));
				startActivity(goToMarket);
				DialogActivity.this.finish();
			}
		});
		noLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				DialogActivity.this.finish();
			}
		});
		dialog.setView(layout, 0, 0, 0, 0);
		
		dialog.show();
        // As in the invite popups, this listener is attached after show() and covers any later
        // cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				DialogActivity.this.finish();
            }
        });
    }

    /**
     * Offers to switch the current call to a free call. Every exit clears
     * IncomingCallReceiver.bridgeDialogOpen; the no and cancel exits also store false for
     * "free_call_btn_pressed" and send the task to the back.
     */
    @Deprecated
    private void showPstnToFreeCallDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_once_pstn_to_free, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.dialog_free_call_connection));

        RelativeLayout yesLayout = (RelativeLayout) layout.findViewById(R.id.yes_layout);
        RelativeLayout noLayout = (RelativeLayout) layout.findViewById(R.id.no_layout);

        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to zalravel
                CallRecord number = app.getCurrentAddress();
                // The record returned by app.getCurrentAddress() is passed unchanged to CallUtils.
                CallUtils.confirmPstnToFreeCall(DialogActivity.this, number);
                IncomingCallReceiver.bridgeDialogOpen = false;
                dialog.dismiss();
                DialogActivity.this.finish();
            }
        });

        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.putValue("free_call_btn_pressed", false);
                IncomingCallReceiver.bridgeDialogOpen = false;
                // The task moves to the back before finish(), so the underlying screens of this
                // task leave the foreground as well.
                moveTaskToBack(true);
                dialog.dismiss();
                DialogActivity.this.finish();
            }
        });

        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                app.putValue("free_call_btn_pressed", false);
                IncomingCallReceiver.bridgeDialogOpen = false;
                moveTaskToBack(true);
                dialog.dismiss();
                DialogActivity.this.finish();
            }
        });
    }

    /**
     * Shown the first time a call may be switched to a free call; it offers only a yes button and
     * a checkbox that decides whether future calls connect automatically.
     */
    private void showFirstPstnToFreeCallDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_once_pstn_to_free, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getString(R.string.dialog_free_call_connection));

        RelativeLayout yesLayout = (RelativeLayout) layout.findViewById(R.id.yes_layout);
        TextView yes = (TextView) layout.findViewById(R.id.yes);
        yes.setText(R.string.dialog_option_yes);

        RelativeLayout noLayout = (RelativeLayout) layout.findViewById(R.id.no_layout);
        // With the no button hidden, and the dialog made non-cancelable below, yes is the only way
        // out.
        noLayout.setVisibility(View.GONE);

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);

        yesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CallRecord number = app.getCurrentAddress();
                // The true argument is passed through to CallUtils.handleCallAttempt along with
                // the current call record.
                CallUtils.handleCallAttempt(DialogActivity.this, number, true);

                // Storing false here is the only place this method clears the first-time flag.
                SpUtils.putBoolean2("first_pstn_to_free_call", false);

                // When unchecked, "is_auto_connect_changed" keeps whatever value it already had.
                if (checkBox.isChecked()) { // stop future dialog and set auto to true
                    SpUtils.putBoolean2("pstn_to_free_auto", true);
                    SpUtils.putBoolean2("is_auto_connect_changed", true);
                } else {
                    SpUtils.putBoolean2("pstn_to_free_auto", false);
                }

                // Refreshes the settings screen's checkboxes only if a SettingsFragment instance
                // currently exists, so they show the new auto setting.
                if(SettingsFragment.getInstance() != null)
                    SettingsFragment.getInstance().refreshCheckboxes();

                // Clears the receiver's static visibility flag before dismissing.
                IncomingCallReceiver.dialogVisible = false;
                dialog.dismiss();
                DialogActivity.this.finish();
            }
        });

        dialog.setView(layout, 0, 0, 0, 0);
        // Both calls are needed: the first blocks back-key cancels, the second blocks cancels from
        // touches outside.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Analytics activity start and stop reporting are paired across onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	/**
	 * Only back presses that reach the activity are ignored. A cancelable dialog handles back
	 * itself through its cancel listener, but the force-update screen, which is the activity's own
	 * content, cannot be left with back.
	 */
	@Override
	public void onBackPressed() {
		// Back key does nothing here.
	}

    /**
     * Must only run after creditLabels has been filled, since the list items are read from it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showCreditChargeDialog() {
        // The Holo dialog theme is used from Honeycomb on, with a light no-title theme as the
        // other choice.
        ContextThemeWrapper themeWrapper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                : new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        builder = new AlertDialog.Builder(themeWrapper);
        builder.setTitle(getString(R.string.premium_call_credit_charge));

        String[] items = creditLabels;
        // The chosen index is not read; any row tap dismisses the dialog and finishes the
        // activity.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Fetches the item list, builds one currency label per item and then shows the chooser. If the
     * response is missing its row or item list, the activity finishes without showing anything.
     */
    private void loadCreditItems() {
        ApiClient2.getInstance().request("/credit/items/iab/", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Gson gson = new Gson();
                // Gson fills CreditItems from the JSON response; fields absent from the response
                // stay null, which the check below catches.
                CreditItems items = gson.fromJson(response, CreditItems.class);
                // A null parse result, or a missing row or item list, finishes here without showing
                // any dialog.
                if (items == null || items.row == null || items.row.items == null) { finish(); return; }
                int size = items.row.items.size();
                // The array has exactly one slot per item, so label i lines up with item i and
                // with row i of the dialog.
                creditLabels = new String[size];

                for (int i = 0; i < size; i++) {
                    CreditItems.Item item = items.row.items.get(i);
                    if (item == null) { continue; }
                    // FormatUtils combines the price with its unit into the display label for that
                    // item.
                    String label = FormatUtils.formatCurrency(item.price, item.price_unit);
                    creditLabels[i] = label;
                }

                // The dialog is only built here, after the labels exist, which is the order
                // showCreditChargeDialog relies on.
                showCreditChargeDialog();
            }
        });
    }

    /**
     * Uses the activity's own content view rather than an AlertDialog, so no cancel listener
     * applies and ignoring back keeps this screen up.
     */
    private void showForceUpdateDialog(final boolean updateAvailable) {
        setContentView(R.layout.dialog_force_update);

        final View btnPositive = findViewById(R.id.postive);
        final View btnNegative = findViewById(R.id.negative);
        final View btnDivLine = findViewById(R.id.div_line_btn);

        // Opens the store page but does not finish, so the update screen is still there when the
        // user returns.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=co.zalravel"));
                startActivity(intent);
            }
        });

        // When the flag is true, the close button and its divider are hidden, leaving the store
        // button as the only control.
        if (updateAvailable) {
            btnNegative.setVisibility(View.GONE);
            btnDivLine.setVisibility(View.GONE);
        } else {
            // The close button finishes the activity, and the screen keeps both buttons.
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
