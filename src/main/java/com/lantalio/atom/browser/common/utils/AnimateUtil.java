/*
 * Chooses a page's open and exit animation resources from its params. It also slides a title
 * header in or out vertically, recording progress in an AnimationStatus and answering the page's
 * callback when done. Both slides share play, which runs a TranslateAnimation and finishes with a
 * main-looper post timed to the duration.
 */
package com.lantalio.atom.browser.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.QWebConstent;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.view.HyView;

/**
 * Page and title bar animations.
 */
public class AnimateUtil {

    /**
     * The {open, exit} animations named by the params' "animate": moveFromBottom slides the page
     * up and back down; anything else (or no params) slides it in from and out to the right.
     */
    public static int[] getAnimates(JSONObject params) {
        // Null params and an unknown animate value both fall back to the right-slide pair.
        String animate = params == null ? null : params.getString("animate");
        if ("moveFromBottom".equals(animate)) {
            return new int[]{R.anim.atom_browser_move_from_bottom, R.anim.atom_browser_move_to_bottom};
        }
        return new int[]{QWebConstent.SLIDE_IN_RIGHT, QWebConstent.SLIDE_OUT_RIGHT};
    }

    /** Slides the header in from the top, then answers callbackId. */
    public static void showTitle(final HyView hyView, final View header, int duration, final String callbackId,
                                 final AnimationStatus status) {
        // willShow is recorded before the header is visible; show is set only when the delayed end
        // runs.
        status.set("willShow");
        // Made visible before animating so the slide is drawn, starting one header height above
        // its place (-1).
        header.setVisibility(View.VISIBLE);
        play(header, -1f, 0f, duration, new Runnable() {
            @Override
            public void run() {
                status.set("show");
                hyView.responseSuccess(callbackId, null);
            }
        });
    }

    /** Slides the header out to the top and hides it, then answers callbackId. */
    public static void hideTitle(final HyView hyView, final View header, int duration, final String callbackId,
                                 final AnimationStatus status) {
        status.set("willHide");
        play(header, 0f, -1f, duration, new Runnable() {
            @Override
            public void run() {
                // Hidden only after the slide ends, because the animation needs the view drawn.
                header.setVisibility(View.GONE);
                status.set("hide");
                hyView.responseSuccess(callbackId, null);
            }
        });
    }

    /** Moves view vertically between the two fractions of its height; end runs when done. */
    private static void play(final View view, float fromY, float toY, int duration, final Runnable end) {
        // X stays 0 and Y moves from fromY to toY header heights: -1 to 0 brings the header from
        // fully above its place down to its place.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        view.startAnimation(animation);
        // The end is posted for duration ms on a new main-looper handler; a duration of 0 posts it
        // with no delay.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // clearAnimation drops the finished animation so the view's own layout and
                // visibility take over.
                view.clearAnimation();
                end.run();
            }
        }, duration);
    }
}
