/*
 * Does the host's part for the example and the tests: the phone's device name, SystemUI's package
 * as the framework hands it to the module, a portrait navigation bar in a window, and what SystemUI
 * tells the module. draw reads back what the handle drew.
 */
package io.github.torratia.homeindicator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.systemui.SystemUiApk;
import com.android.systemui.model.SysUiStateImpl;
import com.android.systemui.navigationbar.gestural.NavigationHandle;
import com.android.systemui.navigationbar.views.NavigationBar;
import com.android.systemui.navigationbar.views.NavigationBarFrame;
import com.android.systemui.navigationbar.views.NavigationBarView;
import com.miui.systemui.functions.MiuiTopActivityObserver;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModuleInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.time.Duration;

final class Host {
    private static String verifiedApk;

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final SysUiStateImpl state = new SysUiStateImpl(0);
    final MiuiTopActivityObserver observer = new MiuiTopActivityObserver();
    final NavigationBar navigationBar = new NavigationBar();
    final NavigationBarFrame frame = new NavigationBarFrame(activity);
    final NavigationHandle handle = new NavigationHandle(activity);
    private long downTime;

    /** SystemUI of the verified build on the device obsidian. */
    static Host start() throws Exception {
        return start("obsidian", verifiedApk(), Host.class.getClassLoader());
    }

    static Host start(String device, String apk, ClassLoader systemUi) throws Exception {
        ShadowBuild.setDevice(device);
        ApplicationInfo info = new ApplicationInfo();
        info.sourceDir = apk;
        XposedFramework.load(new XposedModuleInterface.PackageReadyParam() {
            @Override public boolean isFirstPackage() { return true; }
            @Override public String getPackageName() { return "com.android.systemui"; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
            @Override public ClassLoader getClassLoader() { return systemUi; }
        });
        return new Host();
    }

    static synchronized String verifiedApk() throws Exception {
        if (verifiedApk == null) {
            File file = File.createTempFile("SystemUI", ".apk");
            file.deleteOnExit();
            verifiedApk = SystemUiApk.write(file);
        }
        return verifiedApk;
    }

    private Host() {
        NavigationBarView bar = new NavigationBarView(activity);
        bar.addView(handle);
        frame.addView(bar);
        float density = activity.getResources().getDisplayMetrics().density;
        activity.setContentView(frame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(48 * density)));
        // The phone has been up a while: the module takes an uptime of 0 as long past.
        idle(60_000);
        state.commitUpdate();
    }

    void top(String packageName, String activityName, int taskId) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(packageName, activityName);
        info.taskId = taskId;
        observer.updateTopActivity(true, info);
    }

    void flag(long flag, boolean enabled) {
        state.setFlag(flag, enabled).commitUpdate();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch on the frame at x, y: a down starts a new gesture. */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        frame.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The pill that the view draws, read from a bitmap; null when nothing shows. */
    static Pill draw(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Coverage summed along the fullest row and column, so edges count by their share.
        float[] rows = new float[height];
        float[] columns = new float[width];
        int alpha = 0;
        for (int i = 0; i < pixels.length; i++) {
            int value = pixels[i] >>> 24;
            rows[i / width] += value;
            columns[i % width] += value;
            alpha = Math.max(alpha, value);
        }
        if (alpha == 0) return null;
        float pillWidth = 0;
        float thickness = 0;
        for (float sum : rows) pillWidth = Math.max(pillWidth, sum / alpha);
        for (float sum : columns) thickness = Math.max(thickness, sum / alpha);
        return new Pill(pillWidth, thickness, alpha);
    }

    record Pill(float width, float thickness, int alpha) {
        @Override
        public String toString() {
            return String.format("pill %.1f x %.1f px, alpha %d", width, thickness, alpha);
        }
    }
}
