/*
 * Checks the policy functions without any views: the alpha from app kind, times and flags, and the
 * caps on the pill's width and thickness.
 */
package io.github.torratia.homeindicator;

import static io.github.torratia.homeindicator.IndicatorPolicy.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndicatorPolicyTest {
    @Test
    public void stockStatesComeBeforeHiddenOnes() {
        // Keyguard or pinned states give full stock alpha even with a hiding flag set or the last
        // argument true.
        assertEquals(255, alpha(App.HOME, 0, 0, KEYGUARD_VISIBLE | QUICK_SETTINGS, false));
        assertEquals(255, alpha(App.APP, 0, 0, SCREEN_PINNED | NOTIFICATIONS, true));
        assertEquals(0, alpha(App.APP, 0, 1000, QUICK_SETTINGS, false));
    }

    @Test
    public void holdsThenFadesQuadratically() {
        assertEquals(255, alpha(App.UNKNOWN, 5000, 0, 0, false));
        assertEquals(255, alpha(App.APP, 999, 1000, 0, false));
        assertEquals(255, alpha(App.APP, 1000, 1000, 0, false));
        // From 1000, 110 ms gives 64 and 165 ms gives 16, close to 255 × (1/2)² and 255 × (1/4)²;
        // at 220 ms it reaches 0.
        assertEquals(64, alpha(App.APP, 1110, 1000, 0, false));
        assertEquals(16, alpha(App.APP, 1165, 1000, 0, false));
        assertEquals(0, alpha(App.APP, 1220, 1000, 0, false));
    }

    @Test
    public void pillSizesAreCappedByTheSpanAndThePillBottom() {
        assertEquals(388.8f, pillWidth(1080, 1080), 0.01f);
        assertEquals(300f, pillWidth(1080, 300), 0f);
        assertEquals(13.5f, pillThickness(1080, 120), 0.01f);
        assertEquals(10f, pillThickness(1080, 10), 0f);
    }
}
