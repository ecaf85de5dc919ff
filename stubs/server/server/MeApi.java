package server;

/** The back end's endpoints of issue 8. */
class MeApi {
    void register(Server server) {
    }
}
