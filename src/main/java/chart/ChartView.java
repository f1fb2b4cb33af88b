/*
 * A custom view that draws a pie chart with a legend. The constructor fixes the data and formats
 * the date range into one period string. onMeasure sizes the view for the text lines, the pie and
 * the legend, and onDraw draws the title lines and then each slice with its legend row in one
 * pass. onDraw indexes names and colors by the values index, so both need at least values.length
 * entries.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pie chart of values: each slice is its share of the total, drawn in the colour of the same
 * index, under the title and the period. The names are listed beside the pie in those colours.
 */
public class ChartView extends View {
    private final String title;
    private final double[] values;
    private final String[] names;
    private final int[] colors;
    private final String period;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public ChartView(Context context, AttributeSet attrs, String title, double[] values, String[] names,
                     int[] colors, Date from, Date to) {
        super(context, attrs);
        this.title = title;
        this.values = values;
        this.names = names;
        this.colors = colors;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.period = dateFormat.format(from) + " - " + dateFormat.format(to);
        // Converts 14 scaled pixels to pixels, so the text follows the user's font size setting.
        this.textSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // When the width is unconstrained or zero, the screen width is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0)
            width = getResources().getDisplayMetrics().widthPixels;
        float lineHeight = textSize * 1.5f;
        // The height is two text lines, plus the taller of the pie (half the width) and the legend
        // (one line per name), plus one spare line. With textSize 21 and a width of 1080 with 4
        // names: 63 + max(540, 126) + 31.5 = 634.5, cast to 634.
        int height = (int) (lineHeight * 2 + Math.max(width / 2f, lineHeight * names.length) + lineHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineHeight = textSize * 1.5f;
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        canvas.drawText(title, 0, lineHeight, paint);
        canvas.drawText(period, 0, lineHeight * 2, paint);

        double total = 0;
        for (double value : values) total += value;
        // The pie's diameter is half the width minus one line, which leaves a gap before the
        // legend.
        float size = getWidth() / 2f - lineHeight;
        RectF pie = new RectF(0, lineHeight * 2.5f, size, lineHeight * 2.5f + size);
        // Angles start at -90 degrees, the top, and each sweep is the value's share of 360, so
        // values 1 and 3 give 90 and 270. A zero total gives zero sweeps instead of dividing by
        // zero.
        float start = -90;
        for (int i = 0; i < values.length; i++) {
            float sweep = total == 0 ? 0 : (float) (values[i] / total * 360);
            paint.setColor(colors[i]);
            canvas.drawArc(pie, start, sweep, true, paint);
            start += sweep;

            // Legend rows start 3.5 lines down, one line apart. Each colour square sits with its
            // bottom on the text baseline.
            float y = lineHeight * (3.5f + i);
            canvas.drawRect(size + lineHeight, y - textSize, size + lineHeight + textSize, y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(names[i], size + lineHeight * 2, y, paint);
        }
    }
}
