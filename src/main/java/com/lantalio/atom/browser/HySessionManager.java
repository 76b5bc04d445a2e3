/*
 * Keeps one process-wide, ordered list of HyWindowSession objects and uses it to navigate back
 * across hybrid activities by page name. backTo first looks in the caller's own session, then
 * scans older sessions from newest to oldest for a live activity holding the page. It finishes
 * every newer activity and restarts the target with CLEAR_TOP and SINGLE_TOP plus open_type 1.
 * handleNewIntent does the same finishing on the receiving side. List access is synchronized on
 * the manager, while finishing activities works on a copy taken under the lock.
 */
package com.lantalio.atom.browser;

import android.content.Intent;

import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.hy.util.LogTool;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions of the live hybrid activities, oldest first.
 */
public class HySessionManager {
    private static final String TAG = "HySessionManager";
    private static final HySessionManager instance = new HySessionManager();

    /**
     * Oldest session at index 0; a higher index is what backTo and handleNewIntent treat as newer.
     */
    private final List<HyWindowSession> sessions = new ArrayList<HyWindowSession>();

    private HySessionManager() {
    }

    public static HySessionManager getInstance() {
        return instance;
    }

    public synchronized void addSession(HyWindowSession session) {
        sessions.add(session);
    }

    public synchronized HyWindowSession getSession(String id) {
        for (HyWindowSession session : sessions) {
            // Matches by the session's random UUID id; a null id matches nothing.
            if (session.id.equals(id)) {
                return session;
            }
        }
        return null;
    }

    /**
     * A session whose state is saved waits for its recreated activity and stays.
     */
    public synchronized void removeSession(HyWindowSession session) {
        // A null session is ignored.
        if (session != null && !session.stateSaved) {
            sessions.remove(session);
        }
    }

    /**
     * Goes back to the page called name: in the activity's own session directly, else in the
     * newest older session holding it, whose activity is brought back to the front (open_type 1)
     * while the newer activities finish. An unknown name does nothing.
     */
    public void backTo(HyWebBaseActivity activity, String name, String data) {
        HyWindowSession own = activity.getSession();
        if (hasPage(own, name)) {
            activity.openNamedPage(name, data);
            return;
        }
        // indexOf maps a session absent from the list to size(), so the search then covers every
        // session: with 3 sessions and own missing, it scans indexes 2, 1, 0.
        int index = indexOfPage(name, indexOf(own));
        if (index < 0) {
            LogTool.e(TAG, "backTo: no page named " + name);
            return;
        }
        HyWindowSession target = getAt(index);
        // finish() is requested on every live activity above the target before the intent is
        // started.
        finishNewer(index);
        Intent intent = new Intent(activity, target.activity.getClass());
        // CLEAR_TOP with SINGLE_TOP hands the intent to the existing target instance through
        // onNewIntent, rather than creating a new one, while that instance is still in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_type", 1);
        intent.putExtra("name", name);
        intent.putExtra("hydata", data);
        activity.startActivity(intent);
    }

    /**
     * For an open_type 1 intent: the activities of the sessions newer than the one holding the
     * named page finish.
     */
    public void handleNewIntent(Intent intent) {
        if (intent.getIntExtra("open_type", 0) != 1) {
            return;
        }
        // Integer.MAX_VALUE is clamped to size() in indexOfPage, so every session is searched and
        // the newest live holder of the name wins.
        int index = indexOfPage(intent.getStringExtra("name"), Integer.MAX_VALUE);
        if (index >= 0) {
            finishNewer(index);
        }
    }

    private synchronized HyWindowSession getAt(int index) {
        return sessions.get(index);
    }

    private synchronized int indexOf(HyWindowSession session) {
        int index = sessions.indexOf(session);
        // A session not in the list counts as newer than all of them.
        return index < 0 ? sessions.size() : index;
    }

    /**
     * Index of the newest session below index before whose activity is live and holds a page
     * called name, or -1.
     */
    private synchronized int indexOfPage(String name, int before) {
        // Starts at min(before, size) - 1, so before is exclusive; before 0 or an empty list
        // returns -1 without looping.
        for (int i = Math.min(before, sessions.size()) - 1; i >= 0; i--) {
            HyWindowSession session = sessions.get(i);
            // Sessions whose activity is null or finishing are skipped, so a page kept only in a
            // saved session is never a target.
            if (session.activity != null && !session.activity.isFinishing() && hasPage(session, name)) {
                return i;
            }
        }
        return -1;
    }

    private void finishNewer(int index) {
        List<HyWindowSession> newer;
        // The newer sessions are copied under the lock. The loop below can then call finish()
        // without holding the manager's monitor, and without iterating a list that removeSession
        // may change.
        synchronized (this) {
            newer = new ArrayList<HyWindowSession>(sessions.subList(index + 1, sessions.size()));
        }
        for (HyWindowSession session : newer) {
            if (session.activity != null && !session.activity.isFinishing()) {
                session.activity.finish();
            }
        }
    }

    private static boolean hasPage(HyWindowSession session, String name) {
        // A null name never matches, not even a page whose name is null.
        if (session == null || name == null) {
            return false;
        }
        for (PageInfo page : session.pages) {
            if (name.equals(page.name)) {
                return true;
            }
        }
        return false;
    }
}
