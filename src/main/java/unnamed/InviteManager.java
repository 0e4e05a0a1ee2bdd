/*
 * Submits an invite code through InviteCodeRequest and translates its result into an
 * InviteCodeResults outcome for the caller. The numeric value passes through unchanged as the
 * available cash. A single eager instance is reached through getInstance.
 */
package unnamed;

public class InviteManager {
    private static final String TAG = InviteManager.class.getSimpleName();
    private static final InviteManager INSTANCE = new InviteManager();

    private InviteManager() {
    }

    public static InviteManager getInstance() {
        return INSTANCE;
    }

    public void sendInviteCode(String code, final InviteCallback callback) {
        InviteCodeRequest.requestInviteCode(code, new InviteCodeRequest.RequestCallback() {
            @Override
            public void onResult(InviteCodeRequest.InviteResult result, float value) {
                // Failed is the starting value, so Failed and any request result not listed below
                // both report Failed.
                InviteCodeResults.InviteResult inviteResult = InviteCodeResults.InviteResult.Failed;
                switch (result) {
                    case Success:
                        inviteResult = InviteCodeResults.InviteResult.Success;
                        break;
                    case Failed:
                        break;
                    case Hasmaster:
                        inviteResult = InviteCodeResults.InviteResult.Hasmaster;
                        break;
                    case Invitecodeinexistence:
                        inviteResult = InviteCodeResults.InviteResult.Invitecodeinexistence;
                        break;
                }
                // A null callback is allowed; the translated result is then dropped.
                if (callback != null) {
                    callback.onResult(inviteResult, value);
                }
            }
        });
    }

    public interface InviteCallback {
        void onResult(InviteCodeResults.InviteResult result, float availableCash);
    }
}
