/*
 * Wraps one event in a TimerTask. The listener, type, data and params are fixed at construction
 * and handed over unchanged each time a Timer runs the task, on that Timer's thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * A timer task that hands its event to a listener when it runs.
 */
public class GameTask extends TimerTask {
    // A request that got no answer in time, or a retry (GameConnection.handleTimer).
    public static final int NETWORK = 1;
    // An action posted to run off the event thread.
    public static final int ACTION = 2;
    // The game canvas's once-a-second tick.
    public static final int TICK_EVENT = 3;
    // One second of a dialog's countdown.
    public static final int COUNTDOWN = 4;

    private final GameListener listener;
    private final int type;
    private final String data;
    private final Hashtable params;

    public GameTask(GameListener listener, int type, String data, Hashtable params) {
        this.listener = listener;
        this.type = type;
        this.data = data;
        this.params = params;
    }

    /**
     * Passes the stored values as they are; a null params reaches the listener as null.
     */
    public void run() {
        listener.onTask(type, data, params);
    }
}
