package co.zalravel.network;

import co.zalravel.api.ApiClient;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile requests of the sign-up on the app's API host.
 */
public class ApplicationClient extends ApiClient {

    private static ApplicationClient instance;

    public static synchronized ApplicationClient getInstance() {
        if (instance == null) {
            instance = new ApplicationClient();
        }
        return instance;
    }

    /**
     * Hands the addresses of pictures from a social network profile to the server, which takes
     * them as the user's profile pictures: "image0", "image1", ... in list order. The reply lists
     * the stored images and icons in "row".
     */
    public void sendSnsImages(List<String> imageUrls, Response.Listener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < imageUrls.size(); i++) {
            params.put("image" + i, imageUrls.get(i));
        }
        sendStringRequest("/sns/images/", params, listener);
    }
}
