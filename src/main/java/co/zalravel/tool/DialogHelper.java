/*
 * Builds, shows and returns the app's dialogs and toasts from static helpers, most of them filling
 * one of a few custom layouts (title, message, positive/negative buttons and a shared divider) and
 * hiding whatever the caller leaves null or empty. Thin wrappers such as showYesNoDialog,
 * showAlert and showSimpleMessage pass fixed labels and flags into a few general builders:
 * showConfigurableAlert, showCustomDialog and showConfigurableCustomAlert. Dialogs that collect
 * input (edit text, gift, checkbox, feedback) hand the dialog and the input view to a
 * DialogActionListener and never dismiss on their own. A few flows also call the backend, write
 * preferences or start activities from the button handlers. The keypad guide keeps its dialog in a
 * static field, so showKeypadGuide must run before hideKeypadGuide.
 */
package co.zalravel.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.SyncManager;
import co.zalravel.api.ApiClient2;
import co.zalravel.ui.activity.FriendRubyInviteActivity;
import co.zalravel.ui.activity.NewMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogHelper {
	/**
	 * Log tag for the API responses and links printed in the coupon and invite handlers.
	 */
	public final static String logTag = DialogHelper.class.getSimpleName();
	/**
	 * Application singleton captured when the class loads. It supplies the context for dialogs
	 * built without a caller context, for toasts and string lookups, and for the stored server
	 * values in the debug dialog.
	 */
	final static BridgeApplication app = BridgeApplication.getInstance();

	/**
	 * Price labels set from outside and read each time showInternationalCallDialog builds its
	 * view; a null leaves the layout's own text in that slot.
	 */
	public static String priceUs;
	public static String priceCa;
	public static String priceCn;
	/**
	 * Holds the keypad guide between showKeypadGuide and hideKeypadGuide. Each show replaces it,
	 * so hide only dismisses the most recently created guide.
	 */
	private static Dialog keypadGuideDialog = null;

	/**
	 * Cancelable, untitled, indeterminate progress. The returned dialog is already showing and the
	 * caller must dismiss it.
	 */
	public static ProgressDialog showProgress(Context context, String message) {
		return showProgressWithMessage(context, null, message, true, true);
	}

	/**
	 * Same as showProgress, except the caller decides whether back can close the dialog.
	 */
	public static ProgressDialog showCancelableProgress(Context context, String message, boolean cancelable) {
		return showProgressWithMessage(context, null, message, true, cancelable);
	}

	/**
	 * Shows the dialog right away and returns it already visible. The context must be one a dialog
	 * window can attach to.
	 */
	public static ProgressDialog showProgressWithMessage(Context context, String title, String message, boolean showSpinner, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

	/**
	 * Flag 0x1 alone gives one confirm button with no listener, so tapping it only closes the
	 * dialog, which AlertDialog buttons do by default.
	 */
	public static AlertDialog showAlert(Context context, String title, String message) {
		return showConfigurableAlert(context, title, message, 0x1, null, null, null, null);
	}

	/**
	 * Only flag 0x1 is set, so the given listener is bound to the confirm (positive) button,
	 * whatever the parameter is called.
	 */
	public static AlertDialog showAlertWithListener(Context context, String title, String message, DialogInterface.OnClickListener negativeListener) {
		return showConfigurableAlert(context, title, message, 0x1, negativeListener, null, null, null);
	}

	/**
	 * 0x11 is 0x1 | 0x10: the confirm button gets yesListener and the cancel button gets
	 * noListener.
	 */
	public static AlertDialog showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		return showConfigurableAlert(context, title, message, 0x11, yesListener, noListener, null, null);
	}

	/*
	 * @param flags Bit mask: 0x1 confirm button, 0x10 cancel button, 0x100 later button, 0x1000 cancel listener
	 */
	public static AlertDialog showConfigurableAlert(Context context, String title, String message, int flags, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, DialogInterface.OnClickListener laterListener, DialogInterface.OnCancelListener cancelListener) {
		// Each flag is tested on its own, so the options combine freely. For example, 0x1101 gives
		// confirm and later buttons plus the cancel listener, but no cancel button.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setTitle(title);

		// The flags sit on hex digit positions rather than neighbouring bits. Passing 0x3 gives
		// 0x3 & 0x1 != 0 and 0x3 & 0x10 == 0, so only the confirm button appears.
		if ((flags & 0x1) != 0) {
			alertDialogBuilder.setPositiveButton(context.getString(R.string.confirm), yesListener);
		}

		if ((flags & 0x10) != 0) {
			alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), noListener);
		}

		if ((flags & 0x100) != 0) {
			alertDialogBuilder.setNeutralButton(context.getString(R.string.after), laterListener);
		}

		// Without this bit, cancelListener is never attached, even when it is non-null.
		if ((flags & 0x1000) != 0) {
			alertDialogBuilder.setOnCancelListener(cancelListener);
		}

		// create() then show(), so the caller gets a dialog that is already on screen.
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Confirm only closes the alert. The second button starts a friend sync behind a wait dialog.
	 */
	public static AlertDialog showVoiceReceiverFailAlert(final Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setMessage(context.getString(R.string.bridge_voice_receiver_fail));

		alertDialogBuilder.setPositiveButton(context.getString(R.string.confirm), null);
		// The sync action is placed in the negative button slot, with the sync title string as its
		// label.
		alertDialogBuilder.setNegativeButton(context.getString(R.string.setting_sync_friend_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes the alert first, so only the wait dialog is left on screen. The
				// three-argument ProgressDialog.show makes a non-cancelable dialog, so the user
				// can't close it with back.
				dialog.dismiss();
				final Dialog dialog1 = ProgressDialog.show(context, null, context.getString(R.string.register_agreement_wait_sync));
				// The runnable is what closes the wait dialog. If the sync never invokes it, the
				// wait dialog stays up.
				SyncManager.syncWithCallback(new Runnable() {
					@Override
					public void run() {
						dialog1.dismiss();
					}
				});
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return alertDialog;
	}

	/*
	 * -----------------------------------------------------------------------------
	 * Coupon Dialog
	 * -----------------------------------------------------------------------------
	 * */

	public static void showInternationalCallDialog(boolean max) {
		// Counter kept in preferences, read once when the dialog opens. The "show" event is
		// recorded only when it equals 1, and the same value later picks the redeem label.
		int check_set_international_call_dialog = SpUtils.getIntOrDefault("international_call_dialog", 0);
		if(check_set_international_call_dialog== 1)
			AnalyticsTracker.getInstance().trackEvent("International call dialog", "show", "total", 1L);
		// Built on the application context rather than an Activity, which is why the window type
		// is set to a system alert before show.
		final Dialog dialog = new Dialog(app.getApplicationContext(), R.style.CustomAlertDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) app.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_international_call, null);
		TextView title = (TextView) mainLayout.findViewById(R.id.title);
		title.setText(app.getApplicationContext().getString(R.string.premium_call_international_call_title));
		TextView msg = (TextView) mainLayout.findViewById(R.id.message);
		msg.setText(app.getApplicationContext().getString(R.string.premium_call_international_call_msg));
		ImageView background = (ImageView) mainLayout.findViewById(R.id.country_background);

		// Background colour comes from a fixed colour resource, the same for every country row.
		background.setBackgroundColor(app.getApplicationContext().getResources().getColor(R.color.blue_background));

		//set price
		TextView txt_price_us = (TextView)mainLayout.findViewById(R.id.price_us);
		TextView txt_price_ca = (TextView)mainLayout.findViewById(R.id.price_ca);
		TextView txt_price_cn = (TextView)mainLayout.findViewById(R.id.price_cn);
		// Only non-null prices replace the layout's text, so a partly filled set of prices shows
		// defaults for the others.
		if(priceUs != null) txt_price_us.setText(priceUs);
		if(priceCa != null) txt_price_ca.setText(priceCa);
		if(priceCn != null) txt_price_cn.setText(priceCn);

		// btn_more triggers the coupon redemption and btn_later closes the dialog; with max set,
		// the later button reads "close" from the start.
		final Button btn_ok = (Button) mainLayout.findViewById(R.id.btn_more);
		final Button btn_close = (Button) mainLayout.findViewById(R.id.btn_later);
		if(max) btn_close.setText(app.getApplicationContext().getResources().getString(R.string.close));
		// Error line that the response handler makes visible when redemption does not succeed.
		final TextView couponErrorTxt = (TextView) mainLayout.findViewById(R.id.coupon_error_txt);

		//dialog listener
		btn_ok.setOnClickListener(new View.OnClickListener() {
			//Redeem now
			@Override
			public void onClick(View v) {
				// Writes 3 into check_international_call before the request is sent, so the value
				// is stored whatever the server answers.
				SpUtils.putInt2("check_international_call", 3);

				Map<String, String> params = new HashMap<String, String>();
				// The coupon code sent depends on whether the build is a debug build.
				if(BridgeApplication.getInstance().isDebugBuild()) {
					params.put("code", "77");
				} else {
					params.put("code", "Z92EW");
				}

				// The request is asynchronous and this listener runs after onClick has returned.
				// Result 1000 opens the credit screen in settings. Any other result code, or a
				// body that is not JSON, relabels the later button and shows the error line.
				ApiClient2.getInstance().postParams("/api/use_coupon/", params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							Log.d(logTag, "API_PREMIUM_USE_COUPON res: " + response);

							JSONObject jsonObject = new JSONObject(response);
							int result = jsonObject.getInt("result");

							// 1000 is the success code, as in the invite flow further down.
							if (result == 1000) {
								Intent intent0 = new Intent(app.getApplicationContext(), NewMainActivity.class);
								intent0.putExtra("move_to", "setting");
								intent0.putExtra("detail", "credit");
								// CLEAR_TOP delivers the extras to an existing main activity
								// instead of stacking a new one. NEW_TASK is needed because the
								// start comes from the application context.
								intent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								app.getApplicationContext().startActivity(intent0);

								if(dialog != null) dialog.dismiss();
							} else {
								btn_close.setText(app.getApplicationContext().getResources().getString(R.string.close));
								couponErrorTxt.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							btn_close.setText(app.getApplicationContext().getResources().getString(R.string.close));
							couponErrorTxt.setVisibility(View.VISIBLE);
							e.printStackTrace();
						}
					}
				});

				// Turns the counter read at open time into an ordinal label. Values 1 to 3 map to
				// First, Second and Third, and anything else, including 0, becomes "etc.".
				String label = "etc.";
				if(check_set_international_call_dialog == 1) label = "First";
				else if(check_set_international_call_dialog == 2)label = "Second";
				else if(check_set_international_call_dialog == 3) label = "Third";
				AnalyticsTracker.getInstance().trackEvent("International call dialog", "Redeem order", label, 1L);
				//toast
				Toast.makeText(app, app.getApplicationContext().getResources().getString(R.string.premium_call_charge_credit), Toast.LENGTH_LONG).show();
				if(dialog != null) dialog.dismiss();
			}
		});
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Later
				dialog.dismiss();
			}
		});

		// The content view must be set before show so the custom layout is what gets displayed.
		dialog.setContentView(mainLayout);
		dialog.setCanceledOnTouchOutside(true);
		// A system alert window type lets this application-context dialog be displayed without an
		// Activity window token.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		// Attached after show; back or an outside tap cancels, and the handler dismisses the
		// dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/*
	 * -----------------------------------------------------------------------------
	 * Rating Dialog
	 * -----------------------------------------------------------------------------
	 * */
	public static AlertDialog showRatingDialog(Context context, String title, String postive, View.OnClickListener onPositiveClick, String negative, View.OnClickListener onNegativeClick, RatingBar.OnRatingBarChangeListener ratingBarListener, int numStars, float stepSize) {
		// Inflates the rating layout, fills the title and rating bar, and wires two optional
		// buttons. The returned dialog is already visible.
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.dialog_rating, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
		// A null or empty title hides the title view instead of showing a blank line.
		if (!(StringUtils.isEmptyOrNull(title))) txtTitle.setText(title);
		else txtTitle.setVisibility(View.GONE);

		//rating bar
		RatingBar ratingBar = (RatingBar)dialogView.findViewById(R.id.rating);
		// numStars goes to setMax, the bar's upper range, not to setNumStars, so the visible star
		// count stays whatever the layout sets.
		ratingBar.setMax(numStars);
		ratingBar.setStepSize(stepSize);

		if (ratingBarListener != null) {
			ratingBar.setOnRatingBarChangeListener(ratingBarListener);
		}

		//buttons
		View btnPositive = dialogView.findViewById(R.id.postive);
		TextView txtPositive = (TextView)dialogView.findViewById(R.id.positive_txt);
		View btnNegative = dialogView.findViewById(R.id.negative);
		TextView txtNegative = (TextView)dialogView.findViewById(R.id.negative_txt);
		View divider = dialogView.findViewById(R.id.div_line_btn);

		dialog.setView(dialogView);

		// Hiding either button also hides the single divider, so the divider shows only when both
		// labels are non-empty.
		if (!StringUtils.isEmptyOrNull(postive)) {
			btnPositive.setOnClickListener(onPositiveClick);
			txtPositive.setText(postive);
		} else {
			btnPositive.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		if (!StringUtils.isEmptyOrNull(negative)) {
			btnNegative.setOnClickListener(onNegativeClick);
			txtNegative.setText(negative);
		} else {
			btnNegative.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		// Builder.show() creates and shows in one call. The custom buttons have no dismiss of
		// their own, so callers close the dialog through the returned reference.
		return dialog.show();
	}


	public static void showKeypadGuide() {
		// Full-screen translucent overlay on the application context. It is stored in the static
		// field so hideKeypadGuide can reach it later.
		keypadGuideDialog = new Dialog(BridgeApplication.getInstance().getApplicationContext(),android.R.style.Theme_Translucent_NoTitleBar);
		keypadGuideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater) BridgeApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_keypad_guide, null);

		RelativeLayout main =(RelativeLayout)mainLayout.findViewById(R.id.main);
		// Any touch-down on the overlay root closes the guide. Returning false lets the touch
		// continue to the views underneath.
		main.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN )
				{
					hideKeypadGuide();
				}
				return false;
			}
		});

		keypadGuideDialog.setContentView(mainLayout);
		// With an outside tap, the cancel path below runs as well.
		keypadGuideDialog.setCanceledOnTouchOutside(true);
		keypadGuideDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		keypadGuideDialog.show();
		// Back or an outside tap also goes through hideKeypadGuide, so the preference write and
		// status bar colour happen however the guide closes.
		keypadGuideDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hideKeypadGuide();
			}
		});
	}

	public static void hideKeypadGuide()
	{
		// Requires a previous showKeypadGuide call; before that, the field is null.
		keypadGuideDialog.dismiss();

		// Sets the keypad_guide preference to false each time the guide closes.
		SpUtils.putBoolean2("keypad_guide", false);

		//set status bar color
		if (NewMainActivity.instance != null)
			AppUtils.setStatusBarColor(NewMainActivity.instance, BridgeApplication.getInstance().getResources().getColor(R.color.status_bar));
	}

	/**
	 * Invite dialog with two share paths: a permalink sent through a messaging app, or an SMS
	 * invite screen prefilled with phoneNumber.
	 */
	public static void showFriendInviteRubyDialog(final Context context, final String message, final String phoneNumber){
		LayoutInflater dlgInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout mainLayout = (RelativeLayout) dlgInflater.inflate(R.layout.dialog_friend_invite_ruby, null);
		LinearLayout btn_kakao = (LinearLayout) mainLayout.findViewById(R.id.dialog_kakao_btn);
		LinearLayout btn_sms = (LinearLayout) mainLayout.findViewById(R.id.dialog_sms_btn);

		// Zero view spacing and a transparent window background let the custom layout draw its own
		// frame edge to edge.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(mainLayout, 0, 0, 0, 0);

		dialog.setInverseBackgroundForced(true);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Fills the format placeholder in the resource string with the stored ruby invite count,
		// then highlights parts of the text in red.
		String friendInviteMsg = String.format(context.getString(R.string.dialog_invite_ruby_msg), SpUtils.getInt2("num_ruby_invite"));
		TextView msg = (TextView) mainLayout.findViewById(R.id.friend_invite_ruby_msg);
		msg.setText(AppUtils.highlightRedText(friendInviteMsg));

		btn_kakao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, no request is made and the dialog stays open, but the click
				// analytics below are still recorded.
				if(TelephonyAudioHelper.isNetworkConnected()) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("hashkey", SpUtils.getString2("hashkey"));
					// Sends an empty recipient, so the server-issued link is not tied to one phone
					// number.
					params.put("to", "");
					params.put("user_country", SpUtils.getString2("user_country"));
					params.put("os_type", "ANDROID");
					// The request path comes from a string resource rather than a constant in this
					// class.
					ApiClient.postParamsWithListener(context.getResources().getString(R.string.invite_permalink_sent), params, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);

								int result = jsonObject.getInt("result");
								// Only result 1000 continues. Other codes leave the dialog open
								// without feedback, and a JSON error only prints its stack trace.
								if (result == 1000) {
									JSONObject row = jsonObject.getJSONObject("row");
									String permalink = row.getString("permalink");
									Log.d(logTag, "link: " + permalink);

									dialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_SEND);
									// The explicit component sends the share intent to one
									// specific app's entry activity instead of opening a chooser.
									ComponentName kakaoName = new ComponentName("com.kakao.talk", "com.kakao.talk.activity.SplashActivity");
									intent.setType("text/plain");
									intent.setComponent(kakaoName);
									String contentText = StringUtils.getLocalizedString(R.string.incoming_call_receiver_kakao_msg) + permalink;
									intent.putExtra(Intent.EXTRA_SUBJECT, "");
									// The shared text is the caller's message, a space, the
									// localized prefix and then the permalink, in that order.
									intent.putExtra(Intent.EXTRA_TEXT, message + " " + contentText);
									context.startActivity(intent);
								}
							} catch (JSONException je) {
								je.printStackTrace();
							}
						}
					});
				}
				AnalyticsTracker.getInstance().trackEvent("invite for ruby", phoneNumber, "click kakao");
			}
		});

		// The SMS path dismisses at once and opens the invite screen with the target phone number.
		// NEW_TASK is added because the context may not be an Activity.
		btn_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent intent = new Intent(app, FriendRubyInviteActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("to", phoneNumber);
				context.startActivity(intent);
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Used by the input dialogs: it receives the dialog and the input view (an EditText or
	 * CheckBox) so the caller can read the value and decide when to dismiss.
	 */
	public interface DialogActionListener {
		void onAction(Dialog dialog, View customView);
	}

	/**
	 * Title, message and a single confirm button that only closes the dialog. Both back and an
	 * outside tap can close it.
	 */
	public static void showSimpleMessage(Context context, String title, String content) {
		DialogHelper.showConfigurableCustomAlert(context, title, content, null, null, true, true, true, null);
	}

	/*
	 * -----------------------------------------------------------------------------
	 * Custom alert with a confirm listener
	 * -----------------------------------------------------------------------------
	 */

	public static AlertDialog showCustomAlertWithListener(Context context, String title, String content, View.OnClickListener clickListener) {
		// The listener runs, then the dialog dismisses. The negative button is shown and only
		// closes.
		return DialogHelper.showConfigurableCustomAlert(context, title, content, null, clickListener, true, true, true, null);
	}

	/*
	 * -----------------------------------------------------------------------------
	 * YES? NO? Dialog
	 * -----------------------------------------------------------------------------
	 */

	public static Dialog showYesNoDialog(Context context, String title, String content, View.OnClickListener yesClickListener, View.OnClickListener noClickListener, boolean doCancel) {
		// Yes and No labels come from resources. The listeners run before the dialog closes.
		return showCustomDialog(context, title, content
				, context.getResources().getString(R.string.yes), yesClickListener
				, context.getResources().getString(R.string.no), noClickListener
				, doCancel);
	}

	/**
	 * Always cancelable, with back or an outside tap.
	 */
	public static Dialog showTwoButtonDialog(Context context, String title, String content
			, String button1, View.OnClickListener button1ClickListener
			, String button2, View.OnClickListener button2ClickListener) {
		return showCustomDialog(context, title, content
				, button1, button1ClickListener
				, button2, button2ClickListener
				, true);
	}

	/**
	 * Both buttons dismiss after calling their optional listener. A button whose label is null or
	 * empty is hidden together with the divider.
	 */
	public static Dialog showCustomDialog(Context context, String title, String content
			, String positive, View.OnClickListener positiveClickListener
			, String negative, View.OnClickListener negativeClickListener
			, boolean doCancel) {

		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.dialog_custom, null);

		dialog.setView(dialogView);

		// Only null hides the title. An empty string still shows an empty title view, unlike the
		// button labels below, which treat empty as missing.
		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);
		}

		if(content != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setText(content);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setVisibility(View.GONE);
		}

		//buttons
		View btnPositive = dialogView.findViewById(R.id.postive);
		TextView txtPositive = (TextView) dialogView.findViewById(R.id.positive_txt);
		View btnNegative = dialogView.findViewById(R.id.negative);
		TextView txtNegative = (TextView)dialogView.findViewById(R.id.negative_txt);
		View divider = dialogView.findViewById(R.id.div_line_btn);

		if(!StringUtils.isEmptyOrNull(positive)) {
			txtPositive.setText(positive);
		} else {
			btnPositive.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		// The wrapper always dismisses after the caller's listener, so a listener can't keep this
		// dialog open.
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (positiveClickListener != null) {
					positiveClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		});

		if(!StringUtils.isEmptyOrNull(negative)) {
			txtNegative.setText(negative);
		} else {
			btnNegative.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (negativeClickListener != null) {
					negativeClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		});

		// doCancel controls both the outside tap and the back key together.
		dialog.setCanceledOnTouchOutside(doCancel);
		dialog.setCancelable(doCancel);
		dialog.show();
		return dialog;
	}

	/**
	 * Same layout as showCustomDialog, with the sub-message and edit text revealed. Confirming or
	 * cancelling only calls the listeners.
	 */
	public static Dialog showEditTextDialog(Context context, String title, String content
			, String subtext
			, String confirm, DialogActionListener onConfirm
			, String cancel, DialogActionListener onCancel
			, boolean doCancel) {

		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.dialog_custom, null);
		dialog.setView(dialogView);

		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);
		}

		if(content != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setText(content);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setVisibility(View.GONE);
		}

		if(subtext != null) {
			TextView txtSubContent = (TextView)dialogView.findViewById(R.id.sub_message);
			txtSubContent.setText(subtext);
			txtSubContent.setVisibility(View.VISIBLE);
		} else {
			TextView txtSubContent = (TextView)dialogView.findViewById(R.id.sub_message);
			txtSubContent.setVisibility(View.GONE);
		}

		final EditText editText = (EditText)dialogView.findViewById(R.id.edit_text);
		// A private IME hint that input methods which recognise it use to open in English mode.
		// Other keyboards ignore it.
		editText.setPrivateImeOptions("defaultInputmode=english;");
		editText.setVisibility(View.VISIBLE);

		//buttons
		View btnConfirm = dialogView.findViewById(R.id.postive);
		TextView txtConfirm = (TextView) dialogView.findViewById(R.id.positive_txt);
		View btnCancel = dialogView.findViewById(R.id.negative);
		TextView txtCancel = (TextView)dialogView.findViewById(R.id.negative_txt);
		View divider = dialogView.findViewById(R.id.div_line_btn);

		if(!StringUtils.isEmptyOrNull(confirm)) {
			txtConfirm.setText(confirm);
		} else {
			btnConfirm.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		// Neither button dismisses. onConfirm gets the dialog and the EditText so it can validate
		// the text before closing.
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onConfirm != null) {
					onConfirm.onAction(dialog, editText);
				}
			}
		});

		if(!StringUtils.isEmptyOrNull(cancel)) {
			txtCancel.setText(cancel);
		} else {
			btnCancel.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCancel != null) {
					onCancel.onAction(dialog, editText);
				}
			}
		});

		dialog.setCanceledOnTouchOutside(doCancel);
		dialog.setCancelable(doCancel);
		dialog.show();

		return dialog;
	}

	/**
	 * Gift dialog: six preset amount tiles and a free-entry field kept in step with each other.
	 * Only confirm is wired, and it hands the field to onConfirm without dismissing.
	 */
	public static Dialog showGiftDialog(Context context, String title, String content, String subtext, DialogActionListener onConfirm, boolean doCancel) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.dialog_gift, null);
		dialog.setView(dialogView);

		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);
		}

		if(content != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setText(content);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setVisibility(View.GONE);
		}

		if(subtext != null) {
			TextView txtSubContent = (TextView)dialogView.findViewById(R.id.content3);
			txtSubContent.setText(subtext);
		} else {
			TextView txtSubContent = (TextView)dialogView.findViewById(R.id.content3);
			txtSubContent.setVisibility(View.GONE);
		}

		final EditText rubyEditText = (EditText)dialogView.findViewById(R.id.gift_rubies);
		rubyEditText.setVisibility(View.VISIBLE);
		// Places the caret after any text the layout already puts in the field.
		rubyEditText.setSelection(rubyEditText.getText().length());

		// Index i of this array must match rubyButtons[i] and the label text views below. Clicks
		// and the text watcher both rely on that order.
		final String amounts[] = { "100", "300", "500", "1000", "5000", "10000" };

		((TextView)dialogView.findViewById(R.id.ruby_100_text)).setText(amounts[0] + app.getString(R.string.ruby));
		((TextView)dialogView.findViewById(R.id.ruby_300_text)).setText(amounts[1] + app.getString(R.string.ruby));
		((TextView)dialogView.findViewById(R.id.ruby_500_text)).setText(amounts[2] + app.getString(R.string.ruby));
		((TextView)dialogView.findViewById(R.id.ruby_1000_text)).setText(amounts[3] + app.getString(R.string.ruby));
		((TextView)dialogView.findViewById(R.id.ruby_5000_text)).setText(amounts[4] + app.getString(R.string.ruby));
		((TextView)dialogView.findViewById(R.id.ruby_10000_text)).setText(amounts[5] + app.getString(R.string.ruby));

		// Filled in the same order as amounts, from 100 up to 10000.
		final RelativeLayout[] rubyButtons = new RelativeLayout[6];
		rubyButtons[0] = (RelativeLayout)dialogView.findViewById(R.id.ruby_dialog_100);
		rubyButtons[1] = (RelativeLayout)dialogView.findViewById(R.id.ruby_dialog_300);
		rubyButtons[2] = (RelativeLayout)dialogView.findViewById(R.id.ruby_dialog_500);
		rubyButtons[3] = (RelativeLayout)dialogView.findViewById(R.id.ruby_dialog_1000);
		rubyButtons[4] = (RelativeLayout)dialogView.findViewById(R.id.ruby_dialog_5000);
		rubyButtons[5] = (RelativeLayout)dialogView.findViewById(R.id.ruby_dialog_10000);

		// Each tile writes its amount into the field and keeps itself as the only selected tile.
		// setText also fires the text watcher, which applies the same selection again.
		rubyButtons[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rubyEditText.setText(amounts[0]);
				v.setSelected(true);
				for(int i = 0; i < rubyButtons.length; i++) {
					if(i != 0) rubyButtons[i].setSelected(false);
				}
			}
		});
		rubyButtons[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rubyEditText.setText(amounts[1]);
				v.setSelected(true);
				for(int i = 0; i < rubyButtons.length; i++) {
					if(i != 1) rubyButtons[i].setSelected(false);
				}
			}
		});
		rubyButtons[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rubyEditText.setText(amounts[2]);
				v.setSelected(true);
				for(int i = 0; i < rubyButtons.length; i++) {
					if(i != 2) rubyButtons[i].setSelected(false);
				}
			}
		});
		rubyButtons[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rubyEditText.setText(amounts[3]);
				v.setSelected(true);
				for(int i = 0; i < rubyButtons.length; i++) {
					if(i != 3) rubyButtons[i].setSelected(false);
				}
			}
		});
		rubyButtons[4].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rubyEditText.setText(amounts[4]);
				v.setSelected(true);
				for(int i = 0; i < rubyButtons.length; i++) {
					if(i != 4) rubyButtons[i].setSelected(false);
				}
			}
		});
		rubyButtons[5].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rubyEditText.setText(amounts[5]);
				v.setSelected(true);
				for(int i = 0; i < rubyButtons.length; i++) {
					if(i != 5) rubyButtons[i].setSelected(false);
				}
			}
		});

		// Keeps the tile selection in step with typed text by exact string match. Typing "500"
		// selects index 2, while "0500" or "500 " clears every tile.
		rubyEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

			@Override
			public void afterTextChanged(Editable s) {
				for(int i = 0; i < 6; i++) {
					if(amounts[i].equals(s.toString()))rubyButtons[i].setSelected(true);
					else rubyButtons[i].setSelected(false);
				}
				// Moves the caret to the end after every change, so a tile that replaces the text
				// doesn't leave the caret at the start.
				rubyEditText.setSelection(rubyEditText.getText().length());
			}
		});

		// Only the positive container is wired here. Closing is left to onConfirm or to back and
		// outside taps when doCancel allows.
		dialogView.findViewById(R.id.postive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onConfirm != null)
					onConfirm.onAction(dialog, rubyEditText);
			}
		});

		dialog.setCanceledOnTouchOutside(doCancel);
		dialog.setCancelable(doCancel);
		dialog.show();

		return dialog;
	}
	/*
	 * -----------------------------------------------------------------------------
	 * Checkbox Dialog
	 * -----------------------------------------------------------------------------
	 */
	public static Dialog showCheckboxDialog(Context context, String title, String content, String subtext, String confirm, DialogActionListener onConfirm, String cancel, DialogActionListener onCancel, boolean doCancel) {
		// Same pattern as showEditTextDialog, but the listeners get the CheckBox so the caller can
		// read whether it is checked.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.dialog_checkbox, null);
		dialog.setView(dialogView);

		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);
		}

		if(content != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setText(content);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setVisibility(View.GONE);
		}

		if(subtext != null) {
			TextView txtSubContent = (TextView)dialogView.findViewById(R.id.sub_message);
			txtSubContent.setText(subtext);
			txtSubContent.setVisibility(View.VISIBLE);
		} else {
			TextView txtSubContent = (TextView)dialogView.findViewById(R.id.sub_message);
			txtSubContent.setVisibility(View.GONE);
		}

		final CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkbox);

		//buttons
		View btnConfirm = dialogView.findViewById(R.id.postive);
		TextView txtConfirm = (TextView) dialogView.findViewById(R.id.positive_txt);
		View btnCancel = dialogView.findViewById(R.id.negative);
		TextView txtCancel = (TextView)dialogView.findViewById(R.id.negative_txt);
		View divider = dialogView.findViewById(R.id.div_line_btn);

		if(!StringUtils.isEmptyOrNull(confirm)) {
			txtConfirm.setText(confirm);
		} else {
			btnConfirm.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		// Does not dismiss; the listener decides, usually after reading checkBox.isChecked().
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onConfirm != null) {
					onConfirm.onAction(dialog, checkBox);
				}
			}
		});

		if(!StringUtils.isEmptyOrNull(cancel)) {
			txtCancel.setText(cancel);
		} else {
			btnCancel.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onCancel != null) {
					onCancel.onAction(dialog, checkBox);
				}
			}
		});

		dialog.setCanceledOnTouchOutside(doCancel);
		dialog.setCancelable(doCancel);
		dialog.show();
		return dialog;
	}


	/*
	 * -----------------------------------------------------------------------------
	 * Spannable Dialog
	 * -----------------------------------------------------------------------------
	 */
	public static AlertDialog showSpannableDialog(Context context, String title, SpannableString content, SpannableString content2, View.OnClickListener postiveClickListener, final View.OnClickListener negativeClickListener, boolean touchOutSave, boolean cancel) {
		// Passes null labels, so both buttons keep the layout's default text.
		return showSpannableDialogFull(context, title, content, content2, null, null, postiveClickListener, negativeClickListener, touchOutSave, cancel);
	}

	/**
	 * Two optional spannable message blocks with buttons that always dismiss after their listener.
	 * Labels replace the layout defaults only when non-null.
	 */
	public static AlertDialog showSpannableDialogFull(Context context, String title, SpannableString content, SpannableString content2, String positiveStr, String negativeStr, View.OnClickListener postiveClickListener, final View.OnClickListener negativeClickListener, boolean touchOutSave, boolean cancel) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogView = inflater.inflate(R.layout.dialog_spannable, null);
		dialog.setView(dialogView);

		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);
		}

		if(content != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.message1);
			txtContent.setText(content);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.message1);
			txtContent.setVisibility(View.GONE);
		}

		if(content2 != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.message2);
			txtContent.setText(content2);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.message2);
			txtContent.setVisibility(View.GONE);
		}

		//positive
		if(positiveStr != null)
			((TextView)dialogView.findViewById(R.id.positive_txt)).setText(positiveStr);

		// Only null keeps the default label; an empty string would blank it.
		if(negativeStr != null)
			((TextView)dialogView.findViewById(R.id.negative_txt)).setText(negativeStr);

		// The positive button is always visible and always dismisses, with or without a listener.
		dialogView.findViewById(R.id.postive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (postiveClickListener != null) {
					postiveClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		});


		View negativeView = dialogView.findViewById(R.id.negative);
		// The negative button is hidden only when both its label and listener are null. A label
		// alone gives a button that just dismisses.
		if(negativeStr == null && negativeClickListener == null) {
			negativeView.setVisibility(View.GONE);
		}
		else {
			negativeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeClickListener != null) negativeClickListener.onClick(v);
					dialog.dismiss();
				}
			});
		}

		// The two settings are independent: touchOutSave false with cancel true lets back close
		// the dialog but ignores outside taps.
		dialog.setCanceledOnTouchOutside(touchOutSave);
		dialog.setCancelable(cancel);
		dialog.show();
		return dialog;
	}

	/**
	 * Inflates with the application's inflater rather than the caller's context. The message is
	 * always shown, and the click listener decides which buttons appear.
	 */
	public static AlertDialog showConfigurableCustomAlert(Context context, String title, String message, String positiveText, View.OnClickListener clickListener, boolean showNegative, boolean canceledOnTouchOutside, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_custom, null);

		// The message is set in both branches; only the title's visibility differs.
		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);

			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setText(message);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);

			TextView txtContent = (TextView)dialogView.findViewById(R.id.content2);
			txtContent.setText(message);
		}

		builder.setView(dialogView);

		final AlertDialog dialog = builder.create();

		// With a listener, positive runs it and then dismisses. showNegative chooses between a
		// dismiss-only negative button and hiding it with the divider. positiveText replaces the
		// confirm label when non-null.
		if(clickListener != null) {
			RelativeLayout rl_confirm = (RelativeLayout)dialogView.findViewById(R.id.postive);
			rl_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onClick(v);
					
					dialog.dismiss();
				}
			});

			if (showNegative) {
				RelativeLayout rl_negative = (RelativeLayout)dialogView.findViewById(R.id.negative);
				rl_negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} else {
				RelativeLayout rl_negative = (RelativeLayout)dialogView.findViewById(R.id.negative);
				rl_negative.setVisibility(View.GONE);

				ImageView divider = (ImageView)dialogView.findViewById(R.id.div_line_btn);
				divider.setVisibility(View.GONE);
			}

			if(positiveText != null) {
				TextView positive = (TextView)dialogView.findViewById(R.id.positive_txt);
				positive.setText(positiveText);
			} else {
				TextView positive = (TextView)dialogView.findViewById(R.id.positive_txt);
				positive.setText(context.getResources().getString(R.string.confirm));
			}
		}

		// Without a listener, positiveText and showNegative have no effect: there is one confirm
		// button that closes the dialog, and the divider is hidden.
		if(clickListener == null) {
			RelativeLayout rl_confirm = (RelativeLayout)dialogView.findViewById(R.id.postive);
			rl_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			TextView positive = (TextView)dialogView.findViewById(R.id.positive_txt);
			positive.setText(context.getResources().getString(R.string.confirm));

			RelativeLayout rl_negative = (RelativeLayout)dialogView.findViewById(R.id.negative);
			rl_negative.setVisibility(View.GONE);

			ImageView divider = (ImageView)dialogView.findViewById(R.id.div_line_btn);
			divider.setVisibility(View.GONE);
		}

		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		dialog.setCancelable(cancelable);

		// Attached only when non-null, before show, so it covers back and outside-tap cancels
		// allowed by the flags above.
		if(cancelListener != null)
			dialog.setOnCancelListener(cancelListener);

		dialog.show();
		return dialog;
	}

	/**
	 * Message and feedback edit text. Confirm passes the EditText to onConfirm without dismissing,
	 * and dismissListener reports any close.
	 */
	public static Dialog showTextFeedbackDialog(Context context, String title, SpannableString message, String positiveText, DialogActionListener onConfirm, DialogInterface.OnDismissListener dismissListener, boolean doCancel) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View dialogView = layoutInflater.inflate(R.layout.dialog_text, null);

		dialog.setView(dialogView);

		if(title != null) {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setText(title);
		} else {
			TextView txtTitle = (TextView)dialogView.findViewById(R.id.title);
			txtTitle.setVisibility(View.GONE);
		}

		if(message != null) {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.message);
			txtContent.setText(message);
		} else {
			TextView txtContent = (TextView)dialogView.findViewById(R.id.message);
			txtContent.setVisibility(View.GONE);
		}

		final EditText editText = (EditText)dialogView.findViewById(R.id.feedback);
		editText.setVisibility(View.VISIBLE);

		// A null positiveText hides only the label text. The postive container still gets the
		// click handler below.
		if(positiveText != null) {
			((TextView)dialogView.findViewById(R.id.positive_txt)).setText(positiveText);
		} else {
			((TextView)dialogView.findViewById(R.id.positive_txt)).setVisibility(View.GONE);
		}

		// Hands the dialog and the feedback field to onConfirm; the dialog closes only if that
		// listener dismisses it.
		dialogView.findViewById(R.id.postive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onConfirm != null)
					onConfirm.onAction(dialog, editText);
			}
		});

		dialog.setCanceledOnTouchOutside(doCancel);
		dialog.setCancelable(doCancel);
		// Set before show so the listener sees every later dismissal, including ones started by
		// onConfirm.
		if(dismissListener != null)
			dialog.setOnDismissListener(dismissListener);
		dialog.show();

		return dialog;
	}

	/**
	 * On the main thread the toast shows directly. Off it, repeat true posts one retry to the main
	 * handler with repeat false, so the retry can't repost again. Off-thread calls with repeat
	 * false show nothing.
	 */
	public static void showToastOnMain(final Context context, final String text, final int duration, boolean repeat) { // repeat: off the main thread, post the toast to the main handler
		if(Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			if(repeat) {
				BridgeApplication.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						showToastOnMain(context, text, duration, false);
					}
				});
			}
		}
	}

	/**
	 * Resolves the string on the calling thread, then allows one hand-off to the main thread.
	 */
	public static void showToastResource(final Context context, final int textId, final int duration) {
		showToastOnMain(context, context.getString(textId), duration, true);
	}

	/**
	 * Click listener that carries a float value. onClick passes on the last value given to
	 * setAmount, or 0.0f if none was set.
	 */
	public static abstract class ValueClickListener implements View.OnClickListener {
		private float amount = 0.0f;

		public void setAmount(float amount) {
			this.amount = amount;
		}

		@Override
		public void onClick(View v) {
			onValueClick(v, amount);
		}

		public abstract void onValueClick(View v, float value);
	}

	/*
	 * -----------------------------------------------------------------------------
	 * Debug Dialog
	 * -----------------------------------------------------------------------------
	 */

	public static Dialog showSecretServerDialog(final Context context) {
		// Debug dialog that switches the stored API server to the address typed in, and turns on
		// the dev admin flags.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.dialog_custom_secret, null);
		dialog.setView(dialogView);

		final EditText input = (EditText)dialogView.findViewById(R.id.input);

		RelativeLayout btn_ok = (RelativeLayout)dialogView.findViewById(R.id.ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is stored as api_server exactly as entered. The two admin flags
				// are changed first so the dev/custom mode and the new server apply together.
				String text = input.getText().toString();

				SpUtils.putBoolean2("admin_dev", true);
				SpUtils.putBoolean2("admin_real_us", false);

				app.putValue("api_server", text);
				// Sets the search server to a fixed dev host along with the custom API server.
				app.putValue("api_search_server", "dev.search.example");	//for dev

				AppUtils.showDebugInfo(context, "Custom");

				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();

		//request fuocus
		Handler handler = new Handler();
		// Waits 700 ms so the dialog window is attached before focus is requested; showSoftInput
		// only opens the keyboard for a focused view in a window.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				input.requestFocus();
				input.setSelection(input.getText().length());
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 700L);

		return dialog;
	}
}
