/*
 * Manages the stack of HyView pages inside one FrameLayout and mirrors each push and pop in the
 * session's PageInfo list. push and popTo send the before-show and before-hide callbacks at once.
 * The hide, show and destroy callbacks are deferred to a runnable that play runs after the open or
 * exit animation, or immediately when animation is off. The resumed flag, snapshotted per
 * transition, decides whether lifecycle callbacks are sent at all. The deferred code re-checks the
 * current top, so a later push or pop wins.
 */
package com.lantalio.atom.browser;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lantalio.atom.browser.view.HyView;

import java.util.LinkedList;

/**
 * The HyView pages of a HyWebBaseActivity, bottom first, kept in step with the session's pages.
 * Only the top view is visible. While the stack is resumed (between resume and pause), pushes
 * and pops tell the views they are shown or hidden; the activity's start/resume/pause/stop go to
 * the top view as onBeforeShow/onShow/onBeforeHide/onHide.
 */
public class HyViewStack {
    private final FrameLayout container;
    private final HyWebBaseActivity activity;
    private final LinkedList<HyView> views = new LinkedList<HyView>();
    /** Popped views still playing their exit animation. */
    private final LinkedList<HyView> leaving = new LinkedList<HyView>();
    /**
     * Main-looper handler that carries the pending animation ends; destroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Off by default, so pushes and pops complete synchronously until setAnimated(true).
     */
    private boolean animated = false;
    private boolean resumed = false;

    public HyViewStack(FrameLayout container, HyWebBaseActivity activity) {
        this.container = container;
        this.activity = activity;
    }

    /** Whether the following pushes and pops play the views' open and exit animations. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public HyView getCurrentView() {
        return views.isEmpty() ? null : views.getLast();
    }

    public void push(final HyView view) {
        // Captured before adding, so it is the view being covered; null for the first page.
        final HyView below = getCurrentView();
        views.add(view);
        // Keeps the session's page list in the same bottom-first order as views.
        activity.getSession().pages.add(view.getPageInfo());
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Snapshot of resumed. A push made while paused sends no lifecycle callbacks to either
        // view, even if the activity resumes before the animation ends.
        final boolean shown = resumed;
        if (shown) {
            if (below != null) {
                below.onBeforeHide();
            }
            view.onBeforeShow();
        }
        play(view, view.getOpenAnimate(), new Runnable() {
            @Override
            public void run() {
                // If a pop has already removed the new view, below is the top again and stays
                // visible.
                if (below != null && below != getCurrentView()) {
                    below.setVisibility(View.GONE);
                    if (shown) {
                        below.onHide();
                    }
                }
                // onShow is sent only if the stack is still resumed and no later push or pop has
                // replaced view on top.
                if (shown && resumed && view == getCurrentView()) {
                    view.onShow();
                }
            }
        });
    }

    /**
     * Removes the top view. With one view left nothing is removed and false is returned.
     */
    public boolean pop() {
        if (views.size() <= 1) {
            return false;
        }
        // Pops to the second-from-top index: with 4 views, index 2 is kept and three views remain.
        popTo(views.size() - 2);
        return true;
    }

    /** Pops the views above the topmost view called name; nothing when there is none. */
    public void popToPage(String name) {
        for (int i = views.size() - 1; i >= 0; i--) {
            // The search runs from the top, so with duplicate names the topmost one is kept; if it
            // already is the top, nothing happens.
            if (views.get(i).getName().equals(name)) {
                if (i < views.size() - 1) {
                    popTo(i);
                }
                return;
            }
        }
    }

    /** The top view leaves with its exit animation, the ones between go at once. */
    private void popTo(int index) {
        final HyView top = views.getLast();
        final HyView target = views.get(index);
        // Everything above index leaves views and the session's pages now. Only top keeps its view
        // until its animation ends; the views in between are removed and destroyed without
        // onBeforeHide or onHide.
        while (views.size() > index + 1) {
            HyView view = views.removeLast();
            activity.getSession().pages.remove(view.getPageInfo());
            if (view != top) {
                container.removeView(view);
                view.onDestroy();
            }
        }
        // Tracked in leaving so destroy can still destroy it if the activity goes away
        // mid-animation.
        leaving.add(top);
        // Undoes the GONE that push set when target was covered.
        target.setVisibility(View.VISIBLE);
        final boolean shown = resumed;
        if (shown) {
            top.onBeforeHide();
            target.onBeforeShow();
        }
        play(top, top.getExitAnimate(), new Runnable() {
            @Override
            public void run() {
                leaving.remove(top);
                top.clearAnimation();
                container.removeView(top);
                if (shown) {
                    top.onHide();
                }
                top.onDestroy();
                // target is shown only if the stack is still resumed and target is still on top; a
                // push during the exit animation suppresses it.
                if (shown && resumed && target == getCurrentView()) {
                    target.onShow();
                }
            }
        });
    }

    /** Runs end after the animation, or at once when not animated. */
    private void play(View view, int animRes, Runnable end) {
        // A zero resource id means no animation, and end then runs synchronously inside push or
        // popTo.
        if (!animated || animRes == 0) {
            end.run();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(activity, animRes);
        view.startAnimation(animation);
        // end is posted on handler for the animation's duration, so destroy can cancel every
        // pending end with one call.
        handler.postDelayed(end, animation.getDuration());
    }

    public void start() {
        HyView view = getCurrentView();
        if (view != null) {
            view.onBeforeShow();
        }
    }

    public void resume() {
        resumed = true;
        HyView view = getCurrentView();
        if (view != null) {
            view.onShow();
        }
    }

    public void pause() {
        // Cleared first, so pending animation ends see the stack paused and skip onShow.
        resumed = false;
        HyView view = getCurrentView();
        if (view != null) {
            view.onBeforeHide();
        }
    }

    public void stop() {
        HyView view = getCurrentView();
        if (view != null) {
            view.onHide();
        }
    }

    /**
     * Destroys every view. The session's pages stay, so a recreated activity can rebuild them.
     */
    public void destroy() {
        // Drops pending animation ends so none of them touches a destroyed view.
        handler.removeCallbacksAndMessages(null);
        // Leaving views were already taken out of views. Adding them back gives them onDestroy
        // exactly once, since their end runnables were just cancelled.
        views.addAll(leaving);
        leaving.clear();
        for (HyView view : views) {
            view.onDestroy();
        }
        views.clear();
        container.removeAllViews();
    }
}
