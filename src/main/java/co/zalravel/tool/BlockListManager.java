/*
 * Keeps the blocked clients in a static in-memory map from client id to comma-joined phone
 * numbers, mirrored into the "BLOCK" preference store. refreshBlockList either rebuilds both
 * stores from a given list or, when given null, fills the map: from the server on the first run,
 * or from preferences once the "request_block_list" flag is set. The block and unblock dialogs
 * call the chat API and, only on success, update contact flags in the database, the map and the
 * preferences, then post a BlockListChangedEvent. isBlocked answers from the map, so
 * refreshBlockList must have run for stored blocks to count.
 */
package co.zalravel.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2.ErrorListener;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.BlockListChangedEvent;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.Block;
import co.zalravel.data.model.CommonBase;
import co.zalravel.ui.widget.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class BlockListManager {
    public static final String TAG = BlockListManager.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Client id to comma-joined phones; written by refreshBlockList and the block and unblock
     * callbacks, and read by isBlocked.
     */
    private static Map<String, String> phonesByClientId = new HashMap<>();

    /**
     * A non-null list replaces all blocks, and an empty list unblocks everyone; null loads
     * existing blocks instead of replacing them.
     */
    public static void refreshBlockList(ArrayList<Block.User> rows) {
        if (rows != null) {
            // Clearing both stores first makes the list authoritative, so clients absent from rows
            // end up unblocked.
            phonesByClientId.clear();
            SpUtils.clearPrefs("BLOCK");
            Log.d(TAG, "================== Update START ==================");
            for (int i = 0; i < rows.size(); i++) {
                Block.User blockedUser = rows.get(i);
                String phones = blockedUser.phone;
                // Rows for one client merge: (c1, A) then (c1, B) leave c1 mapped to "A,B", and
                // the preference is overwritten each time so it ends with the full string.
                if (phonesByClientId.containsKey(blockedUser.client_id)) {
                    String mergedPhones = phonesByClientId.get(blockedUser.client_id) + "," + blockedUser.phone;
                    phonesByClientId.put(blockedUser.client_id, mergedPhones);
                    phones = mergedPhones;
                } else {
                    phonesByClientId.put(blockedUser.client_id, blockedUser.phone);
                }
                SpUtils.putStringTo("BLOCK", blockedUser.client_id, phones);
                Log.d(TAG, "clientId: " + blockedUser.client_id + ", phone: " + phones);
            }
            Log.d(TAG, "================== Update END ==================");
        } else {
            // The flag is set only after a response carrying a user list, so a failed or empty
            // response leaves it unset and the next null call fetches again.
            if (!SpUtils.getBoolean2("request_block_list")) {
                // First run: fetch the block list from the server
                ChatApi.getInstance().getBlockList(new ErrorListener<Block>() {
                    @Override
                    public void onResponse(Block results) {
                        if (results.row == null || results.row.users == null)
                            return;
                        SpUtils.putBoolean2("request_block_list", true);

                        Log.d(TAG, "request block list: " + SpUtils.getBoolean2("request_block_list"));
                        // Calling back with a non-null list takes the rebuild branch, which also
                        // persists the fetched list.
                        BlockListManager.refreshBlockList(results.row.users);
                        BusHelper.postOnMainThread(new BlockListChangedEvent());
                    }

                    @Override
                    public void onError(int errorCode, String error) {

                    }
                });
            } else {
                // Restore the block list from shared preferences
                Map<String, ?> blocks = SpUtils.getAllFrom("BLOCK");
                // Each value is cast to String, so the BLOCK store must hold only strings, as
                // every writer in this class puts.
                if (blocks == null)
                    return;
                Iterator<String> iterator = blocks.keySet().iterator();
                if (iterator == null)
                    return;
                // The map is cleared only after preferences are read, so a null result leaves the
                // current map as it was.
                phonesByClientId.clear();
                Log.d(TAG, "================= Update SP START =================");
                while (iterator.hasNext()) {
                    String clientId = iterator.next();
                    String phones = (String) blocks.get(clientId);
                    phonesByClientId.put(clientId, phones);
                    Log.d(TAG, "clientId: " + clientId + ", phone: " + phones);
                }
                Log.d(TAG, "================= Update SP END =================");
            }
        }

    }

    /**
     * A client id that was never loaded into the map returns false.
     */
    public static boolean isBlocked(String clientId) {
        boolean result = false;
        if (phonesByClientId != null) {
            result = phonesByClientId.containsKey(clientId);
        } else {
            if (SpUtils.containsIn("BLOCK", clientId)) {
                result = true;
            }
        }
        Log.d(TAG, "isBlock[" + result + "]: " + clientId);
        return result;
    }

    /**
     * Nothing changes until the user confirms and blockUser succeeds; an error shows a message
     * dialog instead.
     */
    public static void showBlockDialog(final Context context, final String clientId, final String blockPhone) {
        // For Portuguese and Spanish the block string is used unformatted; other languages
        // substitute the phone into it, with null shown as empty.
        String message = Locale.getDefault().getLanguage().equals("pt")
                || Locale.getDefault().getLanguage().equals("es")
                ? context.getString(R.string.friendlist_adapter_block)
                : String.format(context.getString(R.string.friendlist_adapter_block), StringUtils.nullToEmpty(blockPhone));
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatApi.getInstance().blockUser(clientId, new ErrorListener<CommonBase>() {
                    @Override
                    public void onResponse(CommonBase response) {
                        String phones = "";
                        // Each matching cached group is flagged with its own preview, and phones
                        // ends as the preview of the last non-null group, or empty when none
                        // match.
                        for (ChatThread group : ContactCache.getInstance().findGroupsByName(clientId)) {
                            if (group == null)
                                continue;
                            phones = group.preview;
                            BridgeDatabase.getInstance(context).markContactFlag(group, phones);
                            // A newly blocked contact is also removed from favorites.
                            if (BlockListManager.app.getFavorites().contains(group))
                                BridgeDatabase.getInstance(context).clearFavorite(group.groupId);
                        }
                        // An already-blocked client gets the new phone appended: stored "A" plus
                        // preview "B" gives "A,B".
                        if (phonesByClientId.containsKey(clientId)) {
                            phones = phonesByClientId.get(clientId) + "," + phones;
                        }
                        phonesByClientId.put(clientId, phones);
                        SpUtils.putStringTo("BLOCK", clientId, phones);
                        Log.d(TAG, "block clientId: " + clientId + ", phone: " + phones);
                        Toast.makeText(context, R.string.friendlist_adapter_block_yes,
                                Toast.LENGTH_SHORT).show();

                        BusHelper.postOnMainThread(new BlockListChangedEvent());
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        MessageDialog dialog = new MessageDialog(context,
                                context.getResources().getString(R.string.popup_msg_error1));
                        dialog.setSubMessage(context.getResources().getString(R.string.popup_msg_error2));
                        dialog.show();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Mirrors showBlockDialog: on a successful unblockUser it clears contact flags, then drops the
     * client from the map and the preferences.
     */
    public static void showUnblockDialog(final Context context, final String clientId, final String phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.blocklist_adapter_delete);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ChatApi.getInstance().unblockUser(clientId, new ErrorListener<CommonBase>() {
                    @Override
                    public void onResponse(CommonBase response) {
                        String phones = "";
                        for (ChatThread group : ContactCache.getInstance().findGroupsByName(clientId)) {
                            if (group == null)
                                continue;
                            phones = group.preview;
                            BridgeDatabase.getInstance(context).clearContactFlag(group, phones);
                        }
                        // The stored phones replace the preview only for the log line; the entry
                        // is removed from both stores either way.
                        if (phonesByClientId.containsKey(clientId)) {
                            phones = phonesByClientId.get(clientId);
                        }
                        phonesByClientId.remove(clientId);
                        SpUtils.removeFrom("BLOCK", clientId);
                        Log.d(TAG, "unblock clientId: " + clientId + ", phone: " + phones);
                        Toast.makeText(context, R.string.blocklist_adapter_deleted,
                                Toast.LENGTH_SHORT).show();

                        BusHelper.postOnMainThread(new BlockListChangedEvent());
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        MessageDialog dialog = new MessageDialog(context,
                                context.getResources().getString(R.string.popup_msg_error1));
                        dialog.setSubMessage(context.getResources().getString(R.string.popup_msg_error2));
                        dialog.show();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
