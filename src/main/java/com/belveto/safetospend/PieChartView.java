/*
 * Draws a pie chart from parallel lists of values, colours and labels, with a white hole in the
 * middle that holds a bold centre text. setData stores the lists and asks for a redraw. onDraw
 * sums the positive values, draws one wedge per positive value clockwise from the top, and
 * collects a label for each wedge of at least one percent. Labels are split by side, spaced
 * vertically by layoutLabels, then drawn by drawLabels with a bent leader line. One shared Paint
 * is reconfigured before each drawing step.
 */
package com.belveto.safetospend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PieChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> values = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private String center = "";

    public PieChartView(Context context) {
        super(context);
    }

    /**
     * Passes an empty label list, so each wedge's text is only its percentage.
     */
    public void setData(List<Float> values, List<Integer> colors, String center) {
        setData(values, colors, new ArrayList<>(), center);
    }

    /**
     * Null lists become empty and a null centre becomes "", so onDraw needs no null checks on
     * them. The lists are held by reference, so later changes to them show on the next redraw.
     */
    public void setData(List<Float> values, List<Integer> colors, List<String> labels, String center) {
        this.values = values == null ? new ArrayList<>() : values;
        this.colors = colors == null ? new ArrayList<>() : colors;
        this.labels = labels == null ? new ArrayList<>() : labels;
        this.center = center == null ? "" : center;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The pie fills 46 percent of the width or 68 percent of the height, whichever is smaller.
        // For a 400 by 300 view that is min(184, 204) = 184.
        float diameter = Math.min(width * 0.46f, height * 0.68f);
        float cx = width / 2f;
        float cy = height / 2f + 2f;
        RectF rect = new RectF(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);

        float total = 0f;
        // Null and non-positive values are left out of the total and get no wedge below.
        for (Float value : values) if (value != null && value > 0f) total += value;
        // With nothing positive to show, a grey disc with a small white hole and a zero amount is
        // drawn in place of the chart.
        if (total <= 0f) {
            paint.setColor(AppUi.LINE_LIGHT);
            canvas.drawOval(rect, paint);
            paint.setColor(AppUi.WHITE);
            canvas.drawCircle(cx, cy, diameter * 0.22f, paint);
            drawCenter(canvas, cx, cy, "0,00 €");
            return;
        }

        // On the Canvas, -90 degrees points straight up, and arcs sweep clockwise from there.
        float start = -90f;
        List<LabelItem> left = new ArrayList<>();
        List<LabelItem> right = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            Float value = values.get(i);
            if (value == null || value <= 0f) continue;
            // Fallback colour when no colour was supplied for this slice
            int color = colors.size() > i ? colors.get(i) : Color.rgb(0, i * 30 % 120 + 100, i * 40 % 120 + 80);
            paint.setColor(color);
            // Each wedge's sweep is its share of 360 degrees. Values 1, 1 and 2 give 90, 90 and
            // 180.
            float sweep = 360f * value / total;
            canvas.drawArc(rect, start, sweep, true, paint);
            float angle = start + sweep / 2f;
            float percent = 100f * value / total;
            // Wedges under one percent are still drawn but get no label.
            if (percent >= 1f) {
                LabelItem item = new LabelItem();
                item.angle = angle;
                item.color = color;
                String label = labels.size() > i ? labels.get(i) : "";
                // Labels longer than 12 characters keep their first 11 characters plus an
                // ellipsis.
                if (label.length() > 12) label = label.substring(0, 11) + "…";
                item.text = label + "  " + String.format(Locale.getDefault(), "%.1f %%", percent);
                double rad = Math.toRadians(angle);
                // The label's starting height is the wedge's mid-angle projected 0.62 diameters
                // out from the centre.
                item.y = cy + (float) Math.sin(rad) * diameter * 0.62f;
                // A non-negative cosine counts as the right half, so wedges centred straight up or
                // straight down go right.
                item.right = Math.cos(rad) >= 0;
                if (item.right) right.add(item); else left.add(item);
            }
            start += sweep;
        }

        // The hole is drawn after all the wedges so that it covers their tips.
        paint.setColor(AppUi.WHITE);
        canvas.drawCircle(cx, cy, diameter * 0.20f, paint);
        if (!center.isEmpty()) drawCenter(canvas, cx, cy, center);

        float minY = cy - diameter * 0.56f;
        float maxY = cy + diameter * 0.56f;
        layoutLabels(left, minY, maxY);
        layoutLabels(right, minY, maxY);
        drawLabels(canvas, left, cx, cy, diameter, false);
        drawLabels(canvas, right, cx, cy, diameter, true);
    }

    /**
     * The downward pass keeps each label at least one gap below the previous one and no higher
     * than minY. The upward pass then keeps each label at least one gap above the next one and no
     * lower than maxY. It runs last, so its limits take precedence.
     */
    private void layoutLabels(List<LabelItem> items, float minY, float maxY) {
        Collections.sort(items, (a, b) -> Float.compare(a.y, b.y));
        // The gap is 18 scaled pixels, so it grows with the user's font size setting.
        float gap = 18f * getResources().getDisplayMetrics().scaledDensity;
        for (int i = 0; i < items.size(); i++) {
            LabelItem item = items.get(i);
            if (i == 0) item.y = Math.max(item.y, minY);
            else item.y = Math.max(item.y, items.get(i - 1).y + gap);
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            LabelItem item = items.get(i);
            if (i == items.size() - 1) item.y = Math.min(item.y, maxY);
            else item.y = Math.min(item.y, items.get(i + 1).y - gap);
        }
    }

    private void drawLabels(Canvas canvas, List<LabelItem> items, float cx, float cy, float diameter, boolean right) {
        paint.setTextSize(AppUi.scaledPx(getContext(), 10.5f));
        paint.setStrokeWidth(2f);
        for (LabelItem item : items) {
            paint.setColor(item.color);
            double rad = Math.toRadians(item.angle);
            // The leader starts 0.48 diameters out, just inside the wedge's outer edge at 0.5.
            float sx = cx + (float) Math.cos(rad) * diameter * 0.48f;
            float sy = cy + (float) Math.sin(rad) * diameter * 0.48f;
            // Every leader on a side bends at the same column, 0.62 diameters out, then runs 10
            // pixels level.
            float bend = right ? cx + diameter * 0.62f : cx - diameter * 0.62f;
            float endX = right ? bend + 10f : bend - 10f;
            canvas.drawLine(sx, sy, bend, item.y, paint);
            canvas.drawLine(bend, item.y, endX, item.y, paint);
            // Right-side text starts at the line's end, and left-side text ends there.
            paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
            paint.setColor(AppUi.TEXT);
            paint.setFakeBoldText(false);
            canvas.drawText(item.text, endX + (right ? 3 : -3), item.y + 4f, paint);
        }
    }

    private void drawCenter(Canvas canvas, float cx, float cy, String text) {
        paint.setColor(AppUi.TEXT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AppUi.scaledPx(getContext(), 11f));
        paint.setFakeBoldText(true);
        canvas.drawText(text, cx, cy + 10f, paint);
        // Bold is reset because the Paint is shared with the label drawing.
        paint.setFakeBoldText(false);
    }

    /**
     * Holds one label's mid-angle in degrees, spaced text height, wedge colour, text and side.
     */
    private static class LabelItem {
        float angle;
        float x;
        float y;
        int color;
        String text;
        boolean right;
    }
}
