package unnamed;

/**
 * The end of a reward withdrawal: either the user gave the reward up (cancelled, no other field
 * set) or the server answered with its result, the text shown for it, the red packet's id and
 * the amount.
 */
public class WithdrawResultEvent {
    public final boolean cancelled;
    public final UserCenterTypes.ResultCode result;
    public final String tips;
    public final String redbagId;
    public final int assetAmount;

    public WithdrawResultEvent(boolean cancelled, UserCenterTypes.ResultCode result, String tips, String redbagId,
            int assetAmount) {
        this.cancelled = cancelled;
        this.result = result;
        this.tips = tips;
        this.redbagId = redbagId;
        this.assetAmount = assetAmount;
    }
}
