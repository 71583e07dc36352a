/*
 * Robolectric tests of AppDb covering several areas: writing recurring transactions when they fall
 * due, the date step for each frequency name, the safe-to-spend month report, the duplicate check
 * and account balances. setUp looks up the ids of seeded accounts and categories by name on a
 * fresh AppDb. Tests build RecurringRule and Tx objects with small helpers and store transactions
 * through prepareTransaction followed by saveTransaction. They check results with raw SQL through
 * number, which reads the first column of the first row, and join, which comma-joins the first
 * column of every row.
 */
package com.belveto.safetospend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppDbTest {
    /**
     * Milliseconds per day and per hour, used to place due dates relative to the current time.
     */
    private static final long DAY = 86_400_000L, HOUR = 3_600_000L;
    private AppDb db;
    /**
     * Ids of the seeded Cash and Bank primary accounts and Lunch and Transport categories, read
     * again for each test.
     */
    private long cash, bank, lunch, transport;

    @Before public void setUp() {
        db = new AppDb(RuntimeEnvironment.getApplication());
        cash = number("SELECT id FROM accounts WHERE name='Cash'");
        bank = number("SELECT id FROM accounts WHERE name='Bank primary'");
        lunch = number("SELECT id FROM categories WHERE name='Lunch'");
        transport = number("SELECT id FROM categories WHERE name='Transport'");
    }

    @After public void tearDown() { db.close(); }

    @Test public void dueRecurringRuleIsWrittenOnResumeOncePerDate() {
        long now = System.currentTimeMillis();
        // A daily rule first due two days and three hours ago has three due dates up to now:
        // now-2d-3h, now-1d-3h and now-3h.
        AppDb.RecurringRule rule = rule("DAILY", now - 2 * DAY - 3 * HOUR, true);
        // Saving a plan with the last argument false adds no transaction row itself, since the
        // later total of 4 counts only written occurrences.
        db.saveRecurringPlan(tx(0, cash, transport, 30, 0), rule, false);
        long ruleId = number("SELECT MAX(id) FROM recurring_rules");

        // Building the entry screen runs through resume, which must write all three due daily
        // occurrences.
        ActivityController<TransactionActivity> screen = Robolectric.buildActivity(TransactionActivity.class).setup();
        String written = "SELECT COUNT(DISTINCT date_millis) FROM transactions WHERE amount=30 AND category_id=" + transport + " AND recurring_id=" + ruleId;
        assertEquals(3, number(written));
        // After writing, next_millis moves past the current time (about now+21h), so the same
        // dates are not written twice.
        assertTrue(number("SELECT next_millis FROM recurring_rules WHERE id=" + ruleId) > System.currentTimeMillis());

        // A weekly rule due an hour ago is added while paused. On the next resume it writes its
        // one row of 12, and the daily rule adds nothing, leaving 3+1 transactions.
        screen.pause();
        db.saveRecurringPlan(tx(0, cash, lunch, 12, 0), rule("WEEKLY", now - HOUR, true), false);
        screen.resume();
        assertEquals(3, number(written));
        assertEquals(1, number("SELECT COUNT(*) FROM transactions WHERE amount=12"));
        assertEquals(4, number("SELECT COUNT(*) FROM transactions"));
    }

    @Test public void materializeWritesEachDueDateFromTemplateOrSourceTransaction() {
        long jan31 = AppDb.millis(2024, 1, 31, 9, 0), apr15 = AppDb.millis(2024, 4, 15, 9, 0);
        AppDb.RecurringRule monthly = rule("MONTHLY", jan31, true);
        // anchorDay 31 keeps the rule on month ends: February 2024 clamps to the 29th and March
        // returns to the 31st.
        monthly.anchorDay = 31;
        db.saveRecurringPlan(tx(0, cash, lunch, 80, 0), monthly, false);
        long monthlyId = number("SELECT MAX(id) FROM recurring_rules");
        // This daily rule is disabled, so it must write nothing even though it is due since
        // January.
        db.saveRecurringPlan(tx(0, cash, lunch, 5, 0), rule("DAILY", jan31, false), false);
        // An income of 700 on Bank that a rule inserted by SQL uses as its template. Occurrences
        // copy its type, amount and account, and take the rule's dates.
        AppDb.Tx source = save(tx(1, bank, 0, 700, AppDb.millis(2024, 3, 1, 9, 0)));
        sql("INSERT INTO recurring_rules(template_tx_id,frequency,next_millis,enabled) VALUES(" + source.id + ",'WEEKLY'," + AppDb.millis(2024, 4, 1, 9, 0) + ",1)");
        long weeklyId = number("SELECT MAX(id) FROM recurring_rules");
        // A rule whose template_tx_id is 0 has no template to copy, and produces no rows.
        sql("INSERT INTO recurring_rules(template_tx_id,frequency,next_millis,enabled) VALUES(0,'DAILY'," + jan31 + ",1)");

        // Up to April 15, six rows are written. The monthly rule writes Jan 31, Feb 29 and Mar 31,
        // and its next date Apr 30 lies beyond. The weekly rule writes Apr 1, 8 and 15.
        assertEquals(6, db.materializeDueRecurringTransactions(apr15));
        assertEquals(AppDb.millis(2024, 1, 31, 9, 0) + "," + AppDb.millis(2024, 2, 29, 9, 0) + "," + AppDb.millis(2024, 3, 31, 9, 0),
                join("SELECT date_millis FROM transactions WHERE amount=80 AND recurring_id=" + monthlyId + " ORDER BY date_millis"));
        assertEquals(AppDb.millis(2024, 4, 30, 9, 0), number("SELECT next_millis FROM recurring_rules WHERE id=" + monthlyId));
        assertEquals(AppDb.millis(2024, 4, 1, 9, 0) + "," + AppDb.millis(2024, 4, 8, 9, 0) + "," + AppDb.millis(2024, 4, 15, 9, 0),
                join("SELECT date_millis FROM transactions WHERE type=1 AND amount=700 AND account_id=" + bank + " AND recurring_id=" + weeklyId + " ORDER BY date_millis"));
        assertEquals(0, number("SELECT COUNT(*) FROM transactions WHERE amount=5"));

        // A second run with the same cutoff finds every rule's next date past it, so the total
        // stays at the 6 written plus the source income.
        assertEquals(0, db.materializeDueRecurringTransactions(apr15));
        assertEquals(7, number("SELECT COUNT(*) FROM transactions"));
    }

    @Test public void nextRecurringMillisForEachFrequency() {
        long jan31 = AppDb.millis(2024, 1, 31, 8, 30), feb10 = AppDb.millis(2024, 2, 10, 8, 30), feb29 = AppDb.millis(2024, 2, 29, 8, 30);
        assertEquals(AppDb.millis(2024, 2, 1, 8, 30), db.nextRecurringMillis(jan31, "DAILY", 0, false, 0));
        assertEquals(AppDb.millis(2024, 2, 7, 8, 30), db.nextRecurringMillis(jan31, "WEEKLY", 0, false, 0));
        assertEquals(AppDb.millis(2024, 2, 14, 8, 30), db.nextRecurringMillis(jan31, "WEEKS_2", 0, false, 0));
        assertEquals(AppDb.millis(2024, 2, 21, 8, 30), db.nextRecurringMillis(jan31, "WEEKS_3", 0, false, 0));
        assertEquals(AppDb.millis(2024, 2, 10, 8, 30), db.nextRecurringMillis(jan31, "DAYS_10", 0, false, 0));
        // January 31, 2024 is a Wednesday, so the next Friday is February 2.
        assertEquals(AppDb.millis(2024, 2, 2, 8, 30), db.nextRecurringMillis(jan31, "WEEKDAY_FRIDAY", 0, false, 0));
        // A lowercase prefix with a French day name also resolves to Friday.
        assertEquals(AppDb.millis(2024, 2, 2, 8, 30), db.nextRecurringMillis(jan31, "weekday_vendredi", 0, false, 0));
        // An unrecognised weekday name falls back to the last argument; the next Wednesday after
        // Wednesday Jan 31 is Feb 7, a full week later.
        assertEquals(AppDb.millis(2024, 2, 7, 8, 30), db.nextRecurringMillis(jan31, "WEEKDAY_X", 0, false, Calendar.WEDNESDAY));
        assertEquals(feb29, db.nextRecurringMillis(jan31, "MONTHLY", 31, false, 0));
        assertEquals(AppDb.millis(2024, 3, 31, 8, 30), db.nextRecurringMillis(feb29, "MONTHLY", 31, false, 0));
        // With anchor 15 and a start of Feb 10, the next date falls in the same month instead of
        // the following one.
        assertEquals(AppDb.millis(2024, 2, 15, 8, 30), db.nextRecurringMillis(feb10, "MONTHLY", 15, false, 0));
        // An unknown frequency name steps like MONTHLY with the given anchor, so Jan 31 goes to
        // Feb 15.
        assertEquals(AppDb.millis(2024, 2, 15, 8, 30), db.nextRecurringMillis(jan31, "SOMETIMES", 15, false, 0));
        assertEquals(feb29, db.nextRecurringMillis(feb10, "LAST_DAY", 0, false, 0));
        assertEquals(AppDb.millis(2024, 3, 31, 8, 30), db.nextRecurringMillis(feb29, "LAST_DAY_OF_MONTH", 0, false, 0));
        // With the flag true, the anchor 10 is overridden and the date goes to the month's last
        // day, Feb 29.
        assertEquals(feb29, db.nextRecurringMillis(feb10, "MONTHLY", 10, true, 0));
        // A yearly step from Feb 29, 2024 clamps to Feb 28 in 2025.
        assertEquals(AppDb.millis(2025, 2, 28, 8, 30), db.nextRecurringMillis(feb29, "YEARLY", 0, false, 0));
    }

    @Test public void safeToSpendIsMonthBudgetMinusMonthExpenses() {
        long food = number("SELECT id FROM categories WHERE name='Food'");
        sql("INSERT INTO budgets(category_id,amount,period,start_millis,currency) VALUES(" + food + ",5000,'MONTH',0,'MRU')");
        save(tx(0, cash, lunch, 1200, AppDb.millis(2024, 3, 5, 12, 0)));
        save(tx(0, bank, transport, 300, AppDb.millis(2024, 3, 20, 12, 0)));
        save(tx(1, bank, 0, 9000, AppDb.millis(2024, 3, 1, 12, 0)));

        // For March 15, the Food budget of 5000 is the target and the two expenses 1200+300 are
        // counted; the 9000 income is not. The period runs from Mar 1 to Apr 1, 31 days. No days
        // remain, because that month lies in the past.
        AppDb.SafeReport r = db.safeReportWithPendingExpenses(day(2024, 3, 15), Collections.emptyList(), 0);
        assertEquals(5000, r.monthTarget, 1e-9);
        assertEquals(1500, r.currentFull, 1e-9);
        assertEquals(3500, r.monthTarget - r.currentFull, 1e-9);
        assertEquals(AppDb.millis(2024, 3, 1, 0, 0), r.start);
        assertEquals(AppDb.millis(2024, 4, 1, 0, 0), r.end);
        assertEquals(31, r.totalDays);
        assertEquals(0, r.remainingDays);
    }

    @Test public void safeReportBudgetChoiceAndSpendingRules() {
        long food = number("SELECT id FROM categories WHERE name='Food'");
        long march = AppDb.millis(2024, 3, 1, 0, 0);
        // The budgets are Food 5000 and Lunch 888, plus three Transport budgets: 700 from the
        // start, 10000 in MRO from February, and 99999 from April.
        sql("INSERT INTO budgets(category_id,amount,period,start_millis,currency) VALUES(" + food + ",5000,'MONTH',0,'MRU'),"
                + "(" + transport + ",700,'MONTH',0,'MRU'),(" + transport + ",10000,'MONTH'," + AppDb.millis(2024, 2, 1, 0, 0) + ",'MRO'),"
                + "(" + transport + ",99999,'MONTH'," + AppDb.millis(2024, 4, 1, 0, 0) + ",'MRU'),(" + lunch + ",888,'MONTH',0,'MRU')");
        // A March override for Food that replaces its 5000 for that month.
        sql("INSERT INTO budget_months(category_id,month_millis,period,amount,currency) VALUES(" + food + "," + march + ",'MONTH',4000,'MRU')");
        save(tx(0, cash, lunch, 1200, AppDb.millis(2024, 3, 5, 12, 0)));
        db.deleteTransaction(save(tx(0, cash, lunch, 50, AppDb.millis(2024, 3, 6, 12, 0))).id);
        AppDb.Tx edited = save(tx(0, cash, lunch, 70, AppDb.millis(2024, 3, 7, 12, 0)));
        save(tx(0, cash, lunch, 400, AppDb.millis(2024, 2, 28, 12, 0)));

        AppDb.SafeReport r = db.safeReportWithPendingExpenses(day(2024, 3, 15), Arrays.asList(
                new AppDb.PendingExpense(lunch, 25, AppDb.millis(2024, 3, 20, 12, 0)),
                new AppDb.PendingExpense(lunch, 900, AppDb.millis(2024, 4, 2, 12, 0))), edited.id);
        // The target is the Food override 4000 plus 1000 for Transport, which the test expects
        // from the February MRO budget rather than the 700 one. The April budget has not begun,
        // and Lunch's 888 is not added.
        assertEquals(4000 + 1000, r.monthTarget, 1e-9);
        // Counted: the 1200 on Mar 5 and the pending 25 on Mar 20. Left out: the deleted 50, the
        // 70 being edited (its id is passed), the Feb 28 400 outside March, and the pending 900 in
        // April.
        assertEquals(1200 + 25, r.currentFull, 1e-9);

        // With month start day 10, Mar 5 falls in the period Feb 10 to Mar 10, 29 days in 2024. No
        // id is excluded now, so 400+1200+70 counts.
        db.setSetting("month_start_day", "10");
        AppDb.SafeReport shifted = db.safeReportWithPendingExpenses(day(2024, 3, 5), Collections.emptyList(), 0);
        assertEquals(AppDb.millis(2024, 2, 10, 0, 0), shifted.start);
        assertEquals(AppDb.millis(2024, 3, 10, 0, 0), shifted.end);
        assertEquals(29, shifted.totalDays);
        assertEquals(400 + 1200 + 70, shifted.currentFull, 1e-9);

        db.setSetting("month_start_day", "1");
        Calendar today = Calendar.getInstance();
        Calendar next = day(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 1);
        next.add(Calendar.MONTH, 1);
        long todayStart = day(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        // remainingDays runs from today's midnight to the first of next month. Rounding to whole
        // days absorbs a daylight-saving hour in between.
        assertEquals(Math.round((next.getTimeInMillis() - todayStart) / (double) DAY),
                db.safeReportWithPendingExpenses(today, Collections.emptyList(), 0).remainingDays);
    }

    @Test public void possibleDuplicateNeedsSameDayTypeAccountCategoryAndAmount() {
        long noon = AppDb.millis(2024, 3, 5, 12, 0);
        AppDb.Tx stored = save(tx(0, cash, lunch, 250, noon));
        // Same day (00:05 against noon), type, account and category, with an amount differing by
        // only 0.00001, counts as a duplicate.
        assertTrue(db.hasPossibleDuplicate(tx(0, cash, lunch, 250.00001, AppDb.millis(2024, 3, 5, 0, 5)), 0));
        // Passing the stored row's own id excludes it, so editing a transaction does not flag
        // itself.
        assertFalse(db.hasPossibleDuplicate(tx(0, cash, lunch, 250, noon), stored.id));
        assertFalse(db.hasPossibleDuplicate(tx(0, cash, lunch, 251, noon), 0));
        assertFalse(db.hasPossibleDuplicate(tx(0, cash, lunch, 250, AppDb.millis(2024, 3, 6, 0, 5)), 0));
        assertFalse(db.hasPossibleDuplicate(tx(0, bank, lunch, 250, noon), 0));
        assertFalse(db.hasPossibleDuplicate(tx(0, cash, transport, 250, noon), 0));
        assertFalse(db.hasPossibleDuplicate(tx(1, cash, lunch, 250, noon), 0));
        db.deleteTransaction(stored.id);
        // Once deleted, the row no longer counts as a duplicate.
        assertFalse(db.hasPossibleDuplicate(tx(0, cash, lunch, 250, noon), 0));
    }

    @Test public void balanceCountsOpeningIncomeExpensesTransfersFeesAndIncomingAmounts() {
        long foreign = number("SELECT id FROM accounts WHERE name='Bank secondary'");
        sql("UPDATE accounts SET opening=1000 WHERE id=" + cash);
        sql("UPDATE accounts SET currency='MRO' WHERE id=" + foreign);
        long d = AppDb.millis(2024, 3, 5, 12, 0);
        // Cash starts from an opening of 1000, then gains the 500 income and loses the 200
        // expense; the deleted 999 is ignored.
        save(tx(1, cash, 0, 500, d));
        save(tx(0, cash, lunch, 200, d));
        db.deleteTransaction(save(tx(0, cash, lunch, 999, d)).id);
        AppDb.Tx out = tx(2, cash, 0, 100, d);
        // The transfer out of Cash costs its amount plus the fee, 100+5=105.
        out.toAccountId = foreign; out.fees = 5;
        save(out);
        AppDb.Tx back = tx(2, bank, 0, 40, d);
        // Bank sends 40 to Cash, so Bank, with nothing else, ends at -40 and Cash gains 40.
        back.toAccountId = cash;
        save(back);

        assertEquals(1000 + 500 - 200 - 105 + 40, db.accountBalance(cash), 1e-9);
        // The MRO account shows 1000 after being sent 100, as the test expects for its incoming
        // side.
        assertEquals(1000, db.accountBalance(foreign), 1e-9);
        assertEquals(-40, db.accountBalance(bank), 1e-9);
    }

    private AppDb.RecurringRule rule(String frequency, long next, boolean enabled) {
        AppDb.RecurringRule r = new AppDb.RecurringRule();
        // The label is set to the frequency name so the rule has a label.
        r.frequency = frequency; r.label = frequency; r.nextMillis = next; r.enabled = enabled;
        return r;
    }

    private static AppDb.Tx tx(int type, long account, long category, double amount, long date) {
        AppDb.Tx t = new AppDb.Tx();
        t.type = type; t.accountId = account; t.categoryId = category; t.amount = amount; t.dateMillis = date;
        return t;
    }

    /**
     * prepareTransaction runs before saveTransaction, as everywhere in these tests; the same
     * object is returned so callers read its id afterwards.
     */
    private AppDb.Tx save(AppDb.Tx t) {
        db.prepareTransaction(t);
        db.saveTransaction(t);
        return t;
    }

    /**
     * Midnight of the given date, with the month 1 to 12 as AppDb.millis takes it.
     */
    private static Calendar day(int year, int month1to12, int day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(AppDb.millis(year, month1to12, day, 0, 0));
        return c;
    }

    private void sql(String sql) { db.getWritableDatabase().execSQL(sql); }

    private long number(String sql) {
        // Returns -1 when the query yields no row.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) { return c.moveToFirst() ? c.getLong(0) : -1; }
    }

    private String join(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        return sb.toString();
    }
}
