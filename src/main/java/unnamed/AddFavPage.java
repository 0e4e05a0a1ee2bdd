/*
 * Wraps a fragment in a FragmentHolder with the given request type.
 */
package unnamed;

public class AddFavPage extends FragmentHolder {

    public AddFavPage(BaseFragment fragment, AddContainerRequest.EventType type) {
        super(fragment, type);
    }

}
