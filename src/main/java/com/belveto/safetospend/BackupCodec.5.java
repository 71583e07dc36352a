package com.belveto.safetospend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.HashSet;
import java.util.Map;

/**
 * Helpers that read rows out of a backup database and look up matching rows in the target, so a
 * restore can reuse existing rows instead of inserting duplicates. Every lookup closes its cursor
 * in a finally block, including on early return.
 */
public final class BackupCodec {

    /**
     * Copies the current cursor row with each value's SQLite storage type preserved. Strings and
     * any unknown type are read as text. The excluded column is left out entirely, not set to
     * null.
     */
    private static ContentValues rowValues(Cursor cursor, String excludedColumn) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (excludedColumn != null && excludedColumn.equals(name)) continue;
            int type = cursor.getType(i);
            if (type == Cursor.FIELD_TYPE_NULL) values.putNull(name);
            else if (type == Cursor.FIELD_TYPE_INTEGER) values.put(name, cursor.getLong(i));
            else if (type == Cursor.FIELD_TYPE_FLOAT) values.put(name, cursor.getDouble(i));
            else if (type == Cursor.FIELD_TYPE_BLOB) values.put(name, cursor.getBlob(i));
            else values.put(name, cursor.getString(i));
        }
        return values;
    }

    /**
     * Missing, null or unconvertible values all become 0, so 0 cannot be told apart from absence.
     */
    private static long longValue(ContentValues v, String key) {
        try {
            Long l = v.getAsLong(key);
            return l == null ? 0L : l;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static double doubleValue(ContentValues v, String key, double fallback) {
        try {
            Double d = v.getAsDouble(key);
            return d == null ? fallback : d;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int intValue(ContentValues v, String key, int fallback) {
        try {
            Integer i = v.getAsInteger(key);
            return i == null ? fallback : i;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String textValue(ContentValues v, String key, String fallback) {
        try {
            String s = v.getAsString(key);
            // Whitespace-only text counts as missing, but non-blank text is returned untrimmed.
            return s == null || s.trim().isEmpty() ? fallback : s;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // Keeps only the columns the target table has, normalizing numeric types.
    private static ContentValues filterValues(SQLiteDatabase db, String table, ContentValues src) {
        // Keys absent from the target table are dropped silently. Float widens to double, other
        // Numbers become long, and anything else, such as Boolean, is stored as its string form.
        ContentValues out = new ContentValues();
        HashSet<String> cols = tableColumns(db, table);
        for (String key : src.keySet()) {
            if (!cols.contains(key)) continue;
            Object v = src.get(key);
            if (v == null) out.putNull(key);
            else if (v instanceof byte[]) out.put(key, (byte[]) v);
            else if (v instanceof Double || v instanceof Float) out.put(key, ((Number) v).doubleValue());
            else if (v instanceof Number) out.put(key, ((Number) v).longValue());
            else out.put(key, String.valueOf(v));
        }
        return out;
    }

    /**
     * Returns 0 when nothing matches. Only rows with deleted=0 are considered, and the lowest id
     * wins among duplicates.
     */
    private static long findGroupByName(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("SELECT id FROM account_groups WHERE deleted=0 AND name=? ORDER BY id LIMIT 1", new String[]{value(name, "")});
        try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
    }

    private static long findAccountByNameCurrency(SQLiteDatabase db, String name, String currency) {
        Cursor c = db.rawQuery("SELECT id FROM accounts WHERE deleted=0 AND name=? AND UPPER(currency)=UPPER(?) ORDER BY id LIMIT 1", new String[]{value(name, ""), AppDb.safeCurrencyCode(currency)});
        try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
    }

    private static long findCategoryByNameTypeParent(SQLiteDatabase db, String name, int type, long parentId) {
        // Passing parentId 0 matches top-level categories whose parent_id is NULL or 0.
        Cursor c = db.rawQuery("SELECT id FROM categories WHERE deleted=0 AND name=? AND type=? AND COALESCE(parent_id,0)=? ORDER BY id LIMIT 1", new String[]{value(name, ""), String.valueOf(type), String.valueOf(parentId)});
        try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
    }

    /**
     * Fees and toAmount are matched by absolute value, while amount keeps its sign. All three
     * match within 0.0001, so 12.5 and 12.50004 count as equal. Zero stands for a missing
     * to-account or category.
     */
    private static long findSimilarTransactionId(SQLiteDatabase db, int type, long dateMillis, double amount, long accountId, long toAccountId,
                                                 long categoryId, String note, String description, double fees, double toAmount,
                                                 String currency, String toCurrency) {
        Cursor c = db.rawQuery("SELECT id FROM transactions WHERE deleted=0 AND type=? AND date_millis=? AND account_id=? "
                + "AND COALESCE(to_account_id,0)=? AND COALESCE(category_id,0)=? AND UPPER(COALESCE(currency,''))=UPPER(?) "
                + "AND UPPER(COALESCE(to_currency,''))=UPPER(?) AND ABS(COALESCE(amount,0)-?)<0.0001 "
                + "AND ABS(COALESCE(fees,0)-?)<0.0001 AND ABS(COALESCE(to_amount,0)-?)<0.0001 "
                + "AND COALESCE(note,'')=? AND COALESCE(description,'')=? ORDER BY id LIMIT 1",
                new String[]{String.valueOf(type), String.valueOf(dateMillis), String.valueOf(accountId), String.valueOf(toAccountId),
                        String.valueOf(categoryId), AppDb.safeCurrencyCode(currency), AppDb.safeCurrencyCode(toCurrency),
                        String.valueOf(amount), String.valueOf(Math.abs(fees)), String.valueOf(Math.abs(toAmount)), value(note, ""), value(description, "")});
        try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
    }

    private static boolean budgetExists(SQLiteDatabase db, long categoryId, String period, long startMillis, double amount, String currency) {
        // Unlike the group, account and category lookups, this check does not filter on deleted.
        Cursor c = db.rawQuery("SELECT 1 FROM budgets WHERE category_id=? AND period=? AND COALESCE(start_millis,0)=? AND UPPER(COALESCE(currency,''))=UPPER(?) AND ABS(COALESCE(amount,0)-?)<0.0001 LIMIT 1", new String[]{String.valueOf(categoryId), value(period, "MONTH"), String.valueOf(startMillis), AppDb.safeCurrencyCode(currency), String.valueOf(amount)});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    private static boolean budgetMonthExists(SQLiteDatabase db, long categoryId, long monthMillis, String period, double amount, String currency) {
        // A NULL stored period counts as MONTH, and the period comparison ignores case.
        Cursor c = db.rawQuery("SELECT 1 FROM budget_months WHERE category_id=? AND month_millis=? AND UPPER(COALESCE(period,'MONTH'))=UPPER(?) AND UPPER(COALESCE(currency,''))=UPPER(?) AND ABS(COALESCE(amount,0)-?)<0.0001 LIMIT 1", new String[]{String.valueOf(categoryId), String.valueOf(monthMillis), value(period, "MONTH"), AppDb.safeCurrencyCode(currency), String.valueOf(amount)});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Scans whichever currency table exists. The first non-deleted row flagged as main wins.
     * Otherwise the first non-deleted code is used, and "MAIN" is returned when the table is
     * missing or has no usable rows.
     */
    private static String mmbakPrimaryCurrency(SQLiteDatabase db) {
        String fallback = "MAIN"; String first = null;
        Cursor c = queryAllCompat(db, "CURRENCY", "CURRENCIES", "MM_CURRENCY");
        if (c == null) return fallback;
        try {
            while (c.moveToNext()) {
                if (compatDeleted(c, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                String code = AppDb.safeCurrencyCode(compatString(c, "MAIN", "ISO", "CODE", "CURRENCY_CODE", "currency"));
                if (first == null) first = code;
                if (compatInt(c, 0, "IS_MAIN_CURRENCY", "IS_MAIN", "MAIN", "PRIMARY_CURRENCY") != 0) return code;
            }
        } finally { c.close(); }
        return first != null ? first : fallback;
    }

    private static boolean noteExists(SQLiteDatabase db, long dateMillis, String title, String body) {
        Cursor c = db.rawQuery("SELECT 1 FROM notes WHERE date_millis=? AND COALESCE(title,'')=? AND COALESCE(body,'')=? LIMIT 1", new String[]{String.valueOf(dateMillis), value(title, ""), value(body, "")});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Each nullable column is coalesced to 0 or '' so that it compares equal to the fallbacks
     * textValue, longValue and intValue produce for absent keys.
     */
    private static long findRecurringId(SQLiteDatabase db, ContentValues v) {
        Cursor c = db.rawQuery("SELECT id FROM recurring_rules WHERE COALESCE(template_tx_id,0)=? AND COALESCE(label,'')=?"
                + " AND COALESCE(frequency,'')=? AND next_millis=? AND COALESCE(template_initialized,0)=?"
                + " AND COALESCE(template_type,0)=? AND ABS(COALESCE(template_amount,0)-?)<0.0001"
                + " AND COALESCE(template_category_id,0)=? AND COALESCE(template_account_id,0)=?"
                + " AND COALESCE(template_to_account_id,0)=? AND COALESCE(template_note,'')=?"
                + " AND COALESCE(template_description,'')=? AND ABS(COALESCE(template_fees,0)-?)<0.0001"
                + " ORDER BY id LIMIT 1",
                new String[]{
                        String.valueOf(longValue(v, "template_tx_id")),
                        textValue(v, "label", ""),
                        textValue(v, "frequency", "MONTHLY"),
                        String.valueOf(longValue(v, "next_millis")),
                        String.valueOf(intValue(v, "template_initialized", 0)),
                        String.valueOf(intValue(v, "template_type", 0)),
                        String.valueOf(doubleValue(v, "template_amount", 0d)),
                        String.valueOf(longValue(v, "template_category_id")),
                        String.valueOf(longValue(v, "template_account_id")),
                        String.valueOf(longValue(v, "template_to_account_id")),
                        textValue(v, "template_note", ""),
                        textValue(v, "template_description", ""),
                        String.valueOf(doubleValue(v, "template_fees", 0d))});
        try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
    }

    private static boolean recurringExists(SQLiteDatabase db, String label, String frequency, long nextMillis) {
        return recurringExists(db, 0L, label, frequency, nextMillis);
    }

    /**
     * A templateTxId of 0 matches rules whose template id is NULL or 0.
     */
    private static boolean recurringExists(SQLiteDatabase db, long templateTxId, String label, String frequency, long nextMillis) {
        Cursor c = db.rawQuery("SELECT 1 FROM recurring_rules WHERE COALESCE(template_tx_id,0)=? AND COALESCE(label,'')=? AND COALESCE(frequency,'')=? AND next_millis=? LIMIT 1", new String[]{String.valueOf(templateTxId), value(label, ""), value(frequency, "MONTHLY"), String.valueOf(nextMillis)});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    private static boolean attachmentExists(SQLiteDatabase db, long transactionId, String uri) {
        Cursor c = db.rawQuery("SELECT 1 FROM transaction_attachments WHERE transaction_id=? AND uri=? LIMIT 1", new String[]{String.valueOf(transactionId), value(uri, "")});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    private static boolean budgetHistoryExists(SQLiteDatabase db, long categoryId, double amount, long effectiveMillis) {
        Cursor c = db.rawQuery("SELECT 1 FROM budget_default_history WHERE category_id=? AND effective_millis=? AND ABS(amount-?)<0.0001 LIMIT 1", new String[]{String.valueOf(categoryId), String.valueOf(effectiveMillis), String.valueOf(amount)});
        try { return c.moveToFirst(); } finally { c.close(); }
    }


    private static boolean favoriteTemplateExists(SQLiteDatabase db, ContentValues v) {
        Cursor c = db.rawQuery("SELECT 1 FROM favorite_templates WHERE type=? AND account_id=? AND COALESCE(to_account_id,0)=? AND COALESCE(category_id,0)=? AND ABS(amount-?)<0.0001 AND UPPER(COALESCE(currency,''))=UPPER(?) AND UPPER(COALESCE(to_currency,''))=UPPER(?) AND COALESCE(note,'')=? AND COALESCE(description,'')=? LIMIT 1",
                new String[]{String.valueOf(intValue(v, "type", 0)), String.valueOf(longValue(v, "account_id")), String.valueOf(longValue(v, "to_account_id")), String.valueOf(longValue(v, "category_id")), String.valueOf(doubleValue(v, "amount", 0)), textValue(v, "currency", "MAIN"), textValue(v, "to_currency", "MAIN"), textValue(v, "note", ""), textValue(v, "description", "")});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Confirms that the row at id still carries the expected name. A missing row yields false.
     */
    private static boolean sameGroup(SQLiteDatabase db, long id, String name) {
        Cursor c = db.rawQuery("SELECT name FROM account_groups WHERE id=?", new String[]{String.valueOf(id)});
        try { return c.moveToFirst() && value(c.getString(0), "").equals(value(name, "")); } finally { c.close(); }
    }

    private static boolean sameAccount(SQLiteDatabase db, long id, String name, String currency) {
        Cursor c = db.rawQuery("SELECT name,currency FROM accounts WHERE id=?", new String[]{String.valueOf(id)});
        // Currencies on both sides pass through AppDb.safeCurrencyCode before comparing.
        try { return c.moveToFirst() && value(c.getString(0), "").equals(value(name, "")) && AppDb.safeCurrencyCode(c.getString(1)).equals(AppDb.safeCurrencyCode(currency)); } finally { c.close(); }
    }

    private static boolean sameCategory(SQLiteDatabase db, long id, String name, int type) {
        Cursor c = db.rawQuery("SELECT name,type FROM categories WHERE id=?", new String[]{String.valueOf(id)});
        try { return c.moveToFirst() && value(c.getString(0), "").equals(value(name, "")) && c.getInt(1) == type; } finally { c.close(); }
    }

    /**
     * The checks run from cheapest to most schema-dependent. A positive cutoff alone proves
     * tracking.
     */
    private static boolean sourceAccountHasCurrencyTracking(SQLiteDatabase db, long sourceAccountId, long sourceCutoffTransactionId) {
        if (sourceCutoffTransactionId > 0L) return true;
        if (hasTable(db, "account_currency_changes")) {
            Cursor c = db.rawQuery("SELECT 1 FROM account_currency_changes WHERE account_id=? LIMIT 1", new String[]{String.valueOf(sourceAccountId)});
            try { if (c.moveToFirst()) return true; } finally { c.close(); }
        }
        if (!hasTable(db, "accounts")) return false;
        // The column is checked before querying, because selecting a column the table lacks makes
        // SQLite throw.
        if (!tableColumns(db, "accounts").contains("currency_tracking_started_millis")) return false;
        Cursor a = db.rawQuery("SELECT COALESCE(currency_tracking_started_millis,0) FROM accounts WHERE id=?", new String[]{String.valueOf(sourceAccountId)});
        try { return a.moveToFirst() && a.getLong(0) > 0L; } finally { a.close(); }
    }

    /**
     * Returns the highest transaction id on either side of the account that is dated strictly
     * before sourceStartMillis. It returns 0 when there is none or the table is absent. With ids 5
     * (before) and 9 (after), the result is 5.
     */
    private static long sourceCurrencyChangeCutoff(SQLiteDatabase db, long sourceAccountId, long sourceStartMillis) {
        if (!hasTable(db, "transactions")) return 0L;
        Cursor c = db.rawQuery("SELECT COALESCE(MAX(id),0) FROM transactions WHERE (account_id=? OR to_account_id=?) AND date_millis<?",
                new String[]{String.valueOf(sourceAccountId), String.valueOf(sourceAccountId), String.valueOf(sourceStartMillis)});
        try { return c.moveToFirst() ? Math.max(0L, c.getLong(0)) : 0L; } finally { c.close(); }
    }

    /**
     * Source ids up to the cutoff are translated through txMap, and the largest translated id
     * wins, because translated ids need not keep the source order. With a cutoff of 5 and a map of
     * 3→40 and 5→12, the result is 40. Unmapped ids are ignored, and the result is 0 if none map.
     */
    private static long mappedAccountTransactionCutoff(SQLiteDatabase db, Map<Long, Long> txMap, long sourceAccountId, long sourceCutoffId) {
        if (sourceCutoffId <= 0L || txMap == null || txMap.isEmpty() || !hasTable(db, "transactions")) return 0L;
        String sourceId = String.valueOf(sourceAccountId);
        long latest = 0L;
        Cursor c = db.rawQuery("SELECT id FROM transactions WHERE id<=? AND (account_id=? OR to_account_id=?) ORDER BY id",
                new String[]{String.valueOf(sourceCutoffId), sourceId, sourceId});
        try {
            while (c.moveToNext()) {
                Long mapped = txMap.get(c.getLong(0));
                if (mapped != null && mapped > latest) latest = mapped;
            }
        } finally { c.close(); }
        return latest;
    }

    private static long findMatchingAccountCurrencyChangeId(SQLiteDatabase db, ContentValues values) {
        if (db == null || values == null || !hasTable(db, "account_currency_changes")) return 0L;
        // The rate uses a much tighter tolerance than amounts. A NULL rate counts as 1 and a NULL
        // keep_numeric counts as 0, which match the fallbacks used for the bound values.
        Cursor c = db.rawQuery("SELECT id FROM account_currency_changes WHERE account_id=? AND effective_millis=? AND UPPER(old_currency)=? AND UPPER(new_currency)=? AND ABS(COALESCE(conversion_rate,1)-?)<0.000000001 AND COALESCE(keep_numeric,0)=? ORDER BY id LIMIT 1",
                new String[]{String.valueOf(longValue(values, "account_id")), String.valueOf(longValue(values, "effective_millis")), AppDb.safeCurrencyCode(textValue(values, "old_currency", "MAIN")), AppDb.safeCurrencyCode(textValue(values, "new_currency", "MAIN")), String.valueOf(doubleValue(values, "conversion_rate", 1d)), String.valueOf(intValue(values, "keep_numeric", 0))});
        try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
    }

    // The table name is concatenated into SQL, so only plain identifiers are accepted.
    private static boolean idExists(SQLiteDatabase db, String table, long id) {
        // Non-positive ids never exist, so no query is run for them.
        if (id <= 0L || table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) return false;
        Cursor c = db.rawQuery("SELECT 1 FROM " + table + " WHERE id=? LIMIT 1", new String[]{String.valueOf(id)});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

}
