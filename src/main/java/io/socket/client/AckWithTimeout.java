package io.socket.client;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Represent a callback that has a timeout.
 * <p>
 * Must call it to cancel timer on success.
 */
public abstract class AckWithTimeout implements Ack {
    /**
     * Every instance makes its own Timer thread. That thread only ends when call or cancelTimer
     * cancels the timer.
     */
    private final Timer timer = new Timer();
    private final long timeout;

    /**
     * Creates an AckWithTimeout with a timeout.
     *
     * @param timeout Time in ms
     */
    public AckWithTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * The timer is cancelled before onSuccess runs, so a scheduled timeout task cannot fire after
     * a successful ack.
     */
    public final void call(Object... args) {
        timer.cancel();
        onSuccess(args);
    }
    /**
     * Once the timer has been cancelled, Timer.schedule throws IllegalStateException, so this must
     * be called before call or cancelTimer.
     */
    public final void schedule(TimerTask task) {
        // runs the task once the timeout elapses
        timer.schedule(task, timeout);
    }

    /**
     * Must be called to cancel timer. For example, when the ack is called before timeout
     */
    public final void cancelTimer() {
        timer.cancel();
    }

    /**
     * Implement by sub-class.
     * <p>
     * Considered successful response when client receive expected ack args
     * @param args the resulted args
     */
    public abstract void onSuccess(Object... args);

    /**
     * Implement by sub-class.
     * <p>
     * Timeout callback
     */
    public abstract void onTimeout();

}
