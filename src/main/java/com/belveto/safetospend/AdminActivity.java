/*
 * Builds, in code, a screen that lists either the visible accounts or the root categories of one
 * type with their visible children, with a name field for adding an entry and a delete icon on
 * each row. Every change goes straight to AppDb's writable database: adding inserts a row,
 * deleting sets deleted=1 after a confirmation dialog, and each change ends with renderList, which
 * rebuilds the whole list from fresh queries. The mode and category type are read once from the
 * launching intent in onCreate and do not change afterwards.
 */
package com.belveto.safetospend;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Manages the accounts (extra `mode` = "accounts") or the categories of one type (`mode` =
 * "categories", int extra `categoryType`): lists them, adds one by name, deletes one.
 */
public class AdminActivity extends AppActivity {
    private AppDb db;
    /**
     * True unless the intent's mode extra is exactly "categories", so a missing or unknown mode
     * gives the accounts screen.
     */
    private boolean accountsMode;
    /**
     * Defaults to 0. A value of 1 picks the income title and any other value the expense title,
     * and the value also filters the queried categories and sets the type of new ones.
     */
    private int categoryType;
    /**
     * Created in onCreate before the first renderList call; renderList empties it and fills it
     * again.
     */
    private LinearLayout list;

    /**
     * The database is opened first because the lock, the theme and the language are all given it
     * or a setting read from it.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); db = new AppDb(this); initializeForegroundLock(db, 4453, false); AppUi.applyTheme(this, db); AppUi.applyLanguage(this, db.setting("language", "en"));
        accountsMode = !"categories".equals(getIntent().getStringExtra("mode"));
        categoryType = getIntent().getIntExtra("categoryType", 0);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(AppUi.SURFACE);
        // Example: categories mode with categoryType 1 gives the income-categories title, and 0
        // gives the expense one.
        String title = getString(accountsMode ? R.string.tab_accounts : (categoryType == 1 ? R.string.income_categories : R.string.expense_categories));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(AppUi.appTopBar(this, title, "‹", v -> finish(), "", null), new LinearLayout.LayoutParams(-1, -2));

        LinearLayout addRow = new LinearLayout(this); addRow.setGravity(Gravity.CENTER_VERTICAL); addRow.setPadding(dp(12), dp(8), dp(12), dp(8)); addRow.setBackground(AppUi.cardBg(this));
        EditText name = new EditText(this); name.setSingleLine(true); name.setHint(getString(R.string.name_field)); name.setTextSize(AppUi.scaledSp(15)); name.setTextColor(AppUi.TEXT); name.setHintTextColor(AppUi.TEXT_SOFT);
        name.setBackground(AppUi.strokeBg(AppUi.WHITE, 8, AppUi.LINE, 1, this)); name.setPadding(dp(10), 0, dp(10), 0);
        // A width of 0 with weight 1 gives the field all the space left after the fixed 96 dp
        // button.
        addRow.addView(name, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button add = AppUi.button(this, getString(R.string.add), AppUi.GREEN, Color.WHITE);
        add.setOnClickListener(v -> {
            // Trimmed, so a name of only spaces counts as empty, shows the toast and writes
            // nothing.
            String n = name.getText().toString().trim();
            if (n.isEmpty()) { Toast.makeText(this, getString(R.string.name_required), Toast.LENGTH_SHORT).show(); return; }
            if (accountsMode) addAccount(n); else addCategory(n);
            // The field is cleared and the list rebuilt so the new row shows at once.
            name.setText("");
            renderList();
        });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(96), dp(44)); ap.leftMargin = dp(8); addRow.addView(add, ap);
        root.addView(addRow, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0, dp(4), 0, dp(18)); sv.addView(list);
        // A height of 0 with weight 1 lets the scroll view fill the height left below the top bar
        // and the add row.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        renderList();
    }

    private void renderList() {
        // Clearing first keeps repeated calls from stacking copies of the rows.
        list.removeAllViews();
        if (accountsMode) {
            // accounts() leaves out hidden and deleted accounts. Each lambda captures its own
            // account, so a row's delete touches only that id.
            for (AppDb.Account a : db.accounts()) addRow(a.name + " · " + a.currency, false, () -> markDeleted("accounts", "id=?", new String[]{String.valueOf(a.id)}, getString(R.string.delete_account_cascade_message)));
        } else {
            for (AppDb.Category c : db.rootCategories(categoryType)) {
                // Deleting a root also deletes its children, which could no longer be reached.
                addRow(c.name, false, () -> markDeleted("categories", "id=? OR parent_id=?", new String[]{String.valueOf(c.id), String.valueOf(c.id)}, getString(R.string.delete_category_cascade_message)));
                // Children follow their root directly and are indented by addRow's child flag, so
                // a deleted child leaves its root and siblings in place.
                for (AppDb.Category child : db.visibleChildCategories(c.id)) addRow(child.name, true, () -> markDeleted("categories", "id=?", new String[]{String.valueOf(child.id)}, getString(R.string.delete_category_cascade_message)));
            }
        }
        // The footer is appended after all rows, so it stays at the bottom.
        AppUi.addScrollFooter(this, list, false);
    }

    private void addRow(String label, boolean child, Runnable onDelete) {
        // Child rows start at 36 dp, roots and accounts at 16 dp.
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(child ? 36 : 16), 0, dp(4), 0);
        row.setBackgroundColor(child ? AppUi.childCategoryBg() : (accountsMode ? AppUi.WHITE : AppUi.mainCategoryBg(categoryType)));
        TextView t = AppUi.oneLine(this, label, child ? 14 : 15, AppUi.TEXT, !child && !accountsMode); row.addView(t, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The glyph comes from the icon setting "action.delete", with × as the default.
        TextView del = AppUi.icon(this, db.iconSetting("action.delete", "×"), 20, AppUi.RED); del.setOnClickListener(v -> onDelete.run()); row.addView(del, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The 1-pixel bottom margin, in raw pixels rather than dp, leaves a thin gap between rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48)); lp.bottomMargin = 1; list.addView(row, lp);
    }

    /** Asks, then sets deleted=1 on the rows that `where` selects. */
    private void markDeleted(String table, String where, String[] args, String message) {
        // The update runs only from the confirm callback, so cancelling leaves the rows untouched.
        AppUi.showConfirm(this, getString(R.string.confirm_delete_title), message, getString(R.string.delete), AppUi.RED, getString(R.string.confirm_warning_icon), () -> {
            ContentValues values = new ContentValues(); values.put("deleted", 1);
            // The rows stay in the table with deleted=1. The list queries filter on deleted=0, so
            // the rebuild below drops them.
            db.getWritableDatabase().update(table, values, where, args);
            renderList();
        });
    }

    /** In the first account group and the primary currency. */
    private void addAccount(String name) {
        // With no live group the account gets group_id 0.
        List<AppDb.AccountGroup> groups = db.accountGroups();
        ContentValues values = new ContentValues();
        values.put("group_id", groups.isEmpty() ? 0 : groups.get(0).id);
        values.put("name", name);
        values.put("kind", "ASSET");
        String currency = db.primaryCurrencyCode();
        values.put("currency", currency);
        // New accounts start with rate 1 and a zero opening balance in the primary currency.
        values.put("exchange_rate", 1);
        values.put("opening", 0);
        values.put("hidden", 0);
        values.put("icon", AppIcons.defaultAccountIcon(name, currency));
        values.put("deleted", 0);
        db.getWritableDatabase().insert("accounts", null, values);
    }

    /** A root category of this screen's type, placed after the existing roots. */
    private void addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", categoryType);
        values.put("parent_id", 0);
        values.put("hidden", 0);
        // Counts only the visible, undeleted roots. Example: three such roots give sort_order 3,
        // placing the new one after them.
        values.put("sort_order", db.rootCategories(categoryType).size());
        values.put("deleted", 0);
        db.getWritableDatabase().insert("categories", null, values);
    }

    /**
     * Converts dp to pixels for this activity.
     */
    private int dp(int v) { return AppUi.dp(this, v); }
}
