package server;

/** The back end's endpoints of issue 3. */
class AccountApi {
    void register(Server server) {
    }
}
