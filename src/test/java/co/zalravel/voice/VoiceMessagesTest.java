package co.zalravel.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.Microphone;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.VoiceActionbarActivity;
import co.zalravel.ui.activity.VoiceActivity;
import co.zalravel.ui.activity.VoiceSearchActivity;
import co.zalravel.ui.component.VoiceChangeListView;
import co.zalravel.ui.component.VoiceListView;

import com.audio.encoder.Mp3Encoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.Store;
import server.VoiceApi;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessagesTest {
    private final AppHost host = new AppHost();
    private Store.User me;
    private Store.User friend;
    private final Microphone microphone = new Microphone();
    /** What the device's media player was given to play. */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.startBackend();
        me = user("Mina");
        friend = user("Jun");
        signIn(me);
        ShadowAudioRecord.setSource(microphone);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // Each test starts on a phone that holds no voice messages.
        VoiceMessageManager.getInstance(AppHost.app()).getDatabase().getWritableDatabase().delete("voice_message", null, null);
    }

    @Test
    public void recordsWithTheTomEffectAndSends() throws Exception {
        host.bindable(VoiceRecorderService.class);
        Activity screen = host.open(new Intent(AppHost.app(), VoiceActivity.class)
                .putExtra("phone_num", friend.phone).putExtra("name", friend.name));
        host.settle(1000);

        VoiceChangeListView effects = screen.findViewById(R.id.voice_change_list_view);
        effects.performItemClick(null, 1, 1);
        Button send = screen.findViewById(R.id.voice_send_btn);
        assertTrue(host.waitFor(() -> !send.isEnabled(), 5000));
        assertTrue(host.waitFor(send::isEnabled, 10000));
        send.performClick();

        assertTrue(host.waitFor(() -> sentTo(friend).size() == 1, 10000));
        VoiceApi.Message message = sentTo(friend).get(0);
        assertEquals(me, message.from);
        // Tom plays the recorded 16 kHz samples as 24 kHz ones: 1.5 times faster and higher.
        assertEquals(microphone.frames() / 24000.0, mp3Seconds(message.file), 0.15);
        assertTrue(screen.isFinishing());
        assertTrue(host.waitFor(() -> localState("_id", message.refId) == 3, 5000));
    }

    @Test
    public void sendingToANumberTheServerDoesNotKnowShowsTheError() {
        host.bindable(VoiceRecorderService.class);
        Activity recorder = host.open(new Intent(AppHost.app(), VoiceActivity.class).putExtra("phone_num", "01000000000"));
        host.settle(1000);
        ((Button) recorder.findViewById(R.id.voice_send_btn)).performClick();
        assertTrue(host.waitFor(recorder::isFinishing, 10000));

        Activity list = host.open(new Intent(AppHost.app(), VoiceActionbarActivity.class));
        assertTrue(host.waitFor(() -> AppHost.texts(list).contains(text(R.string.bridge_voice_transfer_impossible)), 10000));
    }

    @Test
    public void receiverSyncsDownloadsAndPlaysAndTheServerLearnsItWasRead() throws Exception {
        signIn(friend);
        VoiceNotifier.uploadVoiceWithCallback(AppHost.app(), me.phone, "hello.mp3", otherPhonesVoice(), 2000, null);
        assertTrue(host.waitFor(() -> sentTo(me).size() == 1, 5000));
        VoiceApi.Message message = sentTo(me).get(0);

        signIn(me);
        SpUtils.putString2("voice_noti_settings", "sound");
        SpUtils.putString2("voice_noti_ringtone", "chimebell");
        ((AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Activity list = host.open(new Intent(AppHost.app(), VoiceActionbarActivity.class));
        assertTrue(host.waitFor(() -> AppHost.texts(list).contains(friend.name), 10000));
        assertTrue(message.received);
        Notification notification = shadowOf((NotificationManager) AppHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20);
        assertEquals("New voice message from " + friend.name, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(played.contains(DataSource.toDataSource(AppHost.app(),
                Uri.parse("android.resource://co.zalravel/" + R.raw.chimebell))));

        assertTrue(host.waitFor(() -> row(list, friend.phone) != null, 5000));
        row(list, friend.phone).performClick();
        assertTrue(host.waitFor(() -> message.read, 5000));
        assertEquals(String.valueOf(message.id), message.lastReadMessageId);
        assertTrue(host.waitFor(() -> localState("message_id", String.valueOf(message.id)) == 106, 5000));
    }

    /** A message the other phone sends reaches this one by push: it is downloaded without the list open. */
    @Test
    public void aMessageArrivesByPush() throws Exception {
        assertTrue(Users.registerForPushes(host, me));
        VoiceApi.Message message = sendFrom(friend, me);
        assertTrue(host.waitFor(() -> localState("message_id", String.valueOf(message.id)) == 104, 10000));
        assertTrue(message.received);
    }

    /** Once the other phone played a message, its sender is told and the list shows it read. */
    @Test
    public void aSentMessageShowsReadOncePlayed() throws Exception {
        assertTrue(Users.registerForPushes(host, me));
        leftUnsent(friend);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        assertTrue(host.waitFor(() -> sentTo(friend).size() == 1 && localState("_id", sentTo(friend).get(0).refId) == 3, 5000));
        VoiceApi.Message message = sentTo(friend).get(0);

        // as the other phone's player reports it
        Users.post(friend, "message/read/" + message.id, "last_message_id", String.valueOf(message.id));
        assertTrue(host.waitFor(() -> message.readConfirmed, 5000));
        Activity list = host.open(new Intent(AppHost.app(), VoiceActionbarActivity.class));
        assertTrue(host.waitFor(() -> AppHost.texts(list).contains(text(R.string.bridge_voice_read)), 5000));
    }

    @Test
    public void messageFromABlockedFriendIsRefusedNotKept() throws Exception {
        inAddressBook(friend, true);
        signIn(friend);
        VoiceNotifier.uploadVoiceWithCallback(AppHost.app(), me.phone, "hello.mp3", otherPhonesVoice(), 2000, null);
        assertTrue(host.waitFor(() -> sentTo(me).size() == 1, 5000));
        VoiceApi.Message message = sentTo(me).get(0);

        signIn(me);
        host.open(new Intent(AppHost.app(), VoiceActionbarActivity.class));
        assertTrue(host.waitFor(() -> message.blocked, 5000));
        assertEquals(-1, localState("message_id", String.valueOf(message.id)));
    }

    @Test
    public void aConnectionChangeSendsWhatCouldNotBeSent() throws Exception {
        leftUnsent(friend);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        assertTrue(host.waitFor(() -> sentTo(friend).size() == 1, 5000));
        assertTrue(host.waitFor(() -> localState("_id", sentTo(friend).get(0).refId) == 3, 5000));
    }

    @Test
    public void listResendsAFailedMessageAndDeletesTheRoom() throws Exception {
        leftUnsent(friend);
        Activity list = host.open(new Intent(AppHost.app(), VoiceActionbarActivity.class));
        assertTrue(host.waitFor(() -> AppHost.texts(list).contains(text(R.string.bridge_voice_transfer_fail)), 5000));

        row(list, friend.phone).findViewById(R.id.recd_btn).performClick();
        assertTrue(host.waitFor(() -> AppHost.texts(list).contains(text(R.string.bridge_voice_transfer_complete)), 5000));
        assertEquals(1, sentTo(friend).size());

        row(list, friend.phone).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(host.waitFor(() -> row(list, friend.phone) == null, 5000));
        assertEquals(text(R.string.bridge_voice_delete_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(sentTo(friend).isEmpty());
    }

    @Test
    public void plusOpensTheContactPickerAndAContactOpensTheRecorder() {
        inAddressBook(friend, false);
        VoiceRecorderService service = host.bindable(VoiceRecorderService.class);
        Activity list = host.open(new Intent(AppHost.app(), VoiceActionbarActivity.class));
        list.findViewById(R.id.voice_send_btn).performClick();
        Activity picker = host.settle(300);
        assertEquals(VoiceSearchActivity.class, picker.getClass());

        ListView contacts = picker.findViewById(R.id.search_list);
        assertTrue(host.waitFor(() -> contactRow(contacts, friend.name) >= 0, 5000));
        int position = contactRow(contacts, friend.name);
        contacts.performItemClick(contacts.getChildAt(position), position, 0);
        Activity recorder = host.settle(300);
        assertEquals(VoiceActivity.class, recorder.getClass());
        assertEquals(friend.phone, recorder.getIntent().getStringExtra("phone_num"));
        assertTrue(host.waitFor(recorder.findViewById(R.id.voice_send_btn)::isEnabled, 5000));
        // Leaving the recorder ends the service it bound, which stops the recording.
        service.onDestroy();
        host.settle(500);
    }

    private static View row(Activity list, String phone) {
        VoiceListView rows = list.findViewById(R.id.voice_list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (phone.equals(rows.getChildAt(i).getTag())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static int contactRow(ListView contacts, String name) {
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (name.equals(((TextView) contacts.getChildAt(i).findViewById(R.id.item_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    /** A message to the user that could not be sent earlier and waits on the phone. */
    private static void leftUnsent(Store.User to) throws Exception {
        File file = new File(FileUtils.buildFilePath(AppHost.app(), "BridgeVoice/SEND", "unsent.mp3"));
        Files.copy(Paths.get(otherPhonesVoice()), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        VoiceMessageManager.VoiceMessage message = new VoiceMessageManager.VoiceMessage();
        message.type = "send";
        message.state = 2;
        message.phoneNum = to.phone;
        message.fileName = file.getName();
        message.filePath = file.getPath();
        message.loadDate = FormatUtils.formatTimestamp(System.currentTimeMillis());
        message.totalTime = 1000;
        VoiceMessageManager.getInstance(AppHost.app()).insertMessage(message);
    }

    /** The user in the phone's address book, as the contact sync stores a friend using the app. */
    private void inAddressBook(Store.User user, boolean blocked) {
        Map<String, String> address = new HashMap<>();
        address.put("contact_id", String.valueOf(user.id));
        address.put("contact", user.phone);
        address.put("standard_number", user.phone);
        address.put("name", user.name);
        address.put("gcm_reg_id", "registered");
        address.put("os_type", "ANDROID");
        address.put("version", "1.6.0");
        address.put("flag", blocked ? "1" : "0");
        BridgeDatabase.getInstance(AppHost.app()).insertAddress(address);
        ContactCache.getInstance().initialize();
        assertTrue(host.waitFor(() -> !ContactCache.getInstance().isLoading(), 5000));
    }

    /** The other phone's voice message to the user, uploaded as its app uploads one. */
    private static VoiceApi.Message sendFrom(Store.User from, Store.User to) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] {{"hashkey", from.hashkey}, {"to", to.phone}, {"ref_id", "1"}, {"duration", "2.0"}}) {
            body.write(("--part\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes());
        }
        body.write("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"hello.mp3\"\r\n\r\n".getBytes());
        body.write(Files.readAllBytes(Paths.get(otherPhonesVoice())));
        body.write("\r\n--part--\r\n".getBytes());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/message/send").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        connection.getOutputStream().write(body.toByteArray());
        connection.getInputStream().close();
        List<VoiceApi.Message> sent = sentTo(to);
        return sent.get(sent.size() - 1);
    }

    /** The other phone's voice file: a short sound its recorder encoded to MP3. */
    private static String otherPhonesVoice() throws Exception {
        File wav = new File(AppHost.app().getFilesDir(), "other.wav");
        FileUtils.saveRawResource(R.raw.toy_mono, wav.getPath());
        File mp3 = new File(AppHost.app().getFilesDir(), "other.mp3");
        Mp3Encoder encoder = new Mp3Encoder(wav, mp3);
        encoder.initialize();
        encoder.encode();
        encoder.close();
        return mp3.getPath();
    }

    private static List<VoiceApi.Message> sentTo(Store.User user) {
        List<VoiceApi.Message> result = new ArrayList<>();
        for (VoiceApi.Message message : VoiceApi.messages.values()) {
            if (message.to == user) {
                result.add(message);
            }
        }
        return result;
    }

    private static int localState(String column, String value) {
        Cursor cursor = VoiceMessageManager.getInstance(AppHost.app()).getDatabase().getReadableDatabase()
                .rawQuery("SELECT state FROM voice_message WHERE " + column + " = ?", new String[] {value});
        int state = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return state;
    }

    /** The length in seconds of MPEG layer III audio, frame by frame. */
    private static double mp3Seconds(byte[] mp3) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        double seconds = 0;
        int i = 0;
        while (i + 3 < mp3.length) {
            if ((mp3[i] & 0xff) != 0xff || (mp3[i + 1] & 0xe0) != 0xe0) {
                i++;
                continue;
            }
            int version = (mp3[i + 1] >> 3) & 3;
            int rate = new int[] {44100, 48000, 32000, 0}[(mp3[i + 2] >> 2) & 3] / (version == 3 ? 1 : version == 2 ? 2 : 4);
            int kbps = (version == 3 ? mpeg1 : mpeg2)[(mp3[i + 2] >> 4) & 15];
            int samples = version == 3 ? 1152 : 576;
            if (rate == 0 || kbps == 0) {
                i++;
                continue;
            }
            seconds += samples / (double) rate;
            i += samples / 8 * kbps * 1000 / rate + ((mp3[i + 2] >> 1) & 1);
        }
        return seconds;
    }

    private static Store.User user(String name) {
        Store.User user = Store.get().userFor(String.format("0107%07d", System.nanoTime() % 10000000));
        user.name = name + " " + user.id;
        user.signedUp = true;
        return user;
    }

    private static void signIn(Store.User user) {
        SpUtils.putBoolean2("is_registered", true);
        SpUtils.putString2("registered_phone", user.phone);
        SpUtils.putString2("hashkey", user.hashkey);
    }
}
