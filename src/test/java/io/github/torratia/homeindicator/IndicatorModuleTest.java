/*
 * Drives the module end to end through Host and judges it by the handle's measured pill or by the
 * lines logged under HomeIndicator. It should load only on obsidian with the verified APK and
 * every class binding found; otherwise the stock pill stays. In apps the restyled pill holds,
 * fades, and restarts on a new app, a new task or a one-finger swipe. It hides on home, under
 * quick settings or the shade, and during recents, while other system states, other handles and
 * landscape keep stock drawing.
 */
package io.github.torratia.homeindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.systemui.navigationbar.gestural.NavigationHandle;
import com.android.systemui.navigationbar.views.NavigationBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndicatorModuleTest {
    private static final String APP = "com.example.notes";
    /**
     * Time from a restart until the fade has fully ended; after idling this long a restyled handle
     * draws nothing.
     */
    private static final long FADED = IndicatorPolicy.HOLD_MS + IndicatorPolicy.FADE_MS;

    @Test
    public void loadsIntoTheVerifiedSystemUiOnObsidian() throws Exception {
        Host.start();
        assertEquals(List.of("Native navigation bar only; keyguard and foreign handles untouched"),
                logs());
    }

    @Test
    public void leavesSystemUiUntouchedOtherwise() throws Exception {
        ClassLoader systemUi = Host.class.getClassLoader();
        // A different device gives no log at all and the stock pill.
        assertStockInApp(Host.start("cepheus", Host.verifiedApk(), systemUi));
        assertEquals(List.of(), logs());

        // An APK whose only classes.dex is three bytes, so it cannot match the verified build's
        // entry sizes and CRC-32s.
        File other = File.createTempFile("SystemUI", ".apk");
        other.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {1, 2, 3});
        }
        assertStockInApp(Host.start("obsidian", other.getPath(), systemUi));
        assertEquals(List.of("Unverified SystemUI build; no changes"), logs());

        // Delegates every lookup except the navigation bar frame class, so only that one binding
        // fails.
        ClassLoader lacking = new ClassLoader(systemUi) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                if (name.endsWith(".NavigationBarFrame")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        assertStockInApp(Host.start("obsidian", Host.verifiedApk(), lacking));
        // Index 1, since the unverified-build line from the run before is still first in the log.
        assertEquals("Bindings did not match; native indicator kept", logs().get(1));
    }

    @Test
    public void restylesInAppsThenFades() throws Exception {
        Host host = Host.start();
        host.top(APP, APP + ".Main", 3);
        // 388.8 px is 0.36 of the 1080 px width and 13.5 px is 1/80 of it, the same sizes the
        // policy test expects when nothing caps them.
        assertPill(host.handle, 388.8f, 13.5f, 255);
        host.idle(IndicatorPolicy.HOLD_MS + IndicatorPolicy.FADE_MS / 2);
        // Half way through the fade: 255 × (1/2)² = 63.75, drawn as 64.
        assertPill(host.handle, 388.8f, 13.5f, 64);
        host.idle(IndicatorPolicy.FADE_MS);
        assertNull(Host.draw(host.handle));
    }

    @Test
    public void holdRunsOnInOneTaskAndRestartsForANewAppOrTask() throws Exception {
        Host host = Host.start();
        host.top(APP, APP + ".Main", 3);
        host.idle(1000);
        // Same task, new activity: the hold keeps running from the first call, so 1000 ms plus
        // this idle lands half way through the fade.
        host.top(APP, APP + ".Editor", 3);
        host.idle(IndicatorPolicy.HOLD_MS - 1000 + IndicatorPolicy.FADE_MS / 2);
        assertEquals(64, Host.draw(host.handle).alpha());
        // The same app in a new task restarts the hold at full alpha.
        host.top(APP, APP + ".Main", 4);
        assertEquals(255, Host.draw(host.handle).alpha());
        host.idle(FADED);
        // After the full fade, a new app in the same task also restarts it.
        host.top("com.example.mail", "com.example.mail.Inbox", 4);
        assertEquals(255, Host.draw(host.handle).alpha());
    }

    @Test
    public void hidesOnHomeAndUnderQuickSettingsOrTheShade() throws Exception {
        Host host = Host.start();
        host.top("com.miui.home", "com.miui.home.launcher.Launcher", 1);
        assertNull(Host.draw(host.handle));
        host.top(APP, APP + ".Main", 3);
        // Each flag hides the pill while set; no time has passed, so clearing it brings back the
        // still-held pill.
        for (long flag : new long[] {IndicatorPolicy.QUICK_SETTINGS,
                IndicatorPolicy.NOTIFICATIONS}) {
            host.flag(flag, true);
            assertNull(Host.draw(host.handle));
            host.flag(flag, false);
            assertNotNull(Host.draw(host.handle));
        }
    }

    @Test
    public void swipeOfAtLeastTheSlopWithOneFingerRestartsTheHold() throws Exception {
        Host host = Host.start();
        host.top(APP, APP + ".Main", 3);
        host.idle(FADED);
        int slop = ViewConfiguration.get(host.activity).getScaledTouchSlop();
        host.touch(MotionEvent.ACTION_DOWN, 540, 100);
        // A move of slop − 1 px upward stays below the slop and leaves the faded handle hidden.
        host.touch(MotionEvent.ACTION_MOVE, 540, 101 - slop);
        assertNull(Host.draw(host.handle));
        // With a second finger down, even a full slop move does not count.
        host.touch(MotionEvent.ACTION_POINTER_DOWN, 600, 100);
        host.touch(MotionEvent.ACTION_MOVE, 540, 100 - slop);
        assertNull(Host.draw(host.handle));
        host.touch(MotionEvent.ACTION_UP, 540, 100);
        // After the up, a new one-finger gesture moving the slop sideways restarts the hold, so
        // horizontal travel counts too.
        host.touch(MotionEvent.ACTION_DOWN, 540, 100);
        host.touch(MotionEvent.ACTION_MOVE, 540 + slop, 100);
        assertEquals(255, Host.draw(host.handle).alpha());
    }

    @Test
    public void recentsHidesTheHandleAndLeavesItFaded() throws Exception {
        Host host = Host.start();
        host.top(APP, APP + ".Main", 3);
        // Recents hides the handle at once, and its end does not restart the hold, so it stays
        // hidden.
        host.navigationBar.onRecentsAnimationStateChanged(true);
        assertNull(Host.draw(host.handle));
        host.navigationBar.onRecentsAnimationStateChanged(false);
        assertNull(Host.draw(host.handle));
    }

    @Test
    public void stockDrawingStaysForSystemStatesAndForeignHandles() throws Exception {
        Host host = Host.start();
        // Home in front would hide the pill, so a stock pill here shows that these flags take
        // precedence.
        host.top("com.miui.home", "com.miui.home.launcher.Launcher", 1);
        for (long flag : new long[] {IndicatorPolicy.KEYGUARD_OCCLUDED,
                IndicatorPolicy.SCREEN_PINNED}) {
            host.flag(flag, true);
            assertStock(host.handle);
            host.flag(flag, false);
        }
        host.top(APP, APP + ".Main", 3);
        NavigationBarView bar = new NavigationBarView(host.activity);
        // An anonymous subclass inside a navigation bar view, then a plain handle placed straight
        // in the frame outside any bar view; both must draw stock.
        View foreign = new NavigationHandle(host.activity) {};
        bar.addView(foreign);
        View outside = new NavigationHandle(host.activity);
        host.frame.addView(bar);
        host.frame.addView(outside);
        // Runs what is due on the main looper, such as laying out the added views, so they have
        // sizes to draw at.
        host.idle(0);
        assertStock(foreign);
        assertStock(outside);
    }

    @Test
    @Config(qualifiers = "+land")
    public void stockDrawingStaysInLandscape() throws Exception {
        assertStockInApp(Host.start());
    }

    private static List<String> logs() {
        return ShadowLog.getLogsForTag("HomeIndicator").stream().map(log -> log.msg).toList();
    }

    private static void assertStockInApp(Host host) {
        host.top(APP, APP + ".Main", 3);
        // Idling past the hold and fade means a restyled handle would draw nothing, so a full
        // stock pill shows the module left it alone.
        host.idle(FADED);
        assertStock(host.handle);
    }

    private static void assertStock(View handle) {
        // Stock pill: 20% of the width, 2dp thick (6 px at this density), fully opaque.
        assertPill(handle, handle.getWidth() * 0.2f, 6, 255);
    }

    private static void assertPill(View handle, float width, float thickness, int alpha) {
        Host.Pill pill = Host.draw(handle);
        assertNotNull(pill);
        // Half a pixel of slack, since antialiased edges count by their partial coverage.
        assertEquals(width, pill.width(), 0.5f);
        assertEquals(thickness, pill.thickness(), 0.5f);
        assertEquals(alpha, pill.alpha());
    }
}
