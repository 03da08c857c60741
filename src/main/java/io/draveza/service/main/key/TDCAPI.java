/*
 * Fills the same IDravezaAPI contract from a project key, pointed at the TDC base URL. The raw key
 * is returned by getTDCProjectKey, and getAPIKey derives a prefixed form from it. Each URL getter
 * appends a formatted ApiUrls path to getBaseURL().
 */
package io.draveza.service.main.key;

import io.draveza.service.main.diagnostics.ApiUrls;

public class TDCAPI implements IDravezaAPI
{
    public static final String HTTP_HEADER_TDCPROJECTKEY = "TDCProjectKey";
    String projectKey;

    @Override
    public String getAPIKey()
    {
        // Derived on each call: project key "abc123" yields "sk_abc123", and a null key yields
        // "sk_null" through string concatenation.
        return "sk_"+projectKey;
    }

    @Override
    public boolean isDevMode()
    {
        // Tests the raw project key, not the prefixed API key, and throws on a null key.
        return projectKey.contains("dev");
    }

    public TDCAPI(String projectKey)
    {
        this.projectKey = projectKey;
    }

    public String getTDCProjectKey(){
        return projectKey;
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
        // appId, deviceId and sessionId fill the pattern's placeholders in that order, as in the
        // open URL below.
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
        return ApiUrls.TDC_BASE_URL;
    }

}
