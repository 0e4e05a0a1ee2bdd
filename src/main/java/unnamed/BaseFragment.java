package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.opera.android.Dimmer;

/**
 * A page shown over the main container from the back stack; handleBack takes it off again.
 */
public class BaseFragment extends Fragment {
    private Dimmer dimmer;
    private Dimmer.Callback dimmerCallback;

    /** Pops the back stack entry that showed this page; does nothing once it is gone. */
    protected void handleBack() {
        FragmentManager manager = getFragmentManager();
        if (manager != null && isAdded()) {
            manager.popBackStackImmediate();
        }
    }

    /** The shade shown under this page goes when the page leaves, by back or by its own buttons. */
    @Override
    public void onDetach() {
        if (dimmer != null) {
            dimmer.hide(dimmerCallback);
        }
        super.onDetach();
    }

    /** The callback of the shade shown under this page: a tap takes the shade away and goes back. */
    public Dimmer.Callback createDimmerListener(final Dimmer dimmer) {
        this.dimmer = dimmer;
        return dimmerCallback = new Dimmer.Callback() {
            @Override
            public void onTapped(Dimmer tapped) {
                dimmer.hide(this);
                handleBack();
            }
        };
    }
}
