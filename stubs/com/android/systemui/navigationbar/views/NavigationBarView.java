/*
 * Stand-in for SystemUI's navigation bar view, which only runs on the device: the view group that
 * holds the gesture handle.
 */
package com.android.systemui.navigationbar.views;

import android.content.Context;
import android.widget.FrameLayout;

public class NavigationBarView extends FrameLayout {
    public NavigationBarView(Context context) {
        super(context);
    }
}
