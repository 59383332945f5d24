/*
 * Stand-in for SystemUI's navigation bar frame, which only runs on the device: the view group that
 * holds the navigation bar view, with touch dispatch running through the framework stand-in's
 * hooks.
 */
package com.android.systemui.navigationbar.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;

public class NavigationBarFrame extends FrameLayout {
    private static final Method DISPATCH = XposedFramework.method(NavigationBarFrame.class,
            "dispatchTouchEvent", MotionEvent.class);

    public NavigationBarFrame(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return (boolean) XposedFramework.call(DISPATCH, this,
                () -> super.dispatchTouchEvent(event), event);
    }
}
