package server;

/** The back end's endpoints of issue 7. */
class MessageApi {
    void register(Server server) {
    }
}
