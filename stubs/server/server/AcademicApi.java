package server;

/** The back end's endpoints of issue 5. */
class AcademicApi {
    void register(Server server) {
    }
}
