/*
 * Drives TransactionActivity through Screens as a user would: it types on the amount keypad
 * dialog, picks categories and accounts from sheet dialogs, fills number dialogs and taps buttons.
 * It then checks the rows written to the AppDb tables and the toasts or dialogs that guard saving.
 * The helpers at the end read the database directly: the newest transaction by highest id, the
 * count of undeleted rows, the single recurring rule, and ids looked up by name. Each test opens a
 * fresh AppDb on the Robolectric application, which already holds data such as the Cash and Bank
 * primary accounts and the Lunch and Taxi categories.
 */
package com.belveto.safetospend;

import static com.belveto.safetospend.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AppDb db;

    @Before
    public void openDb() {
        db = new AppDb(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addsAnExpenseThenContinuesWithTheNext() {
        ContentValues budget = new ContentValues();
        // A 3000 MRU budget for Transport starting at 0 ms, inserted straight into the table so
        // the screen has an amount to show.
        budget.put("category_id", id("categories", "Transport")); budget.put("amount", 3000); budget.put("start_millis", 0); budget.put("currency", "MRU");
        db.getWritableDatabase().insert("budgets", null, budget);
        TransactionActivity a = open(new Intent());
        pad(a, "250");
        tap(screen(a), s(R.string.category));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet lists the parent first; tapping it reveals its children, and only a child can
        // be chosen.
        tap(decor(sheet), "Transport");
        tap(decor(sheet), "Taxi");
        tap(screen(a), s(R.string.account));
        tap(decor(ShadowDialog.getLatestDialog()), "Bank primary");
        assertNotNull(find(screen(a), s(R.string.month_available), false));
        // Shows the Transport budget amount, formatted by AppDb.money, as the month's available
        // figure.
        assertNotNull(find(screen(a), AppDb.money(3000), false));

        // Continue saves and keeps the screen open with the amount reset, which the "0 MRU" check
        // below confirms.
        tap(screen(a), s(R.string.continue_add));
        assertEquals(s(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        AppDb.Tx tx = lastTx();
        assertEquals(0, tx.type);
        assertEquals(250, tx.mainAmount, 1e-9);
        assertEquals(id("categories", "Taxi"), tx.categoryId);
        assertEquals(id("accounts", "Bank primary"), tx.accountId);
        assertNotNull(find(screen(a), "0 MRU", false));

        pad(a, "40");
        // Save finishes the activity. The category and account carried over from the first entry
        // go into the second row.
        tap(screen(a), s(R.string.save));
        assertTrue(a.isFinishing());
        AppDb.Tx next = lastTx();
        assertNotEquals(tx.id, next.id);
        assertEquals(40, next.mainAmount, 1e-9);
        assertEquals(tx.categoryId, next.categoryId);
        assertEquals(tx.accountId, next.accountId);
    }

    @Test
    public void addsAnIncome() {
        TransactionActivity a = open(new Intent());
        tap(screen(a), s(R.string.income));
        // The month-available line belongs to expenses only, so switching to income hides it.
        assertNull(find(screen(a), s(R.string.month_available), false));
        pad(a, "1500");
        tap(screen(a), s(R.string.category));
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(decor(sheet), "Freelance");
        tap(decor(sheet), "Project");
        tap(screen(a), s(R.string.save));
        AppDb.Tx tx = lastTx();
        assertEquals(1, tx.type);
        assertEquals(1500, tx.mainAmount, 1e-9);
        assertEquals(id("categories", "Project"), tx.categoryId);
        // With no account picked, the income goes to Cash.
        assertEquals(id("accounts", "Cash"), tx.accountId);
    }

    @Test
    public void transfersFromAnMroAccountWithFeeAndRate() {
        ContentValues mro = new ContentValues();
        mro.put("currency", "MRO");
        // Turns Cash into an MRO account, so the transfer converts from MRO to MRU.
        db.getWritableDatabase().update("accounts", mro, "name=?", new String[]{"Cash"});
        TransactionActivity a = open(new Intent());
        tap(screen(a), s(R.string.transfer));
        pad(a, "1000");
        // Before a rate is entered, 1000 MRO already shows as 100 MRU.
        assertNotNull(find(screen(a), "100 MRU", false));
        number(a, s(R.string.out_rate), "0.2");
        number(a, s(R.string.transfer_fee), "10");
        // With a rate of 0.2, 1000 × 0.2 = 200 MRU. The 10 fee becomes 10 × 0.2 = 2 in the main
        // currency.
        assertNotNull(find(screen(a), "200 MRU", false));
        tap(screen(a), s(R.string.save));

        AppDb.Tx tx = lastTx();
        assertEquals(2, tx.type);
        assertEquals(id("accounts", "Cash"), tx.accountId);
        assertEquals(id("accounts", "Bank primary"), tx.toAccountId);
        assertEquals("MRO", tx.currency);
        assertEquals("MRU", tx.toCurrency);
        assertEquals(1000, tx.amount, 1e-9);
        assertEquals(0.2, tx.fromRate, 1e-9);
        assertEquals(200, tx.mainAmount, 1e-9);
        assertEquals(200, tx.toAmount, 1e-9);
        assertEquals(10, tx.fees, 1e-9);
        assertEquals(2, tx.feesMainAmount, 1e-9);
        assertEquals(0, tx.categoryId);
        // The rate typed here is also saved as MRO's default rate.
        assertEquals(0.2, db.currencyDefaultRate("MRO"), 1e-9);
    }

    @Test
    public void editsAStoredTransactionInPlace() {
        long date = System.currentTimeMillis() - 3 * DAY;
        long id = store(120, "Lunch", "Cash", date);
        TransactionActivity a = open(new Intent().putExtra("txId", id));
        // "C" clears the stored 120 before 75 is typed.
        pad(a, "C75");
        tap(screen(a), s(R.string.save));
        AppDb.Tx tx = db.getTransaction(id);
        assertEquals(75, tx.mainAmount, 1e-9);
        // Editing keeps the original date and updates the same row rather than adding one.
        assertEquals(date, tx.dateMillis);
        assertEquals(1, count());
    }

    @Test
    public void copiesAStoredTransactionAsANewOneDatedNow() {
        long date = System.currentTimeMillis() - 3 * DAY;
        long id = store(120, "Lunch", "Cash", date);
        TransactionActivity a = open(new Intent().putExtra("txId", id));
        // Copy closes this screen and opens a new one whose extra points at the source row.
        tap(screen(a), "⧉  " + s(R.string.copy));
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(id, next.getLongExtra("favoriteTxId", 0));
        TransactionActivity copy = open(next);
        // The copy screen is a new entry, so it offers no copy button.
        assertNull(find(screen(copy), "⧉  " + s(R.string.copy), false));
        tap(screen(copy), s(R.string.save));
        AppDb.Tx tx = lastTx();
        assertNotEquals(id, tx.id);
        assertEquals(120, tx.amount, 1e-9);
        assertEquals(id("categories", "Lunch"), tx.categoryId);
        assertEquals(id("accounts", "Cash"), tx.accountId);
        // The copy is dated now, more than two days after a source dated three days ago, and the
        // source keeps its own date.
        assertTrue(tx.dateMillis > date + 2 * DAY);
        assertEquals(date, db.getTransaction(id).dateMillis);
    }

    @Test
    public void deletesAStoredTransactionAfterConfirming() {
        long id = store(120, "Lunch", "Cash", System.currentTimeMillis());
        TransactionActivity a = open(new Intent().putExtra("txId", id));
        tap(screen(a), "×  " + s(R.string.delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Until the confirmation, the row still exists.
        assertNotNull(db.getTransaction(id));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.getTransaction(id));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rejectsZeroAmountParentCategoryAndSameAccountTransfer() {
        // Makes a parent category the default, so a valid amount still fails on the category
        // check.
        db.setSetting("default_expense_category_id", String.valueOf(id("categories", "Food")));
        TransactionActivity a = open(new Intent());
        tap(screen(a), s(R.string.save));
        assertEquals(s(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
        pad(a, "50");
        tap(screen(a), s(R.string.save));
        assertEquals(s(R.string.choose_subcategory), ShadowToast.getTextOfLatestToast());
        tap(screen(a), s(R.string.transfer));
        tap(screen(a), s(R.string.to));
        // Picking Cash as the destination matches the source account, which the save refuses.
        tap(decor(ShadowDialog.getLatestDialog()), "Cash");
        tap(screen(a), s(R.string.save));
        assertEquals(s(R.string.different_accounts_required), ShadowToast.getTextOfLatestToast());
        // None of the three refusals wrote a row, and the screen stays open.
        assertEquals(0, count());
        assertFalse(a.isFinishing());
    }

    @Test
    public void identicalExpenseSameDaySavesOnlyAfterConfirming() {
        TransactionActivity a = open(new Intent());
        pad(a, "300");
        tap(screen(a), s(R.string.continue_add));
        pad(a, "300");
        tap(screen(a), s(R.string.continue_add));
        // The second identical amount on the same day waits for confirmation, so only the first
        // row exists.
        assertEquals(1, count());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.possible_duplicate), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, count());
    }

    @Test
    public void monthlyPlanSavesItsRuleAndFirstOccurrence() {
        Calendar start = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the date compares exactly.
        start.clear();
        start.set(2024, Calendar.MARCH, 15, 9, 30);
        TransactionActivity a = open(new Intent().putExtra("recurringFrequency", "MONTHLY").putExtra("date", start.getTimeInMillis()));
        pad(a, "500");
        tap(screen(a), s(R.string.save));
        AppDb.Tx tx = lastTx();
        // A start that is not in the future is saved at once as the first occurrence.
        assertEquals(start.getTimeInMillis(), tx.dateMillis);
        start.add(Calendar.MONTH, 1);
        try (Cursor rule = rule()) {
            assertEquals(tx.recurringId, rule.getLong(rule.getColumnIndexOrThrow("id")));
            assertEquals(tx.id, rule.getLong(rule.getColumnIndexOrThrow("template_tx_id")));
            assertEquals("MONTHLY", rule.getString(rule.getColumnIndexOrThrow("frequency")));
            assertEquals(500, rule.getDouble(rule.getColumnIndexOrThrow("template_amount")), 1e-9);
            // The anchor is the 15th, so the next occurrence is April 15 2024 at 9:30.
            assertEquals(15, rule.getInt(rule.getColumnIndexOrThrow("anchor_day")));
            assertEquals(start.getTimeInMillis(), rule.getLong(rule.getColumnIndexOrThrow("next_millis")));
        }
    }

    @Test
    public void futurePlanStoresOnlyItsRule() {
        long future = System.currentTimeMillis() + 10 * DAY;
        TransactionActivity a = open(new Intent().putExtra("recurringFrequency", "WEEKLY").putExtra("date", future));
        pad(a, "500");
        tap(screen(a), s(R.string.save));
        // A start 10 days ahead writes no transaction, only the enabled rule with no template row.
        assertEquals(0, count());
        try (Cursor rule = rule()) {
            assertEquals(future, rule.getLong(rule.getColumnIndexOrThrow("next_millis")));
            assertEquals(0, rule.getLong(rule.getColumnIndexOrThrow("template_tx_id")));
            assertEquals(1, rule.getInt(rule.getColumnIndexOrThrow("enabled")));
        }
    }

    @Test
    public void calculatorResultBecomesTheAmount() {
        TransactionActivity a = open(new Intent());
        tap(screen(a), s(R.string.amount));
        Dialog pad = ShadowDialog.getLatestDialog();
        // The ⌘ key on the amount pad opens a calculator dialog. pad still refers to the amount
        // pad once the calculator becomes the latest dialog.
        tap(decor(pad), "⌘");
        // 12*3+4 evaluates to 40 and is confirmed with ✓.
        keys(ShadowDialog.getLatestDialog(), "12*3+4✓");
        keys(pad, "✓");
        assertNotNull(find(screen(a), "40 MRU", false));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void amountPadCommaIsTheDecimalSeparator() {
        // Two decimals are set so the pad accepts a fraction. Under a US locale, its comma still
        // acts as the decimal point, giving 12.5.
        db.setSetting("decimals", "2");
        TransactionActivity a = open(new Intent());
        pad(a, "12,5");
        tap(screen(a), s(R.string.save));
        assertEquals(12.5, lastTx().amount, 1e-9);
    }

    private TransactionActivity open(Intent intent) {
        // setup() runs the activity up to resume, so its views exist before the first tap.
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
    }

    private void pad(TransactionActivity a, String digits) {
        tap(screen(a), s(R.string.amount));
        // Types each key and then ✓ to close the pad.
        keys(ShadowDialog.getLatestDialog(), digits + "✓");
    }

    private void keys(Dialog d, String keys) {
        for (String k : keys.split("")) tap(decor(d), k);
    }

    private void number(TransactionActivity a, String field, String value) {
        tap(screen(a), field);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) find(decor(d), EditText.class)).setText(value);
        tap(decor(d), s(R.string.ok));
    }

    private long store(double amount, String category, String account, long date) {
        AppDb.Tx t = new AppDb.Tx();
        t.amount = amount; t.categoryId = id("categories", category); t.accountId = id("accounts", account); t.dateMillis = date;
        // Saved through AppDb like the screen does, without opening an activity.
        db.prepareTransaction(t);
        db.saveTransaction(t);
        return t.id;
    }

    private AppDb.Tx lastTx() {
        // The highest id is the row inserted last, whether or not it is marked deleted.
        return db.getTransaction(DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT MAX(id) FROM transactions", null));
    }

    private long count() {
        // Only rows with deleted=0 are counted.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "transactions", "deleted=0");
    }

    private Cursor rule() {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM recurring_rules", null);
        // Exactly one rule must exist. The cursor is left on it and the caller must close it.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    private long id(String table, String name) {
        // The table name is joined into the SQL while the name is bound. longForQuery throws if no
        // row matches.
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT id FROM " + table + " WHERE name=?", new String[]{name});
    }

    private static View decor(Dialog d) {
        // Dialog views are searched from the dialog window's decor, not from the activity screen.
        return d.getWindow().getDecorView();
    }
}
