/*
 * Toggles a list and its empty view so that exactly one of them is visible; GONE also frees the
 * space of the hidden one.
 */
package com.tormetor.videotomp3.util;

import android.view.View;

public class ViewUtils {

    // shows the empty view instead of the list when isEmpty, else the list
    public static void setEmptyState(View list, View emptyView, boolean isEmpty) {
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
