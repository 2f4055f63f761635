// Plain stand-in for the platform's logon notification (an operator sign-in service that can't be had here):
// it accepts the call and reports that no platform session was opened.
public class LogonHelper {
    public static boolean logon(String userId, String channel, boolean retry) {
        return false;
    }
}
