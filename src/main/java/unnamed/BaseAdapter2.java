package unnamed;

/**
 * Answers a request for HTTP credentials: createRequest gives the credentials for a request (null
 * when it has none) and handleResponse hears the ones that were used. The main activity registers
 * the adapter in use at start.
 */
public abstract class BaseAdapter2 {

    /** The host and realm that ask for credentials. */
    public static class RequestInfo {
        public final String host;
        public final String realm;

        public RequestInfo(String host, String realm) {
            this.host = host;
            this.realm = realm;
        }
    }

    public static class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private static BaseAdapter2 registered;

    public static void register(BaseAdapter2 adapter) {
        registered = adapter;
    }

    public abstract Credentials createRequest(RequestInfo request);

    public abstract void handleResponse(RequestInfo request, Credentials response);
}
