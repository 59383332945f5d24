/*
 * Stand-in for SystemUI's navigation bar controller, which only runs on the device: it is told when
 * the recents animation starts and ends, through the framework stand-in's hooks.
 */
package com.android.systemui.navigationbar.views;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;

public class NavigationBar {
    private static final Method RECENTS = XposedFramework.method(NavigationBar.class,
            "onRecentsAnimationStateChanged", boolean.class);

    private boolean mRecentsAnimationStarted;

    public void onRecentsAnimationStateChanged(boolean started) {
        XposedFramework.call(RECENTS, this, () -> mRecentsAnimationStarted = started, started);
    }
}
