package co.zalravel.tool;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FavoriteChangeEvent;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.ui.activity.ProfileDetailActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contact actions shared by the friend list, the profile screens and the invite screens: reading
 * the contacts provider, favorites, invites, editing and deleting a contact.
 *
 * A contact record carries the address row as BridgeDatabase.refreshAddressEntry fills it:
 * userId is the contact_id (the group id), ringtone the image and mediaTag the client_id.
 */
public class ContactUtils {
    public static final String TAG = ContactUtils.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Every row as a map from column name to its value as text. The cursor is closed; a null
     * cursor gives an empty list.
     */
    public static List<HashMap<String, String>> cursorToMaps(Cursor cursor) {
        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        if (cursor == null) {
            return rows;
        }
        String[] columns = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * All values of all rows joined into one text, so that any change of a name or number changes
     * the text. The cursor is closed; a null cursor gives "".
     */
    public static String joinContactNames(Cursor cursor) {
        StringBuilder builder = new StringBuilder();
        if (cursor == null) {
            return "";
        }
        int columnCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            for (int i = 0; i < columnCount; i++) {
                builder.append(cursor.getString(i)).append(',');
            }
            builder.append('\n');
        }
        cursor.close();
        return builder.toString();
    }

    /**
     * Asks whether to invite the contact by SMS; yes sends the invite.
     */
    public static void showInviteDialog(final Context context, final CallRecord contact) {
        DialogHelper.showConfirmDialog(context, context.getString(R.string.fragment_setting_invite_title),
                context.getString(R.string.dialog_invite_sms), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inviteBySms(context, contact);
                    }
                }, null);
    }

    /**
     * Sends the invite SMS, signed with the user's name, to the contact's number. A contact of the
     * friend list is then marked as invited.
     */
    public static void inviteBySms(Context context, CallRecord contact) {
        String smsText = String.format(StringUtils.getLocalizedString(R.string.first_invite_sms_content),
                SpUtils.getString2("user_name"));
        try {
            SmsManager.getDefault().sendTextMessage(contact.number, null, smsText, null, null);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.first_invite_sms_fail_try_again), Toast.LENGTH_LONG).show();
            return;
        }
        if (ContactCache.getInstance().findGroup(PhoneNumberUtils.stripSeparators(contact.number)) != null) {
            BridgeDatabase.getInstance(context).markInvited(contact.number);
        }
        Toast.makeText(context, String.format(context.getString(R.string.first_invite_sent_sms), 1), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the SMS app on a message to number with body filled in.
     */
    public static void openSmsApp(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the phone book's editor on the contact with this contact id. A friend who is not in
     * the phone book (id 0 or below) opens a new contact filled with the name and number.
     */
    public static void openContactEditor(Context context, CallRecord contact, String contactId) {
        long id = StringUtils.parseLongOrDefault(contactId, 0L);
        Intent intent;
        if (id > 0) {
            intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        } else {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.personName);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.number);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void addFavorite(Context context, CallRecord contact) {
        addFavoriteById(context, contact.userId);
    }

    public static void removeFavorite(Context context, CallRecord contact) {
        removeFavoriteById(context, contact.userId);
    }

    /**
     * Makes the contact group a favorite, placed after the existing ones.
     */
    public static void addFavoriteById(Context context, int contactId) {
        BridgeDatabase.getInstance(context).setFavorite(contactId);
        onFavoritesChanged();
    }

    public static void removeFavoriteById(Context context, int contactId) {
        BridgeDatabase.getInstance(context).clearFavorite(contactId);
        onFavoritesChanged();
    }

    private static void onFavoritesChanged() {
        app.reloadFavorites();
        BusHelper.postOnMainThread(new FavoriteChangeEvent());
    }

    /**
     * Asks before deleting the contact. Yes removes it from the phone book (when it is there) and
     * from the friend list.
     */
    public static void showDeleteConfirm(final Context context, final CallRecord contact) {
        DialogHelper.showConfirmDialog(context, null,
                context.getString(R.string.contact_utils_delete_confirm, contact.personName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (contact.userId > 0) {
                            context.getContentResolver().delete(ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI, contact.userId), null, null);
                        }
                        BridgeDatabase.getInstance(context).deleteAddressByContactId(contact.userId);
                    }
                }, null);
    }

    /**
     * Opens the user's own profile settings.
     */
    public static void openSettingsProfile(Activity activity) {
        activity.startActivity(SettingsProfileActivity.createIntent(activity));
    }

    /**
     * Opens the profile of a contact group with the extras ProfileDetailActivity reads: its
     * numbers, picture, client id and whether it is an app user, a phone book friend, a random
     * chat friend and a favorite.
     */
    public static void openProfileDetail(Activity activity, ChatThread group) {
        CallRecord primary = group.findPrimaryMessage();
        List<? extends CallRecord> contacts = group.allMessages();
        String[] numbers = new String[contacts.size()];
        String[] standardNumbers = new String[contacts.size()];
        for (int i = 0; i < contacts.size(); i++) {
            numbers[i] = contacts.get(i).number;
            standardNumbers[i] = contacts.get(i).normalizedNumber;
        }

        Intent intent = new Intent(activity, ProfileDetailActivity.class);
        intent.putExtra("id", group.groupId);
        intent.putExtra("name", group.title);
        intent.putExtra("numbers", numbers);
        intent.putExtra("standardNumber", standardNumbers);
        intent.putExtra("img", primary.ringtone);
        intent.putExtra("client_id", primary.mediaTag);
        intent.putExtra("is_bridge", !StringUtils.isEmptyOrNull(primary.mediaTag));
        // Friends added from a random chat get a negative contact id and user_type 1.
        intent.putExtra("is_friend", primary.userId > 0);
        intent.putExtra("is_random", primary.callState == 1);
        intent.putExtra("isFavorite", primary.count > 0);
        activity.startActivity(intent);
    }
}
