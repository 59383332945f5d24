/*
 * Stand-in for SystemUI's top activity observer, which only runs on the device: it is told which
 * task is in front, through the framework stand-in's hooks.
 */
package com.miui.systemui.functions;

import android.app.ActivityManager;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;

public class MiuiTopActivityObserver {
    private static final Method UPDATE = XposedFramework.method(MiuiTopActivityObserver.class,
            "updateTopActivity", boolean.class, ActivityManager.RunningTaskInfo.class);

    private ActivityManager.RunningTaskInfo mTopTask;

    public void updateTopActivity(boolean fromTaskStack, ActivityManager.RunningTaskInfo info) {
        XposedFramework.call(UPDATE, this, () -> mTopTask = info, fromTaskStack, info);
    }
}
