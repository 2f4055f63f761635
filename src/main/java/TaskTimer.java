// A periodic tick source (java.util.Timer) started by Gamelet; stop() cancels it.
import java.util.Timer;
import java.util.TimerTask;

public class TaskTimer {

    private Timer timer = new Timer();

    public TaskTimer(long periodMillis) {
        timer.schedule(new TimerTask() {
            public void run() {
            }
        }, periodMillis > 0 ? periodMillis : 1L, periodMillis > 0 ? periodMillis : 1L);
    }

    public void stop() {
        timer.cancel();
    }
}
