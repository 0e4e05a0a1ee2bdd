package unnamed;

import java.util.List;

/**
 * Stand-in for the Xiaomi push SDK's command result, as the app names it: a command, its
 * arguments, a result code (0 is success) and a reason.
 */
public class MiPushCommandResult {
    public String command;
    public List<String> arguments;
    public long resultCode;
    public String reason;

    public MiPushCommandResult(String command, List<String> arguments, long resultCode,
            String reason) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }
}
