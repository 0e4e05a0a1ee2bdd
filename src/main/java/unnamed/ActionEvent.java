package unnamed;

import android.support.v4.app.Fragment;

import com.opera.android.ShowFragmentOperation;

/**
 * A ShowFragmentOperation under the names that its posters use: the main activity runs it on its
 * fragment manager like any FragmentOperation.
 */
public class ActionEvent extends ShowFragmentOperation {

    public enum EventType {
        Replace(Type.Replace),
        Add(Type.Add),
        ReplaceTopContainer(Type.ReplaceTopContainer),
        AddTopContainer(Type.AddTopContainer);

        final Type type;

        EventType(Type type) {
            this.type = type;
        }
    }

    public ActionEvent(Fragment fragment) {
        super(fragment);
    }

    public ActionEvent(Fragment fragment, EventType type) {
        super(fragment, type.type);
    }

    public ActionEvent(Fragment fragment, EventType type, int transition) {
        super(fragment, type.type, transition);
    }
}
