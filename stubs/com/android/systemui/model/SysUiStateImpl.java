/*
 * Stand-in for SystemUI's state of one display, which only runs on the device: flags are set, then
 * committed together, with the commit running through the framework stand-in's hooks.
 */
package com.android.systemui.model;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;

public class SysUiStateImpl {
    private static final Method COMMIT =
            XposedFramework.method(SysUiStateImpl.class, "commitUpdate");

    private final int mDisplayId;
    private long mFlags;
    private long mPendingFlags;

    public SysUiStateImpl(int displayId) {
        mDisplayId = displayId;
    }

    public SysUiStateImpl setFlag(long flag, boolean enabled) {
        mPendingFlags = enabled ? mPendingFlags | flag : mPendingFlags & ~flag;
        return this;
    }

    public void commitUpdate() {
        XposedFramework.call(COMMIT, this, () -> mFlags = mPendingFlags);
    }

    public long getFlags() {
        return mFlags;
    }

    public int getDisplayId() {
        return mDisplayId;
    }
}
