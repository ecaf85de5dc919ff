package server;

/** The back end's endpoints of issue 3's registration, profile completion, recommendations and password reset. */
class RegistrationApi {
    void register(Server server) {
    }
}
