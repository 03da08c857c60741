/*
 * Keeps an in-memory map from id to VoiceBgm, loaded from and saved to a JSON string under the
 * voiceBgmList preference. The first getInstance reads the stored list, merges in a fixed set of
 * default entries and writes the result back. Each element of the stored array is itself a JSON
 * string, because saveList stores toJsonString output and loadList parses each element again.
 * getPlayable keeps only entries that are both downloaded and enabled. startDownload changes one
 * entry's flags from download callbacks and posts LabelSize events, but the new flags are kept
 * only in memory until saveList runs.
 */
package co.zalravel.dev.voice;

import co.zalravel.app.BridgeApplication;
import co.zalravel.api.VoiceMessageApi;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.LabelSize;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.file.download.DownloadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceBgmManager {
    private static VoiceBgmManager instance;

    /**
     * Keyed by VoiceBgm.id, so an entry with an id already present replaces the earlier one.
     * HashMap order means getAll and saveList give entries in no fixed order.
     */
    private Map<String, VoiceBgm> items;

    private VoiceBgmManager() {
        loadList();
    }

    public static VoiceBgmManager getInstance() {
        if (instance == null) {
            instance = new VoiceBgmManager();
        }
        return instance;
    }

    private void loadList() {
        if (items == null) {
            items = new HashMap<>();
        }
        JSONArray array;
        // A malformed string throws out of the loop: entries parsed before it are kept, and the
        // defaults are still added afterwards.
        String bgmString = SpUtils.getString2("voiceBgmList");
        try {
            array = new JSONArray(bgmString);
            for (int i = 0; i < array.length(); i++) {
                // Each array element is a JSON string rather than a nested object, matching what
                // saveList writes.
                JSONObject object = new JSONObject(array.getString(i).toString());
                VoiceBgm item = new VoiceBgm(object);
                items.put(item.id, item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initDefaults();
    }

    /**
     * Stores every entry with its flags as they stand, including isDownLoading; at the next load,
     * restoreState clears that flag for default ids.
     */
    public void saveList() {
        JSONArray array = new JSONArray();
        List<VoiceBgm> list = getAll();
        for (VoiceBgm item : list) {
            array.put(item.toJsonString());
        }
        SpUtils.putString2("voiceBgmList", array.toString());
    }

    /**
     * Creates the music folder under the app's files directory if it is missing. Each default
     * replaces any stored entry with the same id and keeps only its downloaded flag, so name, paths
     * and isEnable always come from here. Stored entries with other ids are left in place. The
     * merged list is saved at the end.
     */
    private void initDefaults() {
        String musicPath = BridgeApplication.getInstance().getFilesDir().getAbsolutePath() + "/BridgeVoiceBGM";
        File file = new File(musicPath);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        VoiceBgm item;

        //sample
        item = new VoiceBgm("http://www.music.helsinki.fi/tmt/opetus/uusmedia/esim/a2002011001-e02-16kHz.wav", "test1", musicPath + "/test1.wav", "http://icons.iconarchive.com/icons/iconshock/real-vista-mobile/128/android-platform-icon.png", false, false, true);
        // restoreState must run before put, while the map still holds the stored entry for this
        // id.
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://freewavesamples.com/files/Electro-Tom.wav", "test2", musicPath + "/test2.wav", "http://icons.iconarchive.com/icons/iconsmind/outline/128/Android-icon.png", false, false, true);
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://www.kozco.com/tech/piano2.wav", "test3", musicPath + "/test3.wav", "http://icons.iconarchive.com/icons/social-media-icons/glossy-social/128/Android-icon.png", false, false, true);
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://download.wavetlan.com/SVV/Media/HTTP/NonStandard1.wav", "test4", musicPath + "/test4.wav", "http://icons.iconarchive.com/icons/dakirby309/windows-8-metro/128/Drives-Android-Smartphone-Metro-icon.png", false, false, true);
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://www.kozco.com/tech/organfinale.wav", "test5", musicPath + "/test5.wav", "http://icons.iconarchive.com/icons/guillendesign/variations-3/128/Android-Store-icon.png", false, false, true);
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://www.wavsource.com/snds_2015-08-23_2824562050165472/movies/misc/cast_away_wilson.wav", "test6", musicPath + "/test6.wav", "http://icons.iconarchive.com/icons/binassmax/pry-frente-black-special/128/android-3-icon.png", false, false, true);
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://www.soundjay.com/transportation/metro-departing-exterior-02.wav", "test7", musicPath + "/test7.wav", "http://www.soundjay.com/button-images/transportation-sounds-3.jpg", false, false, true);
        items.put(item.id, restoreState(item));

        //sample
        item = new VoiceBgm("http://www.173rdairborne.com/images/sounds/m60[1].wav", "test8", musicPath + "/test8.wav", "http://www.soundjay.com/button-images/arrow-1.jpg", false, false, true);
        items.put(item.id, restoreState(item));

        saveList();
    }

    /**
     * Copies isDownLoad from the entry already in the map under this id and forces isDownLoading
     * to false, so a transfer cut off by a restart does not stay marked as in progress. With no
     * stored entry, the item keeps the flags it was built with.
     */
    private VoiceBgm restoreState(VoiceBgm item) {
        VoiceBgm defaultItem = items.get(item.id);
        if (defaultItem != null) {
            if (item.id.equals(defaultItem.id)) {
                item.isDownLoad = defaultItem.isDownLoad;
                item.isDownLoading = false;
            } else {
                item.isDownLoad = false;
                item.isDownLoading = false;
            }
        }
        return item;
    }

    /**
     * A new list, but it holds the same VoiceBgm objects, so changing an element changes the
     * stored entry.
     */
    public List<VoiceBgm> getAll() {
        if (items == null) {
            return null;
        }
        List<VoiceBgm> list = new ArrayList<VoiceBgm>();
        for (String id : items.keySet()) {
            list.add(items.get(id));
        }
        return list;
    }

    /**
     * An entry with isDownLoad true and isEnable false is left out. Defaults start with isDownLoad
     * false, so none are playable until a download completes.
     */
    public List<VoiceBgm> getPlayable() {
        if (items == null) {
            return null;
        }
        List<VoiceBgm> list = new ArrayList<VoiceBgm>();
        for (String id : items.keySet()) {
            VoiceBgm item = items.get(id);
            if (item.isDownLoad && item.isEnable) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Unknown ids are ignored. The height of each posted LabelSize carries the status: 4 on start,
     * 1 with width set to progress, 2 on failure and 0 on completion.
     */
    public void startDownload(String id) {
        final VoiceBgm bgm = items.get(id);
        if (bgm == null) {
            return;
        }
        // Set before the transfer begins, so a save made mid-transfer records the entry as in
        // progress.
        bgm.isDownLoading = true;
        LabelSize labelSize = new LabelSize();
        labelSize.label = bgm.id;
        labelSize.height = 4;
        BusHelper.postOnMainThread(labelSize);
        // The callbacks change the VoiceBgm object captured here, so anyone holding it from getAll
        // sees the new flags.
        VoiceMessageApi.getInstance().uploadFile(bgm.filePath, bgm.id, new DownloadCallback() {
            @Override
            public void onProgress(int reqId, long total, long current, int progress) {
                LabelSize labelSize = new LabelSize();
                labelSize.label = bgm.id;
                labelSize.width = progress;
                labelSize.height = 1;
                BusHelper.postOnMainThread(labelSize);
            }

            @Override
            public void onDownloadFailed(int reqId, int statusCode, String msg) {
                bgm.isDownLoading = false;
                bgm.isDownLoad = false;
                LabelSize labelSize = new LabelSize();
                labelSize.label = bgm.id;
                labelSize.height = 2;
                BusHelper.postOnMainThread(labelSize);
            }

            @Override
            public void onDownloadComplete(int reqId) {
                bgm.isDownLoading = false;
                bgm.isDownLoad = true;
                LabelSize labelSize = new LabelSize();
                labelSize.label = bgm.id;
                labelSize.height = 0;
                BusHelper.postOnMainThread(labelSize);
            }
        });
    }

}
