package unnamed;

/**
 * Saves when run. userInfo must be set before this is posted.
 */
class UserInfo$1 implements Runnable {
    UserInfo userInfo;

    @Override
    public void run() {
        this.userInfo.save();
    }
}
