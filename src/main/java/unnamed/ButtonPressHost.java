package unnamed;

import com.opera.android.ButtonPressProvider;

/**
 * The ButtonPressProvider under the names that the fragments use: a listener is a receiver that
 * hears the back press as onBackButtonPressed and the menu button as onMenuButtonPressed.
 */
public interface ButtonPressHost extends ButtonPressProvider {

    interface ButtonPressListener extends ButtonPressProvider.Receiver {
        void onBackButtonPressed();

        void onMenuButtonPressed();

        @Override
        default void onBackPressed() {
            onBackButtonPressed();
        }

        @Override
        default void onButtonPress() {
            onMenuButtonPressed();
        }
    }

    default void registerButtonPressReceiver(ButtonPressListener listener) {
        addReceiver(listener);
    }

    default void unregisterButtonPressReceiver(ButtonPressListener listener) {
        removeReceiver(listener);
    }
}
