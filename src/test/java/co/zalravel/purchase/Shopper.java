package co.zalravel.purchase;

import co.zalravel.Users;

import server.Store;

/** A registered user for the purchase tests, as SMS auth and sign-up leave the app's preferences. */
final class Shopper {

    private Shopper() {
    }

    static Store.User signIn(String phone, String country) {
        Store.User user = Store.get().userFor(phone);
        user.country = country;
        return Users.signIn(user, country);
    }
}
