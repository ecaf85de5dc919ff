package server;

/** The back end's endpoints of issue 4. */
class FundApi {
    void register(Server server) {
    }
}
