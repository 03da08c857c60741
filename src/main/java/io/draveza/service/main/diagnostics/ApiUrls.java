package io.draveza.service.main.diagnostics;

/**
 * Server addresses. Both base URLs come from one setting, the system property
 * {@value #BASE_URL_PROPERTY}, read once when this class loads; without it they point at this
 * machine.
 */
public class ApiUrls
{
    public static final String BASE_URL_PROPERTY = "io.draveza.base_url";

    private static final String BASE_URL = withSlash(System.getProperty(BASE_URL_PROPERTY, "http://localhost/"));

    public static final String DRAVEZA_BASE_URL = BASE_URL + "draveza";
    public static final String TDC_BASE_URL = BASE_URL + "tdc";

    // Paths appended to a base URL, filled with String.format.
    public static final String SESSION_OPEN_FORMAT = "/session/open/%s/%s/%s";
    public static final String SESSION_CLOSE_FORMAT = "/session/close/%s/%s/%s";
    public static final String UPLOAD_SCREEN_INFO_FORMAT = "/screen/info/%s";
    public static final String UPLOAD_SCREENSHOT_FORMAT = "/screen/shot/%s";
    public static final String UPLOAD_OBJECT_SCREENSHOT_FORMAT = "/object/shot/%s";
    public static final String UPLOAD_ICON_FORMAT = "/app/icon/%s";

    private static String withSlash(String url)
    {
        return url.endsWith("/") ? url : url + "/";
    }
}
