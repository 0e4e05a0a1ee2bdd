/*
 * Event that carries whether an account is signed in.
 */
package unnamed;

/**
 * UserCenterManager posts this with true after a successful login, and with false whenever local
 * account data is cleared.
 */
public class LoginStateEvent {
    public final boolean loggedIn;

    public LoginStateEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
