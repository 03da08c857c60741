/*
 * Holds one background-music entry and converts it to and from a JSON object whose keys match the
 * field names. A string from toJsonString, read back through the JSONObject constructor, restores
 * each field, except that a null string comes back empty, because org.json's put with a null value
 * drops the key.
 */
package co.zalravel.dev.voice;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceBgm {
    public String id;
    public String name;
    public String filePath;
    public String iconPath;
    public boolean isDownLoad;
    public boolean isDownLoading;
    public boolean isEnable;

    public VoiceBgm() {
    }

    public VoiceBgm(String id, String name, String filePath, String iconPath, boolean isDownLoad, boolean isDownLoading, boolean isEnable) {
        this.id = id;
        this.name = name;
        this.filePath = filePath;
        this.iconPath = iconPath;
        this.isDownLoad = isDownLoad;
        this.isDownLoading = isDownLoading;
        this.isEnable = isEnable;
    }

    /**
     * The opt getters never throw: a missing key gives an empty string or false.
     */
    public VoiceBgm(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.name = jsonObject.optString("name");
        this.filePath = jsonObject.optString("filePath");
        this.iconPath = jsonObject.optString("iconPath");
        this.isDownLoad = jsonObject.optBoolean("isDownLoad");
        this.isDownLoading = jsonObject.optBoolean("isDownLoading");
        this.isEnable = jsonObject.optBoolean("isEnable");
    }


    /**
     * Returns an empty string if building the object fails, and such a string cannot be parsed
     * back into an object.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", this.id);
            jsonObject.put("name", this.name);
            jsonObject.put("filePath", this.filePath);
            jsonObject.put("iconPath", this.iconPath);
            jsonObject.put("isDownLoad", this.isDownLoad);
            jsonObject.put("isDownLoading", this.isDownLoading);
            jsonObject.put("isEnable", this.isEnable);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
