/*
 * Static helpers for the premium call ("pcall") feature: dialogs that create, edit and delete the
 * user's own paid or free channel, profile and report dialogs, and the steps that end, ping and
 * bill a running call. Every method reads and writes the shared PcallState singleton, sends its
 * requests through ChatApi with ErrorListener callbacks, and reports outcomes as events posted on
 * the main thread through BusHelper. Ending a call has two sides. endPcall resets the
 * CallStateMachine and hangs up through Linphone. endChannel sends at most one server end request
 * per joined id, then schedules refreshChannelList to re-read the channel state from the server
 * 700 ms later.
 */
package co.zalravel.pcall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.api.BaseApi2.ErrorListener;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.PcallActivityCloseEvent;
import co.zalravel.bus.event.CountHolder;
import co.zalravel.bus.event.ChatCountUpdateEvent;
import co.zalravel.bus.event.LockState;
import co.zalravel.bus.event.PcallEndEvent;
import co.zalravel.bus.event.TextValue;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.ChannelAdd;
import co.zalravel.data.model.ChannelCheck;
import co.zalravel.data.model.ChannelUpdate;
import co.zalravel.data.model.ChatMatchRuby;
import co.zalravel.data.model.ChatPing;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.EndChannel;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StarRatingImages;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class PcallHelper {
    /**
     * Shared singletons captured once at class load: the application supplies resources and the
     * debug-build flag, and pcallState holds the channel and call data that every helper here
     * reads and mutates.
     */
    private static final BridgeApplication app = BridgeApplication.getInstance();
    private static final PcallState pcallState = PcallState.getInstance();
    /**
     * Bound to the main looper, so work posted by refreshChannelListDelayed runs on the UI thread
     * no matter which thread the ending call arrived on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the create-channel dialog. The title must be non-empty and alphanumeric, and the price
     * is the spinner value when the paid section is visible, else 0. On success PcallState gets
     * the new channel fields.
     */
    public static void showAddChannelDialog(final Context context) {
        // A channel may only be created once the stored "has_image0" flag is true. Otherwise a
        // notice is shown whose button opens SettingsProfileActivity on its "user" tab, and the
        // method returns before any channel dialog is built.
        if (!SpUtils.getBooleanOrDefault("has_image0", false)) {
            Resources resources = context.getResources();
            SpannableString spanStr = new SpannableString(resources.getString(R.string.pcall_add_fail_no_image));
            DialogHelper.showSpannableDialogFull(context, resources.getString(R.string.setting_detail_noti),
                    spanStr, null, null, resources.getString(R.string.setting_profile_title), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, SettingsProfileActivity.class);
                            intent.putExtra("tab", "user");
                            context.startActivity(intent);
                        }
                    }, true, true);
            return;
        }

        // Uses the same dialog_channel layout as the update dialog. This dialog leaves the divider
        // and negative button as the layout defines them, while the update dialog turns them on
        // for deletion.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_channel, null);
        dialog.setView(v);

        TextView tv = v.findViewById(R.id.title);
        tv.setText(context.getResources().getString(R.string.pcall_add_title));

        final EditText text = v.findViewById(R.id.edit_text);
        v.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text.setText("");
            }
        });

        // The guide, ruby-option and credit-option labels are each format strings filled with the
        // constant argument 1.
        TextView guideText = v.findViewById(R.id.paid_channel_guide);
        guideText.setText(String.format(context.getResources().getString(R.string.pcall_paid_channel_guide),
                1));

        TextView rubyTitle = v.findViewById(R.id.ruby_title);
        rubyTitle.setText(String.format(context.getResources().getString(R.string.pcall_paid_channel_opt_ruby),
                1));

        final TextView creditView = v.findViewById(R.id.credit);
        TextView creditTitle = v.findViewById(R.id.credit_title);
        creditTitle.setText(String.format(context.getResources().getString(R.string.pcall_paid_channel_opt_credit),
                1));

        Spinner spinner = v.findViewById(R.id.ruby_spinner);
        // Spinner entries are the Integer ruby counts from PcallState.getRubyOptions(). getItem
        // therefore yields an Integer, which is unboxed into formatCallCost's int parameter.
        final ArrayAdapter<Integer> rubyAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item,
                pcallState.getRubyOptions());
        rubyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(rubyAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection rewrites the credit line with the formatted cost of the chosen
                // ruby count, so the price text follows the spinner.
                creditView.setText(formatCallCost(context, rubyAdapter.getItem(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // getPosition returns -1 when the page-size value is not among the options. The clamp then
        // selects the first entry; with options [1, 2, 5] and page size 3, the spinner starts on
        // 1.
        int position = rubyAdapter.getPosition(pcallState.getPageSize());
        spinner.setSelection((position <= 0) ? 0 : position);
        // The credit line is first filled from the page-size value itself, not from the spinner's
        // selected entry.
        creditView.setText(formatCallCost(context, pcallState.getPageSize()));

        final View freeCheckbox = v.findViewById(R.id.free_channel_checkbox);
        final View paidOptionLayout = v.findViewById(R.id.paid_option_layout);
        final View paidCheckbox = v.findViewById(R.id.paid_channel_checkbox);
        v.findViewById(R.id.free_channel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free button toggles the paid section rather than hiding it, so tapping it
                // twice shows the paid options again. Both checkbox images are then derived from
                // the resulting visibility: visible means paid is on and free is off.
                paidOptionLayout.setVisibility(paidOptionLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                freeCheckbox.setBackgroundResource(paidOptionLayout.getVisibility() == View.VISIBLE ?
                        R.drawable.btn_chkbox_off : R.drawable.btn_chkbox_on);
                paidCheckbox.setBackgroundResource(paidOptionLayout.getVisibility() == View.VISIBLE ?
                        R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);
            }
        });

        v.findViewById(R.id.paid_channel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The paid button always forces the paid section visible and the checkboxes to
                // paid-on and free-off, whatever their previous state.
                freeCheckbox.setBackgroundResource(R.drawable.btn_chkbox_off);
                paidOptionLayout.setVisibility(View.VISIBLE);
                paidCheckbox.setBackgroundResource(R.drawable.btn_chkbox_on);
                // Fills the credit line from the first spinner option only if it is still blank,
                // so a price already shown is kept.
                if (creditView.getText().toString().length() == 0) {
                    creditView.setText(formatCallCost(context, rubyAdapter.getItem(0)));
                }
            }
        });

        final TextView buttonOK = v.findViewById(R.id.positive);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is trimmed before validation. An empty title or one that
                // StringUtils.isAlphanumeric rejects shows a toast and sends nothing, and the
                // dialog stays open for correction.
                final String input = text.getText().toString().trim();
                if (StringUtils.isEmptyOrNull(input)) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.pcall_input_none), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!StringUtils.isAlphanumeric(input)) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.pcall_input_fail_special_character), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Paid versus free is decided solely by whether the paid section is currently
                // visible. A free channel is sent with price 0, and a paid one with the Integer
                // selected in the spinner.
                final int rubyValue = (paidOptionLayout.getVisibility() == View.VISIBLE) ? (int) spinner.getSelectedItem() : 0;
                ChatApi.getInstance().addChannel(input, rubyValue, new ErrorListener<ChannelAdd>() {
                    @Override
                    public void onResponse(ChannelAdd response) {
                        // On success PcallState is marked open and given the submitted title and
                        // price. The channel id is replaced only when the response carries
                        // row._id, otherwise the previous id stays. A LockState with locked set is
                        // then posted before the toast and dismissal.
                        LockState lockState = new LockState();
                        lockState.locked = true;
                        pcallState.setChannelOpen(true);
                        pcallState.setMyChannelTitle(input);
                        pcallState.setMyChannelRuby(rubyValue);
                        if (response != null && response.row != null && response.row._id != null) {
                            pcallState.setMyChannelId(response.row._id.$oid);
                        }
                        BusHelper.postOnMainThread(lockState);
                        Toast.makeText(context, context.getResources().getString(R.string.pcall_add_success), Toast.LENGTH_SHORT).show();
                        AppUtils.hideKeyboard(text);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        // Only the codes 4110, 4111 and 4054 produce feedback: two toasts and a
                        // blocked-chat notice. Any other error is silent and the dialog stays
                        // open.
                        switch (errCode) {
                            case 4110:
                                Toast.makeText(context,
                                        context.getResources().getString(R.string.pcall_has_channel), Toast.LENGTH_SHORT).show();
                                break;
                            case 4111:
                                Toast.makeText(context,
                                        context.getResources().getString(R.string.pcall_bad_words), Toast.LENGTH_SHORT).show();
                                break;
                            case 4054:
                                Resources resources = context.getResources();
                                String content = resources.getString(R.string.fragment_chats_blocked);
                                DialogHelper.showSimpleMessage(context, resources.getString(R.string.setting_detail_noti),
                                        content);
                                break;
                        }
                    }
                });
            }
        });

        // Cancelling by back press or outside touch hides the keyboard attached to the title field
        // before dismissing, so it does not linger over the screen below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.hideKeyboard(text);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the edit dialog for the user's existing channel, prefilled from PcallState. On success
     * it stores the same fields as creation, and it also offers deletion through the negative
     * button.
     */
    public static void showUpdateChannelDialog(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_channel, null);
        dialog.setView(v);

        TextView tv = v.findViewById(R.id.title);
        tv.setText(context.getResources().getString(R.string.pcall_update_title));

        // A null stored title becomes "" so that the text can be set and the caret placed at its
        // end without a null length.
        String channelTitle = StringUtils.nullToEmpty(pcallState.getMyChannelTitle());
        final EditText editText = v.findViewById(R.id.edit_text);
        editText.setText(channelTitle);
        editText.setSelection(channelTitle.length());
        v.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // As in the create dialog, the three option labels are formatted with the constant 1.
        TextView guideText = v.findViewById(R.id.paid_channel_guide);
        guideText.setText(String.format(context.getResources().getString(R.string.pcall_paid_channel_guide),
                1));

        TextView rubyTitle = v.findViewById(R.id.ruby_title);
        rubyTitle.setText(String.format(context.getResources().getString(R.string.pcall_paid_channel_opt_ruby),
                1));

        final TextView creditView = v.findViewById(R.id.credit);
        TextView creditTitle = v.findViewById(R.id.credit_title);
        creditTitle.setText(String.format(context.getResources().getString(R.string.pcall_paid_channel_opt_credit),
                1));

        // The spinner is filled with the same ruby options as in creation, and each selection
        // rewrites the credit line with that count's formatted cost.
        final Spinner rubySpinner = v.findViewById(R.id.ruby_spinner);
        final ArrayAdapter<Integer> rubyAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item,
                pcallState.getRubyOptions());
        rubyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rubySpinner.setAdapter(rubyAdapter);

        rubySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                creditView.setText(formatCallCost(context, rubyAdapter.getItem(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        final View freeCheckbox = v.findViewById(R.id.free_channel_checkbox);
        final View paidOptionLayout = v.findViewById(R.id.paid_option_layout);
        final View paidCheckbox = v.findViewById(R.id.paid_channel_checkbox);
        // The free and paid listeners are kept in variables so that the preload below can invoke
        // them directly to put the dialog into the stored channel's state.
        final View.OnClickListener freeListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paidOptionLayout.setVisibility(paidOptionLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                freeCheckbox.setBackgroundResource(paidOptionLayout.getVisibility() == View.VISIBLE ?
                        R.drawable.btn_chkbox_off : R.drawable.btn_chkbox_on);
                paidCheckbox.setBackgroundResource(paidOptionLayout.getVisibility() == View.VISIBLE ?
                        R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);
            }
        };
        // Unlike the create dialog's paid button, this one never touches the credit text. That
        // line is filled by the preload below or by spinner selections.
        final View.OnClickListener paidListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeCheckbox.setBackgroundResource(R.drawable.btn_chkbox_off);
                paidOptionLayout.setVisibility(View.VISIBLE);
                paidCheckbox.setBackgroundResource(R.drawable.btn_chkbox_on);
            }
        };
        v.findViewById(R.id.free_channel_btn).setOnClickListener(freeListner);
        v.findViewById(R.id.paid_channel_btn).setOnClickListener(paidListener);

        // A stored price above 0 restores the paid state: the paid listener is invoked with a null
        // view, which its body never reads. The matching option is then selected, falling back to
        // the first one when the price is not listed, and its cost is shown.
        if (pcallState.getMyChannelRuby() > 0) {
            paidListener.onClick(null);
            int position = rubyAdapter.getPosition(pcallState.getMyChannelRuby());
            rubySpinner.setSelection((position <= 0) ? 0 : position);
            creditView.setText(formatCallCost(context, pcallState.getMyChannelRuby()));

        } else {
            // The free listener toggles rather than sets, so the resulting state depends on the
            // paid section's initial visibility in the layout.
            freeListner.onClick(null);
        }

        // The divider and delete button are shown only in this edit dialog. The delete button
        // opens the confirmation dialog first and then closes this one, hiding the keyboard in
        // between.
        v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        TextView negativeButton = v.findViewById(R.id.negative);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteChannelDialog(context);
                AppUtils.hideKeyboard(editText);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        TextView positiveButton = v.findViewById(R.id.positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation is identical to creation: a trimmed, non-empty, alphanumeric title is
                // required before any request is sent.
                final String input = editText.getText().toString().trim();
                if (StringUtils.isEmptyOrNull(input)) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.pcall_input_none), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!StringUtils.isAlphanumeric(input)) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.pcall_input_fail_special_character), Toast.LENGTH_SHORT).show();
                    return;
                }

                // As in creation, a hidden paid section means price 0 and a visible one means the
                // spinner's Integer value.
                final int rubyValue = (paidOptionLayout.getVisibility() == View.VISIBLE) ? (int) rubySpinner.getSelectedItem() : 0;
                ChatApi.getInstance().updateChannel(input, rubyValue, new ErrorListener<ChannelUpdate>() {
                    @Override
                    public void onResponse(ChannelUpdate response) {
                        // Success writes the same PcallState fields and posts the same locked
                        // LockState as channel creation, but shows the profile-update toast.
                        LockState lockState = new LockState();
                        lockState.locked = true;
                        pcallState.setChannelOpen(true);
                        pcallState.setMyChannelTitle(input);
                        pcallState.setMyChannelRuby(rubyValue);
                        if (response != null && response.row != null && response.row._id != null) {
                            pcallState.setMyChannelId(response.row._id.$oid);
                        }
                        BusHelper.postOnMainThread(lockState);
                        Toast.makeText(context, context.getResources().getString(R.string.settings_profile_success_update), Toast.LENGTH_SHORT).show();
                        AppUtils.hideKeyboard(editText);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        // Only error code 4111 gives feedback here. Every other update error is
                        // silent and the dialog stays open.
                        switch (errCode) {
                            case 4111:
                                Toast.makeText(context,
                                        context.getResources().getString(R.string.pcall_bad_words), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.hideKeyboard(editText);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds the price text for a ruby count from PcallState's currency, exchange rate and
     * per-ruby dollar credit, each multiplied by 60. KRW, PHP and INR get a local amount with no
     * decimals followed by the dollar amount in parentheses; any other currency gets only the
     * dollar figure.
     */
    public static String formatCallCost(Context context, int rubies) {
        String currency = pcallState.getCreditCurrency();
        String premiumCredit;
        if ("KRW".equals(currency)) {
            premiumCredit = context.getResources().getString(R.string.fragment_setting_won);
        } else if ("PHP".equals(currency)) {
            premiumCredit = "Pesos";
        } else if ("INR".equals(currency)) {
            premiumCredit = "Rupees";
        } else {
            premiumCredit = null;
        }

        float creditExchange = pcallState.getCreditExchangeRate();
        float rubyCredit = pcallState.getRubyCredit();
        // Example: 2 rubies at a rubyCredit of 0.05 gives 0.05 × 2 × 60 = 6, so an unlisted
        // currency yields "$ 6.00". KRW at exchange rate 65 yields "7,800" plus the won string,
        // then a newline and "($ 6.00)".
        if (premiumCredit == null) {
            return String.format("$ %,.2f", rubyCredit * rubies * 60f);
        } else {
            return String.format("%,.0f%s\n($ %,.2f)", creditExchange * rubies * 60f, premiumCredit, rubyCredit * rubies * 60f);
        }
    }

    /**
     * Confirms, then asks the server to delete the user's channel. Local state is changed only on
     * a successful response, and errors are ignored.
     */
    public static void showDeleteChannelDialog(final Context context){
        DialogHelper.showYesNoDialog(context, context.getResources().getString(R.string.setting_detail_noti),
                context.getResources().getString(R.string.pcall_delete_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatApi.getInstance().deleteChannel(new ErrorListener<CommonBase>() {
                            @Override
                            public void onResponse(CommonBase response) {
                                // Clears every local channel field: closed, empty title and id,
                                // and price 0. It still posts a LockState with locked set, exactly
                                // as creation and update do.
                                LockState lockState = new LockState();
                                lockState.locked = true;
                                pcallState.setChannelOpen(false);
                                pcallState.setMyChannelTitle("");
                                pcallState.setMyChannelId("");
                                pcallState.setMyChannelRuby(0);
                                BusHelper.postOnMainThread(lockState);
                                Toast.makeText(context, context.getResources().getString(R.string.pcall_delete_success), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(int errCode, String message) {}
                        });
                    }
                }, null, false);
    }

    /**
     * Shows a full-screen translucent card with the user's stored photo, name, country, credit and
     * star rating. Its buttons lead to profile editing or ruby purchase.
     */
    public static void showProfileDialog(final Context context) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_chats_profile, null);
        BridgeNetworkImageView profileIcon = dialogView.findViewById(R.id.profile_icon);
        // The photo URL is the API image base URL joined with the stored "image0_url" path. The
        // circle placeholder is used both while loading and on failure.
        ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"),
                profileIcon, 4, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        String userName = SpUtils.getString2("user_name");
        TextView tv = dialogView.findViewById(R.id.name);
        tv.setText(userName);
        String country = SpUtils.getString2("user_country");
        if (StringUtils.isEmptyOrNull(country)) {
            dialogView.findViewById(R.id.country_layout).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.country_layout).setVisibility(View.VISIBLE);
            // The stored value is used as a region code. With an empty language, getDisplayCountry
            // names it in the device's default locale; for example "KR" gives "South Korea" on an
            // English device. An empty value hides the whole country row instead.
            Locale locale = new Locale("", country);
            String countryName = locale.getDisplayCountry();
            tv = dialogView.findViewById(R.id.country);
            tv.setText(countryName);
        }
        // The stored "tutor_credit" is shown with two decimals after the credit label, so 12.5
        // becomes "$ 12.50".
        String creditText = String.format("%s $ %.2f", app.getResources().getString(R.string.chat_credit),
                SpUtils.getFloat2("tutor_credit"));
        tv = dialogView.findViewById(R.id.credit);
        tv.setText(creditText);

        ImageView stars[] = new ImageView[5];
        stars[0] = dialogView.findViewById(R.id.star1);
        stars[1] = dialogView.findViewById(R.id.star2);
        stars[2] = dialogView.findViewById(R.id.star3);
        stars[3] = dialogView.findViewById(R.id.star4);
        stars[4] = dialogView.findViewById(R.id.star5);
        // The five star images are filled from pcallState.getZoom() using grey, half and yellow
        // star drawables.
        StarRatingImages.setRatingImages(pcallState.getZoom(), stars, R.drawable.ic_rvwstar_gry_n,
                R.drawable.ic_rvwstar_hlf_n, R.drawable.ic_rvwstar_yllw_n);

        // Tapping the translucent background closes the card, as does the close button below.
        dialogView.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.edit_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Profile editing is opened with the call code from PcallState as the client id
                // passed to SettingsProfileActivity.
                String clientId = pcallState.getCallCode();
                context.startActivity(SettingsProfileActivity.createIntentWithClientId(context, clientId));
            }
        });

        dialogView.findViewById(R.id.ruby_purchase_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The purchase route "profile" is stored before the purchase screen starts, and
                // the screen is launched with source "chatting" and FLAG_ACTIVITY_NEW_TASK.
                SpUtils.putString2("ruby_purchase_route", "profile");
                context.startActivity(RubyPurchaseActivity.createIntent(context,
                        "chatting", Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        dialogView.findViewById(R.id.close_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dismiss listener is empty, so dismissing the card triggers no follow-up work.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        dialog.setContentView(dialogView);
        // TYPE_SYSTEM_ALERT makes the window a system overlay rather than one tied to the
        // activity. Android only grants this window type to apps holding the overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * Stops the local call. The state machine is reset first, then the Linphone core ends the
     * current call if any, otherwise the active conference, otherwise all calls. The server-side
     * channel is not touched; endChannel does that.
     */
    public static void endPcall(String from) {
        logPcallMessage("\n===> endPcall: " + from + " <===", true);
        CallStateMachine.getInstance().reset();
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall currentCall = lc.getCurrentCall();
        if (currentCall != null) {
            lc.terminateCall(currentCall);
        } else if(lc.isInConference()) {
            lc.terminateConference();
        } else {
            lc.terminateAllCalls();
        }
    }

    /**
     * Writes a pcall-tagged debug event only when ChatUtils debug logging is on, and never
     * notifies the user.
     */
    public static void logPcall(String msg){
        if (ChatUtils.isDebugEnabled()) {
            ChatUtils.logEventWithTag(msg, false, null, ChatUtils.pcallType);
        }
    }

    /**
     * Same as logPcall, but the caller decides whether the logged event also notifies the user.
     */
    public static void logPcallMessage(String msg, boolean notifyUser) {
        if (ChatUtils.isDebugEnabled()) {
            ChatUtils.logEventWithTag(msg, notifyUser, null, ChatUtils.pcallType);
        }
    }

    /**
     * Reacts to a network failure during a call. The no-internet dialog is shown only if the voice
     * flag is clear and PcallActivity is active; the flag is then set so that repeat errors skip
     * the dialog. Then the call is ended, the channel is ended if the machine is idle after that
     * reset, and the end events are posted.
     */
    public static void handleCallError(){
        if (!BridgeApplication.getInstance().isVoiceActive() && PcallActivity.isActive()) {
            BridgeApplication.getInstance().setVoiceActive(true);
            PremiumCallManager.showNoInternetDialog(PcallActivity.getInstance());
        }
        endPcall("onVolleyError");
        if (CallStateMachine.getInstance().isIdle()) {
            endChannel(pcallState.isMyChannel(), "onVolleyError");
        }
        notifyPcallEnded();
    }

    /**
     * Handles a pushed call end. Only an id equal to the current joined id ends anything, so a
     * null or stale id is just logged. The end events are posted only if the state machine is idle
     * before endPcall runs.
     */
    public static void onEndCallPush(String endCallId) {
        logPcall("getJoinedId on end push: " + pcallState.getJoinedId());
        if (endCallId != null && endCallId.equals(pcallState.getJoinedId())) {
            logPcall("endCallPush same joinedId");
            if (CallStateMachine.getInstance().isIdle()) {
                notifyPcallEnded();
            }
            endPcall("Pcall end push");
        } else {
            logPcall("endCallPush different joinedId");
        }
    }

    /**
     * Re-reads the user's channel from the server. The local channel fields are cleared first, so
     * a failed check leaves the channel closed with empty title and id; the stored price is not
     * cleared.
     */
    public static void refreshChannelList(final ErrorListener<ChannelCheck> listener) {
        logPcall("\nrefreshList.");
        pcallState.setChannelOpen(false);
        pcallState.setMyChannelTitle("");
        pcallState.setMyChannelId("");
        ChatApi.getInstance().checkChannel(new ErrorListener<ChannelCheck>() {
            @Override
            public void onResponse(ChannelCheck response) {
                LockState lockState = new LockState();
                // Any response with a row sets locked and copies the open flag, title, price and
                // id. An open channel additionally sets hidden and asks the server to refresh it.
                // A response without a row still posts a LockState with default fields.
                if (response != null && response.row != null) {
                    lockState.locked = true;
                    pcallState.setChannelOpen(response.row.channel);
                    if (response.row.data != null) {
                        pcallState.setMyChannelTitle(response.row.data.title);
                        pcallState.setMyChannelRuby(response.row.data.ruby);
                        if (response.row.data._id != null) {
                            pcallState.setMyChannelId(response.row.data._id.$oid);
                        }
                    }
                    if (pcallState.isChannelOpen()) {
                        lockState.hidden = true;
                        ChatApi.getInstance().refreshChannel();
                    }
                }
                BusHelper.postOnMainThread(lockState);
                // The optional listener receives the raw response or error after the local update,
                // so callers see PcallState already refreshed.
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(int errCode, String message) {
                if (listener != null) {
                    listener.onError(errCode, message);
                }
            }
        });
    }

    /**
     * A guest calls the user's own channel: the call is charged at the channel's price, as a
     * guest's tap on a channel row sets it, and the host's channel check tells who the guest is.
     * then runs once the check has answered or failed.
     */
    public static void takeGuestCall(final Runnable then) {
        // The call price is copied from the user's own channel before the check is sent, so it is
        // already set when then runs.
        pcallState.setRubies(pcallState.getMyChannelRuby());
        ChatApi.getInstance().checkChannel(new ErrorListener<ChannelCheck>() {
            @Override
            public void onResponse(ChannelCheck response) {
                // A join value from the check replaces the stored one only when present. then runs
                // on both success and error, so the caller continues either way.
                if (response.row.join != null) {
                    pcallState.setJoin(response.row.join);
                }
                then.run();
            }

            @Override
            public void onError(int errCode, String message) {
                then.run();
            }
        });
    }

    /**
     * Passes the current ownership flag to endChannel unchanged; both branches differ only in that
     * flag.
     */
    public static void endCurrentChannel(String from) {
        boolean myChannel = pcallState.isMyChannel();
        if (myChannel) {
            endChannel(true, from);
        } else {
            endChannel(false, from);
        }
    }

    public static void endChannel(boolean isMyChannel, String from) {
        // Only one end request per joined call
        if (!pcallState.getJoinedId().equals(pcallState.getJoinedName())) {
            // Recording the joined id as the joined name before sending makes any later call for
            // the same joined id skip the request. Example: joinedId "a" and joinedName "" sends
            // the request and sets the name to "a", so a second call finds them equal and does
            // nothing. getJoinedId must not be null.
            pcallState.setJoinedName(pcallState.getJoinedId());
            String channelId;
            // The user's own channel id is used when they host, and the other party's channel id
            // when they are the guest.
            if (isMyChannel) {
                channelId = pcallState.getMyChannelId();
            } else {
                channelId = pcallState.getOtherChannelId();
            }

            logPcallMessage("\n------> endChannel request from: " + from, true);
            logPcall("channelId: " + channelId);
            ChatApi.getInstance().endChannel(channelId, pcallState.getJoinedId(), new ErrorListener<EndChannel>() {
                @Override
                public void onResponse(EndChannel response) {
                    // Only result 1000 with a row counts as success. It clears the joined flag,
                    // stores the returned credit as "tutor_credit", asks listeners to update
                    // counts and schedules a list refresh. Any other result changes nothing.
                    if (response.result == 1000 && response != null && response.row != null) {
                        logPcallMessage("\nendChannel OK", true);
                        if (pcallState.isChannelJoined()) {
                            pcallState.setChannelJoined(false);
                        }
                        SpUtils.putFloat2("tutor_credit", response.row.credit);
                        BusHelper.postOnMainThread(new ChatCountUpdateEvent());
                        refreshChannelListDelayed();
                    }
                }

                @Override
                public void onError(int errCode, String message) {
                    // A failed end request still clears the joined flag and refreshes, so local
                    // state is re-synced from the server even without confirmation.
                    logPcall("endChannel ERROR: " + errCode + ". Error: " + message);
                    if (pcallState.isChannelJoined()) {
                        pcallState.setChannelJoined(false);
                    }
                    refreshChannelListDelayed();
                }
            });
        }
    }

    /**
     * Refreshes the channel list 700 ms after an end request, on the main thread and without a
     * listener.
     */
    private static void refreshChannelListDelayed() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshChannelList(null);
            }
        }, 700L);
    }

    /**
     * Posts the call-ended event and then the activity-close event, in that order, both delivered
     * on the main thread.
     */
    public static void notifyPcallEnded() {
        BusHelper.postOnMainThread(new PcallEndEvent());
        BusHelper.postOnMainThread(new PcallActivityCloseEvent());
    }

    /**
     * Shows the report dialog for the given call code. Picking a reason row selects it, and
     * confirming sends that reason through RandomChatManager with source "pcall".
     */
    public static void showReportDialog(final Context context, final String callCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) app
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_chats_report, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        final View profileCheckbox = view.findViewById(R.id.profile_checkbox);
        final View sexualCheckbox = view.findViewById(R.id.sexual_checkbox);
        final View insultCheckbox = view.findViewById(R.id.insult_checkbox);
        final View etcCheckbox = view.findViewById(R.id.etc_checkbox);
        // Reports beyond the daily free count cost rubies
        if (SpUtils.getIntOrDefault("chat_report_cnt", 0) >= SpUtils.getIntOrDefault("chat_report_daily_free", 0)) {
            // The ruby price appears only when the stored report count has reached the daily free
            // count and the stored report price is above 0. Example: count 3, free 3, price 5
            // shows "5" on the sexual, insult and other rows. The profile reason never shows a
            // price label.
            int rubyValue = SpUtils.getIntOrDefault("chat_ruby_report", 0);
            if (rubyValue > 0) {
                String rubyText = String.valueOf(rubyValue);
                TextView textView = view.findViewById(R.id.sexual_ruby);
                textView.setText(rubyText);
                textView = view.findViewById(R.id.insult_ruby);
                textView.setText(rubyText);
                textView = view.findViewById(R.id.etc_ruby);
                textView.setText(rubyText);
            } else {
                view.findViewById(R.id.sexual_ruby).setVisibility(View.GONE);
                view.findViewById(R.id.insult_ruby).setVisibility(View.GONE);
                view.findViewById(R.id.etc_ruby).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.sexual_ruby).setVisibility(View.GONE);
            view.findViewById(R.id.insult_ruby).setVisibility(View.GONE);
            view.findViewById(R.id.etc_ruby).setVisibility(View.GONE);
        }

        // The confirm button's tag holds the view id of the chosen reason's checkbox. Without a
        // tag, confirming just closes the dialog and sends no report.
        final View confirmButton = view.findViewById(R.id.postive);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    // The tag is matched against each checkbox id to pick the reason string sent
                    // with the call code.
                    int still = (int) v.getTag();
                    if (still == profileCheckbox.getId()) {
                        RandomChatManager.getInstance().sendReport("profile", null, callCode, "pcall");
                    } else if (still == sexualCheckbox.getId()) {
                        RandomChatManager.getInstance().sendReport("sexual", null, callCode, "pcall");
                    } else if (still == insultCheckbox.getId()) {
                        RandomChatManager.getInstance().sendReport("insult", null, callCode, "pcall");
                    } else if (still == etcCheckbox.getId()) {
                        RandomChatManager.getInstance().sendReport("etc", null, callCode, "pcall");
                    }
                }
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Each reason row stores its checkbox id in the confirm tag and selects only its own
        // checkbox, so exactly one reason is marked at a time.
        view.findViewById(R.id.sexual_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButton.setTag(sexualCheckbox.getId());
                profileCheckbox.setSelected(false);
                sexualCheckbox.setSelected(true);
                insultCheckbox.setSelected(false);
                etcCheckbox.setSelected(false);
            }
        });

        view.findViewById(R.id.insult_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButton.setTag(insultCheckbox.getId());
                profileCheckbox.setSelected(false);
                sexualCheckbox.setSelected(false);
                insultCheckbox.setSelected(true);
                etcCheckbox.setSelected(false);
            }
        });

        view.findViewById(R.id.etc_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButton.setTag(etcCheckbox.getId());
                profileCheckbox.setSelected(false);
                sexualCheckbox.setSelected(false);
                insultCheckbox.setSelected(false);
                etcCheckbox.setSelected(true);
            }
        });

        // Back press and outside touch both close the report dialog without sending anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Posts the text as a TextValue event on the main thread unless PcallState currently
     * suppresses events; suppressed text is dropped, not queued.
     */
    public static void broadcastCallEvent(String content) {
        if (!PcallState.getInstance().isEventSuppressed()) {
            BusHelper.postOnMainThread(new TextValue(content));
        }
    }

    // Toggles the caller in the stored decline list; a caller already listed is sent to the server
    public static void updateDeclinedUsers() {
        // Debug builds return at once, leaving both the stored list and the server untouched.
        if (app.isDebugBuild()) return;
        String declineList = SpUtils.getString2("pcall_decline_user");
        String callerId = pcallState.getCallCode();
        // The list is one space-separated string searched with contains. A caller already listed
        // is blocked on the server and removed from the string; otherwise the id is appended after
        // a space. Example: list " u1" and caller "u1" leads to a block request and the stored
        // list " ".
        if (!StringUtils.isEmptyOrNull(declineList) && declineList.contains(callerId)) {
            sendDecline(callerId);
            SpUtils.putString2("pcall_decline_user", declineList.replace(callerId, ""));
        } else {
            SpUtils.putString2("pcall_decline_user", declineList + " " + callerId);
        }
    }

    /**
     * Sends a block request for the caller; both outcomes are ignored, so failures are not retried
     * or reported.
     */
    private static void sendDecline(String callerId) {
        ChatApi.getInstance().blockUser(callerId, new ErrorListener<CommonBase>() {
            @Override
            public void onResponse(CommonBase response) {}

            @Override
            public void onError(int errCode, String message) {}
        });
    }

    /**
     * Returns the user's own channel id when hosting, otherwise the other party's. This is the
     * same choice endChannel makes.
     */
    private static String getCurrentChannelId() {
        PcallState state = pcallState;
        return state.isMyChannel() ? state.getMyChannelId() : state.getOtherChannelId();
    }

    /**
     * Sends one liveness ping for the current call. The ping timer is restarted only after a
     * successful reply, so pings repeat only while the server keeps answering with result 1000.
     */
    public static void sendPing() {
        logPcall("\n------> Ping");
        String match = pcallState.getJoinedId();
        String callCode = pcallState.getCallCode();
        boolean myChannel = pcallState.isMyChannel();
        String channelId = getCurrentChannelId();
        ChatApi.getInstance().pcallPing(channelId, match, callCode, myChannel, new ErrorListener<ChatPing>() {
            @Override
            public void onResponse(ChatPing response) {
                logPcallMessage("pcallPing result: " + response.result, true);
                // If the other side has exited, the call is ended locally and the end events are
                // posted instead of restarting the timer. A result other than 1000 neither ends
                // the call nor restarts pinging.
                if (response.result == 1000) {
                    if (response.row.other_exited) {
                        PcallHelper.endPcall("!!! Ping. Other exit !!!");
                        notifyPcallEnded();
                    } else {
                        PcallTimers.getInstance().startPing();
                    }
                }
            }

            @Override
            public void onError(int errCode, String message) {
                logPcall("!!! pcallPing ERROR !!!: " + errCode + ".Error: " + message);
                // Only BaseApi2.errorCode is treated as a lost connection and runs
                // handleCallError. Other errors are logged, which also stops the ping cycle.
                if (errCode == BaseApi2.errorCode) {
                    PcallHelper.handleCallError();
                }
            }
        });
    }

    /**
     * Handles a billing tick. A guest asks the server to charge and then stores the remaining
     * rubies, while a host adds the channel price to its credit locally. Both then start the
     * warning timer for that type, and any other type does nothing.
     */
    public static void matchRuby(final String type) {
        logPcall("\n------> matchRuby");
        if (type.equals("guest")) {
            ChatApi.getInstance().pcallMatchRuby(getCurrentChannelId(), pcallState.getJoinedId(),
                    new ErrorListener<ChatMatchRuby>() {
                        @Override
                        public void onResponse(ChatMatchRuby response) {
                            logPcall("matchRuby result: " + response.result);
                            if (response.result == 1000) {
                                // The server's remaining ruby count is truncated to int, stored as
                                // "user_ruby" and posted in a CountHolder so that displayed
                                // balances update.
                                int rubyCount = (int) response.row.remain_ruby;
                                SpUtils.putInt2("user_ruby", rubyCount);
                                CountHolder countHolder = new CountHolder();
                                countHolder.count = rubyCount;
                                BusHelper.postOnMainThread(countHolder);
                                PcallTimers.getInstance().startWarning(type);
                            }
                        }

                        @Override
                        public void onError(int errCode, String message) {
                            logPcall("matchRuby ERROR: " + errCode + ".Error: " + message);
                            // BaseApi2.errorCode goes through handleCallError, and 4053 switches
                            // to the free-time timer. Any other code ends the call, ends the
                            // channel if the state machine is idle, and posts the end events.
                            if (errCode == BaseApi2.errorCode) {
                                PcallHelper.handleCallError();
                            } else if (errCode == 4053) {
                                PcallTimers.getInstance().startFreeTime();
                            } else {
                                PcallHelper.endPcall("matchRuby ERROR: " + errCode);
                                if (CallStateMachine.getInstance().isIdle()) {
                                    PcallHelper.endChannel(PcallState.getInstance().isMyChannel(), "matchRuby ERROR: " + errCode);
                                }
                                notifyPcallEnded();
                            }
                        }
                    });
        } else if (type.equals("host")) {
            // Host credit grows by channel price × ruby credit. Example: price 2, rubyCredit 0.05
            // and a stored 1.00 give 1.10, which is saved and shown in InPcallFragment as "1.10".
            float rubyCredits = pcallState.getMyChannelRuby() * pcallState.getRubyCredit();
            float totalCredit = SpUtils.getFloat2("tutor_credit") + rubyCredits;
            logPcall("Credit: " + totalCredit);
            SpUtils.putFloat2("tutor_credit", totalCredit);
            InPcallFragment.getInstance().setCreditCount(String.format("%.2f", totalCredit));
            PcallTimers.getInstance().startWarning(type);
        }
    }

    public static void showNoAnswerDialog(Context context) {
        // A null context returns without showing anything. Otherwise the call title from
        // PcallState is inserted into the no-answer message.
        if (context == null) return;
        String name = PcallState.getInstance().getCallTitle();
        DialogHelper.showSimpleMessage(context, context.getString(R.string.setting_detail_noti),
                context.getString(R.string.pcall_no_answer, name));
    }

    /**
     * Reports a match to the server using the user's own channel id, whoever hosts, together with
     * the joined id and call code. The result is only logged and errors are ignored.
     */
    public static void sendMatchLog() {
        logPcall("\n------> matchLog");
        ChatApi.getInstance().matchLog(pcallState.getMyChannelId(), pcallState.getJoinedId(),
                pcallState.getCallCode(), new ErrorListener<CommonBase>() {
                    @Override
                    public void onResponse(CommonBase response) {
                        logPcall("matchLog response: " + response.result);
                    }

                    @Override
                    public void onError(int errCode, String message) {}
        });
    }
}
