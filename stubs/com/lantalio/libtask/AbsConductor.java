/** Stand-in for the host app's network task library (outside code; see README). */
package com.lantalio.libtask;

/**
 * One network task. ChiefGuard runs it on a worker thread: onMsgStart, the request,
 * then onMsgResult (getResult) or onMsgError (getError) or onMsgCancel, and onMsgEnd.
 */
public abstract class AbsConductor {
    /** getError() after a connection failure. */
    public static final int ERROR_NETWORK = -2;
    /** getError() after an answer that is not HTTP 2xx. */
    public static final int ERROR_SERVER = -1;

    protected final TaskCallback[] callbacks;
    private volatile Object result;
    private volatile int error;
    private volatile boolean cancelable;
    private volatile boolean cancelled;

    protected AbsConductor(TaskCallback... callbacks) {
        this.callbacks = callbacks;
    }

    public Object getResult() {
        return result;
    }

    public int getError() {
        return error;
    }

    /** Stops the task when its ticket is CANCELABLE; nothing otherwise. */
    public void cancel() {
        if (cancelable) {
            forceCancel();
        }
    }

    void forceCancel() {
        cancelled = true;
        abort();
    }

    /** Does the request and returns the answer; throws on failure. */
    protected abstract Object request() throws Exception;

    /** Breaks off a request in progress. */
    protected abstract void abort();

    /** Whether both ask the same thing (for ADD_CANCELSAMET). */
    protected abstract boolean sameRequest(AbsConductor other);

    void prepare(Ticket ticket) {
        result = null;
        error = 0;
        cancelled = false;
        cancelable = ticket.has(Ticket.RequestFeature.CANCELABLE);
    }

    void run() {
        for (TaskCallback c : callbacks) {
            c.onMsgStart(this, false);
        }
        boolean ok;
        try {
            result = request();
            ok = true;
        } catch (ServerException e) {
            error = ERROR_SERVER;
            ok = false;
        } catch (Exception e) {
            error = ERROR_NETWORK;
            ok = false;
        }
        for (TaskCallback c : callbacks) {
            if (cancelled) {
                c.onMsgCancel(this, false);
            } else if (ok) {
                c.onMsgResult(this, false);
            } else {
                c.onMsgError(this, false);
            }
        }
        for (TaskCallback c : callbacks) {
            c.onMsgEnd(this, false);
        }
    }

    /** The server answered, but not with success. */
    protected static class ServerException extends Exception {
        public ServerException(String message) {
            super(message);
        }
    }
}
