package com.belveto.safetospend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

public final class BackupCodec {
    public static final class Result { public final String format; public final int items; public final boolean fullRestore; public final String report; public final String sourceSummary;
        public Result(String format, int items, boolean fullRestore) { this(format, items, fullRestore, "", ""); }
        /**
         * Null report and summary texts are stored as empty strings.
         */
        public Result(String format, int items, boolean fullRestore, String report, String sourceSummary) { this.format=format; this.items=items; this.fullRestore=fullRestore; this.report=report==null?"":report; this.sourceSummary=sourceSummary==null?"":sourceSummary; }
        /**
         * The argument replaces the report. The item count is kept.
         */
        public Result withReport(String items) { return new Result(format, this.items, fullRestore, items, sourceSummary); }
    }

    public static final class ImportOptions { public final boolean clearExisting; public final String targetCurrencyCode; public final String targetCurrencyName; public final String targetCurrencySymbol; public final double targetCurrencyRate; public final boolean keepMultipleCurrencies;
        /**
         * Without a target code, multiple currencies are kept.
         */
        public ImportOptions(boolean clearExisting, String targetCurrencyCode) { this(clearExisting, targetCurrencyCode, null, null, 1d, targetCurrencyCode == null || targetCurrencyCode.trim().isEmpty()); }
        /**
         * A non-finite or non-positive rate is stored as 1.
         */
        public ImportOptions(boolean clearExisting, String targetCurrencyCode, String targetCurrencyName, String targetCurrencySymbol, double targetCurrencyRate, boolean keepMultipleCurrencies) { this.clearExisting=clearExisting; this.targetCurrencyCode=targetCurrencyCode==null?null:targetCurrencyCode.trim(); this.targetCurrencyName=targetCurrencyName==null?null:targetCurrencyName.trim(); this.targetCurrencySymbol=targetCurrencySymbol==null?null:targetCurrencySymbol.trim(); this.targetCurrencyRate=(!NumberUtil.isFinite(targetCurrencyRate))||targetCurrencyRate<=0d?1d:targetCurrencyRate; this.keepMultipleCurrencies=keepMultipleCurrencies; }
        public boolean hasTargetCurrency(){return targetCurrencyCode!=null && targetCurrencyCode.length()>0;}
        /**
         * True only with a target code and keepMultipleCurrencies off.
         */
        public boolean convertToSingleCurrency(){return hasTargetCurrency() && !keepMultipleCurrencies;}
    }

    private static final class PreviewStats { int rows; int columns; int valid; int skipped; int duplicates; }

    private static int copyAllRowsExact(SQLiteDatabase src, SQLiteDatabase dst, String table, boolean replace) {
        int count = 0;
        java.util.HashSet<String> dstColumns = tableColumns(dst, table);
        Cursor c = src.rawQuery("SELECT * FROM " + table, null);
        try {
            String[] columns = c.getColumnNames();
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                // Only columns that also exist in the destination are copied. Source columns the
                // destination lacks are dropped.
                for (String column : columns) if (dstColumns.contains(column)) {
                    int idx = c.getColumnIndexOrThrow(column);
                    int type = c.getType(idx);
                    if (type == Cursor.FIELD_TYPE_NULL) cv.putNull(column);
                    else if (type == Cursor.FIELD_TYPE_INTEGER) cv.put(column, c.getLong(idx));
                    else if (type == Cursor.FIELD_TYPE_FLOAT) cv.put(column, c.getDouble(idx));
                    else if (type == Cursor.FIELD_TYPE_BLOB) cv.put(column, c.getBlob(idx));
                    else cv.put(column, c.getString(idx));
                }
                // In replace mode a conflicting row is overwritten. Otherwise a conflict throws
                // and stops the copy.
                long rc = replace ? dst.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE) : dst.insertOrThrow(table, null, cv);
                // insertWithOnConflict returns -1 on failure, so only stored rows are counted.
                if (rc >= 0) count++;
            }
        } finally { c.close(); }
        return count;
    }

    private static void requireIntegrity(SQLiteDatabase db, String label) {
        Cursor c = db.rawQuery("PRAGMA integrity_check", null);
        // A healthy database returns a single "ok" row. Any other first row, or no row, fails.
        try { if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0))) throw new IllegalStateException(label + " failed integrity_check"); }
        finally { c.close(); }
    }

    private static boolean isMmbakDatabase(SQLiteDatabase db) {
        // Needs an in/outcome table plus either a category table or an account/asset table.
        return resolveTableName(db, "INOUTCOME", "IN_OUTCOME", "INCOMEOUTCOME") != null &&
                (resolveTableName(db, "ZCATEGORY", "CATEGORY", "CATEGORIES", "MM_CATEGORY") != null ||
                        resolveTableName(db, "ASSETS", "ASSET", "ACCOUNTS", "ACCOUNT") != null);
    }

    private static boolean isLegacyAppDatabase(SQLiteDatabase db) {
        return resolveTableName(db, "transactions") != null && resolveTableName(db, "categories") != null;
    }

    private static String resolveTableName(SQLiteDatabase db, String... candidates) {
        if (db == null || candidates == null) return null;
        for (String candidate : candidates) {
            if (candidate == null || candidate.trim().isEmpty()) continue;
            // Matching ignores case, and the stored spelling is returned. Candidates are tried in
            // order, so the earlier names take priority.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND lower(name)=lower(?) LIMIT 1", new String[]{candidate.trim()});
            try { if (c.moveToFirst()) return c.getString(0); }
            finally { c.close(); }
        }
        return null;
    }

    private static String quotedIdentifier(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Invalid SQLite identifier");
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static Cursor queryAllCompat(SQLiteDatabase db, String... candidates) {
        String table = resolveTableName(db, candidates);
        if (table == null) return null;
        // The rowid alias gives compatUid a per-row fallback. Tables without a rowid reject this
        // query, so the plain select is the retry.
        try { return db.rawQuery("SELECT rowid AS __compat_rowid__, * FROM " + quotedIdentifier(table), null); }
        catch (android.database.sqlite.SQLiteException ignored) { return db.rawQuery("SELECT * FROM " + quotedIdentifier(table), null); }
    }

    private static int compatColumnIndex(Cursor c, String... names) {
        if (c == null || names == null) return -1;
        String[] columns = c.getColumnNames();
        for (String wanted : names) {
            if (wanted == null) continue;
            // Wanted names are tried in argument order, so the first listed name that exists wins
            // even if later ones also exist.
            for (int i = 0; i < columns.length; i++) if (wanted.equalsIgnoreCase(columns[i])) return i;
        }
        return -1;
    }

    private static String compatString(Cursor c, String fallback, String... names) {
        int idx = compatColumnIndex(c, names);
        if (idx < 0 || c.isNull(idx)) return fallback;
        String value = c.getString(idx);
        // Blank text counts as missing and yields the fallback.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private static long compatLong(Cursor c, long fallback, String... names) {
        int idx = compatColumnIndex(c, names);
        if (idx < 0 || c.isNull(idx)) return fallback;
        try {
            int type = c.getType(idx);
            // FLOAT values are truncated toward zero, for example 12.9 becomes 12.
            return type == Cursor.FIELD_TYPE_FLOAT ? (long) c.getDouble(idx) : c.getLong(idx);
        } catch (Exception ignored) {
            return parseLong(compatString(c, "", names), fallback);
        }
    }

    private static int compatInt(Cursor c, int fallback, String... names) {
        long value = compatLong(c, fallback, names);
        // Out-of-range values return the fallback instead of wrapping.
        return value > Integer.MAX_VALUE || value < Integer.MIN_VALUE ? fallback : (int) value;
    }

    private static double compatDouble(Cursor c, double fallback, String... names) {
        int idx = compatColumnIndex(c, names);
        if (idx < 0 || c.isNull(idx)) return fallback;
        try {
            double value = c.getDouble(idx);
            return NumberUtil.isFinite(value) ? value : fallback;
        } catch (Exception ignored) {
            return parseDouble(compatString(c, "", names), fallback);
        }
    }

    private static boolean compatDeleted(Cursor c, String... names) {
        String value = compatString(c, "", names);
        if (value.isEmpty()) return false;
        // "true", "yes" or any non-zero integer mean deleted. "1.0" does not parse as a long, so
        // it reads as not deleted.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || parseLong(value, 0L) != 0L;
    }

    private static String compatUid(Cursor c, String fallbackPrefix) {
        String uid = compatString(c, "", "uid", "UID", "uuid", "UUID", "_id", "ID", "id");
        if (!uid.isEmpty()) return uid;
        long rowid = compatLong(c, 0L, "__compat_rowid__");
        // With no uid column and no positive rowid, the suffix is the cursor's identity hash, not
        // a per-row value.
        return fallbackPrefix + (rowid > 0 ? rowid : Math.abs(System.identityHashCode(c)));
    }

    // Accepts yyyyMMdd integers, epoch seconds and epoch millis.
    private static long normalizeEpochMillis(long raw, long fallback) {
        if (raw <= 0) return fallback;
        // Values from 19000101 to 22001231 are tried as yyyyMMdd first. Parsing is strict, so
        // 20241399 fails here and falls through to the seconds/millis rule below.
        if (raw >= 19000101L && raw <= 22001231L) {
            try {
                java.text.SimpleDateFormat intDate = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US);
                intDate.setLenient(false);
                // Midnight in the device's default time zone, because the formatter is not given a
                // zone.
                return intDate.parse(String.valueOf(raw)).getTime();
            } catch (Exception ignored) {
            }
        }
        // Values below 1e11 are taken as epoch seconds, for example 1700000000 becomes
        // 1700000000000 ms.
        return raw < 100000000000L ? raw * 1000L : raw;
    }

    private static long compatDateMillis(Cursor c) {
        long value = compatLong(c, 0L, "ZDATE", "DATE_MILLIS", "date_millis", "TIMESTAMP", "timestamp", "TRANSACTION_DATE", "TX_DATE", "NEXT_DATE");
        if (value > 0) return normalizeEpochMillis(value, System.currentTimeMillis());
        // Numeric date columns are tried before text ones. Rows with neither get the current time.
        return parseFlexibleDate(compatString(c, "", "WDATE", "DATE", "date", "TRANSACTION_DATE_TEXT", "CREATED_AT"), System.currentTimeMillis());
    }

    private static long parseFlexibleDate(String raw, long fallback) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isEmpty()) return fallback;
        long numeric = parseLong(clean, 0L);
        if (numeric > 0) return normalizeEpochMillis(numeric, fallback);
        // Full date-time patterns come first because a shorter pattern would parse only a prefix.
        // Day-first is tried before month-first, so "03/04/2024" reads as 3 April.
        String[] formats = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy", "MM/dd/yyyy"};
        for (String format : formats) {
            try {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(format, Locale.US);
                sdf.setLenient(false);
                return sdf.parse(clean).getTime();
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    // 1 = income, 2 = transfer, -1 = mirrored transfer row, 0 = expense.
    private static int compatMmbakTransactionType(Cursor c) {
        // A missing type column defaults to "1", which falls through to expense. Only "0" or the
        // income words give income.
        String raw = compatString(c, "1", "DO_TYPE", "TYPE", "TX_TYPE", "TRANSACTION_TYPE").trim().toUpperCase(Locale.ROOT);
        if ("0".equals(raw) || "INCOME".equals(raw) || "CREDIT".equals(raw)) return 1;
        if ("3".equals(raw) || "TRANSFER".equals(raw) || "MOVE".equals(raw)) return 2;
        if ("4".equals(raw) || "TRANSFER_MIRROR".equals(raw) || "MIRROR".equals(raw)) return -1;
        return 0;
    }

    private static int compatMmbakCategoryType(Cursor c) {
        String raw = compatString(c, "1", "TYPE", "CATEGORY_TYPE", "CTG_TYPE").trim().toUpperCase(Locale.ROOT);
        // Same mapping as transactions: "0" means income, and anything else, including the "1"
        // default, means expense.
        return "0".equals(raw) || "INCOME".equals(raw) || "CREDIT".equals(raw) ? 1 : 0;
    }

    private static void ensureImportedCurrency(SQLiteDatabase db, String code, double rate) {
        String normalized = AppDb.safeCurrencyCode(code);
        if (currencyExists(db, normalized)) return;
        ContentValues cv = new ContentValues();
        cv.put("code", normalized);
        cv.put("name", normalized);
        cv.put("symbol", normalized);
        // Placeholder row: the code doubles as name, symbol and icon. An existing code is left
        // untouched.
        cv.put("decimals", 2);
        cv.put("unit_position", "RIGHT");
        cv.put("enabled", 1);
        cv.put("default_rate", NumberUtil.isFinite(rate) && rate > 0d ? rate : 1d);
        cv.put("icon", normalized);
        java.util.HashSet<String> columns = tableColumns(db, "currencies");
        // Set only on schemas that have this column.
        if (columns.contains("custom")) cv.put("custom", 1);
        db.insertWithOnConflict("currencies", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }


    private static java.util.HashSet<String> tableColumns(SQLiteDatabase db, String table) {
        java.util.HashSet<String> columns = new java.util.HashSet<>();
        table = resolveTableName(db, table);
        if (table == null) return columns;
        Cursor c = db.rawQuery("PRAGMA table_info(" + quotedIdentifier(table) + ")", null);
        // Column 1 of table_info is the column name. A missing table gives an empty set.
        try { while (c.moveToNext()) columns.add(c.getString(1)); }
        finally { c.close(); }
        return columns;
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        return resolveTableName(db, table) != null;
    }

    private static boolean isSQLite(File file) throws Exception {
        byte[] h = new byte[16];
        FileInputStream in = new FileInputStream(file); int n;
        try { n = in.read(h); } finally { in.close(); }
        // Files shorter than the 16-byte SQLite header are rejected.
        return n == 16 && new String(h, java.nio.charset.StandardCharsets.US_ASCII).startsWith("SQLite format 3");
    }

    private static void copyUriToFile(Context context, Uri uri, File out) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalStateException("Unable to read the file");
        FileOutputStream os = new FileOutputStream(out);
        // Both streams are closed even if closing the first throws.
        try { copy(in, os); } finally { try { in.close(); } finally { os.close(); } }
    }

    private static void copyFileToUri(Context context, File in, Uri uri) throws Exception {
        FileInputStream is = new FileInputStream(in); OutputStream os = context.getContentResolver().openOutputStream(uri);
        if (os == null) throw new IllegalStateException("Unable to write the file");
        try { copy(is, os); } finally { try { is.close(); } finally { os.close(); } }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) >= 0) out.write(b, 0, n); }

    // Accepts yyyyMM keys, epoch seconds and epoch millis.
    private static long budgetPeriodMillis(long periodKey) {
        if (periodKey <= 0) return 0L;
        // A yyyyMM key such as 202403 gives year 2024 and month 3. A bad month such as 202413
        // falls through to the epoch checks and then returns 0.
        if (periodKey >= 190001 && periodKey <= 220012) {
            int year = (int)(periodKey / 100);
            int month = (int)(periodKey % 100);
            if (month >= 1 && month <= 12) return AppDb.millis(year, month, 1, 0, 0);
        }
        // Above 1e9 the key is an epoch value. Below 1e11 it counts as seconds, as in
        // normalizeEpochMillis.
        if (periodKey > 1_000_000_000L) return AppDb.monthStart(periodKey < 100_000_000_000L ? periodKey * 1000L : periodKey);
        return 0L;
    }

    /**
     * Takes the first entry in the map's iteration order. An empty map gives 1 here and 0 for
     * accounts.
     */
    private static long firstGroupId(Map<String, Long> groups) { for (long id : groups.values()) return id; return 1L; }
    private static long firstAccountId(Map<String, Long> accounts) { for (long id : accounts.values()) return id; return 0L; }
    private static long mapped(Map<String, Long> map, String key, long fallback) { Long id = map.get(value(key, "")); return id != null ? id : fallback; }
    private static String value(String s, String fallback) { return s == null || s.trim().isEmpty() ? fallback : s; }
    /**
     * A comma becomes a point, so "12,5" gives 12.5. "1,234.5" becomes "1.234.5", fails, and
     * returns the fallback.
     */
    private static double parseDouble(String s, double fallback) { try { double value=Double.parseDouble(value(s, "").replace(",", ".")); return !NumberUtil.isFinite(value)?fallback:value; } catch (Exception ignored) { return fallback; } }
    private static long parseLong(String s, long fallback) { try { return Long.parseLong(value(s, "")); } catch (Exception ignored) { return fallback; } }
    private static long currentCurrencyStageId(SQLiteDatabase db, long accountId) {
        if (db == null || accountId <= 0) return 0L;
        // The latest effective_millis wins, with ties going to the highest id. 0 means no stage.
        Cursor c = db.rawQuery("SELECT id FROM account_currency_changes WHERE account_id=? ORDER BY effective_millis DESC,id DESC LIMIT 1", new String[]{ String.valueOf(accountId) });
        try { return c.moveToFirst()?c.getLong(0):0L; } finally { c.close(); }
    }
    /**
     * An unknown account reads as "MAIN".
     */
    private static String accountCurrency(SQLiteDatabase db, long accountId) { Cursor c = db.rawQuery("SELECT currency FROM accounts WHERE id=?", new String[]{String.valueOf(accountId)}); try { return c.moveToFirst()?AppDb.safeCurrencyCode(c.getString(0)):"MAIN"; } finally { c.close(); } }
    private static double accountExchangeRate(SQLiteDatabase db, long accountId) {
        Cursor c = db.rawQuery("SELECT default_rate FROM currencies WHERE code=?", new String[]{ accountCurrency(db, accountId) });
        // An unknown currency, or a null, non-finite or non-positive rate, gives 1.
        try { if (!c.moveToFirst()) return 1d; double value = c.isNull(0)?1d:c.getDouble(0); return NumberUtil.isFinite(value) && value>0d ? value : 1d; }
        finally { c.close(); }
    }
    /**
     * The part before the first underscore is kept, so "USD_1" becomes "USD". A blank value
     * becomes "EUR".
     */
    private static String currencyCode(String isoCurrency) { String v = value(isoCurrency, "EUR"); int u=v.indexOf('_'); return u>0?v.substring(0,u):v; }
    private static String groupIcon(String name, int group) { if (group == 11) return "CS"; if (liabilityGroup(group)) return "CR"; String n = value(name,"").toLowerCase(Locale.ROOT); return n.contains("bank")?"BK":"AC"; }
    /**
     * Any value other than 1 or 2 is treated as monthly.
     */
    private static String repeatFrequency(int value) { return value == 1 ? "DAILY" : value == 2 ? "WEEKLY" : "MONTHLY"; }
    private static boolean liabilityGroup(int group) { return group == 2 || group == 5 || group == 9 || group == 10; }
    private static final class NameIcon { String icon; String name; }
    // Splits a leading symbol or emoji word off a category name.
    private static NameIcon splitNameIcon(String raw) {
        NameIcon out = new NameIcon(); out.icon = "";
        String text = value(raw, "Category").trim();
        int sp = text.indexOf(32);
        if (sp > 0) {
            String first = text.substring(0, sp);
            int cp = first.codePointAt(0); int type = Character.getType(cp);
            // The first word is taken as the icon only if its first code point is a symbol,
            // surrogate or combining mark.
            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE || type == Character.NON_SPACING_MARK) { out.icon = first; text = text.substring(sp + 1).trim(); }
        }
        // Names without a leading icon get "CT".
        if (out.icon.isEmpty()) out.icon = "CT";
        out.name = text.isEmpty() ? raw : text;
        return out;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is unchecked, so a checked exception escapes undeclared. The return type lets
        // callers write "throw rethrow$(e)".
        throw (T) thrown;
    }
}
