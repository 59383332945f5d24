/*
 * Stand-in for SystemUI's gesture handle view, which only runs on the device: it computes the stock
 * pill from its size and draws it, with onDraw running through the framework stand-in's hooks.
 */
package com.android.systemui.navigationbar.gestural;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;

public class NavigationHandle extends View {
    private static final Method ON_DRAW =
            XposedFramework.method(NavigationHandle.class, "onDraw", Canvas.class);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLastPillRect = new RectF();

    public NavigationHandle(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
    }

    /** A bar 20% of the view wide and 2dp thick, centred, its bottom 8dp above the view's. */
    private void computePillGeometry(boolean isHorizontal) {
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth() * 0.2f;
        float bottom = getHeight() - 8 * density;
        mLastPillRect.set((getWidth() - width) / 2, bottom - 2 * density,
                (getWidth() + width) / 2, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XposedFramework.call(ON_DRAW, this, () -> {
            computePillGeometry(true);
            float radius = mLastPillRect.height() / 2;
            canvas.drawRoundRect(mLastPillRect, radius, radius, mPaint);
            return null;
        }, canvas);
    }
}
