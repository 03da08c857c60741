package co.zalravel.api;

/**
 * Another name for the premium API client: getInstance hands out ApiClient2's instance.
 */
public class ApiService {

    public static ApiClient2 getInstance() {
        return ApiClient2.getInstance();
    }
}
