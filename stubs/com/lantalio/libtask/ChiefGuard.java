/** Stand-in for the host app's network task library (outside code; see README). */
package com.lantalio.libtask;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks on worker threads. */
public class ChiefGuard {
    private static final ChiefGuard INSTANCE = new ChiefGuard();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ChiefGuard");
        t.setDaemon(true);
        return t;
    });
    private final List<AbsConductor> running = new CopyOnWriteArrayList<>();

    public static ChiefGuard getInstance() {
        return INSTANCE;
    }

    public void addTask(Context context, final AbsConductor conductor, final Ticket ticket) {
        if (ticket.has(Ticket.RequestFeature.ADD_CANCELSAMET)) {
            for (AbsConductor other : running) {
                if (other != conductor && other.sameRequest(conductor)) {
                    other.forceCancel();
                }
            }
        }
        conductor.prepare(ticket);
        running.add(conductor);
        executor.execute(() -> {
            try {
                conductor.run();
            } finally {
                running.remove(conductor);
            }
        });
    }
}
