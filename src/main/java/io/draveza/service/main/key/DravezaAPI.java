/*
 * Builds service endpoint URLs and reports key-derived settings for an API key, against the fixed
 * Draveza base URL. Each URL getter formats an ApiUrls path pattern with its arguments and appends
 * it to getBaseURL(), so the base is chosen in one place.
 */
package io.draveza.service.main.key;

import io.draveza.service.main.diagnostics.ApiUrls;

public class DravezaAPI implements IDravezaAPI
{
    /**
     * Public and mutable; isDevMode reads it on every call, so it must be non-null by then.
     */
    public String  apikey;

    public DravezaAPI(String apikey){
        this.apikey = apikey;
    }

    @Override
    public String getAPIKey()
    {
        return apikey;
    }

    @Override
    public boolean isDevMode()
    {
        // Case-sensitive substring test, so a key with "dev" anywhere in it counts as dev mode,
        // not only a key that starts with it.
        return apikey.contains("dev");
    }

    @Override
    public String getUploadScreenShotUrl(String screenShotName)
    {
        return getBaseURL() + String.format(ApiUrls.UPLOAD_SCREENSHOT_FORMAT, screenShotName);
    }

    @Override
    public String getUploadObjectScreenShotUrl(String objectId)
    {
        return getBaseURL() + String.format(ApiUrls.UPLOAD_OBJECT_SCREENSHOT_FORMAT, objectId);
    }

    @Override
    public String getSessionCloseUrl(String appId, String deviceId, String sessionId)
    {
        return getBaseURL() + String.format(ApiUrls.SESSION_CLOSE_FORMAT, appId, deviceId, sessionId);
    }

    @Override
    public String getUploadScreenInfoUrl(String pageKey)
    {
        return getBaseURL() + String.format(ApiUrls.UPLOAD_SCREEN_INFO_FORMAT, pageKey);
    }

    @Override
    public String getUploadIconUrl(String appId)
    {
        return getBaseURL() + String.format(ApiUrls.UPLOAD_ICON_FORMAT, appId);
    }

    @Override
    public String getSessionOpenUrl(String appId, String deviceId, String sessionId)
    {
        return getBaseURL() + String.format(ApiUrls.SESSION_OPEN_FORMAT, appId, deviceId, sessionId);
    }

    @Override
    public String getBaseURL()
    {
        return ApiUrls.DRAVEZA_BASE_URL;
    }
}
