// Part of the backend stand-in: the API areas it serves.
package server;

class Modules {
    static final BackendServer.Module[] ALL = {
            new CallApi(),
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
            new TutorApi(),
            new PcallApi(),
            new RcallApi(),
            new DevApi(),
            new UpkeepApi(),
    };
}
