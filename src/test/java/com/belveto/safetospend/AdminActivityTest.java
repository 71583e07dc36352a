/*
 * Robolectric tests that open the admin screen from the pencil key in the entry screen's account
 * and category selectors. They add or delete accounts and categories there, then check both the
 * database and what a freshly built entry screen offers. pencil taps a field and then the ✎ in the
 * newest dialog, and builds AdminActivity from the exact Intent the entry screen started, so its
 * extras are the real ones. add types a name into the admin screen's EditText and taps Add.
 */
package com.belveto.safetospend;

import static com.belveto.safetospend.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    /**
     * Opened on the same application context the activities use, so direct queries see what they
     * stored; a new instance is built before each test.
     */
    private AppDb db;

    @Before
    public void openDb() {
        db = new AppDb(RuntimeEnvironment.getApplication());
    }

    @Test
    public void accountAddedFromTheSelectorPencilBecomesSelectable() {
        TransactionActivity entry = entry();
        AdminActivity admin = pencil(entry, s(R.string.account));
        assertEquals("accounts", admin.getIntent().getStringExtra("mode"));
        // A name of only spaces must be refused with a toast and leave the live account count at
        // the four present before any add.
        add(admin, "  ");
        assertEquals(s(R.string.name_required), ShadowToast.getTextOfLatestToast());
        assertEquals(4, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "accounts", "deleted=0"));
        add(admin, "Wallet");
        // Accounts are listed as the name followed by "· MRU", the currency they get here.
        assertNotNull(find(screen(admin), "Wallet · MRU", false));

        // A second entry screen reloads its selector, which shows the new account outlived the
        // admin screen and can be picked.
        TransactionActivity next = entry();
        tap(screen(next), s(R.string.account));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wallet");
        assertNotNull(find(screen(next), "Wallet · MRU", false));
    }

    @Test
    public void incomeCategoryAddedFromTheSelectorPencilCanBeSaved() {
        TransactionActivity entry = entry();
        tap(screen(entry), s(R.string.income));
        AdminActivity admin = pencil(entry, s(R.string.category));
        // After switching to income, the pencil must pass categoryType 1, and the admin screen
        // shows the income categories heading.
        assertEquals(1, admin.getIntent().getIntExtra("categoryType", -1));
        assertNotNull(find(screen(admin), s(R.string.income_categories), false));
        add(admin, "Rent");
        assertNotNull(find(screen(admin), "Rent", false));

        TransactionActivity next = entry();
        tap(screen(next), s(R.string.income));
        tap(screen(next), s(R.string.amount));
        // Types 9 on the amount keypad and confirms with ✓, so the transaction has a nonzero
        // amount and Save can store it.
        for (String key : new String[]{"9", "✓"}) tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), key);
        tap(screen(next), s(R.string.category));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rent");
        tap(screen(next), s(R.string.save));
        // The stored transaction must point at the new root income category, which has type 1 and
        // parent_id 0.
        long rent = DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT id FROM categories WHERE name='Rent' AND type=1 AND parent_id=0", null);
        assertEquals(rent, DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT category_id FROM transactions", null));
    }

    @Test
    public void deletingARootCategoryAsksFirstThenRemovesItsChildren() {
        long food = DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT id FROM categories WHERE name='Food'", null);
        long lunch = DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT id FROM categories WHERE name='Lunch'", null);
        // Opened directly in categories mode with type 0, the expense list, instead of through a
        // selector.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class,
                new Intent().putExtra("mode", "categories").putExtra("categoryType", 0)).setup().get();
        // The × sits in the row holding the "Food" label, so the tap searches that label's parent
        // view.
        tap((View) find(screen(admin), "Food", false).getParent(), "×");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The × only opens a confirmation; the category still exists until the positive button is
        // pressed.
        assertNotNull(db.category(food));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the root Food also removes its child Lunch, while the separate root Transport
        // stays listed.
        assertNull(db.category(food));
        assertNull(db.category(lunch));
        assertNull(find(screen(admin), "Food", false));
        assertNull(find(screen(admin), "Lunch", false));
        assertNotNull(find(screen(admin), "Transport", false));
    }

    private TransactionActivity entry() {
        return Robolectric.buildActivity(TransactionActivity.class).setup().get();
    }

    private AdminActivity pencil(TransactionActivity entry, String field) {
        tap(screen(entry), field);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "✎");
        Intent started = shadowOf(entry).getNextStartedActivity();
        // The started Intent must target AdminActivity; building the activity from it keeps the
        // mode and categoryType extras the entry screen chose.
        assertEquals(AdminActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AdminActivity.class, started).setup().get();
    }

    private static void add(AdminActivity admin, String name) {
        ((EditText) find(screen(admin), EditText.class)).setText(name);
        tap(screen(admin), s(R.string.add));
    }
}
