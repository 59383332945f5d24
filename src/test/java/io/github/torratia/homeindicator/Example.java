/*
 * The start: SystemUI's part played under Robolectric with the module loaded as the framework loads
 * it, printing what the handle draws after each step on a 1080 px wide portrait display.
 */
package io.github.torratia.homeindicator;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics make drawing put real pixels into a bitmap, which Host.draw needs in order to
 * measure the pill.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    private Host host;

    @Test
    public void run() throws Exception {
        host = Host.start();
        // Prints the module's load message before any step, so the output shows whether it took
        // over the handle.
        ShadowLog.getLogsForTag("HomeIndicator").forEach(log -> System.out.println(log.msg));
        host.top("com.example.notes", "com.example.notes.Main", 12);
        show("An app comes to the front");
        // At half the fade the alpha is about a quarter, since the fade falls quadratically.
        host.idle(IndicatorPolicy.HOLD_MS + IndicatorPolicy.FADE_MS / 2);
        show("1810 ms later, half way through the fade");
        host.idle(IndicatorPolicy.FADE_MS);
        show("After the fade");
        // Each touch goes through the frame's dispatch; the down sets the gesture's start time
        // that the move and the up reuse.
        host.touch(MotionEvent.ACTION_DOWN, 540, 2300);
        host.touch(MotionEvent.ACTION_MOVE, 540, 2240);
        host.touch(MotionEvent.ACTION_UP, 540, 2240);
        show("A swipe up of 60 px on the navigation bar");
        host.navigationBar.onRecentsAnimationStateChanged(true);
        show("Recents animation playing");
        // The end of recents does not bring the handle back; it stays faded.
        host.navigationBar.onRecentsAnimationStateChanged(false);
        show("Recents animation over");
        host.top("com.miui.home", "com.miui.home.launcher.Launcher", 1);
        show("Home in front");
        // Keyguard with home in front still draws, because system states keep the stock pill.
        host.flag(IndicatorPolicy.KEYGUARD_VISIBLE, true);
        show("Keyguard shown");
    }

    private void show(String step) {
        Host.Pill pill = Host.draw(host.handle);
        System.out.println(step + ": " + (pill == null ? "nothing drawn" : pill));
    }
}
