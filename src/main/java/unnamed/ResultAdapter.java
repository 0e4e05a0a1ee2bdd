/*
 * Adapter whose request hook returns null and whose response hook does nothing.
 */
package unnamed;

public class ResultAdapter extends BaseAdapter2 {
    @Override
    public Credentials createRequest(RequestInfo request) {
        return null;
    }

    @Override
    public void handleResponse(RequestInfo request, Credentials response) {
    }
}
