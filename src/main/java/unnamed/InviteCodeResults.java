/*
 * Outcomes of submitting an invite code, each giving the message to show; Success gives an empty
 * message.
 */
package unnamed;

public class InviteCodeResults {
    public enum InviteResult {
        Success, Failed, Hasmaster, Invitecodeinexistence;

        public String getDesc() {
            switch (this) {
                case Success:
                    return "";
                case Failed:
                    return "出错了，请重试";
                case Hasmaster:
                    return "徒弟已有师傅了";
                case Invitecodeinexistence:
                    return "邀请码不存在";
                // No current constant reaches this branch; it only matters if a constant is added.
                default:
                    return "请输入正确的邀请码";
            }
        }
    }
}
