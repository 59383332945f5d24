/*
 * Stateless rules for the indicator: masks over the SysUI state word, target pill size, when
 * styling is allowed, and the alpha curve used per frame.
 */
package io.github.torratia.homeindicator;

final class IndicatorPolicy {
    enum App { UNKNOWN, HOME, APP }

    /**
     * HOLD_MS is the full-visibility time after a trigger; FADE_MS is the fade length that
     * follows.
     */
    static final long HOLD_MS = 1700;
    static final long FADE_MS = 220;

    static final long SCREEN_PINNED = 1L << 0;
    static final long NOTIFICATIONS = 1L << 2;
    static final long BOUNCER = 1L << 3;
    static final long KEYGUARD_VISIBLE = 1L << 6;
    static final long KEYGUARD_OCCLUDED = 1L << 9;
    static final long QUICK_SETTINGS = 1L << 11;
    static final long DEVICE_DREAMING = 1L << 27;

    static float pillWidth(float displayWidth, float spanWidth) {
        return Math.min(displayWidth * 0.36f, spanWidth);
    }

    static float pillThickness(float displayWidth, float pillBottom) {
        return Math.min(displayWidth * 0.0125f, pillBottom);
    }

    static boolean stockOverride(long flags) {
        return (flags & (SCREEN_PINNED | BOUNCER | DEVICE_DREAMING)) != 0;
    }

    /**
     * Styling needs the native host, a known flag word, and no bouncer or keyguard bit.
     */
    static boolean canStyle(boolean nativeHost, boolean flagsKnown, long flags) {
        return nativeHost && flagsKnown && (flags & (BOUNCER | KEYGUARD_VISIBLE
                | KEYGUARD_OCCLUDED)) == 0;
    }

    static int alpha(App app, long now, long deadline, long flags, boolean recents) {
        // Order matters: stock states return 255 before any hidden case is checked.
        if (stockOverride(flags)) return 255;
        if (!canStyle(true, true, flags)) return 255;
        if ((flags & QUICK_SETTINGS) != 0 || (flags & NOTIFICATIONS) != 0
                || recents || app == App.HOME) return 0;
        // With no app known yet, the handle stays fully visible.
        if (app == App.UNKNOWN || now < deadline) return 255;
        long elapsed = now - deadline;
        if (elapsed >= FADE_MS) return 0;
        // Quadratic ease-out: at elapsed 110, progress 0.5 gives 255 × 0.25 = 63.75, rounded to
        // 64.
        float progress = 1f - elapsed / (float) FADE_MS;
        return Math.round(255f * progress * progress);
    }
}
