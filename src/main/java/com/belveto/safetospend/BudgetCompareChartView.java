/*
 * Draws one or two line series as a chart with four horizontal grid lines and axis labels. Each
 * setter loads a MonthlySeries from AppDb, copies its arrays into lists, picks the colours and
 * calls invalidate. onDraw scales every point against a single maximum, taken over both series, so
 * the two lines can be compared directly.
 */
package com.belveto.safetospend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BudgetCompareChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Float> primary = new ArrayList<>();
    private final List<Float> secondary = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    /**
     * The point drawn with a larger radius; each load resets it to the last point.
     */
    private int selectedIndex = 11;
    private boolean dual = false;
    private int primaryColor = AppUi.RED;
    private int secondaryColor = AppUi.GREEN;

    public BudgetCompareChartView(Context c) { super(c); }
    public void setData(AppDb db, long period, Calendar week) { applySeries(db.budgetPeriodExpenseSeries(period, week), false, AppUi.RED, AppUi.GREEN); }
    /**
     * Kind 1 is drawn green, and any other kind red.
     */
    public void setStatData(AppDb db, int kind, long period, Calendar month) { applySeries(db.monthlyStatSeries(kind, period, month), false, kind == 1 ? AppUi.GREEN : AppUi.RED, AppUi.GREEN); }
    public void setIncomeExpenseData(AppDb db, Calendar month) { applySeries(db.monthlyIncomeExpenseSeries(month), true, AppUi.RED, AppUi.GREEN); }

    private void applySeries(AppDb.MonthlySeries s, boolean forceDual, int color1, int color2) {
        primary.clear(); secondary.clear(); labels.clear();
        // The income and expense comparison always shows both lines, even when the series itself
        // is not marked dual.
        dual = forceDual || (s != null && s.dual);
        primaryColor = color1;
        secondaryColor = color2;
        if (s != null) {
            for (int i = 0; i < s.primary.length; i++) primary.add(s.primary[i]);
            for (int i = 0; i < s.secondary.length; i++) secondary.add(s.secondary[i]);
            for (String label : s.labels) labels.add(label == null ? "" : label);
        }
        // An empty series gives index 0.
        selectedIndex = Math.max(0, primary.size()-1);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(); int h = getHeight();
        int left = 56; int top = 24; int right = w - 24; int bottom = h - 38;
        paint.setStrokeWidth(2); paint.setColor(AppUi.LINE_LIGHT);
        for (int i=0;i<4;i++) {
            float y = top + (bottom-top)*i/3f;
            canvas.drawLine(left,y,right,y,paint);
        }
        // Starting at 1 avoids dividing by zero on empty or all-zero data, so values below 1 plot
        // low: 0.5 with max 1 sits halfway up.
        float max = 1f;
        for (Float v: primary) if (v>max) max=v;
        for (Float v: secondary) if (v>max) max=v;
        drawSeries(canvas, primary, max, primaryColor, left,right,top,bottom);
        if (dual) drawSeries(canvas, secondary, max, secondaryColor, left,right,top,bottom);
        // Libellés de l'axe horizontal
        paint.setTextSize(AppUi.scaledPx(getContext(), 10f)); paint.setStrokeWidth(1); paint.setColor(AppUi.TEXT_MUTED);
        int n = labels.size();
        // Labels use the same spacing as a series of equal length. A single label sits at the left
        // edge, shifted 10 px left.
        float step = n <= 1 ? (right-left) : (float)(right-left)/(n-1);
        for (int i=0;i<n;i++) canvas.drawText(labels.get(i), left + i*step - 10f, h - 12, paint);
    }

    private void drawSeries(Canvas canvas, List<Float> values, float max, int color, int left,int right,int top,int bottom) {
        int count = values.size();
        if (count == 0) return;
        // A single point is drawn at the left edge, because i*step is 0.
        float step = count <= 1 ? (right-left) : (float)(right-left)/(count-1);
        paint.setStrokeWidth(5); paint.setColor(color);
        float lastX = -1; float lastY = -1;
        for (int i=0;i<count;i++) {
            float x = left + i*step;
            // Value 0 maps to bottom and max to top: with top 24, bottom 162 and max 100, a value
            // of 50 gives 162 - 138*0.5 = 93.
            float y = bottom - (bottom-top)*values.get(i)/max;
            // lastX starts at -1, so no line is drawn before the first point.
            if (lastX>=0) canvas.drawLine(lastX,lastY,x,y,paint);
            canvas.drawCircle(x,y,i==selectedIndex?7f:5f,paint);
            lastX=x; lastY=y;
        }
    }
}
