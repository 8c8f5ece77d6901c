/*
 * Callback that a GameTask invokes on its Timer's thread with the type, data and params it was
 * built with.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Receives the events that a GameTask delivers: network time-outs, posted actions, ticks and
 * countdowns.
 */
public interface GameListener {
    void onTask(int type, String data, Hashtable params);
}
