/*
 * Shows and hides the soft keyboard for a view through InputMethodManager, and estimates whether
 * the keyboard is open in an Activity.
 */
package com.alvaza.base.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘
 */
public final class InputUtls {


    public static void showInput(View view) {
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is requested first because showSoftInput acts on the view that has focus.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }

    }

    /**
     * 隐藏键盘
     *
     * @param view
     */
    public static void hideKeyboard(View view) {

        if (null != view) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token picks the window whose keyboard is hidden, and focus is cleared
            // afterwards.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    public static boolean isSoftInputShow(Activity activity) {

        if (activity.getWindow().peekDecorView() != null) {
            // True only when a decor view exists, the input method is active and the window has a
            // focused view. This tests focus, not the keyboard's measured visibility.
            return ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()
                    && activity.getWindow().getCurrentFocus() != null;
        } else {
            return false;
        }
    }

}
