/*
 * Callback for title bar buttons, where the id passed is one of the two constants.
 */
package com.lantalio.atom.browser.view.title;

/**
 * Clicks on the title bar's buttons.
 */
public interface ITitleListener {
    int BUTTON_TYPE_CLOSE = 1;
    int BUTTON_TYPE_RIGHT = 2;

    void onButtonClick(int id);
}
