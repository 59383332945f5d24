/*
 * Restyles the SystemUI gesture handle on the default display in portrait by hooking five SystemUI
 * methods. Hooks on top-activity updates, SysUI state commits and recents animation changes copy
 * state onto the main thread. Touches on the navigation bar frame while an app is in front restart
 * a visibility deadline. The handle's onDraw asks IndicatorPolicy for an alpha, then scales the
 * canvas around the stock pill's bottom center before running the stock drawing. Mutable state is
 * only touched on the main looper, and any binding failure unhooks everything already installed.
 */
package io.github.torratia.homeindicator;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Shrinks and fades the native SystemUI gesture handle on the primary display in
 * portrait. Foreign handles and the keyguard keep the stock drawing.
 */
public final class IndicatorModule extends XposedModule {
    private static final String TAG = "HomeIndicator";
    private static final String PKG = "com.android.systemui";
    private static final String HOME = "com.miui.home";

    /**
     * Set only after every hook is in place, and checked first by each interceptor, so a partly
     * finished install stays passive; volatile because hooks can run on other threads.
     */
    private volatile boolean active;
    /**
     * Works as a weak set of handle views seen in onDraw, so discarded views are not kept alive;
     * the values are unused.
     */
    private final WeakHashMap<View, Boolean> handles = new WeakHashMap<>();
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending tick.
     */
    private final Runnable tick = this::redraw;

    private Handler mainHandler;
    private IndicatorPolicy.App app = IndicatorPolicy.App.UNKNOWN;
    private ComponentName top;
    private int taskId = -1;
    private long flags;
    private boolean flagsKnown;
    /**
     * Uptime in ms until which the handle stays fully visible in an app; the fade starts here, and
     * 0 means the hold is already over.
     */
    private long deadline;
    private boolean recentsTransition;
    /**
     * Down time of the tracked touch, or -1 when no touch is being tracked.
     */
    private long touchStart = -1;
    private float downX;
    private float downY;

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Installs at most once, and only on the first package load of SystemUI on the matching
        // device.
        if (active || !param.isFirstPackage() || !PKG.equals(param.getPackageName())
                || !"obsidian".equalsIgnoreCase(Build.DEVICE)) return;
        // Any entry mismatch or read error leaves SystemUI untouched.
        if (!matches(param.getApplicationInfo().sourceDir)) {
            Log.i(TAG, "Unverified SystemUI build; no changes");
            return;
        }

        // Kept so the catch block can unhook whatever was installed before a failure.
        List<XposedInterface.HookHandle> hooked = new ArrayList<>();
        try {
            ClassLoader loader = param.getClassLoader();
            // All reflective lookups finish before the first hook, so a missing member throws
            // before anything is hooked.
            Method onDraw = method(loader,
                    "com.android.systemui.navigationbar.gestural.NavigationHandle",
                    "onDraw", Canvas.class);
            Class<?> handleClass = onDraw.getDeclaringClass();
            Method computeGeometry = handleClass.getDeclaredMethod("computePillGeometry",
                    boolean.class);
            Field lastPill = handleClass.getDeclaredField("mLastPillRect");
            computeGeometry.setAccessible(true);
            lastPill.setAccessible(true);

            Method updateTopActivity = method(loader,
                    "com.miui.systemui.functions.MiuiTopActivityObserver",
                    "updateTopActivity", boolean.class, ActivityManager.RunningTaskInfo.class);
            // displayId is read through reflection from RunningTaskInfo's superclass.
            Field displayId = ActivityManager.RunningTaskInfo.class.getSuperclass()
                    .getDeclaredField("displayId");
            displayId.setAccessible(true);

            Method commit = method(loader, "com.android.systemui.model.SysUiStateImpl",
                    "commitUpdate");
            Method getFlags = commit.getDeclaringClass().getDeclaredMethod("getFlags");
            Method getDisplayId = commit.getDeclaringClass().getDeclaredMethod("getDisplayId");
            getFlags.setAccessible(true);
            getDisplayId.setAccessible(true);
            Method recentsChanged = method(loader,
                    "com.android.systemui.navigationbar.views.NavigationBar",
                    "onRecentsAnimationStateChanged", boolean.class);
            Class<?> navigationBarView = Class.forName(
                    "com.android.systemui.navigationbar.views.NavigationBarView", false, loader);
            Method dispatchTouchEvent = method(loader,
                    "com.android.systemui.navigationbar.views.NavigationBarFrame",
                    "dispatchTouchEvent", MotionEvent.class);
            mainHandler = new Handler(Looper.getMainLooper());

            // Each state hook proceeds first, so the stock result is unchanged. Its own exceptions
            // are swallowed so that result is still returned.
            hooked.add(hook(updateTopActivity).intercept(chain -> {
                Object result = chain.proceed();
                if (!active) return result;
                try {
                    ActivityManager.RunningTaskInfo taskInfo =
                            (ActivityManager.RunningTaskInfo) chain.getArg(1);
                    // Only tasks on display 0 update the tracked top activity.
                    if (taskInfo != null && displayId.getInt(taskInfo) == Display.DEFAULT_DISPLAY) {
                        ComponentName component = taskInfo.topActivity;
                        int task = taskInfo.taskId;
                        main(() -> topChanged(component, task));
                    }
                } catch (Exception ignored) {}
                return result;
            }));

            hooked.add(hook(commit).intercept(chain -> {
                Object result = chain.proceed();
                if (!active) return result;
                try {
                    Object model = chain.getThisObject();
                    if ((int) getDisplayId.invoke(model) == Display.DEFAULT_DISPLAY) {
                        // The flag word is read on the hooking thread and captured before being
                        // handed to the main thread.
                        long value = (long) getFlags.invoke(model);
                        main(() -> flagsChanged(value));
                    }
                } catch (Exception ignored) {}
                return result;
            }));

            hooked.add(hook(recentsChanged).intercept(chain -> {
                Object result = chain.proceed();
                if (active && onMain()) {
                    boolean playing = (boolean) chain.getArg(0);
                    if (recentsTransition != playing) {
                        recentsTransition = playing;
                        // Zeroing the deadline means that once recents ends the handle does not
                        // resume an old hold but stays faded in an app.
                        if (playing) deadline = 0;
                        scheduleRedraw();
                    }
                }
                return result;
            }));

            hooked.add(hook(dispatchTouchEvent).intercept(chain -> {
                Object result = chain.proceed();
                // Touches are only watched while an app is in front and the flags allow styling.
                if (!active || !onMain() || app != IndicatorPolicy.App.APP
                        || !IndicatorPolicy.canStyle(true, flagsKnown, flags)) return result;
                MotionEvent event = (MotionEvent) chain.getArg(0);
                View frame = (View) chain.getThisObject();
                if (event != null && primaryPortrait(frame) && !recentsTransition) {
                    observeBottomGesture(frame, event);
                }
                return result;
            }));

            hooked.add(hook(onDraw).intercept(chain -> {
                if (!active || !onMain()) return chain.proceed();
                View handle = (View) chain.getThisObject();
                // The exact class check excludes subclasses; handles in other hosts or
                // orientations draw stock.
                if (handle.getClass() != handleClass || !primaryPortrait(handle)
                        || !isStockHosted(handle, navigationBarView)) return chain.proceed();
                // Recorded before the flag check, so the handle is redrawn later when the flags
                // start to allow styling.
                handles.put(handle, Boolean.TRUE);
                if (!IndicatorPolicy.canStyle(true, flagsKnown, flags)) return chain.proceed();

                long now = SystemClock.uptimeMillis();
                int alpha = IndicatorPolicy.alpha(app, now, deadline, flags, recentsTransition);
                // Returning null skips the stock drawing, leaving the handle invisible.
                if (alpha == 0) return null;
                // In override states alpha is always 255, so the stock pill draws unscaled.
                if (IndicatorPolicy.stockOverride(flags)) return chain.proceed();
                Canvas canvas = (Canvas) chain.getArg(0);
                if (canvas == null || handle.getWidth() <= 0 || handle.getHeight() <= 0) {
                    return chain.proceed();
                }

                // Identity defaults: if geometry cannot be read, the pill is drawn at stock size
                // but still faded.
                float scaleX = 1f;
                float scaleY = 1f;
                float pivotX = 0f;
                float pivotY = 0f;
                try {
                    // Refreshes mLastPillRect so the bounds read next match this frame.
                    computeGeometry.invoke(handle, true);
                    Object value = lastPill.get(handle);
                    if (value instanceof RectF) {
                        RectF pill = (RectF) value;
                        // The pill must sit inside the view, or the scale keeps its defaults.
                        if (pill.width() > 0f && pill.height() > 0f
                                && pill.centerX() > 0f && pill.centerX() < handle.getWidth()
                                && pill.bottom > 0f && pill.bottom <= handle.getHeight()) {
                            pivotX = pill.centerX();
                            pivotY = pill.bottom;
                            int displayWidth = handle.getResources().getDisplayMetrics().widthPixels;
                            // The widest span centered on the pivot that fits the view; pivotX 540
                            // in a 1080-wide view gives 1080.
                            float spanWidth = Math.min(pivotX, handle.getWidth() - pivotX) * 2f;
                            if (spanWidth >= 1f && displayWidth > 0) {
                                // Example: displayWidth 1080 and spanWidth 1080 give min(388.8,
                                // 1080) = 388.8; with a 216-wide pill, scaleX = 1.8. Thickness is
                                // capped at 13.5 or the pill bottom, whichever is smaller.
                                scaleX = IndicatorPolicy.pillWidth(displayWidth, spanWidth)
                                        / pill.width();
                                scaleY = IndicatorPolicy.pillThickness(displayWidth, pivotY)
                                        / pill.height();
                            }
                        }
                    }
                } catch (Exception ignored) {}

                // saveLayerAlpha fades everything drawn inside the layer; a plain save is enough
                // when the handle is opaque.
                int saved = alpha < 255
                        ? canvas.saveLayerAlpha(0, 0, handle.getWidth(), handle.getHeight(), alpha)
                        : canvas.save();
                try {
                    canvas.scale(scaleX, scaleY, pivotX, pivotY);
                    return chain.proceed();
                } finally {
                    // Restores the canvas even if stock drawing throws; while partly transparent,
                    // a further frame is requested so the fade keeps animating.
                    canvas.restoreToCount(saved);
                    if (alpha < 255) handle.postInvalidateOnAnimation();
                }
            }));

            active = true;
            Log.i(TAG, "Native navigation bar only; keyguard and foreign handles untouched");
        } catch (Exception | LinkageError exception) {
            active = false;
            for (XposedInterface.HookHandle handle : hooked) {
                try { handle.unhook(); } catch (Exception ignored) {}
            }
            Log.w(TAG, "Bindings did not match; native indicator kept", exception);
        }
    }

    /**
     * Ignores null and repeated reports. The HOME package hides the handle at once. A new app or
     * task restarts the hold, while another activity of the same package in the same task keeps
     * the current deadline.
     */
    private void topChanged(ComponentName component, int task) {
        if (component == null || (task == taskId && Objects.equals(component, top))) return;
        boolean sameApp = Objects.equals(top == null ? null : top.getPackageName(),
                component.getPackageName()) && task == taskId;
        top = component;
        taskId = task;
        app = HOME.equals(component.getPackageName()) ? IndicatorPolicy.App.HOME
                : IndicatorPolicy.App.APP;
        if (app == IndicatorPolicy.App.HOME) deadline = 0;
        else if (!sameApp) deadline = SystemClock.uptimeMillis() + IndicatorPolicy.HOLD_MS;
        scheduleRedraw();
    }

    /**
     * Duplicate flag words are dropped. Entering a state that forbids styling clears the hold and
     * any tracked touch, so no stale hold shows when it ends.
     */
    private void flagsChanged(long value) {
        if (flagsKnown && value == flags) return;
        flagsKnown = true;
        flags = value;
        if (!IndicatorPolicy.canStyle(true, true, flags)) {
            deadline = 0;
            touchStart = -1;
        }
        scheduleRedraw();
    }

    /**
     * Pulses once per touch, when a single pointer moves at least the touch slop up or sideways.
     * Example with slop 24: down at y 2300 and a move to 2270 gives 30 ≥ 24, so it pulses.
     */
    private void observeBottomGesture(View frame, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStart = event.getDownTime();
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A mismatched down time means the touch is untracked or has already pulsed.
                if (touchStart != event.getDownTime() || event.getPointerCount() != 1) return;
                int slop = ViewConfiguration.get(frame.getContext()).getScaledTouchSlop();
                if (downY - event.getRawY() >= slop
                        || Math.abs(downX - event.getRawX()) >= slop) {
                    touchStart = -1;
                    pulse();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger stops tracking, so multi-touch never pulses.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchStart = -1;
                break;
        }
    }

    private void pulse() {
        deadline = SystemClock.uptimeMillis() + IndicatorPolicy.HOLD_MS;
        scheduleRedraw();
    }

    /**
     * Invalidates now, then replaces any pending tick with one at the deadline; that frame starts
     * the fade, which onDraw continues frame by frame.
     */
    private void scheduleRedraw() {
        redraw();
        mainHandler.removeCallbacks(tick);
        if (deadline > SystemClock.uptimeMillis()) mainHandler.postAtTime(tick, deadline);
    }

    private void redraw() {
        for (View view : handles.keySet()) {
            if (view != null && view.isAttachedToWindow()) view.postInvalidateOnAnimation();
        }
    }

    /**
     * Runs inline on the main thread and otherwise posts there, keeping all state changes on one
     * thread.
     */
    private void main(Runnable action) {
        if (onMain()) action.run();
        else mainHandler.post(action);
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Walks up to 16 view ancestors looking for the stock navigation bar view; handles hosted
     * elsewhere keep the stock drawing.
     */
    private static boolean isStockHosted(View handle, Class<?> navigationBarView) {
        ViewParent parent = handle.getParent();
        for (int depth = 0; depth < 16 && parent instanceof View; depth++,
                parent = parent.getParent()) {
            if (navigationBarView.isInstance(parent)) return true;
        }
        return false;
    }

    /**
     * A detached view has no display and yields false.
     */
    private static boolean primaryPortrait(View view) {
        Display display = view.getDisplay();
        return display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY
                && view.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    private static Method method(ClassLoader loader, String className, String name,
            Class<?>... types) throws ReflectiveOperationException {
        // The class is loaded without initialization, and the method is made accessible for later
        // invocation.
        Method value = Class.forName(className, false, loader).getDeclaredMethod(name, types);
        value.setAccessible(true);
        return value;
    }

    /**
     * Every listed entry must match; any exception, including failure to open the path, yields
     * false, and the archive is always closed.
     */
    private static boolean matches(String path) {
        try (ZipFile apk = new ZipFile(path)) {
            return entry(apk, "classes.dex", 11491456L, 2265446202L)
                    && entry(apk, "classes2.dex", 11559692L, 2642653797L)
                    && entry(apk, "classes3.dex", 10249596L, 3584834453L)
                    && entry(apk, "resources.arsc", 14499040L, 718293362L);
        } catch (Exception exception) {
            return false;
        }
    }

    private static boolean entry(ZipFile apk, String name, long size, long crc) {
        ZipEntry value = apk.getEntry(name);
        // Compares the size and CRC-32 recorded in the zip metadata, so an absent entry or an
        // unknown size fails.
        return value != null && value.getSize() == size && value.getCrc() == crc;
    }
}
