/*
 * Seeds the database through AppDb with transactions in several months, plus one that is saved and
 * then deleted, and checks the yearly, per-stat and budget-period series AppDb builds from them.
 * It then has BudgetCompareChartView and PieChartView draw those series or fixed values into
 * 400×300 bitmaps and samples single pixels. Each pixel check depends on layout happening at that
 * exact size before the draw.
 */
package com.belveto.safetospend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppDb db = new AppDb(ctx);

    @After public void tearDown() { db.close(); }

    @Test public void chartsDrawTheSeriesAppDbComputes() {
        // Takes the first account, and the first visible child of the first type-0 root category,
        // so the expense entries below land on a leaf category.
        long cash = db.accounts().get(0).id, lunch = db.visibleChildCategories(db.rootCategories(0).get(0).id).get(0).id;
        add(0, cash, lunch, 100, AppDb.millis(2024, 3, 5, 12, 0));
        add(1, cash, db.rootCategories(1).get(0).id, 200, AppDb.millis(2024, 3, 10, 12, 0));
        add(0, cash, lunch, 50, AppDb.millis(2024, 1, 20, 12, 0));
        // The window ends at March 2024 and covers April 2023 to March 2024, so this March 2023
        // entry falls outside it and index 0 stays 0.
        add(0, cash, lunch, 7, AppDb.millis(2023, 3, 20, 12, 0));
        // The 999 entry is saved and then deleted, so it must not reach any series: March stays at
        // 100.
        db.deleteTransaction(add(0, cash, lunch, 999, AppDb.millis(2024, 3, 6, 12, 0)));
        Calendar march = at(2024, 3, 15), week = at(2024, 3, 7);

        AppDb.MonthlySeries year = db.monthlyIncomeExpenseSeries(march);
        assertTrue(year.dual);
        // Index 11 is March and index 9 is January (April is 0), which gives 50 at 9 and 100 at
        // 11.
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 0, 100}, year.primary, 0.001f);
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200}, year.secondary, 0.001f);
        assertEquals(new SimpleDateFormat("MMM", Locale.getDefault()).format(march.getTime()), year.labels[11]);
        // Three type-1 months ending March are January, February and March, so only the last holds
        // the 200 income.
        AppDb.MonthlySeries income = db.monthlyStatSeries(1, 3, march);
        assertArrayEquals(new float[]{0, 0, 200}, income.primary, 0.001f);
        // A month count of zero yields an empty series rather than a failure.
        assertEquals(0, db.monthlyStatSeries(0, 0, march).primary.length);
        AppDb.MonthlySeries weeks = db.budgetPeriodExpenseSeries(4, week);
        // Of the four periods ending at the week of March 7, only the last holds the March 5 lunch
        // of 100, because the March 6 entry is deleted.
        assertArrayEquals(new float[]{0, 0, 0, 100}, weeks.primary, 0.001f);
        assertEquals(4, weeks.labels.length);

        BudgetCompareChartView view = new BudgetCompareChartView(ctx);
        view.setIncomeExpenseData(db, march);
        Bitmap drawn = draw(view);
        // At the last point, income of 200 is the maximum and sits at y=24 in green. Expense of
        // 100 sits lower, at y=143, in red.
        assertEquals(AppUi.GREEN, drawn.getPixel(376, 24));
        assertEquals(AppUi.RED, drawn.getPixel(376, 143));
        view.setStatData(db, 1, 3, march);
        assertEquals(AppUi.GREEN, draw(view).getPixel(376, 24));
        view.setData(db, 4, week);
        // In the budget-period series, 100 is its own maximum, so the expense line reaches y=24 in
        // red.
        assertEquals(AppUi.RED, draw(view).getPixel(376, 24));

        PieChartView pie = new PieChartView(ctx);
        // The values 3 and 1 add up to the centre text "4", and a null sits between them.
        pie.setData(Arrays.asList(3f, null, 1f), Arrays.asList(AppUi.RED, AppUi.BLUE, AppUi.GREEN), "4");
        pie.layout(0, 0, 400, 300);
        Bitmap slices = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(slices));
        // (250,150) lies right of the 200,150 centre, inside the red three-quarter slice.
        // (170,110) lies up and to the left, inside green.
        assertEquals(AppUi.RED, slices.getPixel(250, 150));
        assertEquals(AppUi.GREEN, slices.getPixel(170, 110));
    }

    /**
     * prepareTransaction runs before saveTransaction, and the id read afterwards is the one the
     * save assigned, which lets a caller delete the row.
     */
    private long add(int type, long account, long category, double amount, long date) {
        AppDb.Tx t = new AppDb.Tx();
        t.type = type; t.accountId = account; t.categoryId = category; t.amount = amount; t.dateMillis = date;
        db.prepareTransaction(t);
        db.saveTransaction(t);
        return t.id;
    }

    private static Calendar at(int year, int month1to12, int day) {
        Calendar c = Calendar.getInstance();
        // Noon keeps the day stable against time-zone shifts around midnight.
        c.setTimeInMillis(AppDb.millis(year, month1to12, day, 12, 0));
        return c;
    }

    /** A 400×300 view: its last point sits at x=376, and a value equal to the maximum at y=24. */
    private static Bitmap draw(BudgetCompareChartView view) {
        // Without a layout the view has zero size, and the fixed sample coordinates would hit
        // nothing.
        view.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
