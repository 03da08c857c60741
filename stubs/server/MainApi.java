// Part of the backend stand-in: what the main screen asks for when it opens (the paid-channel settings,
// apis/pcall/setting).
package server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

class MainApi implements BackendServer.Module {

    /** The service's paid-channel settings, as its operators set them. */
    static class PaidChannelSettings {
        /** Ruby prices a host may ask per minute for a paid channel. */
        final List<Integer> rubyPrices = new CopyOnWriteArrayList<>(List.of(10, 20, 30, 50, 100));
        /** The price offered first. */
        volatile int defaultRubyPrice = 20;
        /** Dollars a host earns per ruby a listener pays. */
        volatile float dollarsPerRuby = 0.05f;
        /** Local currency of a country and its units per dollar; other countries are paid in dollars. */
        final Map<String, Object[]> currencies = Map.of(
                "KR", new Object[] {"KRW", 1100f},
                "PH", new Object[] {"PHP", 56f},
                "IN", new Object[] {"INR", 83f});
    }

    static final PaidChannelSettings settings = new PaidChannelSettings();

    @Override
    public void register(BackendServer server) {
        server.route("apis/pcall/setting", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Object[] currency = settings.currencies.get(user.country.toUpperCase());
            String code = currency == null ? "USD" : (String) currency[0];
            float unitsPerDollar = currency == null ? 1f : (Float) currency[1];
            return ok(obj("group_paid_channel", settings.rubyPrices,
                    "default_paid_channel", settings.defaultRubyPrice,
                    "credit_tip", settings.dollarsPerRuby,
                    "credit_aruby", obj("currency", code, "exchange_rate", settings.dollarsPerRuby * unitsPerDollar)));
        });
    }
}
