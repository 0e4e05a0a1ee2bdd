package unnamed;

/**
 * A page that pops up over the main container from the back stack; close() takes it off again.
 */
public class PopupFragment extends BaseFragment {

    public void close() {
        handleBack();
    }
}
