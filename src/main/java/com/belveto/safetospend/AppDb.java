/*
 * Wraps one SQLite file through SQLiteOpenHelper. The SCHEMA list creates every table with CREATE
 * TABLE IF NOT EXISTS both on create and on each upgrade, and a new database is seeded with
 * currencies, account groups, accounts and categories from string resources. Rows are soft-deleted
 * with deleted=1, and most queries filter on deleted=0. Transactions pass through
 * prepareTransaction, which fills in currencies, rates and main-currency amounts, before
 * saveTransaction writes them; recurring rules and CSV import reuse that pair, while the report
 * and chart queries sum the stored main_amount. The decimals setting lives in a static field that
 * money() reads, set by the constructor and by setSetting.
 */
package com.belveto.safetospend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** The app's SQLite database: schema, first-run data, ledger queries and the import helpers BackupCodec uses. */
final class AppDb extends SQLiteOpenHelper {
    /**
     * onUpgrade only runs ensureImportSchema, so raising this creates missing tables but never
     * alters the columns of existing ones.
     */
    static final int VERSION = 118;
    /**
     * Ends with ", " so the next column definition can follow it directly.
     */
    private static final String ID = "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /**
     * Every table a full backup copies (BackupCodec.NATIVE_TABLES). Each entry follows
     * "CREATE TABLE IF NOT EXISTS", so onCreate and ensureImportSchema share it.
     */
    private static final String[] SCHEMA = {
            "currencies(code TEXT PRIMARY KEY, name TEXT, symbol TEXT, decimals INTEGER DEFAULT 2, unit_position TEXT DEFAULT 'RIGHT', enabled INTEGER DEFAULT 0, default_rate REAL DEFAULT 1, icon TEXT, custom INTEGER DEFAULT 0)",
            "account_groups(" + ID + "name TEXT, type TEXT, icon TEXT, sort_order INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "accounts(" + ID + "group_id INTEGER DEFAULT 0, name TEXT, kind TEXT, currency TEXT, exchange_rate REAL DEFAULT 1, opening REAL DEFAULT 0, hidden INTEGER DEFAULT 0, color INTEGER DEFAULT 0, icon TEXT, credit_limit REAL DEFAULT 0, deleted INTEGER DEFAULT 0,"
                    + " currency_tracking_started_millis INTEGER DEFAULT 0, currency_tracking_start_currency TEXT, currency_tracking_start_tx_id INTEGER DEFAULT 0)",
            "account_currency_changes(" + ID + "account_id INTEGER, effective_millis INTEGER DEFAULT 0, old_currency TEXT, new_currency TEXT, conversion_rate REAL DEFAULT 1, keep_numeric INTEGER DEFAULT 0, transaction_id_cutoff INTEGER DEFAULT 0)",
            "categories(" + ID + "name TEXT, type INTEGER DEFAULT 0, parent_id INTEGER DEFAULT 0, color INTEGER DEFAULT 0, icon TEXT, hidden INTEGER DEFAULT 0, sort_order INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "transactions(" + ID + "type INTEGER DEFAULT 0, date_millis INTEGER DEFAULT 0, amount REAL DEFAULT 0, category_id INTEGER DEFAULT 0, account_id INTEGER DEFAULT 0, to_account_id INTEGER DEFAULT 0, note TEXT, description TEXT, photo_uri TEXT,"
                    + " favorite INTEGER DEFAULT 0, recurring_id INTEGER DEFAULT 0, fees REAL DEFAULT 0, rate REAL DEFAULT 1, currency TEXT, to_currency TEXT, main_amount REAL DEFAULT 0, to_amount REAL DEFAULT 0, from_rate REAL DEFAULT 1, to_rate REAL DEFAULT 1,"
                    + " fees_main_amount REAL DEFAULT 0, source_currency_modern INTEGER DEFAULT 0, source_currency_change_id INTEGER DEFAULT 0, target_currency_modern INTEGER DEFAULT 0, target_currency_change_id INTEGER DEFAULT 0,"
                    + " parent_transfer_id INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "transaction_attachments(" + ID + "transaction_id INTEGER, uri TEXT)",
            "budgets(" + ID + "category_id INTEGER, amount REAL DEFAULT 0, period TEXT DEFAULT 'MONTH', start_millis INTEGER DEFAULT 0, currency TEXT)",
            "budget_default_history(" + ID + "category_id INTEGER, amount REAL DEFAULT 0, effective_millis INTEGER DEFAULT 0)",
            "budget_months(" + ID + "category_id INTEGER, month_millis INTEGER DEFAULT 0, period TEXT DEFAULT 'MONTH', amount REAL DEFAULT 0, currency TEXT)",
            "notes(" + ID + "date_millis INTEGER DEFAULT 0, title TEXT, body TEXT)",
            "favorite_templates(" + ID + "type INTEGER DEFAULT 0, account_id INTEGER DEFAULT 0, to_account_id INTEGER DEFAULT 0, category_id INTEGER DEFAULT 0, source_tx_id INTEGER DEFAULT 0, amount REAL DEFAULT 0, currency TEXT,"
                    + " from_rate REAL DEFAULT 1, rate REAL DEFAULT 1, main_amount REAL DEFAULT 0, to_currency TEXT, to_rate REAL DEFAULT 1, to_amount REAL DEFAULT 0, fees REAL DEFAULT 0, fees_main_amount REAL DEFAULT 0, note TEXT, description TEXT)",
            "settings(key TEXT PRIMARY KEY, value TEXT)",
            "security_settings(key TEXT PRIMARY KEY, value TEXT)",
            "backup_history(" + ID + "action TEXT, uri TEXT, bytes INTEGER DEFAULT 0, created_millis INTEGER DEFAULT 0)",
            "recurring_rules(" + ID + "template_tx_id INTEGER DEFAULT 0, label TEXT, frequency TEXT, next_millis INTEGER DEFAULT 0, enabled INTEGER DEFAULT 0, template_initialized INTEGER DEFAULT 0, template_type INTEGER DEFAULT 0,"
                    + " template_amount REAL DEFAULT 0, template_category_id INTEGER DEFAULT 0, template_account_id INTEGER DEFAULT 0, template_to_account_id INTEGER DEFAULT 0, template_note TEXT, template_description TEXT,"
                    + " template_fees REAL DEFAULT 0, anchor_day INTEGER DEFAULT 0, anchor_last_day INTEGER DEFAULT 0, weekday INTEGER DEFAULT 0)"
    };
    /** Flag and parent-id columns that normalizeAfterImportInTransaction turns from NULL into 0. */
    private static final String[] ZERO_WHEN_NULL = {"account_groups.deleted", "accounts.hidden", "accounts.deleted", "categories.parent_id",
            "categories.hidden", "categories.deleted", "transactions.category_id", "transactions.to_account_id", "transactions.favorite",
            "transactions.recurring_id", "transactions.parent_transfer_id", "transactions.source_currency_modern",
            "transactions.target_currency_modern", "transactions.deleted", "currencies.custom", "account_currency_changes.keep_numeric",
            "recurring_rules.enabled", "recurring_rules.template_initialized", "recurring_rules.anchor_last_day"};
    /**
     * Index i matches the Calendar weekday i + 1, because Calendar.SUNDAY is 1. Example: MONDAY
     * and LUNDI sit at index 1 and give 2.
     */
    private static final String[] WEEKDAYS_EN = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    private static final String[] WEEKDAYS_FR = {"DIMANCHE", "LUNDI", "MARDI", "MERCREDI", "JEUDI", "VENDREDI", "SAMEDI"};
    /**
     * The LEFT JOIN keeps accounts whose group is missing and exposes g.sort_order for ordering. A
     * NULL name reads as empty and a NULL currency as MAIN. The query ends in a WHERE clause so
     * callers append " AND …" conditions.
     */
    private static final String ACCOUNT_SQL = "SELECT a.id,a.group_id,COALESCE(a.name,''),COALESCE(a.currency,'MAIN') FROM accounts a LEFT JOIN account_groups g ON g.id=a.group_id WHERE a.deleted=0";
    /**
     * Callers append " AND …" conditions and their own ORDER BY.
     */
    private static final String CATEGORY_SQL = "SELECT id,COALESCE(name,''),type,parent_id FROM categories WHERE deleted=0";
    /**
     * Column positions match ACCOUNT_SQL's select list: id, group_id, name, currency.
     */
    private static final Function<Cursor, Account> ACCOUNT = c -> new Account(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3));
    /**
     * Column positions match CATEGORY_SQL: id, name, type, parent_id.
     */
    private static final Function<Cursor, Category> CATEGORY = c -> new Category(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3));

    /** The `decimals` setting, kept static so money() needs no instance. */
    private static int decimals = 0;
    /**
     * Used for string resources while seeding and by localizedText.
     */
    private final Context context;
    /**
     * Set by importRows and read once by consumeImportRowReport.
     */
    private String importRowReport = "";

    static final class Account {
        final long id, groupId; final String name, currency;
        Account(long id, long groupId, String name, String currency) { this.id = id; this.groupId = groupId; this.name = name; this.currency = currency; }
    }
    static final class AccountGroup {
        final long id; final String name;
        AccountGroup(long id, String name) { this.id = id; this.name = name; }
    }
    static final class Category {
        final long id, parentId; final String name; final int type;
        Category(long id, String name, int type, long parentId) { this.id = id; this.name = name; this.type = type; this.parentId = parentId; }
    }
    /** One transaction row; type 0 expense, 1 income, 2 transfer. */
    static final class Tx {
        long id, dateMillis, categoryId, accountId, toAccountId, recurringId; int type; boolean favorite;
        /**
         * After prepareTransaction, mainAmount and feesMainAmount are amount and fees multiplied
         * by fromRate.
         */
        double amount, fees, rate, fromRate, toRate, toAmount, mainAmount, feesMainAmount;
        String note, description, photoUri, currency, toCurrency;
    }
    static final class RecurringRule {
        /**
         * frequency is the code nextRecurringMillis reads; weekday uses Calendar numbering, 1 for
         * Sunday to 7 for Saturday.
         */
        String frequency, label; int anchorDay, weekday; boolean anchorLastDay, enabled; long nextMillis;
        /** Read back by materializeDueRecurringTransactions only. */
        long id, templateTxId; Tx template;
    }
    /**
     * A not-yet-saved expense whose amount is added as-is to the report's main-amount total when
     * its date falls inside the period.
     */
    static final class PendingExpense {
        final long categoryId, dateMillis; final double amount;
        PendingExpense(long categoryId, double amount, long dateMillis) { this.categoryId = categoryId; this.amount = amount; this.dateMillis = dateMillis; }
    }
    /**
     * start is inclusive and end exclusive, both at local midnight; monthTarget and currentFull
     * are main-currency sums.
     */
    static final class SafeReport { double monthTarget, currentFull; long start, end; int remainingDays, totalDays; }
    /**
     * secondary is empty and dual is false when the series has only one type.
     */
    static final class MonthlySeries { float[] primary; float[] secondary; String[] labels; boolean dual; }

    AppDb(Context context) {
        // Every instance opens the same file, "safe_to_spend.db".
        super(context, "safe_to_spend.db", null, VERSION);
        // Without localized collators Android adds no android_metadata table, which a full backup
        // would otherwise copy into a file that already has one.
        setOpenParams(new SQLiteDatabase.OpenParams.Builder().addOpenFlags(SQLiteDatabase.NO_LOCALIZED_COLLATORS).build());
        this.context = context;
        // Reading a setting opens the database, so the first construction runs onCreate and the
        // seeding. A negative or unparsable value gives 0 decimals.
        decimals = Math.max(0, parseInt(setting("decimals", "0"), 0));
    }

    /**
     * Tables must exist before seed inserts into them.
     */
    @Override public void onCreate(SQLiteDatabase db) { ensureImportSchema(db); seed(db); }
    /**
     * Only adds missing tables, whatever the old version was.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { ensureImportSchema(db); }

    /**
     * Static and given the database, so it works on any open SQLiteDatabase; tables that already
     * exist are left as they are.
     */
    static void ensureImportSchema(SQLiteDatabase db) { for (String table : SCHEMA) db.execSQL("CREATE TABLE IF NOT EXISTS " + table); }

    // ---------------- first-run data ----------------

    private void seed(SQLiteDatabase db) {
        // The resource value is sanitized into an upper-case alphanumeric code before it becomes
        // the primary currency.
        String main = safeCurrencyCode(context.getString(R.string.seed_app_currency));
        putSetting(db, "primary_currency_code", main);
        seedCurrency(db, main, R.string.seed_currency_mru, 1);
        // This fixed code is enabled with default rate 0.1, so by currencyDefaultRate one unit
        // counts as 0.1 main units.
        seedCurrency(db, "MRO", R.string.seed_currency_mro, 0.1);
        // The group sort orders 0, 1 and 2 fix the order in which accounts() lists their accounts.
        long cash = seedGroup(db, R.string.seed_group_cash, "ASSET", "CS", 0), bank = seedGroup(db, R.string.seed_group_bank, "ASSET", "BK", 1);
        long card = seedGroup(db, R.string.seed_group_credit_card, "LIABILITY", "CR", 2);
        seedAccount(db, cash, R.string.seed_account_cash, "ASSET", "CS", main);
        seedAccount(db, bank, R.string.seed_account_bank_primary, "ASSET", "BK", main);
        seedAccount(db, bank, R.string.seed_account_bank_secondary, "ASSET", "BK", main);
        // The card account has kind CREDIT inside the LIABILITY group.
        seedAccount(db, card, R.string.seed_account_visa, "CREDIT", "CR", main);
        // Each row is a root followed by its children; the icon applies to the whole row.
        seedCategories(db, 0, 0xFFD65A50, new String[]{"FD", "TR", "HM", "MD", "ED", "CL", "EN", "FM", "BK", "OT"}, new int[][]{
                {R.string.seed_category_food, R.string.seed_category_breakfast, R.string.seed_category_lunch, R.string.seed_category_dinner},
                {R.string.seed_category_transport, R.string.seed_category_taxi, R.string.seed_category_fuel},
                {R.string.seed_category_home, R.string.seed_category_electronics, R.string.seed_category_products},
                {R.string.seed_category_health, R.string.seed_category_pharmacy, R.string.seed_category_consultation},
                {R.string.seed_category_education, R.string.seed_category_books, R.string.seed_category_courses},
                {R.string.seed_category_clothing, R.string.seed_category_shoes},
                {R.string.seed_category_social_life, R.string.seed_category_outings, R.string.seed_category_gift},
                {R.string.seed_category_family}, {R.string.seed_category_fees}, {R.string.seed_category_other}});
        // Type 1 marks these rows as income categories.
        seedCategories(db, 1, 0xFF2F7ED8, new String[]{"SL", "WK", "GF", "SP", "OT"}, new int[][]{
                {R.string.seed_category_salary, R.string.seed_category_fixed_salary, R.string.seed_category_overtime, R.string.seed_category_bonus, R.string.seed_category_annual_bonus},
                {R.string.seed_category_freelance, R.string.seed_category_project},
                {R.string.seed_category_allowance}, {R.string.seed_category_family_support}, {R.string.seed_category_other_income}});
    }

    private void seedCurrency(SQLiteDatabase db, String code, int nameRes, double rate) {
        ContentValues v = new ContentValues();
        v.put("code", code); v.put("name", context.getString(nameRes)); v.put("symbol", code); v.put("decimals", 2); v.put("unit_position", "RIGHT");
        v.put("enabled", 1); v.put("default_rate", rate); v.put("icon", code); v.put("custom", 0);
        // insertOrThrow throws instead of returning -1, so a failed insert aborts onCreate.
        db.insertOrThrow("currencies", null, v);
    }

    private long seedGroup(SQLiteDatabase db, int nameRes, String type, String icon, int order) {
        ContentValues v = new ContentValues();
        v.put("name", context.getString(nameRes)); v.put("type", type); v.put("icon", icon); v.put("sort_order", order);
        // The returned row id becomes the group_id of the seeded accounts.
        return db.insertOrThrow("account_groups", null, v);
    }

    private void seedAccount(SQLiteDatabase db, long groupId, int nameRes, String kind, String icon, String currency) {
        ContentValues v = new ContentValues();
        v.put("group_id", groupId); v.put("name", context.getString(nameRes)); v.put("kind", kind); v.put("currency", currency);
        // Every seeded account gets the same color and a zero credit limit.
        v.put("exchange_rate", 1); v.put("opening", 0); v.put("color", 0xFF005F40); v.put("icon", icon); v.put("credit_limit", 0);
        db.insertOrThrow("accounts", null, v);
    }

    private void seedCategories(SQLiteDatabase db, int type, int color, String[] icons, int[][] rows) {
        for (int r = 0; r < rows.length; r++) {
            // Reset for each row, so the row's first entry is inserted with parent_id 0 as a root.
            long parent = 0;
            for (int i = 0; i < rows[r].length; i++) {
                ContentValues v = new ContentValues();
                v.put("name", context.getString(rows[r][i])); v.put("type", type); v.put("parent_id", parent); v.put("color", color);
                // Roots are ordered by their row index and children by their place within the row.
                // Example: the food root gets 0 and its three children 0, 1 and 2; the transport
                // root gets 1 and its first child 0.
                v.put("icon", icons[r]); v.put("sort_order", i == 0 ? r : i - 1);
                long id = db.insertOrThrow("categories", null, v);
                // Only the root's id is kept, so every later entry in the row points at that root.
                if (i == 0) parent = id;
            }
        }
    }

    // ---------------- settings and currencies ----------------

    String setting(String key, String def) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key})) {
            // A missing row or a NULL value both return def.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : def;
        }
    }

    void setSetting(String key, String value) {
        putSetting(getWritableDatabase(), key, value);
        // Keeps money() in step with the stored value immediately; negative or unparsable values
        // become 0.
        if ("decimals".equals(key)) decimals = Math.max(0, parseInt(value, 0));
    }

    private static void putSetting(SQLiteDatabase db, String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key); v.put("value", value);
        // key is the primary key, so CONFLICT_REPLACE overwrites any earlier value for it.
        db.insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Example: "action.delete" reads the setting "icon.action.delete".
     */
    String iconSetting(String key, String def) { return setting("icon." + key, def); }
    String localizedText(int resId) { return context.getString(resId); }

    static String safeCurrencyCode(String s) {
        if (s == null) return "";
        // Example: " usd-1 " becomes "USD1"; null becomes "".
        return s.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * "MAIN" when the primary currency was never stored.
     */
    String primaryCurrencyCode() { return setting("primary_currency_code", "MAIN"); }
    /**
     * Both the literal "MAIN" and the stored primary code count as the main currency.
     */
    boolean isMainCurrency(String c) { return "MAIN".equals(c) || primaryCurrencyCode().equals(c); }

    /** Value of one unit in the main currency; 1 when unknown or not positive. */
    double currencyDefaultRate(String code) {
        // number() returns 0 when no row matches, so an unknown code falls through to the rate 1.
        double r = number("SELECT default_rate FROM currencies WHERE code=?", safeCurrencyCode(code));
        return r > 0 && NumberUtil.isFinite(r) ? r : 1;
    }

    void updateCurrencyRate(String code, double rate) {
        String c = safeCurrencyCode(code);
        ContentValues v = new ContentValues();
        v.put("default_rate", rate);
        // Updating first keeps an existing row's other columns; only when no row changed is a new
        // one inserted.
        if (getWritableDatabase().update("currencies", v, "code=?", new String[]{c}) > 0) return;
        // A code met here for the first time is stored as an enabled custom currency named by its
        // own code.
        v.put("code", c); v.put("name", c); v.put("symbol", c); v.put("decimals", 2); v.put("unit_position", "RIGHT"); v.put("enabled", 1); v.put("icon", c); v.put("custom", 1);
        getWritableDatabase().insertOrThrow("currencies", null, v);
    }

    /** Rate to the main currency: 1 for the main currency, else its stored default. */
    private double rateOf(String code) { return isMainCurrency(code) ? 1 : currencyDefaultRate(code); }

    static String money(double v) {
        // Formats with French conventions: comma decimal separator and grouped thousands. Example:
        // with decimals 2, 1234.5 becomes "1 234,50".
        NumberFormat f = NumberFormat.getNumberInstance(Locale.FRANCE);
        f.setGroupingUsed(true); f.setMinimumFractionDigits(decimals); f.setMaximumFractionDigits(decimals);
        return f.format(v);
    }

    static String formatCurrency(double v, String code) {
        // A null, blank or MAIN code gives the number alone; any other code is appended after a
        // space.
        return code == null || code.trim().isEmpty() || "MAIN".equals(code) ? money(v) : money(v) + " " + code;
    }

    static long millis(int year, int month1to12, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0 and nothing carries
        // over from the current time.
        c.clear();
        // Calendar months are 0-based, so month1to12 3 becomes Calendar month 2, March.
        c.set(year, month1to12 - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    static long monthStart(long millis) {
        // Local midnight on the first day of the month holding millis.
        Calendar c = dayStart(calendar(millis));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    // ---------------- accounts and categories ----------------

    Account account(long id) { return first(ACCOUNT, ACCOUNT_SQL + " AND a.id=?", args(id)); }
    /**
     * accounts() leaves out hidden accounts; allAccounts() keeps them. Both leave out deleted
     * ones.
     */
    List<Account> accounts() { return list(ACCOUNT, ACCOUNT_SQL + " AND a.hidden=0 ORDER BY COALESCE(g.sort_order,0),a.id"); }
    List<Account> allAccounts() { return list(ACCOUNT, ACCOUNT_SQL + " ORDER BY COALESCE(g.sort_order,0),a.id"); }
    List<AccountGroup> accountGroups() {
        // Groups are ordered by sort_order, then by id.
        return list(c -> new AccountGroup(c.getLong(0), c.getString(1)), "SELECT id,COALESCE(name,'') FROM account_groups WHERE deleted=0 ORDER BY sort_order,id");
    }

    /** Opening + income − expenses − (transfers out + fees) + transfers in. */
    double accountBalance(long id) {
        // Example: opening 100, income 50, expense 20, a transfer out of 30 with fee 2 and a
        // transfer in of 10 give 100 + 50 − 20 − 32 + 10 = 108. Each term is COALESCEd, so an
        // account with no transactions returns its opening balance.
        return number("SELECT COALESCE((SELECT opening FROM accounts WHERE id=?),0)"
                + " + COALESCE((SELECT SUM(CASE type WHEN 1 THEN amount WHEN 0 THEN -amount ELSE -(amount+COALESCE(fees,0)) END) FROM transactions WHERE deleted=0 AND account_id=?),0)"
                + " + COALESCE((SELECT SUM(to_amount) FROM transactions WHERE deleted=0 AND type=2 AND to_account_id=?),0)", args(id, id, id));
    }

    /**
     * Finds deleted=0 rows only, including hidden ones.
     */
    Category category(long id) { return first(CATEGORY, CATEGORY_SQL + " AND id=?", args(id)); }
    /**
     * Every live category of the type, roots and children together, hidden ones included.
     */
    List<Category> categories(int type) { return list(CATEGORY, CATEGORY_SQL + " AND type=? ORDER BY sort_order,id", args(type)); }
    /**
     * A NULL parent_id also counts as a root.
     */
    List<Category> rootCategories(int type) { return list(CATEGORY, CATEGORY_SQL + " AND hidden=0 AND type=? AND COALESCE(parent_id,0)=0 ORDER BY sort_order,id", args(type)); }
    List<Category> visibleChildCategories(long parentId) { return list(CATEGORY, CATEGORY_SQL + " AND hidden=0 AND parent_id=? ORDER BY sort_order,id", args(parentId)); }
    /**
     * Missing settings count as enabled; any value other than "true" disables subcategories.
     */
    boolean subcategoriesEnabled(int type) { return "true".equals(setting("subcategories_enabled_" + type, "true")); }

    /**
     * With subcategories on and at least one visible child, picking a root selects its first child
     * by sort order; otherwise the root itself.
     */
    long selectableCategoryForRoot(Category root) {
        if (subcategoriesEnabled(root.type)) {
            List<Category> children = visibleChildCategories(root.id);
            if (!children.isEmpty()) return children.get(0).id;
        }
        return root.id;
    }

    /** With subcategories off, a child is shown as its root. */
    Category displayCategoryFor(Category c) {
        // A null category, a root, or any category while subcategories are on is returned
        // unchanged.
        if (c == null || c.parentId <= 0 || subcategoriesEnabled(c.type)) return c;
        Category root = category(c.parentId);
        // Falls back to the child itself when its root is deleted or missing.
        return root == null ? c : root;
    }

    // ---------------- transactions ----------------

    Tx getTransaction(long id) { return first(AppDb::readTx, "SELECT * FROM transactions WHERE id=? AND deleted=0", args(id)); }

    /**
     * Fills currencies from the accounts, missing rates from the currency defaults and the main
     * amounts from the source rate; a transfer without an incoming amount gets mainAmount ÷ toRate.
     */
    void prepareTransaction(Tx tx) {
        // The destination account is looked up only for transfers, type 2.
        Account from = account(tx.accountId), to = tx.type == 2 ? account(tx.toAccountId) : null;
        // The stored account's currency replaces whatever currency the transaction carried.
        if (from != null) tx.currency = from.currency;
        if (tx.currency == null || tx.currency.isEmpty()) tx.currency = "MAIN";
        // Non-transfers get the source currency as their destination currency.
        tx.toCurrency = to != null ? to.currency : tx.currency;
        // Signs are dropped here; direction comes from the type alone.
        tx.amount = Math.abs(tx.amount); tx.fees = Math.abs(tx.fees); tx.toAmount = Math.abs(tx.toAmount);
        // Fallback chain: fromRate, then rate, then the currency's stored rate, which is 1 for the
        // main currency.
        if (tx.fromRate <= 0) tx.fromRate = tx.rate > 0 ? tx.rate : rateOf(tx.currency);
        if (tx.rate <= 0) tx.rate = tx.fromRate;
        if (tx.toRate <= 0) tx.toRate = rateOf(tx.toCurrency);
        // Example: amount 50 at fromRate 0.1 gives mainAmount 5; for a transfer with no incoming
        // amount and toRate 1, toAmount also becomes 5.
        tx.mainAmount = tx.amount * tx.fromRate;
        tx.feesMainAmount = tx.fees * tx.fromRate;
        if (tx.type == 2 && tx.toAmount <= 0) tx.toAmount = tx.mainAmount / tx.toRate;
    }

    /** Inserts (setting tx.id) or updates by id. */
    void saveTransaction(Tx tx) {
        ContentValues v = new ContentValues();
        v.put("type", tx.type); v.put("date_millis", tx.dateMillis); v.put("amount", tx.amount); v.put("category_id", tx.categoryId);
        v.put("account_id", tx.accountId); v.put("to_account_id", tx.toAccountId); v.put("note", tx.note); v.put("description", tx.description);
        v.put("photo_uri", tx.photoUri); v.put("favorite", tx.favorite ? 1 : 0); v.put("recurring_id", tx.recurringId); v.put("fees", tx.fees);
        v.put("rate", tx.rate); v.put("currency", tx.currency); v.put("to_currency", tx.toCurrency); v.put("main_amount", tx.mainAmount);
        v.put("to_amount", tx.toAmount); v.put("from_rate", tx.fromRate); v.put("to_rate", tx.toRate); v.put("fees_main_amount", tx.feesMainAmount);
        // source_currency_modern is always 1; target_currency_modern is 1 only for transfers.
        v.put("source_currency_modern", 1); v.put("target_currency_modern", tx.type == 2 ? 1 : 0);
        // A positive id means update in place; otherwise insert and keep the new row id on tx.
        if (tx.id > 0) getWritableDatabase().update("transactions", v, "id=?", args(tx.id));
        else tx.id = getWritableDatabase().insertOrThrow("transactions", null, v);
    }

    void deleteTransaction(long id) {
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        // A soft delete: the row stays and the deleted=0 filters hide it.
        getWritableDatabase().update("transactions", v, "id=?", args(id));
    }

    /** Another live row with the same type, account, category and amount on the same local day. */
    boolean hasPossibleDuplicate(Tx tx, long excludeId) {
        // The window runs from local midnight of the transaction's day to the next midnight,
        // exclusive.
        Calendar day = dayStart(calendar(tx.dateMillis));
        long start = day.getTimeInMillis();
        day.add(Calendar.DATE, 1);
        // Amounts within 0.0001 of each other count as equal, which absorbs floating-point noise.
        return number("SELECT COUNT(*) FROM transactions WHERE deleted=0 AND id<>? AND type=? AND account_id=? AND category_id=?"
                + " AND ABS(amount-?)<0.0001 AND date_millis>=? AND date_millis<?",
                args(excludeId, tx.type, tx.accountId, tx.categoryId, tx.amount, start, day.getTimeInMillis())) > 0;
    }

    private static Tx readTx(Cursor c) {
        Tx t = new Tx();
        t.id = lng(c, "id"); t.type = (int) lng(c, "type"); t.dateMillis = lng(c, "date_millis"); t.amount = dbl(c, "amount");
        t.categoryId = lng(c, "category_id"); t.accountId = lng(c, "account_id"); t.toAccountId = lng(c, "to_account_id");
        t.note = str(c, "note"); t.description = str(c, "description"); t.photoUri = str(c, "photo_uri"); t.favorite = lng(c, "favorite") != 0;
        t.recurringId = lng(c, "recurring_id"); t.fees = dbl(c, "fees"); t.rate = dbl(c, "rate"); t.currency = str(c, "currency");
        t.toCurrency = str(c, "to_currency"); t.mainAmount = dbl(c, "main_amount"); t.toAmount = dbl(c, "to_amount");
        t.fromRate = dbl(c, "from_rate"); t.toRate = dbl(c, "to_rate"); t.feesMainAmount = dbl(c, "fees_main_amount");
        return t;
    }

    // ---------------- recurring plans ----------------

    /**
     * The next time strictly after `millis`, at the same time of day. Unknown frequencies are
     * monthly; a WEEKDAY_ name that is not English or French falls back to `weekday`.
     */
    long nextRecurringMillis(long millis, String freq, int anchorDay, boolean anchorLastDay, int weekday) {
        // A null frequency becomes "" and so falls through to the monthly case.
        String f = freq == null ? "" : freq.trim().toUpperCase(Locale.ROOT);
        Calendar c = calendar(millis);
        if (f.startsWith("WEEKDAY_")) {
            int target = weekday;
            // substring(8) is the text after "WEEKDAY_". A name matched in either language
            // replaces weekday. Example: "WEEKDAY_LUNDI" gives target 2.
            for (int i = 0; i < 7; i++) if (WEEKDAYS_EN[i].equals(f.substring(8)) || WEEKDAYS_FR[i].equals(f.substring(8))) target = i + 1;
            // If no name matched and weekday is outside 1–7, control falls through to the
            // day-count checks, and since the code is none of those it ends up monthly.
            if (target >= Calendar.SUNDAY && target <= Calendar.SATURDAY) {
                // do-while adds at least one day, so starting on the target weekday gives the same
                // weekday a week later.
                do c.add(Calendar.DATE, 1); while (c.get(Calendar.DAY_OF_WEEK) != target);
                return c.getTimeInMillis();
            }
        }
        // "DAYS_n" gives n days. A non-numeric or non-positive n gives 0 and falls through to the
        // yearly and monthly cases.
        int days = "DAILY".equals(f) ? 1 : "WEEKLY".equals(f) ? 7 : "WEEKS_2".equals(f) ? 14 : "WEEKS_3".equals(f) ? 21
                : f.startsWith("DAYS_") ? parseInt(f.substring(5), 0) : 0;
        if (days > 0) { c.add(Calendar.DATE, days); return c.getTimeInMillis(); }
        if ("YEARLY".equals(f)) { c.add(Calendar.YEAR, 1); return c.getTimeInMillis(); }
        boolean last = anchorLastDay || "LAST_DAY".equals(f) || "LAST_DAY_OF_MONTH".equals(f);
        // Without a stored anchor day, the day of month of millis is used.
        int anchor = anchorDay > 0 ? anchorDay : c.get(Calendar.DAY_OF_MONTH);
        // This month's occurrence when it is still ahead, else next month's.
        for (int i = 0; ; i++) {
            Calendar k = (Calendar) c.clone();
            // Setting day 1 before adding months keeps the addition from spilling into the
            // following month. The day is then clamped to the month's length.
            k.set(Calendar.DAY_OF_MONTH, 1);
            k.add(Calendar.MONTH, i);
            int max = k.getActualMaximum(Calendar.DAY_OF_MONTH);
            k.set(Calendar.DAY_OF_MONTH, last ? max : Math.min(anchor, max));
            // Ends by i = 1 at the latest, since next month's date is always later. Example:
            // anchor 31 from the 31st of a month with 28 days next gives the 28th of that month.
            if (k.getTimeInMillis() > millis) return k.getTimeInMillis();
        }
    }

    /** Stores the rule with tx as its template; with materializeNow, tx is saved as the first occurrence. */
    void saveRecurringPlan(Tx tx, RecurringRule rule, boolean materializeNow) {
        SQLiteDatabase db = getWritableDatabase();
        // The rule and its first occurrence commit together or not at all.
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("label", rule.label); v.put("frequency", rule.frequency); v.put("next_millis", rule.nextMillis); v.put("enabled", rule.enabled ? 1 : 0);
            v.put("template_initialized", 1); v.put("template_type", tx.type); v.put("template_amount", tx.amount);
            v.put("template_category_id", tx.categoryId); v.put("template_account_id", tx.accountId); v.put("template_to_account_id", tx.toAccountId);
            v.put("template_note", tx.note); v.put("template_description", tx.description); v.put("template_fees", tx.fees);
            v.put("anchor_day", rule.anchorDay); v.put("anchor_last_day", rule.anchorLastDay ? 1 : 0); v.put("weekday", rule.weekday);
            long ruleId = db.insertOrThrow("recurring_rules", null, v);
            if (materializeNow) {
                // The occurrence is linked to the rule before saving, and template_tx_id is
                // written after, because tx.id exists only once saveTransaction has inserted it.
                tx.recurringId = ruleId;
                saveTransaction(tx);
                ContentValues u = new ContentValues();
                u.put("template_tx_id", tx.id);
                db.update("recurring_rules", u, "id=?", args(ruleId));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes one transaction per due date of every enabled rule, advances next_millis past now, and returns how many it wrote. */
    int materializeDueRecurringTransactions(long now) {
        SQLiteDatabase db = getWritableDatabase();
        int written = 0;
        db.beginTransaction();
        try {
            // Read fully first: the loop below updates the rows the query selects.
            for (RecurringRule r : list(AppDb::readRule, "SELECT * FROM recurring_rules WHERE enabled=1 AND next_millis>0 AND next_millis<=?", args(now))) {
                // The template comes from the rule's own template columns when they are
                // initialized, else from the transaction stored as template_tx_id. A rule with
                // neither is skipped and its next_millis stays as it is.
                Tx t = r.template != null ? r.template : r.templateTxId > 0 ? first(AppDb::readTx, "SELECT * FROM transactions WHERE id=?", args(r.templateTxId)) : null;
                if (t == null) continue;
                long next = r.nextMillis;
                while (next <= now) {
                    // Resetting id to 0 makes every saveTransaction an insert. The same Tx is
                    // reused, so rates filled by the first prepareTransaction stay for later
                    // occurrences.
                    t.id = 0; t.dateMillis = next; t.recurringId = r.id;
                    prepareTransaction(t);
                    saveTransaction(t);
                    written++;
                    // Catches up on every missed date. Example: a daily rule due two and a half
                    // days before now writes three rows, and next ends up half a day ahead.
                    next = nextRecurringMillis(next, r.frequency, r.anchorDay, r.anchorLastDay, r.weekday);
                }
                ContentValues v = new ContentValues();
                v.put("next_millis", next);
                // The stored next_millis is always later than now after this.
                db.update("recurring_rules", v, "id=?", args(r.id));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return written;
    }

    private static RecurringRule readRule(Cursor c) {
        RecurringRule r = new RecurringRule();
        r.id = lng(c, "id"); r.templateTxId = lng(c, "template_tx_id"); r.frequency = str(c, "frequency"); r.label = str(c, "label");
        // enabled and anchor_last_day are true only for the exact value 1.
        r.nextMillis = lng(c, "next_millis"); r.enabled = lng(c, "enabled") == 1; r.anchorDay = (int) lng(c, "anchor_day");
        r.anchorLastDay = lng(c, "anchor_last_day") == 1; r.weekday = (int) lng(c, "weekday");
        // Only template_initialized=1 builds a template. Its date, rates and currencies stay unset
        // here and are filled per occurrence.
        if (lng(c, "template_initialized") == 1) {
            Tx t = r.template = new Tx();
            t.type = (int) lng(c, "template_type"); t.amount = dbl(c, "template_amount"); t.categoryId = lng(c, "template_category_id");
            t.accountId = lng(c, "template_account_id"); t.toAccountId = lng(c, "template_to_account_id");
            t.note = str(c, "template_note"); t.description = str(c, "template_description"); t.fees = dbl(c, "template_fees");
        }
        return r;
    }

    // ---------------- reports and charts ----------------

    /**
     * The period is the month holding `date`, starting on the `month_start_day` setting. The target
     * sums each expense root's month budget (else its latest default budget), in the main currency.
     */
    SafeReport safeReportWithPendingExpenses(Calendar date, List<PendingExpense> pending, long excludeTxId) {
        // Clamped to 1–31, with 1 when unset or unparsable.
        int startDay = Math.max(1, Math.min(31, parseInt(setting("month_start_day", "1"), 1)));
        Calendar s = dayStart((Calendar) date.clone());
        // A date before the start day belongs to the period that began the month before. Example:
        // with start day 25, a date on the 10th starts on the previous month's 25th, and a date on
        // the 28th starts on this month's 25th.
        if (date.get(Calendar.DAY_OF_MONTH) < Math.min(startDay, date.getActualMaximum(Calendar.DAY_OF_MONTH))) { s.set(Calendar.DAY_OF_MONTH, 1); s.add(Calendar.MONTH, -1); }
        // A start day past the month's end is clamped. Example: 31 in a 30-day month becomes the
        // 30th.
        s.set(Calendar.DAY_OF_MONTH, Math.min(startDay, s.getActualMaximum(Calendar.DAY_OF_MONTH)));
        Calendar e = (Calendar) s.clone();
        // Moving to day 1 before adding a month keeps the addition from skipping a short month;
        // the start day is then clamped again.
        e.set(Calendar.DAY_OF_MONTH, 1); e.add(Calendar.MONTH, 1);
        e.set(Calendar.DAY_OF_MONTH, Math.min(startDay, e.getActualMaximum(Calendar.DAY_OF_MONTH)));
        SafeReport r = new SafeReport();
        r.start = s.getTimeInMillis(); r.end = e.getTimeInMillis();
        // Every live expense root counts, hidden ones included.
        for (Category root : list(CATEGORY, CATEGORY_SQL + " AND type=0 AND COALESCE(parent_id,0)=0")) {
            // A month budget is keyed by the calendar month of the period's start; when several
            // rows exist, the newest id wins.
            double b = budgetInMain("SELECT amount,currency FROM budget_months WHERE category_id=? AND month_millis=? ORDER BY id DESC LIMIT 1", args(root.id, monthStart(r.start)));
            // The fallback default is the latest budget that starts on or before the period start,
            // or has no start at all.
            if (Double.isNaN(b)) b = budgetInMain("SELECT amount,currency FROM budgets WHERE category_id=? AND (start_millis IS NULL OR start_millis<=?) ORDER BY start_millis DESC,id DESC LIMIT 1", args(root.id, r.start));
            if (!Double.isNaN(b)) r.monthTarget += b;
        }
        // Leaves out the row whose id is excludeTxId; 0 excludes nothing, because AUTOINCREMENT
        // ids start at 1.
        r.currentFull = number("SELECT COALESCE(SUM(main_amount),0) FROM transactions WHERE deleted=0 AND type=0 AND id<>? AND date_millis>=? AND date_millis<?", args(excludeTxId, r.start, r.end));
        for (PendingExpense p : pending) if (p.dateMillis >= r.start && p.dateMillis < r.end) r.currentFull += p.amount;
        r.totalDays = days(r.start, r.end);
        // Counted from today's local midnight; a period already over gives 0, and one not yet
        // started is capped at totalDays.
        r.remainingDays = Math.max(0, Math.min(r.totalDays, days(dayStart(Calendar.getInstance()).getTimeInMillis(), r.end)));
        return r;
    }

    /** The first row's amount × its currency's rate, or NaN without a row. */
    private double budgetInMain(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // NaN rather than 0 lets the caller tell a missing budget from a zero budget.
            return c.moveToFirst() ? c.getDouble(0) * rateOf(c.getString(1)) : Double.NaN;
        }
    }

    /**
     * Twelve monthly buckets, with expenses (type 0) as primary and income (type 1) as secondary.
     */
    MonthlySeries monthlyIncomeExpenseSeries(Calendar month) { return series(12, month, false, 0, 1); }
    /**
     * A single series of the given type over period months.
     */
    MonthlySeries monthlyStatSeries(int kind, long period, Calendar month) { return series(period, month, false, kind, -1); }
    /**
     * Weekly buckets of expenses only.
     */
    MonthlySeries budgetPeriodExpenseSeries(long period, Calendar week) { return series(period, week, true, 0, -1); }

    /** `period` month or week buckets ending with the one holding `at`; totals are main amounts of live rows. */
    private MonthlySeries series(long period, Calendar at, boolean weeks, int primaryType, int secondaryType) {
        // A period below 1 yields empty arrays.
        int n = period < 1 ? 0 : (int) period;
        MonthlySeries s = new MonthlySeries();
        s.primary = new float[n]; s.secondary = new float[secondaryType < 0 ? 0 : n]; s.labels = new String[n]; s.dual = secondaryType >= 0;
        Calendar c = dayStart((Calendar) at.clone());
        // Steps back to the locale's first day of the week.
        if (weeks) while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) c.add(Calendar.DATE, -1);
        else c.set(Calendar.DAY_OF_MONTH, 1);
        int unit = weeks ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
        // Moves back n − 1 units so the last bucket holds `at`. Example: n = 12 starts eleven
        // months earlier.
        c.add(unit, 1 - n);
        // Months are labelled by their short name, weeks by their first day as dd/MM.
        SimpleDateFormat label = new SimpleDateFormat(weeks ? "dd/MM" : "MMM", Locale.getDefault());
        for (int i = 0; i < n; i++) {
            long from = c.getTimeInMillis();
            s.labels[i] = label.format(c.getTime());
            // Advancing first makes each bucket the half-open range from its start to the next
            // bucket's start.
            c.add(unit, 1);
            s.primary[i] = (float) typeTotal(primaryType, from, c.getTimeInMillis());
            if (secondaryType >= 0) s.secondary[i] = (float) typeTotal(secondaryType, from, c.getTimeInMillis());
        }
        return s;
    }

    private double typeTotal(int type, long from, long to) {
        return number("SELECT COALESCE(SUM(main_amount),0) FROM transactions WHERE deleted=0 AND type=? AND date_millis>=? AND date_millis<?", args(type, from, to));
    }

    // ---------------- export and import ----------------

    void recordBackup(String action, String uri, long bytes) {
        ContentValues v = new ContentValues();
        // The timestamp is taken when the row is written.
        v.put("action", action); v.put("uri", uri); v.put("bytes", bytes); v.put("created_millis", System.currentTimeMillis());
        getWritableDatabase().insertOrThrow("backup_history", null, v);
    }

    /** UTF-8 CSV of every live transaction by date then id; returns the bytes written. */
    long writeCsvTsv(OutputStream out) throws IOException {
        // Byte counts are of the UTF-8 encoding, newline included.
        long bytes = writeLine(out, "date,type,category,account,to,amount,note,description,currency,incoming amount,incoming currency,fee");
        try (Cursor c = getReadableDatabase().rawQuery("SELECT t.date_millis,t.type,c.name,a.name,b.name,t.amount,t.note,t.description,t.currency,t.to_amount,t.to_currency,t.fees"
                + " FROM transactions t LEFT JOIN categories c ON c.id=t.category_id LEFT JOIN accounts a ON a.id=t.account_id"
                + " LEFT JOIN accounts b ON b.id=t.to_account_id WHERE t.deleted=0 ORDER BY t.date_millis,t.id", null)) {
            while (c.moveToNext()) {
                boolean transfer = c.getInt(1) == 2;
                // Date and type are written raw: epoch milliseconds and the numeric type.
                StringBuilder sb = new StringBuilder().append(c.getLong(0)).append(',').append(c.getInt(1));
                // The incoming amount and currency are filled only for transfers; for other rows
                // those cells are empty.
                for (String cell : new String[]{c.getString(2), c.getString(3), c.getString(4), plain(c.getDouble(5)), c.getString(6), c.getString(7), c.getString(8),
                        transfer ? plain(c.getDouble(9)) : "", transfer ? c.getString(10) : "", plain(c.getDouble(11))}) sb.append(',').append(csvCell(cell));
                bytes += writeLine(out, sb.toString());
            }
        }
        return bytes;
    }

    private static long writeLine(OutputStream out, String line) throws IOException {
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(b);
        return b.length;
    }

    /**
     * Example: 12.50 gives "12.5", and 1000.0 gives "1000" rather than an exponent form.
     */
    private static String plain(double v) { return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

    /** RFC 4180: a cell holding a comma, quote or line break is quoted, with quotes doubled. */
    private static String csvCell(String s) {
        if (s == null) return "";
        // Example: a"b becomes "a""b"; null becomes an empty cell.
        return s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    static boolean isProbablyTabDelimited(String line) {
        int tabs = 0, commas = 0;
        for (int i = 0; i < line.length(); i++) { if (line.charAt(i) == '\t') tabs++; else if (line.charAt(i) == ',') commas++; }
        // A line needs at least one tab, and a tie counts as tab-delimited. Example: one tab and
        // one comma gives true.
        return tabs > 0 && tabs >= commas;
    }

    /** Splits on commas (or tabs); quoted cells may hold the delimiter and "" stands for one quote. */
    static String[] parseDelimitedLine(String line, boolean tab) {
        char delimiter = tab ? '\t' : ',';
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                // Inside quotes, "" adds one quote; a single quote closes the quoted part.
                if (ch != '"') cell.append(ch);
                else if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else quoted = false;
            } else if (ch == '"') quoted = true;
            else if (ch == delimiter) { cells.add(cell.toString()); cell.setLength(0); }
            else cell.append(ch);
        }
        // The last cell is always added, so an empty line gives one empty cell and a trailing
        // delimiter gives a final empty cell.
        cells.add(cell.toString());
        return cells.toArray(new String[0]);
    }

    /** Appends following lines while a quote is still open, so a cell may span lines. */
    static String readCsvLogicalRecord(BufferedReader reader, String line) throws IOException {
        StringBuilder sb = new StringBuilder(line);
        String next;
        while (quoteOpen(sb) && (next = reader.readLine()) != null) sb.append('\n').append(next);
        return sb.toString();
    }

    private static boolean quoteOpen(CharSequence s) {
        int quotes = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '"') quotes++;
        // A doubled quote adds 2 and so does not change the parity.
        return quotes % 2 == 1;
    }

    static String importDuplicateKey(int type, long date, long categoryId, long accountId, long toAccountId, double amount, double fee,
                                     double destinationAmount, String currency, String destinationCurrency, String note, String memo) {
        // Locale.ROOT keeps '.' as the decimal point on every device. Amounts are rounded to four
        // decimals, currencies sanitized, and notes trimmed, with null as "".
        return String.format(Locale.ROOT, "%d|%d|%d|%d|%d|%.4f|%.4f|%.4f|%s|%s|%s|%s", type, date, categoryId, accountId, toAccountId, amount, fee,
                destinationAmount, safeCurrencyCode(currency), safeCurrencyCode(destinationCurrency), note == null ? "" : note.trim(), memo == null ? "" : memo.trim());
    }

    /** The import key of every live transaction, with the values an exported row gives back to previewRows. */
    HashSet<String> duplicateKeysForImportPreview() {
        return new HashSet<>(list(c -> {
            boolean transfer = c.getInt(0) == 2;
            // Non-transfers zero their destination account and amount and use the account's
            // currency as the destination currency. Empty stored currencies fall back to the
            // account currencies.
            return importDuplicateKey(c.getInt(0), c.getLong(1), c.getLong(2), c.getLong(3), transfer ? c.getLong(4) : 0, c.getDouble(5), c.getDouble(6),
                    transfer ? c.getDouble(7) : 0, c.getString(8), transfer ? c.getString(9) : c.getString(10), c.getString(11), c.getString(12));
        }, "SELECT t.type,t.date_millis,COALESCE(t.category_id,0),t.account_id,COALESCE(t.to_account_id,0),t.amount,COALESCE(t.fees,0),COALESCE(t.to_amount,0),"
                + "COALESCE(NULLIF(t.currency,''),a.currency),COALESCE(NULLIF(t.to_currency,''),b.currency),a.currency,t.note,t.description"
                + " FROM transactions t LEFT JOIN accounts a ON a.id=t.account_id LEFT JOIN accounts b ON b.id=t.to_account_id WHERE t.deleted=0"));
    }

    int importCsvTsv(File file, BackupCodec.ImportOptions options) throws IOException { return importRows(file, options, false); }

    /** A `# my budget` marker line, then tab-separated rows read as importCsvTsv reads them. */
    int importLegacyTsvFile(File file, BackupCodec.ImportOptions options) throws IOException { return importRows(file, options, true); }

    /**
     * Returns the last report once, then clears it.
     */
    String consumeImportRowReport() { String r = importRowReport; importRowReport = ""; return r; }
    void clearImportRowReport() { importRowReport = ""; }

    /**
     * Reads rows through BackupCodec.ImportRows, as the preview does, and writes the valid ones;
     * rows whose import key already exists are counted as duplicates. Leaves
     * "@rows|imported|skipped|duplicates".
     */
    private int importRows(File file, BackupCodec.ImportOptions options, boolean legacy) throws IOException {
        int imported = 0, skipped = 0, duplicates = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Legacy files pass Boolean.TRUE, others null. The reader is closed before the database
        // transaction ends.
        try (BackupCodec.ImportRows rows = new BackupCodec.ImportRows(this, file, legacy ? Boolean.TRUE : null)) {
            // Removes every transaction row outright, not by soft delete, inside the same database
            // transaction, so a failure rolls it back.
            if (options != null && options.clearExisting) db.delete("transactions", null, null);
            // Built once, after any clearing, and not extended as rows are written.
            HashSet<String> existing = duplicateKeysForImportPreview();
            if (legacy) rows.next(); // the marker line
            while (rows.next()) {
                if (rows.isHeader) continue;
                if (!rows.valid) { skipped++; continue; }
                if (rows.duplicateKey != null && existing.contains(rows.duplicateKey)) { duplicates++; continue; }
                try {
                    // Without a matched account the row uses the first one in accountList.
                    Account account = rows.account != null ? rows.account : rows.accountList.isEmpty() ? null : rows.accountList.get(0), to = rows.toAccount;
                    // A transfer with no destination, or one equal to its source, is sent to the
                    // first other account in accountList.
                    if (rows.type == 2 && account != null && (to == null || to.id == account.id)) {
                        to = null;
                        for (Account a : rows.accountList) if (a.id != account.id) { to = a; break; }
                    }
                    if (account == null || (rows.type == 2 && to == null)) { skipped++; continue; }
                    Tx tx = new Tx();
                    tx.type = rows.type; tx.dateMillis = rows.date; tx.amount = rows.amount; tx.fees = rows.fee; tx.note = rows.note; tx.description = rows.memo;
                    tx.accountId = account.id; tx.toAccountId = rows.type == 2 ? to.id : 0; tx.toAmount = rows.type == 2 ? rows.destinationAmount : 0;
                    // Transfers carry no category.
                    tx.categoryId = rows.type == 2 ? 0 : rows.categoryId;
                    prepareTransaction(tx);
                    saveTransaction(tx);
                    imported++;
                } catch (SQLiteException e) {
                    throw e;
                } catch (Exception e) {
                    skipped++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Written only when the loop finishes without an exception. Example: "@rows|10|2|1".
        importRowReport = "@rows|" + imported + "|" + skipped + "|" + duplicates;
        return imported;
    }

    // ---------------- restore support ----------------

    long maxId(String table) { return BackupCodec.maxId(getReadableDatabase(), table); }

    void assertDataIntegrity(long afterTxId) { assertDataIntegrity(getReadableDatabase(), afterTxId); }

    /**
     * Transactions above afterTxId must have type 0–2 and an existing account; a positive
     * destination must exist and differ from the account; a positive category must exist.
     */
    static void assertDataIntegrity(SQLiteDatabase db, long afterTxId) {
        // Only rows with id above afterTxId are checked. COALESCE(type,-1) makes a NULL type count
        // as invalid.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM transactions t WHERE t.id>? AND (COALESCE(t.type,-1) NOT IN (0,1,2)"
                + " OR NOT EXISTS(SELECT 1 FROM accounts a WHERE a.id=t.account_id)"
                + " OR (COALESCE(t.to_account_id,0)>0 AND (t.to_account_id=t.account_id OR NOT EXISTS(SELECT 1 FROM accounts b WHERE b.id=t.to_account_id)))"
                + " OR (COALESCE(t.category_id,0)>0 AND NOT EXISTS(SELECT 1 FROM categories k WHERE k.id=t.category_id)))", args(afterTxId))) {
            long bad = c.moveToFirst() ? c.getLong(0) : 0;
            // Any bad row throws, reporting how many were found.
            if (bad > 0) throw new IllegalStateException("Data integrity check failed: " + bad + " invalid transaction(s)");
        }
    }

    /** NULL flags and parent ids become 0, every account currency gets a currencies row, and missing main amounts are filled. */
    static void normalizeAfterImportInTransaction(SQLiteDatabase db) {
        for (String column : ZERO_WHEN_NULL) {
            String[] p = column.split("\\.");
            // Example: "accounts.hidden" runs UPDATE accounts SET hidden=0 WHERE hidden IS NULL.
            // The names come only from the constant array.
            db.execSQL("UPDATE " + p[0] + " SET " + p[1] + "=0 WHERE " + p[1] + " IS NULL");
        }
        // INSERT OR IGNORE leaves existing currency rows as they are; new ones are added as
        // enabled custom currencies at rate 1.
        db.execSQL("INSERT OR IGNORE INTO currencies(code,name,symbol,decimals,unit_position,enabled,default_rate,icon,custom)"
                + " SELECT DISTINCT currency,currency,currency,2,'RIGHT',1,1,currency,1 FROM accounts WHERE COALESCE(currency,'')<>''");
        // Zero rates count as missing through NULLIF, so the chain is from_rate, then rate, then
        // the currency's default, then 1. Example: amount −20 with from_rate 0 and rate 0.1 gives
        // 2.
        db.execSQL("UPDATE transactions SET main_amount=ABS(amount)*COALESCE(NULLIF(from_rate,0),NULLIF(rate,0),"
                + "(SELECT default_rate FROM currencies WHERE code=transactions.currency),1) WHERE main_amount IS NULL OR main_amount=0");
    }

    // ---------------- small helpers ----------------

    private <T> List<T> list(Function<Cursor, T> row, String sql, String... args) {
        List<T> out = new ArrayList<>();
        // All rows are read before the cursor closes.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) { while (c.moveToNext()) out.add(row.apply(c)); }
        return out;
    }

    private <T> T first(Function<Cursor, T> row, String sql, String... args) {
        List<T> rows = list(row, sql, args);
        // null when the query matches nothing.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row, or 0. */
    private double number(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) { return c.moveToFirst() ? c.getDouble(0) : 0; }
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        // Every value is bound as its String.valueOf text. Example: 12L becomes "12".
        for (int i = 0; i < values.length; i++) out[i] = String.valueOf(values[i]);
        return out;
    }

    /**
     * getColumnIndexOrThrow throws when the column is missing from the result.
     */
    private static long lng(Cursor c, String column) { return c.getLong(c.getColumnIndexOrThrow(column)); }
    private static double dbl(Cursor c, String column) { return c.getDouble(c.getColumnIndexOrThrow(column)); }
    /**
     * A NULL text column reads as "".
     */
    private static String str(Cursor c, String column) { int i = c.getColumnIndexOrThrow(column); return c.isNull(i) ? "" : c.getString(i); }
    /**
     * Null, blank or non-numeric input returns def, since the NullPointerException from trim is
     * caught too.
     */
    private static int parseInt(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }

    /**
     * Uses the default time zone and locale.
     */
    private static Calendar calendar(long millis) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(millis); return c; }

    private static Calendar dayStart(Calendar c) {
        // Moves the given calendar to local midnight and returns it.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Rounding keeps a 23- or 25-hour day from losing a day. Example: 29.96 days rounds to 30.
     */
    private static int days(long from, long to) { return (int) Math.round((to - from) / 86_400_000.0); }
}
