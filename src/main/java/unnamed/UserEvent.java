/*
 * Carries one kind of user update: names, an avatar bitmap or a login flag. The fields not set by
 * the chosen constructor stay at their defaults.
 */
package unnamed;

import android.graphics.Bitmap;

public class UserEvent {
    public String userName;
    public String nickName;
    public Bitmap avatar;
    public boolean loggedIn;

    public UserEvent(String userName, String nickName) {
        this.userName = userName;
        this.nickName = nickName;
    }

    public UserEvent(Bitmap avatar) {
        this.avatar = avatar;
    }

    public UserEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
