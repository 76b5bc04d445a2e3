/** Stand-in for the host app's network task library (outside code; see README). */
package com.lantalio.libtask;

/** Events of a task; called on the task's worker thread. */
public interface TaskCallback {
    void onMsgRequest(AbsConductor conductor, boolean b);

    void onMsgResult(AbsConductor conductor, boolean b);

    void onMsgError(AbsConductor conductor, boolean b);

    void onMsgProgress(AbsConductor conductor, boolean b);

    void onMsgStart(AbsConductor conductor, boolean b);

    void onMsgEnd(AbsConductor conductor, boolean b);

    void onMsgCancel(AbsConductor conductor, boolean b);

    void onMsgCacheHit(AbsConductor conductor, boolean b);
}
