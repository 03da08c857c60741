// Part of the backend stand-in: the API areas it serves.
package server;

class Modules {
    static final BackendServer.Module[] ALL = {
            new CallApi(),
            new RegisterApi(),
    };
}
