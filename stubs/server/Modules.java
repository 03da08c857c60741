// Part of the backend stand-in: the API areas it serves.
package server;

class Modules {
    static final BackendServer.Module[] ALL = {
            new RegisterApi(),
            new RecentApi(),
            new DravezaApi(),
            new SettingsApi(),
            new VoiceApi(),
            new MainApi(),
            new PremiumApi(),
            new MessageApi(),
            new FriendsApi(),
            new PurchaseApi(),
            new UpkeepApi(),
    };
}
