/*
 * Draws a sliding indicator under the selected child tab of a horizontal layout.
 * `setScrollPosition` supplies the current tab and a 0–1 offset toward the next one. `onDraw` then
 * moves the indicator's edges and blends its color between the two tabs. The color comes from a
 * custom colorizer if one is set, else from a default single-color one. Each setter calls
 * `invalidate` so the strip redraws.
 */
package com.rallalin.ireappro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int selectedIndicatorColor;

    private final SimpleTabColorizer defaultTabColorizer;

    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A `LinearLayout` skips `onDraw` by default; this makes the indicator drawing run.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        // `255 * 0.15` is 38.25, cast to byte 38. The border color is therefore the theme
        // foreground at about 15% opacity.
        selectedIndicatorColor = modifyAlpha(outValue.data, (byte) (255 * 0.15));

        defaultTabColorizer = new SimpleTabColorizer();
        // By default every tab uses this one color.
        defaultTabColorizer.setIndicatorColors(0xFF33B5E5);

        bottomBorderThickness = (int) (0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(selectedIndicatorColor);

        // This is 3 dp in pixels, for example 6 px at density 2.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    private static int modifyAlpha(int color, byte alpha) {
        // Keeps the RGB bits and replaces the top alpha byte.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * `ratio` weights `color1`. With ratio 0.25, reds 200 and 100 give 50 + 75 = 125. The result
     * is fully opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Clearing the custom colorizer makes `onDraw` fall back to these colors.
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int tabCount = getChildCount();
        final int dividerHeightPx = 0;

        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer
                : defaultTabColorizer;

        if (tabCount > 0) {
            // `selectedPosition` must be a valid child index when any tabs exist.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only mid-swipe and only when a next tab exists. The last tab
            // draws at its own bounds.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The offset weights the next tab's color, so the blend shifts toward it as
                    // the swipe proceeds.
                    color = blendColors(nextColor, color, positionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // For example, left 0, next left 100 and offset 0.3 give 0.3 × 100 + 0.7 × 0 = 30.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The indicator spans from 3 dp above the bottom down to the bottom edge.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height - dividerHeightPx, selectedIndicatorPaint);
        }

        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat cyclically; with two colors, position 3 uses index 1. At least one
            // color is required, or the modulo throws `ArithmeticException`.
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }
}
