package io.draveza.service.main.key;

/**
 * The project key and the server URLs built from it.
 */
public interface IDravezaAPI
{
    String getAPIKey();

    /**
     * In dev mode screenshots and view objects are captured for every screen.
     */
    boolean isDevMode();

    String getUploadScreenShotUrl(String screenShotName);

    String getUploadObjectScreenShotUrl(String objectId);

    String getSessionCloseUrl(String appId, String deviceId, String sessionId);

    String getUploadScreenInfoUrl(String pageKey);

    String getUploadIconUrl(String appId);

    String getSessionOpenUrl(String appId, String deviceId, String sessionId);

    String getBaseURL();
}
