/*
 * Shows a single screen for entering an expense (type 0), an income (type 1) or a transfer between
 * two accounts (type 2), and for editing, copying or deleting a stored entry. onCreate reads the
 * intent extras and fills the activity's fields, either from a stored transaction or from saved
 * settings, and then render rebuilds the whole view tree from those fields. The pickers and
 * dialogs change the fields and either set the text of the matching row directly or call render
 * again when the set of rows depends on the change. save checks the fields, copies them into an
 * AppDb.Tx and stores it through AppDb as a plain transaction or as a recurring plan.
 */
package com.belveto.safetospend;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransactionActivity extends AppActivity {
    /**
     * View id given to the body list of every bottom sheet built by bottomDialogWithAction, so
     * callers can find that list with findViewById and fill it.
     */
    private static final int ID_SHEET_LIST = 1001;
    /**
     * Receives a number that has already passed the checks in showNumberDialog or showCalculator.
     */
    interface NumCallback { void done(double n); }

    private AppDb db;
    /**
     * 0 = expense, 1 = income, 2 = transfer, as typeName maps them. render reads it to decide
     * which rows exist, and the settings lookups read it to pick income or expense keys.
     */
    private int type = 0;
    /**
     * Holds both the date and the time of the entry. The two pickers change it in place, and the
     * safe-to-spend report and the recurring rule read it.
     */
    private java.util.Calendar date = java.util.Calendar.getInstance();
    /**
     * Seed text for the note and description EditTexts, which render recreates each time. modeBtn
     * copies the typed text back here before re-rendering, so switching type keeps what was typed.
     */
    private String loadedNote = "", loadedDescription = "";
    /**
     * A txId above 0 means an existing entry is being edited; 0 means a new one. A selected id of
     * 0 means nothing is chosen.
     */
    private long txId = 0, selectedCategoryId = 0, selectedAccountId = 0, selectedToAccountId = 0;
    /**
     * amount is in the source account's currency. rate converts source currency to main currency
     * and toRate converts main currency to the target currency. A rate of 0 means unset; the
     * default*RateText helpers fill it with the currency default when the row is drawn.
     */
    private double amount = 0, fee = 0, rate = 0, toRate = 0, toAmount = 0;
    /**
     * Views of the value column for each row. They are reassigned on each render for the rows
     * built then, so dialogs can update one row's text without rebuilding the screen.
     */
    private TextView amountField, accountField, dateField, timeField, categoryField, toAccountField, rateField, toRateField, feeField, toAmountField, starField;
    /**
     * Re-entry guards for recalcTransferIn: the first stops a nested recalculation, the second
     * stops a nested text update of the incoming-amount row.
     */
    private boolean isRecalculatingTransfer = false;
    private boolean isUpdatingTransferText = false;
    private EditText note, description;
    private boolean favorite = false;
    /**
     * Set while render runs so a nested call returns at once instead of building a second view
     * tree.
     */
    private boolean isRendering = false;
    /**
     * Set once the user accepts the possible-duplicate warning; save then skips the check, and
     * continue-add clears it again.
     */
    private boolean duplicateConfirmed = false;
    /**
     * Copied from a loaded transaction into the saved one; nothing on this screen changes it.
     */
    private String photoUri = "";
    /**
     * The loaded transaction when editing. save writes the form into this same object, so the
     * stored entry is updated instead of a new one being created.
     */
    private AppDb.Tx editing;
    /**
     * A non-empty value makes a new entry save as a recurring plan; recurringLabel shows the codes
     * it recognizes.
     */
    private String recurringFrequency = "";

    /**
     * Database, lock, theme and language are set up before any view is built, because render and
     * the setting helpers read db.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); db = new AppDb(this); initializeForegroundLock(db, 4452, true); AppUi.applyTheme(this, db); AppUi.applyLanguage(this, db.setting("language", "en"));
        txId = getIntent().getLongExtra("txId", 0);
        long prefillDate = getIntent().getLongExtra("date", 0);
        long copyId = getIntent().getLongExtra("favoriteTxId", 0);
        // A missing extra becomes "" so the isEmpty check in save works without a null test.
        recurringFrequency = getIntent().getStringExtra("recurringFrequency") == null ? "" : getIntent().getStringExtra("recurringFrequency");
        // The prefill date is set before loading. In edit mode loadEditing replaces it with the
        // stored date; in copy mode it is kept.
        if (prefillDate > 0) date.setTimeInMillis(prefillDate);
        // txId takes precedence over favoriteTxId; with neither extra the form starts from
        // defaults.
        if (txId > 0) loadEditing(txId, true); else if (copyId > 0) loadEditing(copyId, false); else initDefaults();
        render(); }

    /**
     * In-app screens opened from here go through this method, so markInternalNavigation runs
     * before startActivity.
     */
    private void openInternal(Intent intent) {
        markInternalNavigation();
        startActivity(intent);
    }

    /**
     * Runs on each resume, including the first one right after onCreate.
     */
    @Override protected void onResume() { super.onResume(); consumeRecurringMaterializations(); }

    /**
     * Picks the starting accounts and category from settings. With input_use_last_choice set to
     * "true" it reads the last_* keys that save writes; otherwise it reads the default_* keys.
     * When called from onCreate, type is still 0, so the expense keys are used.
     */
    private void initDefaults() {
        List<AppDb.Account> accounts = db.accounts();
        boolean useLastChoice = "true".equals(db.setting("input_use_last_choice", "false"));
        long lastAccount = longSetting(useLastChoice ? "last_account_id" : (type == 1 ? "default_income_account_id" : "default_expense_account_id"), 0);
        // An id from settings is used only if that account still exists; otherwise the first
        // account is taken.
        if (lastAccount > 0 && db.account(lastAccount) != null) selectedAccountId = lastAccount;
        if (selectedAccountId <= 0 && !accounts.isEmpty()) selectedAccountId = accounts.get(0).id;
        // The target account defaults to the second account so a transfer starts with two
        // different accounts. With a single account both sides point to it, and save rejects that.
        if (!accounts.isEmpty()) selectedToAccountId = accounts.size() > 1 ? accounts.get(1).id : accounts.get(0).id;
        long lastCategory = longSetting(useLastChoice ? (type == 1 ? "last_income_category_id" : "last_expense_category_id") : (type == 1 ? "default_income_category_id" : "default_expense_category_id"), 0);
        if (lastCategory > 0 && db.category(lastCategory) != null) selectedCategoryId = lastCategory;
        if (selectedCategoryId <= 0) selectedCategoryId = defaultSelectableCategory(type);
    }
    /**
     * Any parse failure returns def; for example a stored "" or "abc" gives 0, which the callers
     * treat as no choice.
     */
    private long longSetting(String key, long def) { try { return Long.parseLong(db.setting(key, String.valueOf(def))); } catch (Exception e) { return def; } }
    private boolean subcategoriesEnabled(int categoryType) {
        return db.subcategoriesEnabled(categoryType);
    }
    /**
     * Takes the first root category of the given type and asks the database for the selectable
     * category under it. Returns 0 when that type has no roots.
     */
    private long defaultSelectableCategory(int categoryType) {
        List<AppDb.Category> roots = db.rootCategories(categoryType);
        if (roots.isEmpty()) return 0;
        return selectableCategoryForRoot(roots.get(0));
    }
    private long selectableCategoryForRoot(AppDb.Category root) {
        return db.selectableCategoryForRoot(root);
    }
    /**
     * Counts as having children only when subcategories are enabled for the current type. save
     * uses it to require a leaf category.
     */
    private boolean categoryHasChildren(long categoryId) {
        return subcategoriesEnabled(type) && !db.visibleChildCategories(categoryId).isEmpty();
    }

    /**
     * With asEdit true the loaded transaction becomes the edit target and its date is used. With
     * false, its fields are copied into a new entry (txId 0) that keeps the current or prefill
     * date. An unknown id falls back to defaults.
     */
    private void loadEditing(long id, boolean asEdit) {
        AppDb.Tx tx = db.getTransaction(id); if (tx == null) { initDefaults(); return; }
        if (asEdit) { editing = tx; txId = tx.id; } else { editing = null; txId = 0; }
        type = tx.type;
        if (asEdit) date.setTimeInMillis(tx.dateMillis);
        amount = tx.amount; selectedCategoryId = tx.categoryId; selectedAccountId = tx.accountId;
        selectedToAccountId = tx.toAccountId; favorite = tx.favorite; fee = tx.fees;
        // rate prefers fromRate and falls back to the older rate field when fromRate is 0 or less.
        // A null photo URI, note or description becomes "" so later string calls need no null
        // checks.
        rate = tx.fromRate > 0 ? tx.fromRate : tx.rate; toRate = tx.toRate; toAmount = tx.toAmount; photoUri = tx.photoUri == null ? "" : tx.photoUri;
        loadedNote = tx.note == null ? "" : tx.note; loadedDescription = tx.description == null ? "" : tx.description;
    }

    /**
     * Rebuilds the whole content view from the fields. Callers run it after any change that adds
     * or removes rows: a type switch, an account choice or a confirmed amount.
     */
    private void render() {
        AppUi.dismissDropdown();
        if (isRendering) return;
        isRendering = true;
        // The flag is cleared in finally, so a failure while building does not leave later renders
        // blocked.
        try {
        if (db != null) AppUi.applyTheme(this, db);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(AppUi.SURFACE);
        root.addView(header(), new LinearLayout.LayoutParams(-1,-2));
        // The safe-to-spend card is shown only for expenses.
        if (type == 0) root.addView(spendAvailabilityCard(), new LinearLayout.LayoutParams(-1,dp(53)));

        ScrollView sv = new ScrollView(this); LinearLayout page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(0,dp(4),0,dp(18)); sv.addView(page);
        // Height 0 with weight 1 lets the scroll area fill the space left below the header and
        // card.
        root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));

        dateTimeFields(page);
        amountField = clickableField(page, getString(R.string.amount), amountText(), v -> showAmountPad());
        // Transfers have no category row; they show a target account row instead.
        if (type != 2) categoryField = clickableField(page, getString(R.string.category), categoryName(), v -> showCategorySelector());
        accountField = clickableField(page, getString(type==2?R.string.from:R.string.account), accountName(selectedAccountId), v -> showAccountSelector(false));
        if (type == 2) toAccountField = clickableField(page, getString(R.string.to), accountName(selectedToAccountId), v -> showAccountSelector(true));
        // The rate row appears only when the source currency is not the main one.
        // defaultFromRateText also stores the default rate into rate when it is unset, so drawing
        // this row changes state.
        if (type != 2 && needsFromRate()) rateField = clickableField(page, getString(R.string.rate), rate <= 0 ? defaultFromRateText() : String.valueOf(rate), v -> showFromRateDialog());

        if (type == 2) {
            // The fee is shown in the source account's currency.
            feeField = clickableField(page, getString(R.string.transfer_fee), fee <= 0 ? AppDb.formatCurrency(0, accountCurrency(selectedAccountId)) : AppDb.formatCurrency(fee, accountCurrency(selectedAccountId)), v -> showFeeDialog());
            if (needsFromRate()) rateField = clickableField(page, getString(R.string.out_rate), rate <= 0 ? defaultFromRateText() : String.valueOf(rate), v -> showFromRateDialog());
            if (needsToRate()) toRateField = clickableField(page, getString(R.string.in_rate), toRate <= 0 ? defaultToRateText() : String.valueOf(toRate), v -> showToRateDialog());
            // The incoming amount row appears when the target needs a rate or the two currencies
            // differ. For example, a transfer between two accounts in the main currency has no
            // such row.
            if (needsToRate() || !accountCurrency(selectedAccountId).equals(accountCurrency(selectedToAccountId))) toAmountField = clickableField(page, getString(R.string.incoming_amount), transferInText(), v -> showIncomingAmountDialog());
        }
        // Fresh EditTexts seeded from loadedNote and loadedDescription. Their current text is read
        // back in save and in the type buttons.
        note = edit(page, getString(R.string.note), loadedNote);
        description = edit(page, getString(R.string.description), loadedDescription); description.setMinLines(2); description.setGravity(Gravity.TOP);
        // The delete, copy and favorite strip only appears when an existing entry is being edited.
        if (txId > 0) page.addView(editActionStrip(), new LinearLayout.LayoutParams(-1,dp(70)));

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); actions.setPadding(dp(18),dp(6),dp(18),dp(6));
        // Save closes the screen; continue-add keeps it open for the next entry (see save).
        Button save = button(getString(R.string.save), typeColor(), Color.WHITE); save.setOnClickListener(v -> save(false));
        Button cont = button(getString(R.string.continue_add), AppUi.WHITE, AppUi.TEXT); cont.setOnClickListener(v -> save(true));
        actions.addView(save,new LinearLayout.LayoutParams(0,dp(42),2)); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,dp(42),1); cp.leftMargin=dp(6); actions.addView(cont,cp);
        page.addView(actions);
        AppUi.addScrollFooter(this, page, false);
        setContentView(root);
        } catch (Exception e) { String detail = e.getMessage(); Toast.makeText(this, getString(R.string.error_prefix_colon) + (detail == null ? e.getClass().getSimpleName() : detail), Toast.LENGTH_LONG).show(); finish(); } finally { isRendering = false; }
    }

    /**
     * Builds a throwaway expense from the current input so the report can include it. Returns an
     * empty list for income, transfers or an amount of 0 or less.
     */
    private ArrayList<AppDb.PendingExpense> pendingExpensesForCurrentInput() {
        ArrayList<AppDb.PendingExpense> pending = new ArrayList<>();
        if (type != 0 || amount <= 0) return pending;

        AppDb.Tx tx = new AppDb.Tx();
        tx.type = 0;
        tx.amount = Math.max(0, amount);
        tx.categoryId = selectedCategoryId;
        tx.accountId = selectedAccountId;
        tx.currency = accountCurrency(selectedAccountId);
        // Uses the entered rate or, when none is set, the currency's default rate.
        tx.fromRate = rate > 0 ? rate : db.currencyDefaultRate(accountCurrency(selectedAccountId));
        tx.rate = tx.fromRate;
        db.prepareTransaction(tx);

        // mainAmount is read after prepareTransaction, and Math.abs keeps the pending amount
        // positive whatever sign it carries.
        pending.add(new AppDb.PendingExpense(selectedCategoryId, Math.abs(tx.mainAmount), date.getTimeInMillis()));
        return pending;
    }

    private LinearLayout spendAvailabilityCard() {
        // Builds two reports for the same date: base without the current input and after with it,
        // so the card can show the effect of this expense. txId is passed to both.
        AppDb.SafeReport base = db.safeReportWithPendingExpenses(date, new ArrayList<>(), txId);
        AppDb.SafeReport after = db.safeReportWithPendingExpenses(date, pendingExpensesForCurrentInput(), txId);

        // Available money is the month target minus currentFull; without a target (0 or less) it
        // is 0 and the text shows "—". For example, a target of 1000 with currentFull 400 and 20
        // days left gives 600 available and 30 per day.
        double availableNow = base.monthTarget > 0 ? base.monthTarget - base.currentFull : 0;
        double availableAfter = after.monthTarget > 0 ? after.monthTarget - after.currentFull : 0;
        int remainingDays = inputRemainingDays(base);

        String available = base.monthTarget > 0 ? moneySignedOrPlain(availableNow) : "—";
        String daily = base.monthTarget > 0 && remainingDays > 0 ? moneySignedOrPlain(availableNow / remainingDays) : "—";
        String afterDaily = after.monthTarget > 0 && remainingDays > 0 ? moneySignedOrPlain(availableAfter / remainingDays) : "—";
        // Green when the money left after this expense is zero or more, red otherwise.
        int afterColor = availableAfter >= 0 ? AppUi.GREEN : AppUi.RED;

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(12),dp(2),dp(12),dp(2)); card.setBackground(AppUi.cardBg(this));
        card.addView(impactItem(getString(R.string.month_available), available, availableNow >= 0 ? AppUi.GREEN : AppUi.RED), new LinearLayout.LayoutParams(0,-1,1));
        card.addView(impactItem(getString(R.string.available_daily_short), daily, availableNow >= 0 ? AppUi.GREEN : AppUi.RED), new LinearLayout.LayoutParams(0,-1,1));
        card.addView(impactItem(getString(R.string.daily_after_tx), afterDaily, afterColor), new LinearLayout.LayoutParams(0,-1,1));
        return card;
    }

    /**
     * Days to divide the available money by. A null report gives 0, which makes the daily values
     * show "—".
     */
    private int inputRemainingDays(AppDb.SafeReport report) {
        if (report == null) return 0;
        long now = System.currentTimeMillis();
        // Inside the period, at least 1 is returned, so the last day divides by 1 instead of 0.
        if (now >= report.start && now < report.end) return Math.max(1, report.remainingDays);
        // Avant la période, on compte tous ses jours ; après, aucun.
        return now < report.start ? Math.max(1, report.totalDays) : 0;
    }

    /**
     * Negative values get a U+2212 minus sign before the formatted absolute value; for example
     * -12.5 becomes "−" plus money(12.5).
     */
    private String moneySignedOrPlain(double value) {
        if (value < 0) return "−" + AppDb.money(Math.abs(value));
        return AppDb.money(value);
    }

    /**
     * One cell of the card: a small muted label above a bold value in the given color.
     */
    private LinearLayout impactItem(String name, String value, int color) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);

        TextView label = text(name, 10, AppUi.TEXT_MUTED, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);

        TextView amount = text(value, 12, color, true);
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);

        item.addView(label, new LinearLayout.LayoutParams(-1, dp(18)));
        item.addView(amount, new LinearLayout.LayoutParams(-1, dp(22)));
        return item;
    }

    /**
     * Copy opens a new instance of this screen with favoriteTxId, which loads as a new entry, and
     * closes this one. The favorite button only toggles the field and its label; the change is
     * stored on the next save.
     */
    private LinearLayout editActionStrip() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(dp(18),dp(10),dp(18),dp(10)); row.setBackground(AppUi.cardBg(this));
        Button delete = button(db.iconSetting("action.delete","×")+"  "+getString(R.string.delete), AppUi.WHITE, AppUi.TEXT); delete.setOnClickListener(v -> confirmDelete());
        Button copy = button(db.iconSetting("action.copy","⧉")+"  "+getString(R.string.copy), AppUi.WHITE, AppUi.TEXT); copy.setOnClickListener(v -> { openInternal(new Intent(this, TransactionActivity.class).putExtra("favoriteTxId", txId)); finish(); });
        Button fav = button((favorite?db.iconSetting("top.favorite","★"):"☆")+"  "+getString(R.string.favorite), AppUi.WHITE, AppUi.TEXT); fav.setOnClickListener(v -> { favorite=!favorite; fav.setText((favorite?"★":"☆")+"  "+getString(R.string.favorite)); });
        LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0,dp(42),1); lp1.rightMargin=dp(6); row.addView(delete,lp1);
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,dp(42),1); lp2.rightMargin=dp(6); row.addView(copy,lp2);
        row.addView(fav,new LinearLayout.LayoutParams(0,dp(42),1)); return row;
    }

    /**
     * Top bar plus the income/expense/transfer selector. The star in the top bar toggles the same
     * favorite field that the edit strip uses.
     */
    private LinearLayout header() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackground(AppUi.cardBg(this));

        LinearLayout top = AppUi.appTopBar(this, typeName(), "‹", v -> finish(), favorite ? "★" : "☆", v -> {
            favorite = !favorite;
            if (starField != null) starField.setText(favorite ? "★" : "☆");
        });
        // Relies on appTopBar putting a row first and the star TextView third inside it. A
        // different structure throws ClassCastException, which render catches by closing the
        // screen.
        LinearLayout topRow = (LinearLayout) top.getChildAt(0);
        starField = (TextView) topRow.getChildAt(2);
        wrap.addView(top, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout seg = new LinearLayout(this);
        seg.setGravity(Gravity.CENTER);
        seg.setPadding(dp(18), dp(6), dp(18), dp(6));
        seg.setBackground(AppUi.cardBg(this));
        // Buttons are in the order income, expense, transfer; only the middle one has side
        // margins.
        seg.addView(modeBtn(getString(R.string.income),1),new LinearLayout.LayoutParams(0,dp(36),1));
        LinearLayout.LayoutParams expenseLp=new LinearLayout.LayoutParams(0,dp(36),1); expenseLp.leftMargin=dp(8); expenseLp.rightMargin=dp(8);
        seg.addView(modeBtn(getString(R.string.expense),0),expenseLp);
        seg.addView(modeBtn(getString(R.string.transfer),2),new LinearLayout.LayoutParams(0,dp(36),1));
        wrap.addView(seg,new LinearLayout.LayoutParams(-1,dp(48)));
        return wrap;
    }

    /**
     * The active button is bold and colored by its type. On tap, the typed note and description
     * are saved before render recreates the EditTexts. Switching to income or expense resets the
     * category to that type's default. Switching to transfer keeps the old category id, which save
     * writes as 0 for transfers. Accounts stay unchanged.
     */
    private Button modeBtn(String label,int v) {
        boolean active = type==v;
        Button b=button(label,active?AppUi.WHITE:AppUi.SURFACE,active?typeColor(v):AppUi.TEXT_MUTED);
        b.setTypeface(Typeface.DEFAULT,active?Typeface.BOLD:Typeface.NORMAL);
        b.setOnClickListener(x->{
            if (note!=null) loadedNote=note.getText().toString();
            if (description!=null) loadedDescription=description.getText().toString();
            type=v;
            if (v!=2) selectedCategoryId=categoryDefaultForType(v);
            render();
        });
        return b;
    }
    /**
     * Same settings lookup as the category part of initDefaults, but for the type given instead of
     * the current one.
     */
    private long categoryDefaultForType(int t) {
        boolean useLastChoice = "true".equals(db.setting("input_use_last_choice", "false"));
        long cat = longSetting(useLastChoice ? (t==1?"last_income_category_id":"last_expense_category_id") : (t==1?"default_income_category_id":"default_expense_category_id"), 0);
        if (cat > 0 && db.category(cat) != null) return cat;
        return defaultSelectableCategory(t);
    }
    /**
     * Expense is red, income blue, transfer gold; the same mapping colors the save and confirm
     * buttons.
     */
    private int typeColor(){return typeColor(type);} private int typeColor(int t){return t==1?AppUi.BLUE:(t==0?AppUi.RED:AppUi.GOLD);} private String typeName(){return type==1?getString(R.string.income):(type==0?getString(R.string.expense):getString(R.string.transfer));}

    /**
     * Builds a title/value/arrow row and returns the value view so dialogs can change its text
     * without a re-render. Both the row and the value take the listener, so a tap anywhere on the
     * row opens the selector.
     */
    private TextView clickableField(LinearLayout page, String title, String value, View.OnClickListener listener) {
        LinearLayout row = line();
        TextView t = AppUi.oneLine(this, title, 15, AppUi.TEXT_MUTED, false); row.addView(t,new LinearLayout.LayoutParams(dp(104),dp(48)));
        TextView val = AppUi.oneLine(this, value, 14, AppUi.TEXT, false); val.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); row.addView(val,new LinearLayout.LayoutParams(0,dp(48),1));
        TextView arrow = AppUi.icon(this,"›",20,AppUi.TEXT_SOFT); row.addView(arrow,new LinearLayout.LayoutParams(dp(20),dp(48)));
        row.setOnClickListener(listener); val.setOnClickListener(listener); page.addView(row,lp(49));
        return val;
    }

    /**
     * The EditText allows several lines but sits in a fixed 48dp row.
     */
    private EditText edit(LinearLayout page,String label,String value) {
        LinearLayout row = line(); TextView l = AppUi.oneLine(this, label, 15, AppUi.TEXT_MUTED, false); row.addView(l,new LinearLayout.LayoutParams(dp(104),dp(48)));
        EditText e=new EditText(this); e.setText(value); e.setTextSize(AppUi.scaledSp(14)); e.setSingleLine(false); e.setTextColor(AppUi.TEXT); e.setHintTextColor(AppUi.TEXT_SOFT); e.setBackgroundColor(Color.TRANSPARENT); row.addView(e,new LinearLayout.LayoutParams(0,dp(48),1)); page.addView(row,lp(49)); return e;
    }
    private LinearLayout line(){LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(18),0,dp(18),0); r.setBackground(AppUi.strokeBg(AppUi.WHITE,0,AppUi.LINE_LIGHT,1,this)); return r;}

    private LinearLayout.LayoutParams lp(int h){return new LinearLayout.LayoutParams(-1,dp(h));}
    /**
     * The pattern comes from the date_format setting, with the weekday name added in parentheses.
     * A pattern that SimpleDateFormat rejects throws, which inside render closes the screen.
     */
    private String dateText(){java.text.SimpleDateFormat f=new java.text.SimpleDateFormat(db.setting("date_format","dd/MM/yyyy")+" (EEE)", Locale.getDefault()); return f.format(date.getTime());}
    /**
     * Only the value "12" selects the 12-hour format with AM/PM; anything else gives 24-hour time.
     */
    private String timeText(){java.text.SimpleDateFormat f=new java.text.SimpleDateFormat("12".equals(db.setting("clock_mode","24"))?"hh:mm a":"HH:mm", Locale.getDefault()); return f.format(date.getTime());}
    /**
     * An unknown account shows "—" and its currency falls back to the string "MAIN".
     */
    private String accountName(long id){AppDb.Account a=db.account(id);return a==null?"—":a.name+" · "+a.currency;}
    private String accountCurrency(long id){AppDb.Account a=db.account(id);return a==null?"MAIN":a.currency;}
    private boolean needsFromRate(){return !db.isMainCurrency(accountCurrency(selectedAccountId));}
    /**
     * Only transfers need an incoming rate, and only when the target currency is not the main one.
     */
    private boolean needsToRate(){return type==2&&!db.isMainCurrency(accountCurrency(selectedToAccountId));}
    /**
     * Returns 1 for the main currency or the currency default otherwise, and stores that value
     * into rate when rate is unset.
     */
    private String defaultFromRateText() { String c=accountCurrency(selectedAccountId); double v=db.isMainCurrency(c)?1:db.currencyDefaultRate(c); if (rate<=0) rate=v; return String.valueOf(v); }
    private String defaultToRateText() { String c=accountCurrency(selectedToAccountId); double v=db.isMainCurrency(c)?1:db.currencyDefaultRate(c); if (toRate<=0) toRate=v; return String.valueOf(v); }
    private String amountText(){String c=accountCurrency(selectedAccountId);return AppDb.formatCurrency(amount,c);} 
    /**
     * Computes the incoming amount as amount × source-to-main rate ÷ main-to-target rate, using 1
     * for a main-currency side and the currency default when a rate is unset. For example, 100
     * with rate 1.1 and toRate 0.8 gives 137.5. A divisor of 0 or less is replaced by 1, and any
     * exception sets the result to 0.
     */
    private void recalcTransferIn(){
        if(type!=2) return; if(isRecalculatingTransfer) return; isRecalculatingTransfer=true;
        try{String fc=accountCurrency(selectedAccountId), tc=accountCurrency(selectedToAccountId); double fromLocalToMain=db.isMainCurrency(fc)?1:(rate>0?rate:db.currencyDefaultRate(fc)); double mainToTarget=db.isMainCurrency(tc)?1:(toRate>0?toRate:db.currencyDefaultRate(tc)); toAmount=amount<=0?0:(amount*fromLocalToMain)/(mainToTarget>0?mainToTarget:1);
            if(toAmountField!=null&&!isUpdatingTransferText){isUpdatingTransferText=true;try{toAmountField.setText(transferInText());}finally{isUpdatingTransferText=false;}}
        }catch(Exception ex){toAmount=0;if(toAmountField!=null) toAmountField.setText(AppDb.formatCurrency(0,accountCurrency(selectedToAccountId)));}finally{isRecalculatingTransfer=false;}
    }
    /**
     * Formatted in the target account's currency.
     */
    private String transferInText(){return AppDb.formatCurrency(toAmount,accountCurrency(selectedToAccountId));}
    /**
     * Shows the display category that the database maps the stored one to, or "—" when there is
     * none.
     */
    private String categoryName(){AppDb.Category c=db.category(selectedCategoryId), cat=db.displayCategoryFor(c); return cat==null?"—":cat.name;}

    /**
     * The date and the time share one row and both edit the same Calendar.
     */
    private void dateTimeFields(LinearLayout page) {
        LinearLayout row = line();
        TextView dl = text(getString(R.string.date), 14, AppUi.TEXT_MUTED,false); row.addView(dl,new LinearLayout.LayoutParams(dp(104),dp(48)));
        dateField=text(dateText(),14,AppUi.TEXT,false); dateField.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); dateField.setSingleLine(true); dateField.setOnClickListener(v->pickDateOnly()); row.addView(dateField,new LinearLayout.LayoutParams(0,dp(48),1));
        timeField=text(timeText(),14,AppUi.TEXT,false); timeField.setGravity(Gravity.CENTER); timeField.setSingleLine(true); timeField.setOnClickListener(v->pickTimeOnly()); row.addView(timeField,new LinearLayout.LayoutParams(dp(86),dp(48)));
        page.addView(row,lp(49));
    }

    private void pickDateOnly() {
        // Only year, month and day are set, so the time of day is kept. Only the date text is
        // refreshed; the screen is not rebuilt.
        DatePickerDialog dpd=new DatePickerDialog(this,(view,y,m,d)->{date.set(java.util.Calendar.YEAR,y);date.set(java.util.Calendar.MONTH,m);date.set(java.util.Calendar.DAY_OF_MONTH,d);dateField.setText(dateText());},date.get(java.util.Calendar.YEAR),date.get(java.util.Calendar.MONTH),date.get(java.util.Calendar.DAY_OF_MONTH)); AppUi.showStyledAlertDialog(this, dpd);
    }
    private void pickTimeOnly() {
        // The picker is always opened in 24-hour mode; the row text still follows the clock_mode
        // setting.
        TimePickerDialog tpd=new TimePickerDialog(this,(view,h,m)->{date.set(java.util.Calendar.HOUR_OF_DAY,h);date.set(java.util.Calendar.MINUTE,m);if(timeField!=null)timeField.setText(timeText());},date.get(java.util.Calendar.HOUR_OF_DAY),date.get(java.util.Calendar.MINUTE),true); AppUi.showStyledAlertDialog(this, tpd);
    }

    /**
     * Two-column sheet with root categories on the left and their children on the right. The
     * pencil opens the category admin screen for the current type.
     */
    private void showCategorySelector() {
        Dialog d = bottomDialogWithAction(getString(R.string.category), () -> openInternal(new Intent(this, AdminActivity.class).putExtra("mode", "categories").putExtra("categoryType", type)));
        LinearLayout list = d.findViewById(ID_SHEET_LIST);
        list.removeAllViews();
        LinearLayout columns = new LinearLayout(this);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackgroundColor(AppUi.mainCategoryBg(type));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setBackgroundColor(AppUi.childCategoryBg());
        ScrollView leftScroll = new ScrollView(this);
        leftScroll.addView(left);
        ScrollView rightScroll = new ScrollView(this);
        rightScroll.addView(right);
        // Both columns get the default sheet body height, and the container is 4dp taller.
        int bodyHeight = defaultBottomSheetBodyHeight();
        columns.addView(leftScroll, new LinearLayout.LayoutParams(0, bodyHeight, 1));
        columns.addView(rightScroll, new LinearLayout.LayoutParams(0, bodyHeight, 1));
        list.addView(columns, new LinearLayout.LayoutParams(-1, bodyHeight + dp(4)));
        populateCategoryRoots(d, left, right);
        showInputSelectorBottom(d);
    }

    /**
     * Tapping a root with no children, or while subcategories are disabled, selects the root and
     * closes the sheet. Otherwise it fills the right column with that root's children. When
     * subcategories are enabled, the first root's children are shown at once.
     */
    private void populateCategoryRoots(Dialog d, LinearLayout left, LinearLayout right) {
        left.removeAllViews();
        List<AppDb.Category> roots = db.rootCategories(type);
        for (int i = 0; i < roots.size(); i++) {
            AppDb.Category root = roots.get(i);
            List<AppDb.Category> children = db.visibleChildCategories(root.id);
            LinearLayout row = line();
            row.setBackgroundColor(AppUi.mainCategoryBg(type));
            TextView name = text(root.name, 14, AppUi.TEXT, false);
            name.setSingleLine(true);
            row.addView(name, new LinearLayout.LayoutParams(0, dp(48), 1));
            // The arrow follows only whether children exist, even when subcategories are disabled.
            TextView arrow = text(children.isEmpty() ? "" : "›", 18, AppUi.TEXT_MUTED, false);
            arrow.setGravity(Gravity.CENTER);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(48)));
            row.setOnClickListener(v -> {
                if (children.isEmpty() || !subcategoriesEnabled(type)) {
                    // Sans sous-catégorie affichée, l’élément parent est sélectionné directement.
                    selectedCategoryId = root.id;
                    if (categoryField != null) categoryField.setText(categoryName());
                    d.dismiss();
                    return;
                }
                populateCategoryChildren(d, right, root, children);
            });
            left.addView(row, new LinearLayout.LayoutParams(-1, dp(50)));
            if (i == 0 && subcategoriesEnabled(type)) populateCategoryChildren(d, right, root, children);
        }
    }

    /**
     * With no children, the right column offers the parent itself as the only choice. This happens
     * for the first root when it has no children and subcategories are enabled.
     */
    private void populateCategoryChildren(Dialog d, LinearLayout right, AppDb.Category parent, List<AppDb.Category> children) {
        right.removeAllViews();
        if (children.isEmpty()) {
            addChoice(right, "", parent.name, () -> {
                selectedCategoryId = parent.id;
                if (categoryField != null) categoryField.setText(categoryName());
                d.dismiss();
            });
            return;
        }
        for (AppDb.Category c : children) {
            addChoice(right, "", c.name, () -> {
                selectedCategoryId = c.id;
                if (categoryField != null) categoryField.setText(categoryName());
                d.dismiss();
            });
        }
    }

    /**
     * Lists accounts under their group headings with each balance in its own currency. Groups
     * without accounts are skipped, and an account whose groupId matches no group is never listed.
     */
    private void showAccountSelector(boolean toAccount) {
        Dialog d = bottomDialogWithAction(getString(R.string.account), () -> openInternal(new Intent(this, AdminActivity.class).putExtra("mode", "accounts")));
        LinearLayout list = d.findViewById(ID_SHEET_LIST);
        list.removeAllViews();
        for (AppDb.AccountGroup g : db.accountGroups()) {
            boolean has = false; for (AppDb.Account a : db.accounts()) if (a.groupId == g.id) has = true; if (!has) continue;
            TextView gh = text(g.name, 14, AppUi.TEXT_MUTED, true);
            gh.setPadding(dp(12), dp(8), dp(12), 0);
            list.addView(gh, new LinearLayout.LayoutParams(-1, dp(34)));
            for (AppDb.Account a : db.accounts()) if (a.groupId == g.id) {
                addChoice(list, "", a.name + " · " + AppDb.formatCurrency(db.accountBalance(a.id), a.currency), () -> {
                    // Choosing an account clears that side's rate, so the next render fills in the
                    // default for the new currency, and clears toAmount so it is computed again.
                    // render then rebuilds the rows, because which rate rows exist depends on the
                    // currencies.
                    if (toAccount) {
                        selectedToAccountId = a.id;
                        toRate = 0;
                        toAmount = 0;
                    } else {
                        selectedAccountId = a.id;
                        rate = 0;
                        toAmount = 0; // nouvelle devise source: recalcul entrant après sélection
                    }
                    recalcTransferIn();
                    d.dismiss();
                    render();
                });
            }
        }
        showInputSelectorBottom(d);
    }

    /**
     * The overloads differ only in body height and whether the header has an edit pencil.
     */
    private Dialog bottomDialog(String title) { return bottomDialogWithAction(title, null, defaultBottomSheetBodyHeight()); }
    private Dialog bottomDialog(String title, int bodyHeightPx) { return bottomDialogWithAction(title, null, bodyHeightPx); }
    private Dialog bottomDialogWithAction(String title, Runnable editAction) { return bottomDialogWithAction(title, editAction, defaultBottomSheetBodyHeight()); }
    /**
     * Builds a sheet with a colored header (title, optional pencil, close) and a scrolling body
     * list with id ID_SHEET_LIST and at least 120dp tall. The pencil closes the sheet before
     * running its action. The caller must fill the list and show the dialog.
     */
    private Dialog bottomDialogWithAction(String title, Runnable editAction, int bodyHeightPx) {
        Dialog d = new Dialog(this); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(0,0,0,dp(12)); box.setBackground(AppUi.cardBg(this));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16),0,dp(16),0); header.setBackground(AppUi.headerStripBg(this));
        TextView t = text(title, 16, Color.WHITE,true); header.addView(t,new LinearLayout.LayoutParams(0,dp(44),1));
        if (editAction != null) { TextView edit = text("✎", 22, Color.WHITE,false); edit.setGravity(Gravity.CENTER); edit.setOnClickListener(v -> { d.dismiss(); editAction.run(); }); header.addView(edit,new LinearLayout.LayoutParams(dp(44),dp(44))); }
        TextView close = text("×",24,Color.WHITE,false); close.setGravity(Gravity.CENTER); close.setOnClickListener(v->d.dismiss()); header.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44))); box.addView(header);
        ScrollView sc = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setId(ID_SHEET_LIST); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(8),dp(8),dp(8),dp(28)); sc.addView(list); box.addView(sc,new LinearLayout.LayoutParams(-1,Math.max(dp(120),bodyHeightPx)));
        d.setContentView(box); return d;
    }
    /**
     * The smaller of 52% of the screen height and 480dp; for example a 2000px screen at density 3
     * gives min(1040, 1440) = 1040px. The other three helpers use the same formula with other
     * limits.
     */
    private int defaultBottomSheetBodyHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        return Math.min((int) (screenHeight * 0.52f), dp(480));
    }
    private int compactBottomSheetBodyHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        return Math.min((int) (screenHeight * 0.42f), dp(380));
    }
    private int amountPadBottomSheetBodyHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        return Math.min((int) (screenHeight * 0.55f), dp(450));
    }
    private int calculatorBottomSheetBodyHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        return Math.min((int) (screenHeight * 0.62f), dp(540));
    }
    /**
     * Full width and anchored to the bottom, used for the category and account lists.
     */
    private void showInputSelectorBottom(Dialog d) { d.show(); AppUi.styleRawDialog(this, d); Window w=d.getWindow(); if(w!=null){w.setLayout(-1,-2); w.setGravity(Gravity.BOTTOM); w.setBackgroundDrawableResource(android.R.color.transparent);} }

    /**
     * Centered, with width equal to the smaller of the screen width minus 24dp and 560dp; used for
     * the number pads and dialogs.
     */
    private void showBottom(Dialog d) { d.show(); AppUi.styleRawDialog(this, d); Window w=d.getWindow(); if(w!=null){int sw=getResources().getDisplayMetrics().widthPixels; w.setLayout(Math.min(sw-dp(24),dp(560)),-2); w.setGravity(Gravity.CENTER); w.setBackgroundDrawableResource(android.R.color.transparent);} }

    /**
     * A colored dot is added only for a non-blank color; every caller here passes "", so rows show
     * the name alone.
     */
    private void addChoice(LinearLayout list,String color,String name,Runnable ok) {
        LinearLayout r=line(); boolean hasColor = color != null && !color.trim().isEmpty();
        if(hasColor){TextView dot=badge(color,AppUi.TEXT_MUTED);r.addView(dot,new LinearLayout.LayoutParams(dp(32),dp(32)));} LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,dp(44),1); np.leftMargin=hasColor?dp(8):0; TextView n=text(name,15,AppUi.TEXT,false); n.setSingleLine(true); r.addView(n,np);
        r.setOnClickListener(v->ok.run()); list.addView(r,lp(47));
    }

    /**
     * The entry is built in a local StringBuilder with a comma as the decimal mark. ✓ turns the
     * comma into a dot, parses with Locale.US and accepts only values above 0, then recalculates
     * the incoming amount and re-renders.
     */
    private void showAmountPad() {
        Dialog d=bottomDialog(getString(R.string.amount), amountPadBottomSheetBodyHeight());
        LinearLayout list=d.findViewById(ID_SHEET_LIST); list.removeAllViews();
        // Starts from the current amount formatted with the decimals setting; an amount of 0
        // starts empty.
        TextView display=text(amount==0?"":formatPlain(amount).replace('.', ','),30,AppUi.TEXT,true); display.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); display.setBackground(AppUi.strokeBg(AppUi.WHITE,16,AppUi.LINE_LIGHT,1,this)); display.setPadding(dp(14),0,dp(14),0); list.addView(display,new LinearLayout.LayoutParams(-1,dp(78)));
        GridLayout g=new GridLayout(this); g.setColumnCount(4);
        // Sixteen keys in four columns; ⌘ opens the calculator and writes its result back into
        // this pad.
        String[] k={"1","2","3","⌫","4","5","6","±","7","8","9","C",",","0","⌘","✓"}; StringBuilder sb=new StringBuilder(display.getText().toString());
        for(String s:k){Button b=button(s,s.equals("✓")?typeColor():AppUi.CHILD_BG,s.equals("✓")?Color.WHITE:AppUi.TEXT);b.setTextSize(AppUi.scaledSp(24)); b.setOnClickListener(v->{String key=((Button)v).getText().toString();
            // ± only toggles a leading minus on the text; a negative value is still rejected at ✓
            // because it must be above 0.
            if("✓".equals(key)){Double n=FinancialInput.parseLocalized(sb.toString().replace(',', '.'), Locale.US); if(n==null||n<=0){Toast.makeText(this,getString(R.string.invalid_amount),Toast.LENGTH_SHORT).show(); return;} amount=n; recalcTransferIn(); d.dismiss(); render();}
             else if("⌫".equals(key)){if(sb.length()>0)sb.deleteCharAt(sb.length()-1);} else if("C".equals(key)) sb.setLength(0); else if("±".equals(key)){if(sb.indexOf("-")==0)sb.deleteCharAt(0);else sb.insert(0,"-");}
             else if("⌘".equals(key)){showCalculator(x->{sb.setLength(0);sb.append(formatPlain(x));display.setText(sb.toString().replace('.', ','));});}
             else if(",".equals(key)){int dec=Integer.parseInt(db.setting("decimals","0")); if(dec>0&&sb.indexOf(",")<0&&sb.indexOf(".")<0) sb.append(',');}
             else {int decIndex=Math.max(sb.indexOf(","), sb.indexOf(".")); int maxDec=Integer.parseInt(db.setting("decimals","0")); if(maxDec<=0 || decIndex<0 || sb.length()-decIndex-1<maxDec) sb.append(key);} display.setText(sb.toString());});
            // Each key is a quarter of the screen width minus 14dp, so four keys with their 4dp
            // side margins fit on one row.
            GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=getResources().getDisplayMetrics().widthPixels/4-dp(14); lp.height=dp(68); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); g.addView(b,lp);}
        list.addView(g); showBottom(d);
    }

    /**
     * A free-text number dialog. It rejects unparsable and negative input, and rejects 0 unless
     * allowZero is true; only the fee dialog allows 0.
     */
    private void showNumberDialog(String title, boolean allowZero, NumCallback cb) {
        Dialog d=bottomDialog(title, compactBottomSheetBodyHeight()); LinearLayout list=d.findViewById(ID_SHEET_LIST); list.removeAllViews();
        EditText e=new EditText(this); e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); e.setTextColor(AppUi.TEXT); e.setTextSize(AppUi.scaledSp(30)); e.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); e.setBackground(AppUi.strokeBg(AppUi.WHITE,10,AppUi.LINE,1,this)); list.addView(e,new LinearLayout.LayoutParams(-1,dp(76)));
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(0,dp(12),0,0); Button cancel=button(getString(R.string.cancel),AppUi.WHITE,AppUi.TEXT_MUTED); cancel.setOnClickListener(v->d.dismiss()); Button ok=button(getString(R.string.ok),typeColor(),Color.WHITE); ok.setOnClickListener(v->{Double n=FinancialInput.parseLocalized(e.getText().toString()); if(n==null||n<0||(!allowZero&&n<=0)){Toast.makeText(this,getString(R.string.invalid_value),Toast.LENGTH_SHORT).show();return;} cb.done(n); d.dismiss();});
        row.addView(cancel,new LinearLayout.LayoutParams(0,dp(52),1)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(52),1); p.leftMargin=dp(8); row.addView(ok,p); list.addView(row,new LinearLayout.LayoutParams(-1,dp(60))); showBottom(d);
    }

    /**
     * Keeps the expression with '.' internally and shows it with commas. "=" replaces the buffer
     * with the result, ✓ passes only a result above 0, and the empty last key is a blank cell that
     * does nothing. With decimals set to 0 the comma key adds nothing.
     */
    private void showCalculator(NumCallback cb) {
        Dialog d=bottomDialog(getString(R.string.calculator), calculatorBottomSheetBodyHeight());
        LinearLayout list=d.findViewById(ID_SHEET_LIST); list.removeAllViews(); TextView display=text("",30,AppUi.TEXT,true); display.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); display.setBackground(AppUi.strokeBg(AppUi.WHITE,16,AppUi.LINE_LIGHT,1,this)); display.setPadding(dp(14),0,dp(14),0); list.addView(display,new LinearLayout.LayoutParams(-1,dp(78)));
        GridLayout g=new GridLayout(this); g.setColumnCount(4); String[] k={"7","8","9","/","4","5","6","*","1","2","3","-","0",",","=","+","C","⌫","✓",""}; StringBuilder sb=new StringBuilder();
        for(String s:k){Button b=button(s,"✓".equals(s)?typeColor():AppUi.CHILD_BG,"✓".equals(s)?Color.WHITE:AppUi.TEXT);b.setTextSize(AppUi.scaledSp(24)); b.setOnClickListener(v->{String key=((Button)v).getText().toString(); if(key.length()==0)return; if("✓".equals(key)){Double n=evalExpression(sb.toString()); if(n==null||n<=0){Toast.makeText(this,getString(R.string.invalid_value),Toast.LENGTH_SHORT).show(); return;} cb.done(n); d.dismiss();} else if("=".equals(key)){Double n=evalExpression(sb.toString()); if(n==null){Toast.makeText(this,getString(R.string.invalid_value),Toast.LENGTH_SHORT).show(); return;} sb.setLength(0); sb.append(formatPlain(n));} else if("C".equals(key)) sb.setLength(0); else if("⌫".equals(key)){if(sb.length()>0) sb.deleteCharAt(sb.length()-1);} else if(",".equals(key)){int dec=Integer.parseInt(db.setting("decimals","0")); if(dec>0) sb.append('.');} else sb.append(key); display.setText(sb.toString().replace('.', ','));});
            GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=getResources().getDisplayMetrics().widthPixels/4-dp(14); lp.height=dp(66); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); g.addView(b,lp);}
        list.addView(g); showBottom(d);
    }

    private Double evalExpression(String s) {
        return FinancialInput.evaluateExpression(s);
    }
    /**
     * Invalid or negative decimals settings count as 0. Values within 0.00001 of a whole number,
     * or any value with 0 decimals, are rounded to an integer. For example, with 2 decimals 12.5
     * gives "12.50" and 12.000001 gives "12"; with 0 decimals 12.6 gives "13".
     */
    private String formatPlain(double v) { int digits=0; try{digits=Math.max(0,Integer.parseInt(db.setting("decimals","0")));}catch(Exception ignored){} if(digits>0 && !(Math.abs(v-Math.round(v))<0.00001)) return String.format(Locale.US,"%."+digits+"f",v); return String.valueOf(Math.round(v)); }

    /**
     * Each callback stores the value and updates only its own row. The rate callbacks also
     * recalculate the incoming amount, which replaces any incoming amount typed earlier.
     */
    private void showFromRateDialog() { showNumberDialog(getString(type==2?R.string.out_rate:R.string.rate), false, n->{rate=n; if(rateField!=null) rateField.setText(String.valueOf(n)); recalcTransferIn();}); }
    private void showToRateDialog() { showNumberDialog(getString(R.string.in_rate), false, n->{toRate=n; if(toRateField!=null) toRateField.setText(String.valueOf(n)); recalcTransferIn();}); }
    /**
     * The fee is stored in the source account's currency.
     */
    private void showFeeDialog() { showNumberDialog(getString(R.string.transfer_fee), true, n->{fee=n; if(feeField!=null) feeField.setText(AppDb.formatCurrency(n,accountCurrency(selectedAccountId)));}); }
    private void showIncomingAmountDialog() { showNumberDialog(getString(R.string.incoming_amount), false, n->{toAmount=n; if(toAmountField!=null) toAmountField.setText(transferInText());}); }

    /**
     * Passes txId along with the candidate transaction to the database's duplicate check.
     */
    private boolean hasDuplicateForCurrentInput(AppDb.Tx tx) {
        return db.hasPossibleDuplicate(tx, txId);
    }
    /**
     * Checks the input, fills the transaction, checks for duplicates and stores it. Each failed
     * check shows a toast and returns without saving.
     */
    private void save(boolean cont) {
        try {
            // NaN and infinite values are rejected as well as a non-positive amount or a negative
            // fee.
            if (!NumberUtil.isFinite(amount) || amount <= 0 || !NumberUtil.isFinite(fee) || fee < 0 || !NumberUtil.isFinite(rate) || !NumberUtil.isFinite(toRate) || !NumberUtil.isFinite(toAmount)) { Toast.makeText(this,getString(R.string.invalid_amount),Toast.LENGTH_SHORT).show(); return; }
            AppDb.Account from = db.account(selectedAccountId); AppDb.Account to = db.account(selectedToAccountId);
            if (from == null) { Toast.makeText(this,getString(R.string.missing_account),Toast.LENGTH_SHORT).show(); return; }
            if (type != 2 && db.category(selectedCategoryId) == null) { Toast.makeText(this,getString(R.string.missing_category),Toast.LENGTH_SHORT).show(); return; }
            // While subcategories are enabled, a category that has children cannot be saved; the
            // user must pick a child.
            if (type != 2 && categoryHasChildren(selectedCategoryId)) { Toast.makeText(this,getString(R.string.choose_subcategory),Toast.LENGTH_SHORT).show(); return; }
            if (type != 2 && needsFromRate() && rate <= 0) { Toast.makeText(this,getString(R.string.required_rate),Toast.LENGTH_SHORT).show(); return; }
            if (type == 2) {
                if (to == null || from.id == to.id) { Toast.makeText(this,getString(R.string.different_accounts_required),Toast.LENGTH_SHORT).show(); return; }
                if (needsFromRate() && rate <= 0) { Toast.makeText(this,getString(R.string.required_out_rate),Toast.LENGTH_SHORT).show(); return; }
                // An incoming rate may be left unset if an incoming amount was typed in.
                if (needsToRate() && toRate <= 0 && toAmount <= 0) { Toast.makeText(this,getString(R.string.required_in_rate),Toast.LENGTH_SHORT).show(); return; }
            }
            // Computes the incoming amount only when none is set, so a typed value is kept.
            if (type == 2 && toAmount <= 0) recalcTransferIn();
            String fc = accountCurrency(selectedAccountId); String tc = accountCurrency(selectedToAccountId);
            // Only new entries update the stored currency rates, so the entered rates become the
            // defaults next time; editing an old entry leaves them unchanged.
            if (editing == null && needsFromRate() && rate > 0) db.updateCurrencyRate(fc, rate);
            if (editing == null && type == 2 && needsToRate() && toRate > 0) db.updateCurrencyRate(tc, toRate);
            AppDb.Tx tx = editing == null ? new AppDb.Tx() : editing;
            tx.type = type; tx.dateMillis = date.getTimeInMillis(); tx.amount = amount; tx.note = note.getText().toString(); tx.description = description.getText().toString();
            // Fields that do not apply to the type are zeroed: transfers store no category, and
            // income and expenses store no target account, fee or incoming amount. Main-currency
            // sides store a rate of 1.
            tx.accountId = selectedAccountId; tx.toAccountId = type==2?selectedToAccountId:0; tx.categoryId = type==2?0:selectedCategoryId; tx.favorite=favorite; tx.fees=type==2?fee:0; tx.rate=needsFromRate()?rate:1; tx.fromRate=needsFromRate()?rate:1; tx.toRate=needsToRate()?toRate:1; tx.toAmount=type==2?toAmount:0; tx.photoUri=photoUri;
            db.prepareTransaction(tx);
            // Only a new entry with a frequency becomes a recurring plan. For a plan dated now or
            // earlier the transaction is created at once; a plan with a future date is only
            // scheduled.
            boolean saveRecurring = !recurringFrequency.isEmpty() && editing == null;
            boolean historicRecurring = saveRecurring && tx.dateMillis <= System.currentTimeMillis();
            boolean materializeNow = !saveRecurring || historicRecurring;
            // Demande confirmation avant d'enregistrer un doublon possible.
            if (materializeNow && type!=2 && hasDuplicateForCurrentInput(tx) && !duplicateConfirmed) {
                AppUi.dialogBuilder(this)
                    .setTitle(getString(R.string.possible_duplicate))
                    .setMessage(getString(R.string.duplicate_message))
                    .setPositiveButton(getString(R.string.save),(di,w)->{duplicateConfirmed=true; save(cont);})
                    .setNegativeButton(getString(R.string.cancel),null)
                    .show();
                return;
            }
            if (saveRecurring) db.saveRecurringPlan(tx, recurringRule(tx, materializeNow), materializeNow); else db.saveTransaction(tx);
            // Last choices are stored only while that setting is on; a transfer updates only the
            // account.
            if ("true".equals(db.setting("input_use_last_choice", "false"))) {
                db.setSetting("last_account_id", String.valueOf(selectedAccountId));
                if (type == 0) db.setSetting("last_expense_category_id", String.valueOf(selectedCategoryId));
                if (type == 1) db.setSetting("last_income_category_id", String.valueOf(selectedCategoryId));
            }
            // Written only when a transaction was actually created, not for a future plan.
            if (materializeNow) db.setSetting("last_saved_tx_date", String.valueOf(tx.dateMillis));
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            // Continue-add keeps type, accounts, category, date and favorite but clears amounts
            // and text, and drops editing so the next save creates a new entry.
            if (cont) { editing=null; txId=0; amount=0; fee=0; rate=0; toRate=0; toAmount=0; duplicateConfirmed=false; note.setText(""); description.setText(""); amountField.setText(amountText()); } else finish();
        } catch (Exception e) { String detail = e.getMessage(); Toast.makeText(this, getString(R.string.error_prefix_colon) + (detail == null ? e.getClass().getSimpleName() : detail), Toast.LENGTH_LONG).show(); }
    }

    /**
     * The label joins the frequency text, the main-currency amount and the note when it is not
     * blank. anchorLastDay is true when the date is the month's last day, such as 30 April.
     * weekday is the Calendar constant, where 1 is Sunday.
     */
    private AppDb.RecurringRule recurringRule(AppDb.Tx tx, boolean materializeNow) {
        AppDb.RecurringRule r = new AppDb.RecurringRule();
        r.frequency = recurringFrequency;
        r.label = recurringLabel(recurringFrequency) + " · " + AppDb.money(tx.mainAmount) + (tx.note == null || tx.note.trim().isEmpty() ? "" : " · " + tx.note);
        r.anchorDay = date.get(java.util.Calendar.DAY_OF_MONTH);
        r.anchorLastDay = r.anchorDay == date.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        r.weekday = date.get(java.util.Calendar.DAY_OF_WEEK);
        // When the first occurrence was just created, the plan starts at the next date after it;
        // otherwise the plan's first run is the entry's own date.
        r.nextMillis = materializeNow ? db.nextRecurringMillis(date.getTimeInMillis(), recurringFrequency, r.anchorDay, r.anchorLastDay, r.weekday) : date.getTimeInMillis();
        r.enabled = true;
        return r;
    }

    /**
     * Null and unknown codes both give the monthly text. For "DAYS_" codes the rest is the count,
     * so "DAYS_10" passes "10"; for "WEEKDAY_" codes the rest is a day name.
     */
    private String recurringLabel(String f) {
        if (f == null) return getString(R.string.recurring_monthly);
        if (f.startsWith("DAYS_")) return getString(R.string.recurring_every_n_days, f.substring(5));
        if (f.startsWith("WEEKDAY_")) return getString(R.string.recurring_weekday_prefix) + " " + recurringWeekdayName(f.substring(8));
        if ("DAILY".equals(f)) return getString(R.string.recurring_daily);
        if ("WEEKLY".equals(f)) return getString(R.string.recurring_weekly);
        if ("WEEKS_2".equals(f)) return getString(R.string.recurring_every_2_weeks);
        if ("WEEKS_3".equals(f)) return getString(R.string.recurring_every_3_weeks);
        if ("LAST_DAY".equals(f)) return getString(R.string.recurring_last_day);
        if ("YEARLY".equals(f)) return getString(R.string.recurring_yearly);
        return getString(R.string.recurring_monthly);
    }

    /**
     * Accepts English or French day names in any letter case; any other value is returned as it
     * is.
     */
    private String recurringWeekdayName(String value) {
        if("SUNDAY".equalsIgnoreCase(value)||"Dimanche".equalsIgnoreCase(value)) return getString(R.string.sunday);
        if("MONDAY".equalsIgnoreCase(value)||"Lundi".equalsIgnoreCase(value)) return getString(R.string.monday);
        if("TUESDAY".equalsIgnoreCase(value)||"Mardi".equalsIgnoreCase(value)) return getString(R.string.tuesday);
        if("WEDNESDAY".equalsIgnoreCase(value)||"Mercredi".equalsIgnoreCase(value)) return getString(R.string.wednesday);
        if("THURSDAY".equalsIgnoreCase(value)||"Jeudi".equalsIgnoreCase(value)) return getString(R.string.thursday);
        if("FRIDAY".equalsIgnoreCase(value)||"Vendredi".equalsIgnoreCase(value)) return getString(R.string.friday);
        if("SATURDAY".equalsIgnoreCase(value)||"Samedi".equalsIgnoreCase(value)) return getString(R.string.saturday);
        return value;
    }

    /**
     * Deletes by txId after confirmation and closes the screen. Only the edit strip calls it, and
     * that strip exists only when txId is above 0.
     */
    private void confirmDelete() {
        AppUi.showConfirm(this, getString(R.string.confirm_delete_title), getString(R.string.delete_transaction_message), getString(R.string.delete), AppUi.RED, getString(R.string.confirm_warning_icon), () -> { db.deleteTransaction(txId); finish(); });
    }

    private TextView badge(String s,int fallback){return AppUi.badge(this,s,fallback);} 
    /**
     * The border takes the text color when the text is red or blue, and the standard line color
     * otherwise.
     */
    private Button button(String s,int fill,int text){Button b=AppUi.button(this,s,fill,text);b.setBackground(AppUi.strokeBg(fill,6,(text==AppUi.RED||text==AppUi.BLUE)?text:AppUi.LINE,1,this));return b;}
    private TextView text(String s,int sp,int color,boolean bold){return AppUi.text(this,s,sp,color,bold);}private int dp(int v){return AppUi.dp(this,v);}
}
