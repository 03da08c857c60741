package co.zalravel.purchase;

import co.zalravel.tool.SpUtils;

import server.Store;

/** A registered user for the purchase tests, as SMS auth and sign-up leave the app's preferences. */
final class Shopper {

    private Shopper() {
    }

    static Store.User signIn(String phone, String country) {
        Store.User user = Store.get().userFor(phone);
        user.country = country;
        SpUtils.putString2("hashkey", user.hashkey);
        SpUtils.putString2("registered_phone", phone);
        SpUtils.putBoolean2("is_registered", true);
        SpUtils.putString2("user_name", user.name);
        SpUtils.putString2("user_country", country);
        return user;
    }
}
