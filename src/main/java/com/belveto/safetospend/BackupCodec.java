package com.belveto.safetospend;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Import/export orchestration for full backups and delimited transaction files. */
public final class BackupCodec {
    static final String ERROR_PRIMARY_CURRENCY_MISMATCH = "IMPORT_PRIMARY_CURRENCY_MISMATCH";
    static final String ERROR_EXISTING_ACCOUNT_CURRENCY_HISTORY = "IMPORT_EXISTING_ACCOUNT_CURRENCY_HISTORY";
    /**
     * Parents come before children (currencies, then groups, then accounts, then transactions), so
     * copied rows find their referenced rows already present.
     */
    private static final String[] NATIVE_TABLES = {
            "currencies", "account_groups", "accounts", "account_currency_changes",
            "categories", "transactions", "transaction_attachments", "budgets", "budget_default_history",
            "budget_months", "notes", "favorite_templates", "settings", "security_settings",
            "backup_history", "recurring_rules"
    };
    /**
     * The same 16 tables as NATIVE_TABLES in a different order: attachments, templates, rules and
     * transactions come before the accounts, categories and currencies they name. A new table
     * belongs in both arrays, placed here ahead of any table it points to.
     */
    private static final String[] NATIVE_DELETE_ORDER = {"transaction_attachments", "favorite_templates",
            "recurring_rules", "transactions", "budget_months", "budget_default_history", "budgets", "notes",
            "categories", "account_currency_changes", "accounts", "account_groups", "currencies", "settings",
            "security_settings", "backup_history"};

    public static final class Result {
        public final String format;
        public final int items;
        public final boolean fullRestore;
        public final String report;
        public final String sourceSummary;

        public Result(String format, int items, boolean fullRestore) {
            this(format, items, fullRestore, "", "");
        }

        public Result(String format, int items, boolean fullRestore, String report, String sourceSummary) {
            this.format = format;
            this.items = items;
            this.fullRestore = fullRestore;
            // Null report or summary becomes "" so readers never see null.
            this.report = report == null ? "" : report;
            this.sourceSummary = sourceSummary == null ? "" : sourceSummary;
        }

        /**
         * Result is immutable. This returns a copy with only the report replaced.
         */
        public Result withReport(String value) {
            return new Result(format, items, fullRestore, value, sourceSummary);
        }
    }

    private BackupCodec() {}

    public static void exportFullBackup(Context context, AppDb db, Uri uri) throws Exception {
        String uriValue = uri == null ? "" : uri.toString();
        File tmp = File.createTempFile("safe_to_spend_", ".obbak", context.getCacheDir());
        try {
            exportFullBackupFile(db, tmp);
            copyFileToUri(context, tmp, uri);
            // This is reached only after the copy succeeds. The length is read here because
            // finally deletes the temp file.
            db.recordBackup("EXPORT_BACKUP", uriValue, tmp.length());
        } finally {
            tmp.delete();
        }
    }

    public static void exportCsvTsv(Context context, AppDb db, Uri uri) throws Exception {
        String uriValue = uri == null ? "" : uri.toString();
        // openOutputStream can return null, which is turned into an exception here.
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null) throw new IllegalStateException("Unable to write the file");
        long bytes;
        try {
            bytes = db.writeCsvTsv(out);
        } finally {
            out.close();
        }
        db.recordBackup("EXPORT_CSV", uriValue, bytes);
    }

    public static Result importFullBackup(Context context, AppDb db, Uri uri) throws Exception {
        return importFullBackup(context, db, uri, new ImportOptions(true, null));
    }

    public static Result importFullBackup(Context context, AppDb db, Uri uri, boolean keepMultipleCurrencies)
            throws Exception {
        // true means the current primary currency becomes the target. false means no target, null.
        return importFullBackup(context, db, uri, new ImportOptions(true,
                keepMultipleCurrencies ? db.primaryCurrencyCode() : null));
    }

    public static Result importFullBackup(Context context, AppDb db, Uri uri, String targetCurrencyCode)
            throws Exception {
        return importFullBackup(context, db, uri, new ImportOptions(true, targetCurrencyCode));
    }

    public static Result importFullBackup(Context context, AppDb db, Uri uri, ImportOptions options) throws Exception {
        // Null options fall back to the same defaults as the plain overload.
        if (options == null) options = new ImportOptions(true, null);
        File tmp = File.createTempFile("safe_to_spend_import_", ".bak", context.getCacheDir());
        String uriValue = uri == null ? "" : uri.toString();
        try {
            // The source is copied to a local file first so its format can be checked and the file
            // read again afterwards.
            copyUriToFile(context, uri, tmp);
            // The row report is cleared before and after, so rows from an earlier import never
            // appear in this report.
            db.clearImportRowReport();
            Result result;
            // The SQLite check comes first, then the "# my budget" marker. Anything else is read
            // as CSV/TSV.
            if (isSQLite(tmp)) {
                result = importSQLiteBackup(db, tmp, options);
            } else if (startsWithMarker(tmp, "# my budget")) {
                result = new Result("my budget TSV", db.importLegacyTsvFile(tmp, options), false);
            } else {
                result = new Result("CSV/TSV", db.importCsvTsv(tmp, options), false);
            }
            String report = importReport(context, result, tmp.length(),
                    options.targetCurrencyCode, options.clearExisting,
                    options.keepMultipleCurrencies)
                    + localizedRowReport(context, db.consumeImportRowReport());
            db.clearImportRowReport();
            // This is recorded only after a successful import. The size is read before finally
            // deletes the file.
            db.recordBackup("IMPORT_BACKUP", uriValue, tmp.length());
            return result.withReport(report);
        } finally {
            tmp.delete();
        }
    }

    public static Result previewCsvTsv(Context context, AppDb db, Uri uri) throws Exception {
        File tmp = File.createTempFile("safe_to_spend_csv_preview_", ".csv", context.getCacheDir());
        try {
            copyUriToFile(context, uri, tmp);
            // SQLite backups are not parsed for preview, so the row count shows "—" and items is
            // 0.
            if (isSQLite(tmp)) {
                return new Result("SQLite", 0, false,
                        context.getString(R.string.import_preview) + "\n"
                                + context.getString(R.string.import_report_format_value, "SQLite") + "\n"
                                + context.getString(R.string.import_report_rows_value, "—"),
                        "SQLite backup");
            }
            PreviewStats stats = previewRows(db, tmp);
            String report = context.getString(R.string.import_preview)
                    + "\n" + context.getString(R.string.import_report_format_value, "CSV/TSV")
                    + "\n" + context.getString(R.string.import_report_rows_count, stats.rows)
                    + "\n" + context.getString(R.string.import_report_valid_count, stats.valid)
                    + "\n" + context.getString(R.string.import_report_skipped_count, stats.skipped)
                    + "\n" + context.getString(R.string.import_report_duplicates_count, stats.duplicates)
                    + "\n" + context.getString(R.string.import_report_columns_count, stats.columns)
                    + "\n";
            return new Result("CSV/TSV Preview", stats.valid, false, report,
                    "rows=" + stats.rows + ", valid=" + stats.valid + ", skipped=" + stats.skipped + ", duplicates=" + stats.duplicates);
        } finally {
            tmp.delete();
        }
    }

    private static PreviewStats previewRows(AppDb db, File file) throws Exception {
        PreviewStats stats = new PreviewStats();
        HashSet<String> existingTransactions = db.duplicateKeysForImportPreview();
        try (ImportRows rows = new ImportRows(db, file, null)) {
            // The first account acts as the default. It is null when there are no accounts.
            AppDb.Account defaultAccount = rows.accountList.isEmpty() ? null : rows.accountList.get(0);
            while (rows.next()) {
                // The header widens columns but is not counted in rows.
                stats.columns = Math.max(stats.columns, rows.cells.length);
                if (rows.isHeader) continue;
                stats.rows++;
                if (!rows.valid) { stats.skipped++; continue; }
                if (rows.duplicateKey != null && existingTransactions.contains(rows.duplicateKey)) stats.duplicates++;
                // Every non-header row ends up either valid or skipped, so rows equals valid
                // plus skipped. Duplicates are counted separately and are not subtracted from
                // valid.
                AppDb.Account effectiveAccount = rows.account == null ? defaultAccount : rows.account;
                if (effectiveAccount != null && (rows.type != 2 || rows.toAccount != null || !rows.accountList.isEmpty())) stats.valid++;
                else stats.skipped++;
            }
        }
        return stats;
    }

    /**
     * A CSV/TSV file read line by line, as the preview counts it and AppDb's import writes it.
     * Each next() fills cells and isHeader, and for a data row valid and the row's values.
     */
    static final class ImportRows implements java.io.Closeable {
        final List<AppDb.Account> accountList;
        private final Map<String, AppDb.Category> categories = new LinkedHashMap<>();
        private final Map<String, AppDb.Account> accounts = new LinkedHashMap<>();
        private final AppDb.Category defaultExpense, defaultIncome;
        private final BufferedReader reader;
        private Boolean tabDelimited;
        private Map<String, Integer> header;
        String[] cells;
        boolean isHeader, valid;
        int type;
        long date, categoryId;
        double amount, fee, destinationAmount;
        AppDb.Account account, toAccount;
        String note, memo;
        /** Null unless the account, and a transfer's distinct destination, were matched by name. */
        String duplicateKey;

        /** tabDelimited null: decided from the first non-blank line. */
        ImportRows(AppDb db, File file, Boolean tabDelimited) throws java.io.IOException {
            // Names are lowercased with Locale.ROOT so matching does not depend on the device locale.
            // Income categories go in after expense ones, so on a name clash the income category wins.
            for (AppDb.Category category : db.categories(0)) categories.put(category.name.toLowerCase(Locale.ROOT), category);
            for (AppDb.Category category : db.categories(1)) categories.put(category.name.toLowerCase(Locale.ROOT), category);
            accountList = db.allAccounts();
            for (AppDb.Account account : accountList) {
                // Each account is stored under its bare name and under name plus currency. A later
                // account with the same name replaces an earlier one under the bare-name key.
                accounts.put(account.name.toLowerCase(Locale.ROOT), account);
                accounts.put(previewAccountKey(account.name, account.currency), account);
            }
            List<AppDb.Category> expenseRoots = db.rootCategories(0);
            List<AppDb.Category> incomeRoots = db.rootCategories(1);
            // The first root category of each kind acts as its default. It is null when the list
            // is empty.
            defaultExpense = expenseRoots.isEmpty() ? null : expenseRoots.get(0);
            defaultIncome = incomeRoots.isEmpty() ? null : incomeRoots.get(0);
            // The delimiter is decided once, from the first non-blank line, and applies to the whole
            // file.
            this.tabDelimited = tabDelimited;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 64 * 1024);
        }

        /** Reads the next non-blank line; false at the end of the file. */
        boolean next() throws java.io.IOException {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (tabDelimited == null) tabDelimited = AppDb.isProbablyTabDelimited(line);
                // Only CSV goes through readCsvLogicalRecord, which is given the reader as well as
                // the current line.
                if (!tabDelimited) line = AppDb.readCsvLogicalRecord(reader, line);
                line = line.trim();
                if (line.isEmpty()) continue;
                String check = line.toLowerCase(Locale.ROOT);
                cells = AppDb.parseDelimitedLine(line, tabDelimited);
                // Only the first line that mentions "date" and "amount" or "montant" becomes the
                // header. Before a header is seen, the fallback positions apply.
                isHeader = header == null && check.contains("date")
                        && (check.contains("amount") || check.contains("montant"));
                if (isHeader) header = previewHeaderMap(cells);
                else valid = readRow();
                return true;
            }
            return false;
        }

        private boolean readRow() {
            duplicateKey = null;
            // Six cells are the minimum because the positional amount sits at index 5.
            if (cells.length < 6) return false;
            try {
                date = previewLong(cells, header, "date", 0, 0L);
                // A missing or unreadable type becomes -1 and is skipped. Only 0, 1 and 2 are
                // accepted.
                type = (int) previewLong(cells, header, "type", 1, -1L);
                if (type != 0 && type != 1 && type != 2) return false;
                // NaN marks an absent "original amount", so "amount" is tried next. A zero,
                // negative or non-finite amount skips the row.
                amount = previewDouble(cells, header, "original amount", 5, Double.NaN);
                if (Double.isNaN(amount)) amount = previewDouble(cells, header, "amount", 5, Double.NaN);
                if (!NumberUtil.isFinite(amount) || amount <= 0) return false;
                String categoryName = previewValue(cells, header, "category", 2);
                String accountName = previewValue(cells, header, "account", 3);
                String toName = previewValue(cells, header, "to", 4);
                // Currency has no positional fallback (-1), so it is read only when a header
                // names it.
                String accountCurrency = previewValue(cells, header, "currency", -1).trim();
                String destinationCurrency = previewValue(cells, header, "incoming currency", 10).trim();
                String safeAccountCurrency = accountCurrency.isEmpty() ? ""
                        : AppDb.safeCurrencyCode(accountCurrency);
                String safeDestinationCurrency = destinationCurrency.isEmpty() ? ""
                        : AppDb.safeCurrencyCode(destinationCurrency);
                AppDb.Category category = categories.get(categoryName.trim().toLowerCase(Locale.ROOT));
                // Name plus currency is tried first, then the name alone. Without a currency
                // only the name is used.
                account = safeAccountCurrency.isEmpty() ? null
                        : accounts.get(previewAccountKey(accountName, safeAccountCurrency));
                if (account == null) account = accounts.get(accountName.trim().toLowerCase(Locale.ROOT));
                toAccount = safeDestinationCurrency.isEmpty() ? null
                        : accounts.get(previewAccountKey(toName, safeDestinationCurrency));
                if (toAccount == null) toAccount = accounts.get(toName.trim().toLowerCase(Locale.ROOT));
                // Category with the type's default as fallback; the duplicate key uses only the matched category.
                categoryId = category != null ? category.id
                        : type == 1 && defaultIncome != null ? defaultIncome.id
                        : type == 0 && defaultExpense != null ? defaultExpense.id : 0L;
                fee = previewDouble(cells, header, "fee", -1, 0.0);
                destinationAmount = previewDouble(cells, header, "incoming amount", 9, 0.0);
                // The fee must be finite and not negative. The incoming amount must be
                // positive only for type 2 rows.
                if (!NumberUtil.isFinite(fee) || fee < 0 || !NumberUtil.isFinite(destinationAmount)
                        || (type == 2 && destinationAmount <= 0)) return false;
                // Wide rows (more than 12 cells) keep the note and description at 12 and 13.
                // Shorter rows use 6 and 7.
                note = previewValue(cells, header, "note", cells.length > 12 ? 12 : 6);
                memo = previewValue(cells, header, "description", cells.length > 13 ? 13 : 7);
                // The duplicate check needs an account matched by name, not the default one. A
                // type 2 row also needs a matched destination that differs from the source. An
                // unmatched category enters the key as 0.
                if (account != null && (type != 2 || (toAccount != null && toAccount.id != account.id))) {
                    duplicateKey = AppDb.importDuplicateKey(type, date,
                            category == null ? 0L : category.id,
                            account.id,
                            type == 2 ? toAccount.id : 0L,
                            amount, fee, destinationAmount,
                            safeAccountCurrency.isEmpty() ? account.currency : safeAccountCurrency,
                            safeDestinationCurrency.isEmpty()
                                    ? (type == 2 ? toAccount.currency : account.currency)
                                    : safeDestinationCurrency,
                            note, memo);
                }
                return true;
            } catch (SQLiteException e) {
                throw e;
            } catch (Exception ignored) { return false; }
        }

        @Override public void close() throws java.io.IOException { reader.close(); }
    }

    private static final class PreviewStats {
        int rows;
        int valid;
        int skipped;
        int duplicates;
        int columns;
    }

    static String previewAccountKey(String name, String currencyCode) {
        return (name == null ? "" : name.trim().toLowerCase(Locale.ROOT)) + "\u0000" + AppDb.safeCurrencyCode(currencyCode);
    }

    static Map<String, Integer> previewHeaderMap(String[] header) {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        if (header == null) return map;
        for (int i = 0; i < header.length; i++) {
            String key = header[i] == null ? "" : header[i].trim().toLowerCase(Locale.ROOT);
            if (!key.isEmpty()) map.put(key, i);
        }
        return map;
    }

    static String previewValue(String[] row, Map<String, Integer> headers, String key, int fallbackIndex) {
        int idx = -1;
        if (headers != null) {
            Integer found = headers.get(key);
            if (found == null && "amount".equals(key)) found = headers.get("original amount");
            if (found != null) idx = found;
        }
        if (idx < 0) idx = fallbackIndex;
        if (idx < 0 || row == null || idx >= row.length || row[idx] == null) return "";
        return row[idx];
    }

    static double previewDouble(String[] row, Map<String, Integer> headers, String key, int fallbackIndex, double fallback) {
        String raw = previewValue(row, headers, key, fallbackIndex).trim();
        if (raw.isEmpty()) return fallback;
        try {
            return Double.parseDouble(raw.replace(",", "."));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    static long previewLong(String[] row, Map<String, Integer> headers, String key, int fallbackIndex, long fallback) {
        String raw = previewValue(row, headers, key, fallbackIndex).trim();
        if (raw.isEmpty()) return fallback;
        try {
            return Long.parseLong(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static Result importCsvTsv(Context context, AppDb db, Uri uri) throws Exception {
        return importCsvTsv(context, db, uri, new ImportOptions(false, null));
    }

    public static Result importCsvTsv(Context context, AppDb db, Uri uri, ImportOptions options) throws Exception {
        if (options == null) options = new ImportOptions(false, null);
        File src = File.createTempFile("safe_to_spend_csv_tsv_", ".csv", context.getCacheDir());
        String sourceLabel = uri == null ? "" : uri.toString();
        try {
            copyUriToFile(context, uri, src);
            db.clearImportRowReport();
            Result result;
            if (isSQLite(src)) {
                result = importSQLiteBackup(db, src, options);
            } else if (startsWithMarker(src, "# my budget")) {
                result = new Result("my budget TSV", db.importLegacyTsvFile(src, options), false);
            } else {
                result = new Result("CSV/TSV", db.importCsvTsv(src, options), false);
            }
            String report = importReport(context, result, src.length(), options.targetCurrencyCode, options.clearExisting, options.keepMultipleCurrencies) + localizedRowReport(context, db.consumeImportRowReport());
            db.clearImportRowReport();
            db.recordBackup("IMPORT_CSV", sourceLabel, src.length());
            return result.withReport(report);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            src.delete();
        }
    }

    public static String defaultObbakName() {
        return "safe_to_spend_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.FRANCE).format(new Date()) + ".obbak";
    }

    private static String importReport(Context context, Result result, long sourceBytes, String targetCurrencyCode, boolean clearExisting, boolean keepMultipleCurrencies) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.import_report_completed)).append('\n');
        sb.append(context.getString(R.string.import_report_format_value, result == null ? "" : result.format)).append('\n');
        sb.append(context.getString(R.string.import_report_items_count, result == null ? 0 : result.items)).append('\n');
        sb.append(context.getString(R.string.import_report_size_bytes, sourceBytes)).append('\n');
        sb.append(context.getString(R.string.import_report_data_mode_value, context.getString(clearExisting ? R.string.import_report_replace_mode : R.string.import_report_merge_mode))).append('\n');
        if (targetCurrencyCode != null && targetCurrencyCode.trim().length() > 0) {
            String mode = context.getString(keepMultipleCurrencies
                    ? R.string.import_report_preserve_reference
                    : R.string.import_report_convert_to, targetCurrencyCode.trim());
            sb.append(context.getString(R.string.import_report_currency_mode_value, mode)).append('\n');
        } else {
            sb.append(context.getString(R.string.import_report_currency_mode_value, context.getString(R.string.import_report_preserve_currencies))).append('\n');
        }
        if (result != null && result.sourceSummary != null && result.sourceSummary.length() > 0) {
            sb.append(context.getString(R.string.import_report_source_value, result.sourceSummary)).append('\n');
        }
        return sb.toString();
    }


    private static String localizedRowReport(Context context, String raw) {
        if (context == null || raw == null || raw.trim().isEmpty()) return "";
        if (!raw.startsWith("@rows|")) {
            return raw.endsWith("\n") ? raw : raw + "\n";
        }
        // Encoded as "@rows|imported|skipped|duplicates"
        String[] parts = raw.split("\\|", -1);
        if (parts.length != 4) return "";
        try {
            int imported = Integer.parseInt(parts[1]);
            int skipped = Integer.parseInt(parts[2]);
            int duplicates = Integer.parseInt(parts[3]);
            return context.getString(R.string.import_report_rows_imported_count, imported) + "\n"
                    + context.getString(R.string.import_report_skipped_rows_count, skipped) + "\n"
                    + context.getString(R.string.import_report_duplicate_rows_count, duplicates) + "\n";
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    private static boolean startsWithMarker(File file, String marker) throws Exception {
        if (file == null || marker == null) return false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 1024)) {
            String line = r.readLine();
            if (line == null) return false;
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            return line.startsWith(marker);
        }
    }

    private static String sourceSummary(SQLiteDatabase src) {
        try {
            StringBuilder sb = new StringBuilder();
            appendTableCount(sb, src, "account_groups");
            appendTableCount(sb, src, "accounts");
            appendTableCount(sb, src, "account_currency_changes");
            appendTableCount(sb, src, "categories");
            appendTableCount(sb, src, "transactions");
            appendTableCount(sb, src, "budgets");
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void appendTableCount(StringBuilder sb, SQLiteDatabase src, String table) {
        if (!hasTable(src, table)) return;
        Cursor c = src.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            if (c.moveToFirst()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(table).append('=').append(c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    private static Result importSQLiteBackup(AppDb db, File src, ImportOptions options) throws Exception {
        if (options == null) options = new ImportOptions(true, null);
        long maxTxBeforeSQLiteImport = db.maxId("transactions");
        SQLiteDatabase backupDb = SQLiteDatabase.openDatabase(src.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        Result result;
        try {
            String sourceSummary = sourceSummary(backupDb);
            if (isMmbakDatabase(backupDb)) {
                result = new Result("MMBAK compatible", restoreFromMmbak(db, backupDb, options), true, "", sourceSummary);
            } else if (isNativeSnapshot(backupDb) && options.clearExisting && !options.hasTargetCurrency()) {
                result = new Result("Safe-to-Spend native", restoreNativeSnapshot(db, backupDb), true, "", sourceSummary);
            } else {
                if (!isLegacyAppDatabase(backupDb)) {
                    throw new IllegalArgumentException("Unsupported SQLite/MMBAK database schema");
                }
                result = new Result("Safe-to-Spend compatible SQLite", restoreFromAppSQLite(db, backupDb, options), true, "", sourceSummary);
            }
        } finally {
            backupDb.close();
        }
        db.assertDataIntegrity(options.clearExisting ? 0L : maxTxBeforeSQLiteImport);
        return result;
    }

    private static int restoreFromAppSQLite(AppDb db, SQLiteDatabase src, ImportOptions options) {
        SQLiteDatabase dst = db.getWritableDatabase();
        db.ensureImportSchema(dst);
        if (options == null) options = new ImportOptions(true, null);
        long maxTxBeforeAppSQLiteImport = options.clearExisting ? 0L : maxId(dst, "transactions");
        dst.beginTransaction();
        int newItems;
        try {
            ensureImportTargetCurrency(dst, options);
            if (options.clearExisting) clearFinancialTables(dst);
            newItems = appendFromAppSQLite(dst, src, options);
            db.normalizeAfterImportInTransaction(dst);
            AppDb.assertDataIntegrity(dst, maxTxBeforeAppSQLiteImport);
            dst.setTransactionSuccessful();
        } finally {
            dst.endTransaction();
        }
        return newItems;
    }
    private static int appendFromAppSQLite(SQLiteDatabase db, SQLiteDatabase src, ImportOptions options) {
        if (options == null) {
            options = new ImportOptions(false, null);
        }
        Map<String, Double> rates = appCurrencyRates(src);
        String sourcePrimaryCode = AppDb.safeCurrencyCode(settingValue(src, "primary_currency_code", "MAIN"));
        String targetPrimaryCode = AppDb.safeCurrencyCode(settingValue(db, "primary_currency_code", "MAIN"));
        final String importTargetCode = importTargetCode(options);
        final boolean singleCurrencyImport = options.convertToSingleCurrency();
        // When appending without conversion, stored main_amount values are copied as they are, so
        // both databases must share a primary currency or those values would mix two bases.
        // Clearing or converting to one currency lifts this rule.
        if (!options.clearExisting && !singleCurrencyImport && !sourcePrimaryCode.equals(targetPrimaryCode)) {
            throw new IllegalArgumentException(ERROR_PRIMARY_CURRENCY_MISMATCH);
        }
        importAppCurrencies(src, db, options, rates);
        int count = 0;
        Map<Long, Long> groupMap = new HashMap<>();
        Map<Long, Long> accountMap = new HashMap<>();
        Map<Long, String> importedAccountCurrency = new HashMap<>();
        Map<Long, Long> sourceAccountCurrencyTrackingStart = new HashMap<>();
        Set<Long> reusedExistingAccounts = new HashSet<>();
        List<ContentValues> sourceCurrencyChanges = new ArrayList<>();
        Map<Long, Long> importedCurrencyChangeIds = new HashMap<>();
        Map<Long, Long> importedTxSourceCurrencyChange = new HashMap<>();
        Map<Long, Long> importedTxTargetCurrencyChange = new HashMap<>();
        Map<Long, Long> categoryMap = new HashMap<>();
        Map<Long, Long> txMap = new HashMap<>();
        Map<Long, Long> recurringMap = new HashMap<>();
        Map<Long, Long> importedTxParentTransfer = new HashMap<>();
        Map<Long, Long> importedTxRecurring = new HashMap<>();
        // Groups
        if (hasTable(src, "account_groups")) {
            Cursor c = src.rawQuery("SELECT * FROM account_groups ORDER BY id", null);
            try {
                while (c.moveToNext()) {
                    long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                    ContentValues cv = rowValues(c, null);
                    String srcName = textValue(cv, "name", "Accounts");
                    if (!options.clearExisting) {
                        // A group is reused only when the same id exists and sameGroup agrees on
                        // the name. Otherwise it is appended under a new id.
                        if (idExists(db, "account_groups", oldId) && sameGroup(db, oldId, srcName)) {
                            groupMap.put(oldId, oldId);
                            continue;
                        }
                        // Keep existing data and append as a new row.
                        cv.remove("id");
                    } else if (idExists(db, "account_groups", oldId)) {
                        // Duplicate id inside the backup file: insert with a new id.
                        cv.remove("id");
                    }
                    long newId = insertFiltered(db, "account_groups", cv);
                    if (newId > 0L) {
                        groupMap.put(oldId, newId);
                        count++;
                    }
                }
            } finally { c.close(); }
        }
        // Accounts: import the opening amount, not the final balance.
        if (hasTable(src, "accounts")) {
            Cursor c = src.rawQuery("SELECT * FROM accounts ORDER BY id", null);
            try {
                while (c.moveToNext()) {
                    long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                    ContentValues cv = rowValues(c, null);
                    long oldGroup = longValue(cv, "group_id");
                    String currency = AppDb.safeCurrencyCode(textValue(cv, "currency", importTargetCode));
                    String importedCurrency = singleCurrencyImport ? importTargetCode : currency;
                    String srcName = textValue(cv, "name", "Account");
                    // Negative tracking starts are clamped to 0. The value is kept as the fallback
                    // cutoff if no mapped transaction is found later.
                    long sourceTrackingStartTxId = Math.max(0L, longValue(cv, "currency_tracking_start_tx_id"));
                    sourceAccountCurrencyTrackingStart.put(oldId, sourceTrackingStartTxId);
                    if (singleCurrencyImport) {
                        // A single-currency import discards foreign-currency history.
                        // The staged change rows are not imported and transaction stage pointers are cleared.
                        cv.put("currency_tracking_started_millis", 0);
                        cv.put("currency_tracking_start_currency", "");
                        cv.put("currency_tracking_start_tx_id", 0);
                    } else {
                        // The exact cutoff is recalculated after staged transactions are inserted and mapped.
                        cv.put("currency_tracking_start_tx_id", 0);
                    }

                    // An account is reused only when the same id exists and sameAccount agrees on
                    // name and imported currency. Reused accounts are not counted and keep their
                    // own stage state. If either side has currency tracking, the import throws
                    // instead.
                    if (!options.clearExisting) {
                        if (idExists(db, "accounts", oldId) && sameAccount(db, oldId, srcName, importedCurrency)) {
                            if (!singleCurrencyImport
                                    && (sourceAccountHasCurrencyTracking(src, oldId, sourceTrackingStartTxId)
                                    || sourceAccountHasCurrencyTracking(db, oldId, 0L))) {
                                // Staged currency history is not appended into an existing account.
                                throw new IllegalArgumentException(ERROR_EXISTING_ACCOUNT_CURRENCY_HISTORY);
                            }
                            accountMap.put(oldId, oldId);
                            importedAccountCurrency.put(oldId, currency);
                            reusedExistingAccounts.add(oldId);
                            continue;
                        }
                    } 

                    // The group stays at its source value when that group was not mapped.
                    if (groupMap.containsKey(oldGroup)) cv.put("group_id", groupMap.get(oldGroup));
                    double opening = doubleValue(cv, "opening", 0.0);
                    if (singleCurrencyImport) {
                        opening = convertAmountByRates(opening, currency, importTargetCode, rates, options);
                    }
                    cv.put("currency", importedCurrency);
                    // The exchange rate is reset to 1 for every imported account.
                    cv.put("exchange_rate", 1);
                    cv.put("opening", opening);
                    // Imported account stores opening, not final balance.
                    if (!options.clearExisting || idExists(db, "accounts", oldId)) cv.remove("id");
                    long newId = insertFiltered(db, "accounts", cv);
                    if (newId > 0L) {
                        accountMap.put(oldId, newId);
                        // This stores the source currency, not importedCurrency, because the
                        // transaction step uses it as the "from" currency for
                        // convertAmountByRates.
                        importedAccountCurrency.put(oldId, currency);
                        count++;
                    }
                }
            } finally { c.close(); }
        }

        // Account currency stages: a source cutoff transaction id is translated to the newly inserted transaction id.
        if (!singleCurrencyImport && hasTable(src, "account_currency_changes")) {
            // Backups without a transaction_id_cutoff column get their cutoff derived from the
            // stage's effective_millis.
            boolean hasTxCutoffColumn = tableColumns(src, "account_currency_changes").contains("transaction_id_cutoff");
            Cursor c = src.rawQuery("SELECT * FROM account_currency_changes ORDER BY effective_millis,id", null);
            try {
                while (c.moveToNext()) {
                    long sourceAccountId = c.getLong(c.getColumnIndexOrThrow("account_id"));
                    Long newAccountId = accountMap.get(sourceAccountId);
                    if (newAccountId == null || newAccountId <= 0L) continue;
                    // Stages of reused accounts are dropped. This matches the rule that blocks
                    // currency history on reused accounts.
                    if (reusedExistingAccounts.contains(sourceAccountId)) {
                        continue;
                    }
                    ContentValues cv = rowValues(c, null);
                    long srcCutoff = hasTxCutoffColumn
                            ? Math.max(0L, longValue(cv, "transaction_id_cutoff"))
                            : sourceCurrencyChangeCutoff(src, sourceAccountId, longValue(cv, "effective_millis"));
                    // These temporary keys carry the source account and source cutoff until the
                    // stage rows are inserted. They are removed just before insert.
                    cv.put("source_account_id_for_cutoff", sourceAccountId);
                    cv.put("source_transaction_id_cutoff", srcCutoff);
                    cv.put("account_id", newAccountId);
                    // Missing stage currencies default to the target primary currency.
                    cv.put("old_currency", AppDb.safeCurrencyCode(textValue(cv, "old_currency", targetPrimaryCode)));
                    cv.put("new_currency", AppDb.safeCurrencyCode(textValue(cv, "new_currency", targetPrimaryCode)));
                    // This is a placeholder. The real cutoff is written later, once txMap knows
                    // the new transaction ids.
                    cv.put("transaction_id_cutoff", 0);
                    sourceCurrencyChanges.add(cv);
                }
            } finally { c.close(); }
        }

        // Categories with parent mapping
        if (hasTable(src, "categories")) {
            // Rows are sorted by parent_id, so a child can come before its own parent. Example: 12
            // is a root, 9 has parent 12 and 5 has parent 9. Pass 0 inserts 12 and 9 and defers 5,
            // and pass 1 inserts 5. Chains that are still unresolved on the last pass, because of
            // a cycle or a missing parent, are inserted as roots.
            for (int pass = 0; pass < 4; pass++) {
                Cursor c = src.rawQuery("SELECT * FROM categories ORDER BY parent_id,id", null);
                try {
                    while (c.moveToNext()) {
                        long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                        // This makes each source row insert at most once across the passes.
                        if (categoryMap.containsKey(oldId)) continue;
                        ContentValues cv = rowValues(c, null);
                        String srcName = textValue(cv, "name", "Category");
                        int srcType = intValue(cv, "type", 0);
                        long oldParent = longValue(cv, "parent_id");
                        if (oldParent > 0L && !categoryMap.containsKey(oldParent)) {
                            // Parent may appear later; retry in a later pass, then drop the parent.
                            if (pass < 3) continue;
                            cv.put("parent_id", 0);
                        } else if (oldParent > 0L) {
                            cv.put("parent_id", categoryMap.get(oldParent));
                        }
                        if (!options.clearExisting) {
                            // The category is reused only when the same id exists with the same
                            // name and type.
                            if (idExists(db, "categories", oldId) && sameCategory(db, oldId, srcName, srcType)) {
                                categoryMap.put(oldId, oldId);
                                continue;
                            }
                            // Append this category with a new ID.
                            cv.remove("id");
                        } else if (idExists(db, "categories", oldId)) {
                            // Duplicate id inside the backup file: insert with a new id.
                            cv.remove("id");
                        }
                        long newId = insertFiltered(db, "categories", cv);
                        if (newId > 0L) {
                            categoryMap.put(oldId, newId);
                            count++;
                        }
                    }
                } finally { c.close(); }
            }
        }

        // Transactions with account/category mapping.
        if (hasTable(src, "transactions")) {
            Cursor c = src.rawQuery("SELECT * FROM transactions ORDER BY id", null);
            try {
                while (c.moveToNext()) {
                    long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                    ContentValues cv = rowValues(c, null);
                    long oldAccount = longValue(cv, "account_id");
                    long oldTo = longValue(cv, "to_account_id");
                    long oldCategory = longValue(cv, "category_id");
                    // Ids with no mapping keep their source values.
                    if (accountMap.containsKey(oldAccount)) cv.put("account_id", accountMap.get(oldAccount));
                    if (accountMap.containsKey(oldTo)) cv.put("to_account_id", accountMap.get(oldTo));
                    if (categoryMap.containsKey(oldCategory)) cv.put("category_id", categoryMap.get(oldCategory));

                    // If the source account was not imported, the currency is read from the target
                    // account under the id now in the row. An empty result for the destination
                    // account falls back to the transaction currency below.
                    String sourceAccountCurrency = importedAccountCurrency.containsKey(oldAccount) ? importedAccountCurrency.get(oldAccount) : accountCurrency(db, longValue(cv, "account_id"));
                    String txCurrency = AppDb.safeCurrencyCode(textValue(cv, "currency", sourceAccountCurrency));
                    String toCurrency = importedAccountCurrency.containsKey(oldTo) ? importedAccountCurrency.get(oldTo) : accountCurrency(db, longValue(cv, "to_account_id"));
                    if (toCurrency.isEmpty()) toCurrency = txCurrency;
                    toCurrency = AppDb.safeCurrencyCode(textValue(cv, "to_currency", toCurrency));
                    String effectiveTxCurrency = singleCurrencyImport ? importTargetCode : txCurrency;
                    String effectiveToCurrency = singleCurrencyImport ? importTargetCode : toCurrency;
                    // Amounts, destination amounts and fees are stored unsigned, so negative
                    // source values are flipped.
                    double txAmount = Math.abs(doubleValue(cv, "amount", 0.0));
                    double toAmount = Math.abs(doubleValue(cv, "to_amount", 0.0));
                    double fees = Math.abs(doubleValue(cv, "fees", 0.0));
                    // from_rate falls back to the rate column, then to 0. Both columns are written
                    // with the same value below.
                    double txRate = doubleValue(cv, "from_rate", doubleValue(cv, "rate", 0.0));
                    double txToRate = doubleValue(cv, "to_rate", 0.0);
                    if (singleCurrencyImport) {
                        txAmount = convertAmountByRates(txAmount, txCurrency, effectiveTxCurrency, rates, options);
                        // A zero destination amount stays zero instead of being converted.
                        if (toAmount > 0.0) {
                            toAmount = convertAmountByRates(toAmount, toCurrency, effectiveToCurrency, rates, options);
                        } else {
                            toAmount = 0.0;
                        }
                        fees = convertAmountByRates(fees, txCurrency, effectiveTxCurrency, rates, options);
                        txRate = effectiveRate(effectiveTxCurrency, rates, options);
                        txToRate = effectiveRate(effectiveToCurrency, rates, options);
                        // In a single-currency import, main amounts are recomputed from the
                        // converted amount and the target rate. For example, amount 10 at rate 1.5
                        // gives main_amount 15.
                        cv.put("main_amount", txAmount * txRate);
                        cv.put("fees_main_amount", fees * txRate);
                    } else {
                        // Only missing or non-positive rates are filled from the rate table.
                        // Positive source rates are kept.
                        if (txRate <= 0.0) txRate = effectiveRate(effectiveTxCurrency, rates, options);
                        if (txToRate <= 0.0) txToRate = effectiveRate(effectiveToCurrency, rates, options);
                        double mainAmount = Math.abs(doubleValue(cv, "main_amount", 0.0));
                        double feesMainAmount = Math.abs(doubleValue(cv, "fees_main_amount", 0.0));
                        // A stored main_amount is kept. It is derived only when absent. For
                        // example, amount 20 at rate 0.5 gives 10.
                        if (mainAmount <= 0.0 && txAmount > 0.0) mainAmount = txAmount * txRate;
                        if (feesMainAmount <= 0.0 && fees > 0.0) feesMainAmount = fees * txRate;
                        // Type 2 rows with no destination amount get one derived from the main
                        // amount. For example, main_amount 30 with to_rate 1.5 gives to_amount 20.
                        if (intValue(cv, "type", 0) == 2 && toAmount <= 0.0 && mainAmount > 0.0 && txToRate > 0.0) {
                            toAmount = mainAmount / txToRate;
                        }
                        cv.put("main_amount", mainAmount);
                        cv.put("fees_main_amount", feesMainAmount);
                    }
                    cv.put("amount", txAmount);
                    cv.put("currency", effectiveTxCurrency);
                    cv.put("from_rate", txRate);
                    cv.put("rate", txRate);
                    cv.put("to_currency", effectiveToCurrency);
                    cv.put("to_rate", txToRate);
                    cv.put("to_amount", toAmount);
                    cv.put("fees", fees);
                    // Stage ids are read before they are zeroed so that they can be remapped after
                    // the stage rows are imported.
                    long oldSourceStage = longValue(cv, "source_currency_change_id");
                    long oldTargetStage = longValue(cv, "target_currency_change_id");
                    if (singleCurrencyImport) {
                        // The transaction itself now has one currency; source/target stage IDs are dropped.
                        cv.put("source_currency_modern", 1);
                        cv.put("source_currency_change_id", 0);
                        cv.put("target_currency_modern", intValue(cv, "type", 0) == 2 ? 1 : 0);
                        cv.put("target_currency_change_id", 0);
                    } else {
                        // Stage IDs are remapped after the stage rows are imported.
                        if (oldSourceStage > 0L) cv.put("source_currency_change_id", 0);
                        if (oldTargetStage > 0L) cv.put("target_currency_change_id", 0);
                    }
                    long oldParentTransfer = longValue(cv, "parent_transfer_id");
                    long oldRecurringId = longValue(cv, "recurring_id");
                    // A parent with a lower source id is already in txMap. Any other parent is set
                    // to 0 here and filled in by the loop after the cursor closes.
                    if (oldParentTransfer > 0L) cv.put("parent_transfer_id", txMap.containsKey(oldParentTransfer) ? txMap.get(oldParentTransfer) : 0L);
                    // The recurring rule ID is remapped after the rules are imported.
                    if (oldRecurringId > 0L) cv.put("recurring_id", 0);
                    // Outside a clearing import, a matching existing transaction is reused instead
                    // of duplicated. Reused rows are not counted and get no stage remap, but they
                    // still receive parent and recurring links.
                    long existingSimilarTxId = 0L;
                    if (!options.clearExisting) {
                        existingSimilarTxId = findSimilarTransactionId(db, intValue(cv, "type", 0), longValue(cv, "date_millis"), txAmount, longValue(cv, "account_id"), longValue(cv, "to_account_id"), longValue(cv, "category_id"), textValue(cv, "note", ""), textValue(cv, "description", ""), fees, toAmount, effectiveTxCurrency, effectiveToCurrency);
                    }
                    if (existingSimilarTxId > 0L) {
                        txMap.put(oldId, existingSimilarTxId);
                        if (oldParentTransfer > 0L) importedTxParentTransfer.put(existingSimilarTxId, oldParentTransfer);
                        if (oldRecurringId > 0L) importedTxRecurring.put(existingSimilarTxId, oldRecurringId);
                        continue;
                    }
                    if (!options.clearExisting || idExists(db, "transactions", oldId)) cv.remove("id");
                    long newId = insertFiltered(db, "transactions", cv);
                    if (newId > 0L) {
                        txMap.put(oldId, newId);
                        if (oldParentTransfer > 0L) importedTxParentTransfer.put(newId, oldParentTransfer);
                        if (oldRecurringId > 0L) importedTxRecurring.put(newId, oldRecurringId);
                        if (!singleCurrencyImport && oldSourceStage > 0L) importedTxSourceCurrencyChange.put(newId, oldSourceStage);
                        if (!singleCurrencyImport && oldTargetStage > 0L) importedTxTargetCurrencyChange.put(newId, oldTargetStage);
                        count++;
                    }
                }
            } finally { c.close(); }
            for (Map.Entry<Long, Long> e : importedTxParentTransfer.entrySet()) {
                Long mappedParent = txMap.get(e.getValue());
                if (mappedParent != null && mappedParent > 0L) {
                    ContentValues u = new ContentValues();
                    u.put("parent_transfer_id", mappedParent);
                    // The COALESCE condition fills only empty links, so a reused transaction keeps
                    // a parent it already had.
                    db.update("transactions", u, "id=? AND COALESCE(parent_transfer_id,0)=0", new String[]{String.valueOf(e.getKey())});
                }
            }
        }

        // Resolve the account cutoffs using imported transaction IDs. Existing target accounts keep their local stage state.
        if (!singleCurrencyImport) {
            // Each new account gets its tracking cutoff translated to imported transaction ids. If
            // nothing maps, the clamped source value is the fallback.
            for (Map.Entry<Long, Long> e : accountMap.entrySet()) {
                long sourceAccountId = e.getKey();
                if (reusedExistingAccounts.contains(sourceAccountId)) {
                    continue;
                }
                long fallback = sourceAccountCurrencyTrackingStart.containsKey(sourceAccountId)
                        ? sourceAccountCurrencyTrackingStart.get(sourceAccountId)
                        : 0L;
                long mappedCutoff = mappedAccountTransactionCutoff(src, txMap, sourceAccountId, fallback);
                ContentValues u = new ContentValues();
                u.put("currency_tracking_start_tx_id", mappedCutoff);
                db.update("accounts", u, "id=?", new String[]{String.valueOf(e.getValue())});
            }
        }

        // Staged account currency changes are imported only for newly created accounts.
        if (!singleCurrencyImport) {
            for (ContentValues cv : sourceCurrencyChanges) {
            long oldAccountId = longValue(cv, "source_account_id_for_cutoff");
            long txCutoff = longValue(cv, "source_transaction_id_cutoff");
            cv.remove("source_account_id_for_cutoff");
            cv.remove("source_transaction_id_cutoff");
            cv.put("transaction_id_cutoff", mappedAccountTransactionCutoff(src, txMap, oldAccountId, txCutoff));
            long oldChangeId = longValue(cv, "id");
            long existingEquivalentChangeId = 0L;
            // An equivalent existing stage is reused, and its id still joins the remap table so
            // that transactions point at it.
            if (!options.clearExisting) existingEquivalentChangeId = findMatchingAccountCurrencyChangeId(db, cv);
            if (existingEquivalentChangeId > 0L) {
                if (oldChangeId > 0L) importedCurrencyChangeIds.put(oldChangeId, existingEquivalentChangeId);
                continue;
            }
            if (!options.clearExisting || idExists(db, "account_currency_changes", oldChangeId)) cv.remove("id");
            long newId = insertFiltered(db, "account_currency_changes", cv);
            if (newId > 0L) {
                    if (oldChangeId > 0L) importedCurrencyChangeIds.put(oldChangeId, newId);
                    count++;
                }
            }

            // Every imported transaction that referenced a stage must find that stage imported or
            // matched. Otherwise the import stops with an exception instead of leaving a dangling
            // pointer.
            for (Map.Entry<Long, Long> e : importedTxSourceCurrencyChange.entrySet()) {
                Long newChangeId = importedCurrencyChangeIds.get(e.getValue());
                if (newChangeId == null || newChangeId <= 0L) {
                    throw new IllegalStateException("Missing imported source currency stage");
                }
                ContentValues u = new ContentValues();
                u.put("source_currency_change_id", newChangeId);
                db.update("transactions", u, "id=?", new String[]{String.valueOf(e.getKey())});
            }
            for (Map.Entry<Long, Long> e : importedTxTargetCurrencyChange.entrySet()) {
                Long newChangeId = importedCurrencyChangeIds.get(e.getValue());
                if (newChangeId == null || newChangeId <= 0L) {
                    throw new IllegalStateException("Missing imported target currency stage");
                }
                ContentValues u = new ContentValues();
                u.put("target_currency_change_id", newChangeId);
                db.update("transactions", u, "id=?", new String[]{String.valueOf(e.getKey())});
            }
        }

        // Budgets and default budget history
        if (hasTable(src, "budgets")) {
            Cursor c = src.rawQuery("SELECT * FROM budgets ORDER BY id", null);
            try {
                while (c.moveToNext()) {
                    long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                    ContentValues cv = rowValues(c, null);
                    long oldCategory = longValue(cv, "category_id");
                    if (categoryMap.containsKey(oldCategory)) cv.put("category_id", categoryMap.get(oldCategory));
                    long newCategory = longValue(cv, "category_id");
                    String budgetPeriod = textValue(cv, "period", "MONTH");
                    long budgetStart = longValue(cv, "start_millis");
                    String sourceBudgetCurrency = AppDb.safeCurrencyCode(textValue(cv, "currency", importTargetCode));
                    String importedBudgetCurrency = singleCurrencyImport ? importTargetCode : sourceBudgetCurrency;
                    double budgetAmount = doubleValue(cv, "amount", 0.0);
                    if (singleCurrencyImport) budgetAmount = convertAmountByRates(budgetAmount, sourceBudgetCurrency, importedBudgetCurrency, rates, options);
                    // Duplicates are checked with the mapped category and the converted amount and
                    // currency, which are the values as they would be stored.
                    if (!options.clearExisting && budgetExists(db, newCategory, budgetPeriod, budgetStart, budgetAmount, importedBudgetCurrency)) continue;
                    cv.put("amount", budgetAmount);
                    cv.put("currency", importedBudgetCurrency);
                    if (!options.clearExisting || idExists(db, "budgets", oldId)) cv.remove("id");
                    long newId = insertFiltered(db, "budgets", cv);
                    if (newId > 0L) count++;
                }
            } finally { c.close(); }
        }
        if (hasTable(src, "budget_months")) {
            Cursor c = src.rawQuery("SELECT * FROM budget_months ORDER BY id", null);
            try {
                while (c.moveToNext()) {
                    long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                    ContentValues cv = rowValues(c, null);
                    long oldCategory = longValue(cv, "category_id");
                    if (categoryMap.containsKey(oldCategory)) cv.put("category_id", categoryMap.get(oldCategory));
                    long newCategory = longValue(cv, "category_id");
                    long monthMillis = longValue(cv, "month_millis");
                    String budgetPeriod = textValue(cv, "period", "MONTH");
                    String sourceBudgetCurrency = AppDb.safeCurrencyCode(textValue(cv, "currency", importTargetCode));
                    String importedBudgetCurrency = singleCurrencyImport ? importTargetCode : sourceBudgetCurrency;
                    double budgetAmount = doubleValue(cv, "amount", 0.0);
                    if (singleCurrencyImport) budgetAmount = convertAmountByRates(budgetAmount, sourceBudgetCurrency, importedBudgetCurrency, rates, options);
                    if (!options.clearExisting && budgetMonthExists(db, newCategory, monthMillis, budgetPeriod, budgetAmount, importedBudgetCurrency)) continue;
                    cv.put("amount", budgetAmount);
                    cv.put("currency", importedBudgetCurrency);
                    // The period is written explicitly so that the "MONTH" default is stored when
                    // the source had none.
                    cv.put("period", budgetPeriod);
                    if (!options.clearExisting || idExists(db, "budget_months", oldId)) cv.remove("id");
                    long newId = insertFiltered(db, "budget_months", cv);
                    if (newId > 0L) count++;
                }
            } finally { c.close(); }
        }
        if (hasTable(src, "notes")) count += importAppNotes(db, src, options.clearExisting);
        // Attachments, templates and recurring rules are imported after transactions because they
        // need txMap.
        if (hasTable(src, "transaction_attachments")) count += importAppAttachments(db, src, txMap, options.clearExisting);
        if (hasTable(src, "budget_default_history")) count += importAppBudgetHistory(db, src, options, categoryMap, rates, sourcePrimaryCode, importTargetCode);
        if (hasTable(src, "favorite_templates")) count += importAppFavoriteTemplates(db, src, options, accountMap, categoryMap, txMap, rates);
        if (hasTable(src, "recurring_rules")) count += importAppRecurringRules(db, src, options, accountMap, categoryMap, txMap, rates, recurringMap);
        // The recurring links deferred during the transaction step are resolved here, after
        // recurringMap has been filled. As with parents, only empty links are set.
        for (Map.Entry<Long, Long> e : importedTxRecurring.entrySet()) {
            Long mappedRecurringId = recurringMap.get(e.getValue());
            if (mappedRecurringId != null && mappedRecurringId > 0L) {
                ContentValues u = new ContentValues();
                u.put("recurring_id", mappedRecurringId);
                db.update("transactions", u, "id=? AND COALESCE(recurring_id,0)=0", new String[]{String.valueOf(e.getKey())});
            }
        }
        // The count covers inserted rows only. Reused groups, accounts, categories, transactions,
        // stages and budgets are not included.
        return count;
    }

    private static void ensureImportTargetCurrency(SQLiteDatabase db, ImportOptions options) {
        // Nothing to create unless the import names a target currency.
        if (db == null || options == null || !options.hasTargetCurrency()) return;
        final String code = AppDb.safeCurrencyCode(options.targetCurrencyCode);
        // The primary currency always keeps rate 1. An invalid or non-positive user rate also
        // falls back to 1.
        final boolean primary = code.equals(settingValue(db, "primary_currency_code", "MAIN"));
        final double rate = (primary || !NumberUtil.isFinite(options.targetCurrencyRate) || options.targetCurrencyRate <= 0d)
                ? 1d : options.targetCurrencyRate;
        final ContentValues cv = new ContentValues();
        cv.put("code", code);
        // A blank name or symbol falls back to the currency code so the row never shows empty
        // text.
        cv.put("name", options.targetCurrencyName == null || options.targetCurrencyName.trim().isEmpty() ? code : options.targetCurrencyName.trim());
        cv.put("symbol", options.targetCurrencySymbol == null || options.targetCurrencySymbol.trim().isEmpty() ? code : options.targetCurrencySymbol.trim());
        cv.put("decimals", 2);
        cv.put("unit_position", "RIGHT");
        cv.put("enabled", 1);
        cv.put("default_rate", rate);
        cv.put("icon", options.targetCurrencySymbol == null || options.targetCurrencySymbol.trim().isEmpty() ? code : options.targetCurrencySymbol.trim());
        final HashSet<String> cols = tableColumns(db, "currencies");
        // Set only when the destination schema has this column.
        if (cols.contains("custom")) cv.put("custom", 1);
        // An existing currency keeps its other settings. Only the rate changes, plus the name and
        // symbol when they are non-blank.
        if (currencyExists(db, code)) {
            final ContentValues update = new ContentValues();
            update.put("default_rate", rate);
            if (options.targetCurrencyName != null && options.targetCurrencyName.trim().length() > 0) {
                update.put("name", options.targetCurrencyName.trim());
            }
            if (options.targetCurrencySymbol != null && options.targetCurrencySymbol.trim().length() > 0) {
                update.put("symbol", options.targetCurrencySymbol.trim());
                update.put("icon", options.targetCurrencySymbol.trim());
            }
            db.update("currencies", update, "code=?", new String[]{code});
        } else {
            db.insertOrThrow("currencies", null, cv);
        }
    }

    private static String settingValue(SQLiteDatabase db, String key, String fallback) {
        final String table = resolveTableName(db, "settings");
        // A missing settings table, or one without key/value columns, yields the fallback. The
        // result always passes through safeCurrencyCode, so this only serves currency settings.
        if (table == null) return AppDb.safeCurrencyCode(fallback);
        boolean hasKeyColumn = false;
        boolean hasValueColumn = false;
        for (String c : tableColumns(db, table)) {
            if ("key".equalsIgnoreCase(c)) hasKeyColumn = true;
            if ("value".equalsIgnoreCase(c)) hasValueColumn = true;
        }
        if (!hasKeyColumn || !hasValueColumn) return AppDb.safeCurrencyCode(fallback);
        // The table name is taken from the database itself, so it is quoted rather than bound.
        final Cursor c = db.rawQuery("SELECT value FROM " + quotedIdentifier(table) + " WHERE key=? LIMIT 1", new String[]{key});
        try {
            return c.moveToFirst() ? AppDb.safeCurrencyCode(c.getString(0)) : AppDb.safeCurrencyCode(fallback);
        } finally {
            c.close();
        }
    }

    private static String importTargetCode(ImportOptions options) {
        return AppDb.safeCurrencyCode(options != null && options.hasTargetCurrency() ? options.targetCurrencyCode : "MAIN");
    }

    private static Map<String, Double> appCurrencyRates(SQLiteDatabase db) {
        final Map<String, Double> m = new HashMap<>();
        final Cursor c = queryAllCompat(db, "currencies");
        if (c == null) return m;
        try {
            while (c.moveToNext()) {
                // Codes are normalized the same way as the target code so map lookups in
                // effectiveRate match.
                final String code = AppDb.safeCurrencyCode(compatString(c, "MAIN", "code", "currency", "iso"));
                final double rate = compatDouble(c, 1d, "default_rate", "exchange_rate", "rate");
                m.put(code, NumberUtil.isFinite(rate) && rate > 0d ? rate : 1d);
            }
        } finally {
            c.close();
        }
        return m;
    }

    private static Map<String, Double> mmbakCurrencyRates(SQLiteDatabase db) {
        final Map<String, Double> m = new HashMap<>();
        final Cursor c = queryAllCompat(db, "CURRENCY", "CURRENCIES", "MM_CURRENCY");
        if (c == null) return m;
        try {
            while (c.moveToNext()) {
                // Soft-deleted currency rows are skipped so they contribute no rate.
                if (compatDeleted(c, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                final String code = AppDb.safeCurrencyCode(compatString(c, "MAIN", "ISO", "CODE", "CURRENCY_CODE", "currency"));
                final double rate = compatDouble(c, 1d, "RATE", "EXCHANGE_RATE", "DEFAULT_RATE");
                m.put(code, NumberUtil.isFinite(rate) && rate > 0d ? rate : 1d);
            }
        } finally {
            c.close();
        }
        return m;
    }

    /**
     * Returns the rate for a currency relative to the import target, scaled by the user's target
     * rate. Rates come from the source's currency table. A missing, zero, negative or non-finite
     * rate counts as 1, so the result is always positive and finite. Example: rates EUR=1.1 and
     * USD=1.0, target USD with target rate 0.9, gives EUR 1.1 / 1.0 * 0.9 = 0.99. USD itself
     * returns 0.9.
     */
    private static double effectiveRate(String currency, Map<String, Double> rates, ImportOptions options) {
        final String code = AppDb.safeCurrencyCode(currency);
        final String target = importTargetCode(options);
        final double targetRate = options != null && NumberUtil.isFinite(options.targetCurrencyRate) && options.targetCurrencyRate > 0d ? options.targetCurrencyRate : 1d;
        if (code.equals(target)) return targetRate;
        final double sourceRate = rates != null && rates.containsKey(code) ? rates.get(code).doubleValue() : 1d;
        final double destinationRate = rates != null && rates.containsKey(target) ? rates.get(target).doubleValue() : 1d;
        final double effective = ((NumberUtil.isFinite(sourceRate) && sourceRate > 0d ? sourceRate : 1d)
                / (NumberUtil.isFinite(destinationRate) && destinationRate > 0d ? destinationRate : 1d)) * targetRate;
        return NumberUtil.isFinite(effective) && effective > 0d ? effective : 1d;
    }

    /**
     * When converting into the target currency, the target rate cancels out. Example from the
     * rates above: 100 EUR gives 100 * 0.99 / 0.9 = 110. The sign of the amount is kept. An
     * overflow to infinity or NaN throws instead of storing a bad number.
     */
    private static double convertAmountByRates(double amount, String fromCurrency, String toCurrency, Map<String, Double> rates, ImportOptions options) {
        final double from = effectiveRate(fromCurrency, rates, options);
        final double to = effectiveRate(toCurrency, rates, options);
        final double result = amount * from / (NumberUtil.isFinite(to) && to > 0d ? to : 1d);
        if (!NumberUtil.isFinite(result)) throw new IllegalArgumentException("Converted amount is outside the supported numeric range");
        return result;
    }

    private static void importAppCurrencies(SQLiteDatabase source, SQLiteDatabase db, ImportOptions options, Map<String, Double> rates) {
        if (!hasTable(source, "currencies") || !hasTable(db, "currencies")) return;
        final Cursor c = source.rawQuery("SELECT * FROM currencies", null);
        try {
            while (c.moveToNext()) {
                String code = "";
                final int codeIndex = c.getColumnIndex("code");
                if (codeIndex >= 0 && !c.isNull(codeIndex)) code = AppDb.safeCurrencyCode(c.getString(codeIndex));
                // Rows without a usable code cannot be matched and are skipped.
                if (code.isEmpty()) continue;
                final ContentValues cv = rowValues(c, null);
                cv.put("code", code);
                // The stored rate is rewritten relative to the import target, not copied from the
                // source.
                cv.put("default_rate", effectiveRate(code, rates, options));
                final ContentValues filtered = filterValues(db, "currencies", cv);
                final boolean exists = currencyExists(db, code);
                // Existing currencies are kept when merging and replaced only when clearing
                // existing data.
                if (exists && (options == null || !options.clearExisting)) continue;
                db.insertWithOnConflict("currencies", null, filtered, exists ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
            }
        } finally {
            c.close();
        }
    }

    private static boolean currencyExists(SQLiteDatabase db, String code) {
        // Normalized like the stored codes so lookups agree with inserts.
        final Cursor c = db.rawQuery("SELECT 1 FROM currencies WHERE code=? LIMIT 1", new String[]{AppDb.safeCurrencyCode(code)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static int importAppNotes(SQLiteDatabase db, SQLiteDatabase source, boolean replace) {
        if (!hasTable(source, "notes") || !hasTable(db, "notes")) return 0;
        int imported = 0;
        final Cursor c = source.rawQuery("SELECT * FROM notes ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                final long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                final ContentValues cv = rowValues(c, null);
                final long date = longValue(cv, "date_millis");
                final String title = textValue(cv, "title", "");
                final String body = textValue(cv, "body", "");
                // When merging, a note with the same date, title and body is skipped. Merged notes
                // always get fresh ids.
                if (!replace && noteExists(db, date, title, body)) continue;
                // When replacing, the source id is kept unless the destination already uses it.
                if (replace && idExists(db, "notes", oldId)) cv.remove("id");
                else if (!replace) cv.remove("id");
                if (insertFiltered(db, "notes", cv) > 0) imported++;
            }
        } finally {
            c.close();
        }
        return imported;
    }

    private static int importAppAttachments(SQLiteDatabase db, SQLiteDatabase source, Map<Long, Long> txMap, boolean replace) {
        if (!hasTable(source, "transaction_attachments") || !hasTable(db, "transaction_attachments")) return 0;
        int imported = 0;
        final Cursor c = source.rawQuery("SELECT * FROM transaction_attachments ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                final long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                final ContentValues cv = rowValues(c, null);
                // The transaction id is remapped. Attachments whose transaction was not imported
                // are dropped.
                final Long newTx = txMap.get(Long.valueOf(longValue(cv, "transaction_id")));
                if (newTx == null || newTx.longValue() <= 0L) continue;
                cv.put("transaction_id", newTx.longValue());
                final String uri = textValue(cv, "uri", "");
                // An attachment without a URI is skipped. When merging, the same transaction and
                // URI pair is skipped too.
                if (uri.isEmpty() || (!replace && attachmentExists(db, newTx.longValue(), uri))) continue;
                if (replace && idExists(db, "transaction_attachments", oldId)) cv.remove("id");
                else if (!replace) cv.remove("id");
                if (insertFiltered(db, "transaction_attachments", cv) > 0) imported++;
            }
        } finally {
            c.close();
        }
        return imported;
    }

    private static int importAppBudgetHistory(SQLiteDatabase db, SQLiteDatabase source, ImportOptions options, Map<Long, Long> catMap, Map<String, Double> rates, String sourceCode, String targetCode) {
        if (!hasTable(source, "budget_default_history") || !hasTable(db, "budget_default_history")) return 0;
        int imported = 0;
        final boolean convert = options != null && options.convertToSingleCurrency();
        final Cursor c = source.rawQuery("SELECT * FROM budget_default_history ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                final long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                final ContentValues cv = rowValues(c, null);
                final Long newCategory = catMap.get(Long.valueOf(longValue(cv, "category_id")));
                if (newCategory == null || newCategory.longValue() <= 0L) continue;
                cv.put("category_id", newCategory.longValue());
                double amount = doubleValue(cv, "amount", 0d);
                // Every history row is converted from the same sourceCode passed in by the caller,
                // not from a per-row currency.
                if (convert) amount = convertAmountByRates(amount, sourceCode, targetCode, rates, options);
                cv.put("amount", amount);
                final long effective = longValue(cv, "effective_millis");
                // The duplicate check compares the converted amount, so it must run after
                // conversion. When options is null, there is no duplicate check and the id is
                // always dropped.
                if (options != null && !options.clearExisting && budgetHistoryExists(db, newCategory.longValue(), amount, effective)) continue;
                if (options == null || !options.clearExisting || idExists(db, "budget_default_history", oldId)) cv.remove("id");
                if (insertFiltered(db, "budget_default_history", cv) > 0) imported++;
            }
        } finally {
            c.close();
        }
        return imported;
    }

    private static int importAppRecurringRules(SQLiteDatabase db, SQLiteDatabase source, ImportOptions options, Map<Long, Long> accountMap, Map<Long, Long> categoryMap, Map<Long, Long> txMap, Map<String, Double> rates, Map<Long, Long> recurringIdMap) {
        if (!hasTable(source, "recurring_rules") || !hasTable(db, "recurring_rules")) return 0;
        int imported = 0;
        final boolean replace = options != null && options.clearExisting;
        final boolean convert = options != null && options.convertToSingleCurrency();
        final String targetCode = importTargetCode(options);
        final Cursor c = source.rawQuery("SELECT * FROM recurring_rules ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                final long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                final ContentValues cv = rowValues(c, null);
                final long oldTx = longValue(cv, "template_tx_id");
                final Long newTx = oldTx > 0L ? txMap.get(Long.valueOf(oldTx)) : null;
                // A template transaction that was not imported becomes 0.
                cv.put("template_tx_id", newTx == null ? 0L : newTx.longValue());
                long type = 0L;
                // Only initialized templates carry account and category references. An
                // uninitialized rule depends on its template transaction instead, and is disabled
                // below when that transaction was not imported.
                if (intValue(cv, "template_initialized", 0) == 1) {
                    final long oldAccount = longValue(cv, "template_account_id");
                    final long oldTo = longValue(cv, "template_to_account_id");
                    final long oldCategory = longValue(cv, "template_category_id");
                    final Long newAccount = accountMap.get(Long.valueOf(oldAccount));
                    final Long newTo = oldTo > 0L ? accountMap.get(Long.valueOf(oldTo)) : null;
                    final Long newCategory = oldCategory > 0L ? categoryMap.get(Long.valueOf(oldCategory)) : null;
                    type = intValue(cv, "template_type", 0);
                    boolean enabled = true;
                    if (newAccount == null || newAccount.longValue() <= 0L) enabled = false;
                    // Type 2 needs a mapped target account that differs from the source account.
                    // Every other type needs a mapped category instead.
                    if (type == 2) {
                        if (newTo == null || newTo.longValue() <= 0L || newTo.equals(newAccount)) enabled = false;
                    } else {
                        if (newCategory == null || newCategory.longValue() <= 0L) enabled = false;
                    }
                    // A rule whose template references can't be remapped is kept disabled with its original values.
                    if (!enabled) {
                        cv.put("enabled", 0);
                    } else {
                        cv.put("template_account_id", newAccount == null ? 0L : newAccount.longValue());
                        cv.put("template_to_account_id", type == 2 && newTo != null ? newTo.longValue() : 0L);
                        cv.put("template_category_id", type == 2 || newCategory == null ? 0L : newCategory.longValue());
                        if (convert) {
                            // The currency comes from the rule's account in the source database,
                            // looked up by its old id. Amounts are made positive before
                            // conversion.
                            final String sourceCode = accountCurrency(source, oldAccount);
                            double amount = Math.abs(doubleValue(cv, "template_amount", 0d));
                            double fees = Math.abs(doubleValue(cv, "template_fees", 0d));
                            cv.put("template_amount", convertAmountByRates(amount, sourceCode, targetCode, rates, options));
                            cv.put("template_fees", convertAmountByRates(fees, sourceCode, targetCode, rates, options));
                        }
                    }
                } else if (newTx == null || newTx.longValue() <= 0L) {
                    cv.put("enabled", 0);
                }
                // When merging, a rule already present in the destination is reused. Its id is
                // still recorded in recurringIdMap so later steps can resolve the old id, but it
                // is not counted as imported. The lookup runs on the remapped values, so it
                // compares against stored ids.
                long recurringId = replace ? 0L : findRecurringId(db, cv);
                if (recurringId > 0L) {
                    if (recurringIdMap != null) recurringIdMap.put(Long.valueOf(oldId), Long.valueOf(recurringId));
                    continue;
                }
                if (replace && idExists(db, "recurring_rules", oldId)) cv.remove("id");
                else if (!replace) cv.remove("id");
                recurringId = insertFiltered(db, "recurring_rules", cv);
                if (recurringId > 0L) {
                    if (recurringIdMap != null) recurringIdMap.put(Long.valueOf(oldId), Long.valueOf(recurringId));
                    imported++;
                }
            }
        } finally {
            c.close();
        }
        return imported;
    }

    private static int importAppFavoriteTemplates(SQLiteDatabase db, SQLiteDatabase source, ImportOptions options, Map<Long, Long> accountMap, Map<Long, Long> categoryMap, Map<Long, Long> txMap, Map<String, Double> rates) {
        if (!hasTable(source, "favorite_templates") || !hasTable(db, "favorite_templates")) return 0;
        int imported = 0;
        final boolean replace = options != null && options.clearExisting;
        final boolean convert = options != null && options.convertToSingleCurrency();
        final String targetCode = importTargetCode(options);
        final Cursor c = source.rawQuery("SELECT * FROM favorite_templates ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                final long oldId = c.getLong(c.getColumnIndexOrThrow("id"));
                final ContentValues cv = rowValues(c, null);
                final long oldAccount = longValue(cv, "account_id");
                final long oldTo = longValue(cv, "to_account_id");
                final long oldCategory = longValue(cv, "category_id");
                final long oldTx = longValue(cv, "source_tx_id");
                // A positive account id with no mapping drops the whole template. Id 0 is left as
                // is, meaning no account.
                if (accountMap.containsKey(Long.valueOf(oldAccount))) cv.put("account_id", accountMap.get(Long.valueOf(oldAccount)));
                else if (oldAccount > 0L) continue;
                if (accountMap.containsKey(Long.valueOf(oldTo))) cv.put("to_account_id", accountMap.get(Long.valueOf(oldTo)));
                else if (oldTo > 0L) continue;
                // An unmapped category is cleared to 0 rather than dropping the template.
                if (categoryMap.containsKey(Long.valueOf(oldCategory))) cv.put("category_id", categoryMap.get(Long.valueOf(oldCategory)));
                else if (oldCategory > 0L) cv.put("category_id", 0);
                if (oldTx > 0L) cv.put("source_tx_id", txMap.containsKey(Long.valueOf(oldTx)) ? txMap.get(Long.valueOf(oldTx)).longValue() : 0L);
                // The row's own currency wins. Otherwise the currency of the remapped account in
                // the destination is used. The to-currency falls back to this value.
                final String sourceCurrency = AppDb.safeCurrencyCode(textValue(cv, "currency", accountCurrency(db, longValue(cv, "account_id"))));
                final String sourceToCurrency = AppDb.safeCurrencyCode(textValue(cv, "to_currency", sourceCurrency));
                // Without conversion, amounts stay as they are, but the currency columns are
                // rewritten to the destination accounts' currencies.
                final String targetCurrency = convert ? targetCode : accountCurrency(db, longValue(cv, "account_id"));
                final String targetToCurrency = convert ? targetCode : (longValue(cv, "to_account_id") > 0L ? accountCurrency(db, longValue(cv, "to_account_id")) : targetCurrency);
                double amount = Math.abs(doubleValue(cv, "amount", 0d));
                double toAmount = Math.abs(doubleValue(cv, "to_amount", 0d));
                double fees = Math.abs(doubleValue(cv, "fees", 0d));
                if (convert) {
                    amount = Math.abs(convertAmountByRates(amount, sourceCurrency, targetCurrency, rates, options));
                    if (toAmount > 0d) toAmount = Math.abs(convertAmountByRates(toAmount, sourceToCurrency, targetToCurrency, rates, options));
                    fees = Math.abs(convertAmountByRates(fees, sourceCurrency, targetCurrency, rates, options));
                }
                final double accountRate = effectiveRate(targetCurrency, rates, options);
                final double toRate = effectiveRate(targetToCurrency, rates, options);
                cv.put("amount", amount);
                cv.put("currency", targetCurrency);
                cv.put("from_rate", accountRate);
                cv.put("rate", accountRate);
                // Main amounts are derived from the destination rate, e.g. amount 50 at rate 1.1
                // gives 55.
                cv.put("main_amount", amount * accountRate);
                cv.put("to_currency", targetToCurrency);
                cv.put("to_rate", toRate);
                cv.put("to_amount", toAmount);
                cv.put("fees", fees);
                cv.put("fees_main_amount", fees * accountRate);
                // Runs after every column is rewritten, so the duplicate check sees the row in its
                // stored form.
                if (options != null && !options.clearExisting && favoriteTemplateExists(db, cv)) continue;
                if (replace && idExists(db, "favorite_templates", oldId)) cv.remove("id");
                else if (!replace) cv.remove("id");
                if (insertFiltered(db, "favorite_templates", cv) > 0) imported++;
            }
        } finally {
            c.close();
        }
        return imported;
    }

    static long maxId(SQLiteDatabase db, String table) {
        if (db == null || table == null || table.trim().isEmpty()) return 0L;
        // COALESCE turns an empty table into 0. The table name is inserted unquoted.
        final Cursor c = db.rawQuery("SELECT COALESCE(MAX(id),0) FROM " + table, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    private static long insertFiltered(SQLiteDatabase db, String table, ContentValues values) {
        final ContentValues filtered = filterValues(db, table, values);
        // -1 means nothing was inserted. Callers only count ids above 0. Constraint failures throw
        // instead of returning -1.
        if (filtered.size() <= 0) return -1L;
        return db.insertOrThrow(table, null, filtered);
    }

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
        Cursor c = db.rawQuery("SELECT id FROM categories WHERE deleted=0 AND name=? AND type=? AND COALESCE(parent_id,0)=CAST(? AS INTEGER) ORDER BY id LIMIT 1", new String[]{value(name, ""), String.valueOf(type), String.valueOf(parentId)});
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
                + "AND COALESCE(to_account_id,0)=CAST(? AS INTEGER) AND COALESCE(category_id,0)=CAST(? AS INTEGER) AND UPPER(COALESCE(currency,''))=UPPER(?) "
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
        Cursor c = db.rawQuery("SELECT 1 FROM budgets WHERE category_id=? AND period=? AND COALESCE(start_millis,0)=CAST(? AS INTEGER) AND UPPER(COALESCE(currency,''))=UPPER(?) AND ABS(COALESCE(amount,0)-?)<0.0001 LIMIT 1", new String[]{String.valueOf(categoryId), value(period, "MONTH"), String.valueOf(startMillis), AppDb.safeCurrencyCode(currency), String.valueOf(amount)});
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
        Cursor c = db.rawQuery("SELECT id FROM recurring_rules WHERE COALESCE(template_tx_id,0)=CAST(? AS INTEGER) AND COALESCE(label,'')=?"
                + " AND COALESCE(frequency,'')=? AND next_millis=? AND COALESCE(template_initialized,0)=CAST(? AS INTEGER)"
                + " AND COALESCE(template_type,0)=CAST(? AS INTEGER) AND ABS(COALESCE(template_amount,0)-?)<0.0001"
                + " AND COALESCE(template_category_id,0)=CAST(? AS INTEGER) AND COALESCE(template_account_id,0)=CAST(? AS INTEGER)"
                + " AND COALESCE(template_to_account_id,0)=CAST(? AS INTEGER) AND COALESCE(template_note,'')=?"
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
        Cursor c = db.rawQuery("SELECT 1 FROM recurring_rules WHERE COALESCE(template_tx_id,0)=CAST(? AS INTEGER) AND COALESCE(label,'')=? AND COALESCE(frequency,'')=? AND next_millis=? LIMIT 1", new String[]{String.valueOf(templateTxId), value(label, ""), value(frequency, "MONTHLY"), String.valueOf(nextMillis)});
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
        Cursor c = db.rawQuery("SELECT 1 FROM favorite_templates WHERE type=? AND account_id=? AND COALESCE(to_account_id,0)=CAST(? AS INTEGER) AND COALESCE(category_id,0)=CAST(? AS INTEGER) AND ABS(amount-?)<0.0001 AND UPPER(COALESCE(currency,''))=UPPER(?) AND UPPER(COALESCE(to_currency,''))=UPPER(?) AND COALESCE(note,'')=? AND COALESCE(description,'')=? LIMIT 1",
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
        Cursor c = db.rawQuery("SELECT id FROM account_currency_changes WHERE account_id=? AND effective_millis=? AND UPPER(old_currency)=? AND UPPER(new_currency)=? AND ABS(COALESCE(conversion_rate,1)-?)<0.000000001 AND COALESCE(keep_numeric,0)=CAST(? AS INTEGER) ORDER BY id LIMIT 1",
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

    private static final class NameIcon {
        String name;
        String icon;
    }

    // ================= MMbak compatible restore =================

    private static int restoreFromMmbak(AppDb db, SQLiteDatabase src, ImportOptions options) {
        // A null options means a full replace of the ledger, not a merge.
        if (options == null) {
            // Default: replace the ledger with the mmbak full backup.
            options = new ImportOptions(true, null);
        }
        boolean replace = options.clearExisting;
        SQLiteDatabase dst = db.getWritableDatabase();
        db.ensureImportSchema(dst);
        HashMap<String, Long> groupIds = new HashMap<>();
        Map<String, Long> accountIds = new HashMap<>();
        HashMap<String, Long> categoryIds = new HashMap<>();
        HashMap<String, String> budgetTargets = new HashMap<>();
        Map<String, Double> importRates = mmbakCurrencyRates(src);
        Map<String, String> accountCurrencies = new HashMap<>();
        // When replacing, every transaction row is new, so the integrity check starts from id 0.
        // When merging, it only covers rows above the current highest id.
        long txnBefore = replace ? 0 : maxId(dst, "transactions");
        int importedCounts = 0;
        // Everything from clearing to the integrity check runs in one transaction. Any exception,
        // including a failed assertDataIntegrity, rolls the whole restore back, and the existing
        // data survives.
        dst.beginTransaction();
        try {
            ensureImportTargetCurrency(dst, options);
            if (replace) clearFinancialTables(dst);
            importCurrencies(src, dst, replace, options, importRates);
            // Groups must be imported before accounts, because accounts resolve their group
            // through groupIds.
            importedCounts += importMmbakGroups(src, dst, groupIds, options);
            importedCounts += importMmbakAccounts(src, dst, groupIds, accountIds, accountCurrencies, options, importRates);
            // With no account mapped, transactions would have no target. A fallback account is
            // created and registered under the key "default".
            if (accountIds.isEmpty()) {
                String currency = options != null && options.convertToSingleCurrency()
                        ? importTargetCode(options)
                        : mmbakPrimaryCurrency(src);
                ensureImportedCurrency(dst, currency, effectiveRate(currency, importRates, options));
                ContentValues values = new ContentValues();
                values.put("group_id", firstGroupId(groupIds));
                String fallbackName = db.localizedText(R.string.imported_account);
                values.put("name", fallbackName);
                values.put("kind", "ASSET");
                values.put("currency", currency);
                values.put("exchange_rate", 1);
                values.put("opening", 0);
                values.put("hidden", 0);
                values.put("color", 0xFF005F40);
                values.put("icon", AppIcons.defaultAccountIcon(fallbackName, "ASSET"));
                values.put("credit_limit", 0);
                long id = dst.insertOrThrow("accounts", null, values);
                accountIds.put("default", id);
                accountCurrencies.put("default", currency);
                importedCounts++;
            }
            // Categories come before transactions, budgets and recurring rules, which look their
            // ids up in categoryIds.
            importedCounts += importMmbakCategories(src, dst, categoryIds, options);
            importedCounts += importMmbakTransactions(src, dst, accountIds, accountCurrencies, categoryIds, options, importRates);
            importedCounts += importMmbakBudgets(src, dst, categoryIds, budgetTargets, options, importRates);
            importedCounts += importMmbakNotes(src, dst, options);
            importedCounts += importMmbakRecurring(src, dst, accountIds, categoryIds, options);
            AppDb.assertDataIntegrity(dst, txnBefore);
            dst.setTransactionSuccessful();
        } finally {
            dst.endTransaction();
        }
        return importedCounts;
    }

    /**
     * Tables that refer to others are cleared before the ones they refer to. Transactions and
     * attachments go before accounts and categories, and accounts go before account_groups, which
     * they point at via group_id.
     */
    private static void clearFinancialTables(SQLiteDatabase db) {
        db.delete("transaction_attachments", null, null);
        db.delete("favorite_templates", null, null);
        db.delete("transactions", null, null);
        db.delete("recurring_rules", null, null);
        db.delete("budget_months", null, null);
        db.delete("budget_default_history", null, null);
        db.delete("budgets", null, null);
        db.delete("notes", null, null);
        db.delete("categories", null, null);
        db.delete("account_currency_changes", null, null);
        db.delete("accounts", null, null);
        db.delete("account_groups", null, null);
    }

    private static void importCurrencies(SQLiteDatabase src, SQLiteDatabase dst, boolean replace, ImportOptions options, Map<String, Double> importRates) {
        Cursor cursor = queryAllCompat(src, "CURRENCY", "CURRENCIES", "MM_CURRENCY");
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                // Soft-deleted source rows are skipped entirely.
                if (compatDeleted(cursor, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                String code = AppDb.safeCurrencyCode(compatString(cursor, "MAIN", "ISO", "CODE", "CURRENCY_CODE", "currency"));
                String name = compatString(cursor, code, "NAME", "CURRENCY_NAME", "LABEL");
                String symbol = compatString(cursor, code, "SYMBOL", "SIGN", "ICON");
                int decimals = compatInt(cursor, 2, "DECIMAL_POINT", "DECIMALS", "DECIMAL_PLACES");
                // Out-of-range precision, such as -1 or 12, falls back to 2 decimals.
                if (decimals < 0 || decimals > 8) decimals = 2;
                String pos = compatString(cursor, "E", "SYMBOL_POSITION", "UNIT_POSITION", "POSITION");
                double rate = compatDouble(cursor, 1, "RATE", "EXCHANGE_RATE", "DEFAULT_RATE");
                // Only the first rate seen for a code is kept. A non-finite or non-positive rate
                // is stored as 1.0.
                if (importRates != null && !importRates.containsKey(code)) {
                    importRates.put(code, NumberUtil.isFinite(rate) && rate > 0 ? rate : 1.0);
                }
                ContentValues values = new ContentValues();
                values.put("code", code);
                values.put("name", name);
                values.put("symbol", symbol);
                values.put("decimals", decimals);
                // Only S, LEFT or BEFORE put the symbol on the left. Anything else, including the
                // default "E", means RIGHT.
                values.put("unit_position", "S".equalsIgnoreCase(pos) || "LEFT".equalsIgnoreCase(pos) || "BEFORE".equalsIgnoreCase(pos) ? "LEFT" : "RIGHT");
                values.put("enabled", 1);
                values.put("default_rate", effectiveRate(code, importRates, options));
                values.put("icon", symbol);
                // The custom column is written only when the destination schema has it.
                if (tableColumns(dst, "currencies").contains("custom")) values.put("custom", 1);
                // In replace mode an existing currency row is overwritten. In merge mode the
                // existing row wins.
                dst.insertWithOnConflict("currencies", null, values, replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
            }
        } finally {
            cursor.close();
        }
    }

    private static int importMmbakGroups(SQLiteDatabase src, SQLiteDatabase dst, Map<String, Long> groupIds, ImportOptions options) {
        int imported = 0;
        Cursor cursor = queryAllCompat(src, "ASSETGROUP", "ASSET_GROUP", "ACCOUNT_GROUP", "ACCOUNTGROUP");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (compatDeleted(cursor, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                    String uid = compatUid(cursor, "g_");
                    String name = compatString(cursor, "Group", "ACC_GROUP_NAME", "GROUP_NAME", "NAME", "LABEL");
                    int type = compatInt(cursor, 1, "TYPE", "GROUP_TYPE");
                    // With no order column, groups are numbered by how many have been inserted so
                    // far.
                    int order = compatInt(cursor, imported, "ORDERSEQ", "ORDER_SEQ", "SORT_ORDER", "POSITION");
                    // When merging, a group with the same name is reused and not counted as
                    // imported.
                    long existingId = options != null && !options.clearExisting ? findGroupByName(dst, name) : 0L;
                    if (existingId > 0) {
                        groupIds.put(uid, existingId);
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("type", liabilityGroup(type) ? "LIABILITY" : "ASSET");
                    values.put("icon", groupIcon(name, type));
                    values.put("sort_order", order);
                    values.put("deleted", 0);
                    long id = dst.insertOrThrow("account_groups", null, values);
                    groupIds.put(uid, id);
                    imported++;
                }
            } finally {
                cursor.close();
            }
        }
        // Accounts need at least one group, so an "Accounts" group is reused or created when none
        // were mapped.
        if (groupIds.isEmpty()) {
            long existingId = options != null && !options.clearExisting ? findGroupByName(dst, "Accounts") : 0L;
            if (existingId > 0) {
                groupIds.put("default", existingId);
                return imported;
            }
            ContentValues values = new ContentValues();
            values.put("name", "Accounts"); values.put("type", "ASSET"); values.put("icon", "AC"); values.put("sort_order", 0); values.put("deleted", 0);
            long id = dst.insertOrThrow("account_groups", null, values);
            groupIds.put("default", id);
            imported++;
        }
        return imported;
    }

    private static int importMmbakAccounts(SQLiteDatabase src, SQLiteDatabase dst, Map<String, Long> groupIds, Map<String, Long> accountIds, Map<String, String> accountCurrencies, ImportOptions options, Map<String, Double> importRates) {
        int imported = 0;
        Cursor cursor = queryAllCompat(src, "ASSETS", "ASSET", "ACCOUNTS", "ACCOUNT", "MM_ASSETS", "MM_ACCOUNT");
        if (cursor == null) return 0;
        String defaultCurrency = mmbakPrimaryCurrency(src);
        try {
            while (cursor.moveToNext()) {
                if (compatDeleted(cursor, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                String uid = compatUid(cursor, "a_");
                String name = compatString(cursor, "Account", "NIC_NAME", "NAME", "ACCOUNT_NAME", "LABEL");
                String groupUid = compatString(cursor, "default", "groupUid", "GROUP_UID", "GROUPID", "GROUP_ID");
                // An unknown or missing group uid falls back to the first mapped group.
                long groupId = groupIds.containsKey(groupUid) ? groupIds.get(groupUid) : firstGroupId(groupIds);
                String code = AppDb.safeCurrencyCode(currencyCode(compatString(cursor, defaultCurrency, "currencyUid", "CURRENCY_UID", "CURRENCY", "CURRENCY_CODE", "ISO")));
                String targetCode = options != null && options.convertToSingleCurrency() ? importTargetCode(options) : code;
                double opening = compatDouble(cursor, 0, "ZDATA2", "OPENING", "OPENING_BALANCE", "INITIAL_BALANCE", "BALANCE");
                // Negative credit limits are clamped to 0 before any conversion.
                double creditLimit = Math.max(0, compatDouble(cursor, 0, "CARD_USAGE_HURDLE_AMOUNT", "CREDIT_LIMIT", "CARD_LIMIT"));
                // Amounts are converted only in single-currency mode. Otherwise they stay in the
                // account's own currency.
                if (options != null && options.convertToSingleCurrency()) {
                    opening = convertAmountByRates(opening, code, targetCode, importRates, options);
                    creditLimit = convertAmountByRates(creditLimit, code, targetCode, importRates, options);
                }
                ensureImportedCurrency(dst, targetCode, effectiveRate(targetCode, importRates, options));
                String type = compatString(cursor, "", "KIND", "ACCOUNT_KIND", "ACCOUNT_TYPE").toUpperCase(Locale.ROOT);
                // A positive credit limit makes the account CREDIT even if its kind text says
                // otherwise.
                String kind = type.contains("CREDIT") || type.contains("CARD") || creditLimit > 0 ? "CREDIT" : type.contains("LIABILITY") || type.contains("LOAN") || type.contains("DEBT") ? "LIABILITY" : "ASSET";
                // When merging, an account is matched by name and by the currency it would be
                // stored in.
                long existingId = options != null && !options.clearExisting ? findAccountByNameCurrency(dst, name, targetCode) : 0L;
                if (existingId > 0) {
                    accountIds.put(uid, existingId);
                    // accountCurrencies keeps the source currency, not targetCode, so later steps
                    // know what the original amounts were in.
                    if (accountCurrencies != null) accountCurrencies.put(uid, code);
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("group_id", groupId);
                values.put("name", name);
                values.put("kind", kind);
                values.put("currency", targetCode);
                // The account is stored in targetCode, so its rate relative to that currency is 1.
                values.put("exchange_rate", 1);
                values.put("opening", opening);
                values.put("hidden", compatInt(cursor, 0, "HIDDEN", "IS_HIDDEN"));
                values.put("color", 0xFF005F40);
                values.put("icon", AppIcons.defaultAccountIcon(name, kind));
                values.put("credit_limit", creditLimit);
                long id = dst.insertOrThrow("accounts", null, values);
                accountIds.put(uid, id);
                if (accountCurrencies != null) accountCurrencies.put(uid, code);
                imported++;
            }
        } finally {
            cursor.close();
        }
        return imported;
    }

    private static int importMmbakCategories(SQLiteDatabase src, SQLiteDatabase dst, Map<String, Long> categoryIds, ImportOptions options) {
        int imported = 0;
        Cursor cursor = queryAllCompat(src, "ZCATEGORY", "CATEGORY", "CATEGORIES", "MM_CATEGORY");
        if (cursor == null) return 0;
        // Rows are buffered first, because a child may appear before its parent in the source.
        ArrayList<ContentValues> pending = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                if (compatDeleted(cursor, "C_IS_DEL", "IS_DEL", "DELETED", "IS_DELETED")) continue;
                String uid = compatUid(cursor, "c_");
                String parentUid = compatString(cursor, "0", "pUid", "P_UID", "PARENT_UID", "PARENT_ID");
                NameIcon nameIcon = splitNameIcon(compatString(cursor, "Category", "NAME", "CATEGORY_NAME", "LABEL"));
                int type = compatMmbakCategoryType(cursor);
                ContentValues values = new ContentValues();
                // The _src_uid and _src_parent keys are only for parent resolution and are removed
                // before insert.
                values.put("_src_uid", uid); values.put("_src_parent", parentUid); values.put("name", nameIcon.name); values.put("type", type); values.put("color", type == 1 ? 0xFF2F7ED8 : 0xFFD65A50); values.put("icon", nameIcon.icon); values.put("hidden", compatInt(cursor, 0, "HIDDEN", "IS_HIDDEN")); values.put("sort_order", compatInt(cursor, pending.size(), "ORDERSEQ", "ORDER_SEQ", "SORT_ORDER", "POSITION"));
                pending.add(values);
            }
        } finally {
            cursor.close();
        }
        // Insert categories whose parent is already known; repeat until no more progress is made.
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            // Iterating backwards lets remove(i) run without skipping an element. For example,
            // with [parent, child], the child is skipped in pass 1 and inserted in pass 2. With
            // [child, parent], both go in during pass 1.
            for (int i = pending.size() - 1; i >= 0; i--) {
                ContentValues values = pending.get(i);
                String uid = values.getAsString("_src_uid");
                String parent = value(values.getAsString("_src_parent"), "0");
                // A parent of "0", an empty parent, or a parent equal to the row's own uid all
                // mean top level.
                boolean root = "0".equals(parent) || parent.equals(uid) || parent.isEmpty();
                if (!root && !categoryIds.containsKey(parent)) continue;
                ContentValues copy = new ContentValues(values);
                copy.remove("_src_uid"); copy.remove("_src_parent");
                long parentId = root ? 0 : categoryIds.get(parent);
                copy.put("parent_id", parentId);
                String categoryName = copy.getAsString("name");
                Integer categoryTypeValue = copy.getAsInteger("type");
                int categoryType = categoryTypeValue == null ? 0 : categoryTypeValue;
                // When merging, an existing category with the same name, type and parent is reused
                // and not counted.
                long existingId = options != null && !options.clearExisting ? findCategoryByNameTypeParent(dst, categoryName, categoryType, parentId) : 0L;
                long id = existingId > 0 ? existingId : dst.insertOrThrow("categories", null, copy);
                categoryIds.put(uid, id);
                if (existingId <= 0) imported++;
                pending.remove(i);
                progress = true;
            }
        }
        // Categories with unresolved parents are imported as top-level ones.
        for (ContentValues values : pending) {
            String uid = values.getAsString("_src_uid");
            ContentValues copy = new ContentValues(values);
            copy.remove("_src_uid"); copy.remove("_src_parent"); copy.put("parent_id", 0);
            String categoryName = copy.getAsString("name");
            Integer categoryTypeValue = copy.getAsInteger("type");
            int categoryType = categoryTypeValue == null ? 0 : categoryTypeValue;
            long existingId = options != null && !options.clearExisting ? findCategoryByNameTypeParent(dst, categoryName, categoryType, 0L) : 0L;
            long id = existingId > 0 ? existingId : dst.insertOrThrow("categories", null, copy);
            categoryIds.put(uid, id);
            if (existingId <= 0) imported++;
        }
        return imported;
    }

    private static int importMmbakTransactions(SQLiteDatabase source, SQLiteDatabase db, Map<String, Long> accounts, Map<String, String> accountCurrencyCodes, Map<String, Long> categories, ImportOptions opts, Map<String, Double> importRates) {
        int imported = 0;
        Cursor c = queryAllCompat(source, "INOUTCOME", "IN_OUTCOME", "INCOMEOUTCOME");
        if (c == null) return 0;
		try {
            while (c.moveToNext()) {
                if (compatDeleted(c, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                int type = compatMmbakTransactionType(c);
                if (type < 0) continue;

                String assetUid = compatString(c,  "", "assetUid", "ASSET_UID", "ACCOUNT_UID", "ACCOUNT_ID", "FROM_ACCOUNT_UID");
                String toAssetUid = compatString(c,  "", "toAssetUid", "TO_ASSET_UID", "TO_ACCOUNT_UID", "TO_ACCOUNT_ID");
                String categoryUid = compatString(c,  "", "ctgUid", "CTG_UID", "CATEGORY_UID", "CATEGORY_ID");
                // A missing or unknown asset goes to the first imported account instead of being
                // dropped.
                long accountId = mapped(accounts, assetUid, firstAccountId(accounts));
                long toAccountId = type == 2 ? mapped(accounts, toAssetUid, 0L) : 0L;
                // A transfer onto its own account is stored with no destination.
                if (toAccountId == accountId) toAccountId = 0L;
                long categoryId = type == 2 ? 0L : mapped(categories, categoryUid, 0L);
                // Conversion starts from the source file's own currency for the asset and falls
                // back to the imported account's currency. fromCurrency is always the imported
                // account's currency, so the two can differ.
                String sourceCurrency = accountCurrencyCodes != null && accountCurrencyCodes.containsKey(assetUid) ? accountCurrencyCodes.get(assetUid) : accountCurrency(db, accountId);
                String toLookupCurrency = accountCurrencyCodes != null && accountCurrencyCodes.containsKey(toAssetUid) ? accountCurrencyCodes.get(toAssetUid) : sourceCurrency;
                String fromCurrency = accountCurrency(db, accountId);
                String toCurrency = type == 2 && toAccountId > 0L ? accountCurrency(db, toAccountId) : fromCurrency;

                double originalSourceAmount = Math.abs(compatDouble(c,  0.0, "AMOUNT_ACCOUNT", "ACCOUNT_AMOUNT", "FROM_AMOUNT", "AMOUNT"));
                // The text value wins. When it is empty or does not parse, the numeric account
                // amount is used instead.
                double amount = Math.abs(parseDouble(compatString(c,  "", "ZMONEY", "MONEY", "AMOUNT", "VALUE"), originalSourceAmount));
                // Zero, negative-after-abs and non-finite amounts are dropped, so every imported
                // transaction has a positive amount.
                if (!NumberUtil.isFinite(amount) || amount <= 0d) continue;
                if (opts != null && opts.convertToSingleCurrency()) {
                    amount = convertAmountByRates(amount, sourceCurrency, fromCurrency, importRates, opts);
                }
                double fees = Math.abs(compatDouble(c,  0.0, "FEES", "FEE", "TRANSFER_FEE"));
                if (opts != null && opts.convertToSingleCurrency() && fees > 0d) {
                    fees = convertAmountByRates(fees, sourceCurrency, fromCurrency, importRates, opts);
                }
                double fromRate = accountExchangeRate(db, accountId);
                double toRate = type == 2 && toAccountId > 0L ? accountExchangeRate(db, toAccountId) : fromRate;
                double mainAmount = amount * fromRate;
                double toAmount = Math.abs(compatDouble(c,  0.0, "IN_ZMONEY", "TO_AMOUNT", "AMOUNT_TO_ACCOUNT", "TARGET_AMOUNT", "RECEIVED_AMOUNT"));
                if (type == 2) {
                    if (toAmount > 0d) {
                        if (opts != null && opts.convertToSingleCurrency()) {
                            toAmount = convertAmountByRates(toAmount, toLookupCurrency, toCurrency, importRates, opts);
                        }
                    } else {
                        // Without a stored destination amount, derive it from the main
                        // amount and the destination account's rate.
                        toAmount = mainAmount / Math.max(1e-06, toRate);
                    }
                } else {
                    toAmount = 0d;
                }

                long date = compatDateMillis(c);
                String note = compatString(c,  "", "ZCONTENT", "MEMO", "NOTE", "CONTENT");
                String description = compatString(c,  "", "DESCRIPTION", "DETAILS");

                // Duplicates are only looked for when existing data is kept. With null options
                // every row is inserted.
                if (opts != null && !opts.clearExisting && findSimilarTransactionId(db, type, date, amount, accountId, toAccountId, categoryId, note, description, fees, toAmount, fromCurrency, toCurrency) > 0L) {
                    continue;
                }

                ContentValues cv = new ContentValues();
                cv.put("type", type);
                cv.put("date_millis", date);
                cv.put("amount", amount);
                cv.put("category_id", categoryId);
                cv.put("account_id", accountId);
                cv.put("to_account_id", toAccountId);
                cv.put("note", note);
                cv.put("description", description);
                cv.put("photo_uri", "");
                cv.put("favorite", compatInt(c,  0, "MARK", "FAVORITE", "IS_FAVORITE"));
                cv.put("recurring_id", 0);
                cv.put("fees", fees);
                cv.put("rate", fromRate);
                cv.put("currency", fromCurrency);
                cv.put("to_currency", toCurrency);
                cv.put("main_amount", mainAmount);
                cv.put("to_amount", toAmount);
                cv.put("from_rate", fromRate);
                cv.put("to_rate", toRate);
                cv.put("fees_main_amount", fromRate * fees);
                cv.put("source_currency_modern", 1);
                // Records which currency stage of the account the amounts belong to.
                cv.put("source_currency_change_id", currentCurrencyStageId(db, accountId));
                cv.put("target_currency_modern", type == 2 ? 1 : 0);
                cv.put("target_currency_change_id", type == 2 ? currentCurrencyStageId(db, toAccountId) : 0L);
                db.insertOrThrow("transactions", null, cv);
                imported++;
            }
		} finally {
            c.close();
        }
        return imported;
    }

    private static int importMmbakBudgets(SQLiteDatabase source,
                                          SQLiteDatabase db,
                                          Map<String, Long> categories,
                                          Map<String, String> budgetTargets,
                                          ImportOptions opts,
                                          Map<String, Double> importRates) {
        Cursor budgets = queryAllCompat(source, "BUDGET", "BUDGETS", "MM_BUDGET");
        if (budgets != null) {
            try {
                // The first pass only maps budget uid to target uid. Amount rows are resolved
                // against this map in the second pass.
                while (budgets.moveToNext()) {
                    if (compatDeleted(budgets, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                    String budgetUid = compatUid(budgets, "b_");
                    String targetUid = compatString(budgets, "", "targetUid", "TARGET_UID", "CATEGORY_UID", "CTG_UID", "CATEGORY_ID");
                    if (!targetUid.isEmpty()) {
                        budgetTargets.put(budgetUid, targetUid);
                    }
                }
            } finally {
                budgets.close();
            }
        }

        Cursor c = queryAllCompat(source, "BUDGET_AMOUNT", "BUDGETAMOUNT", "BUDGET_AMOUNTS", "MM_BUDGET_AMOUNT");
        if (c == null) return 0;
        int imported = 0;
        Set<Long> importedDefaultBudgets = new HashSet<>();
        String sourceCurrency = mmbakPrimaryCurrency(source);
        String budgetCurrency = opts != null && opts.convertToSingleCurrency()
                ? importTargetCode(opts) : sourceCurrency;
        // The budget currency must exist before any budget row refers to it.
        ensureImportedCurrency(db, budgetCurrency, effectiveRate(budgetCurrency, importRates, opts));
		try {
            // Budget amount rows without a known category are skipped.
            while (c.moveToNext()) {
                if (compatDeleted(c, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                String budgetUid = compatString(c, "", "budgetUid", "BUDGET_UID", "BUDGET_ID", "uid", "UID");
                String targetUid = budgetTargets.get(budgetUid);
                // Amount rows that carry their own target are used when their budget uid is not in
                // the map.
                if (targetUid == null) {
                    targetUid = compatString(c, "", "targetUid", "TARGET_UID", "CATEGORY_UID", "CTG_UID", "CATEGORY_ID");
                }
                if (targetUid == null || !categories.containsKey(targetUid)) continue;
                long categoryId = categories.get(targetUid);
                double amount = compatDouble(c,  0.0, "AMOUNT", "VALUE", "BUDGET_AMOUNT");
                // Unlike transactions, a zero budget amount is kept. Only negative or non-finite
                // ones are skipped.
                if (!NumberUtil.isFinite(amount) || amount < 0d) continue;
                if (opts != null && opts.convertToSingleCurrency()) {
                    amount = convertAmountByRates(amount, sourceCurrency, budgetCurrency, importRates, opts);
                }
                long monthMillis = budgetPeriodMillis(compatLong(c, 0L, "BUDGET_PERIOD", "PERIOD", "MONTH", "MONTH_MILLIS", "START_MILLIS"));
                // Only the first amount row for each category becomes the default monthly budget.
                // Later rows for that category only add month entries.
                if (!importedDefaultBudgets.contains(categoryId)) {
                    if (opts == null || opts.clearExisting || !budgetExists(db, categoryId, "MONTH", 0L, amount, budgetCurrency)) {
                        ContentValues cv = new ContentValues();
                        cv.put("category_id", categoryId);
                        cv.put("amount", amount);
                        cv.put("period", "MONTH");
                        cv.put("start_millis", 0);
                        cv.put("currency", budgetCurrency);
                        db.insertOrThrow("budgets", null, cv);
                        imported++;
                    }
                    // The category is marked even when an equal budget already existed, so later
                    // rows do not try again.
                    importedDefaultBudgets.add(categoryId);
                }
                // A period of 0 means no month entry, only the default.
                if (monthMillis > 0L) {
                    if (opts == null || opts.clearExisting || !budgetMonthExists(db, categoryId, monthMillis, "MONTH", amount, budgetCurrency)) {
                        ContentValues cv = new ContentValues();
                        cv.put("category_id", categoryId);
                        cv.put("month_millis", monthMillis);
                        cv.put("period", "MONTH");
                        cv.put("amount", amount);
                        cv.put("currency", budgetCurrency);
                        db.insertOrThrow("budget_months", null, cv);
                        imported++;
                    }
                }
            }
		} finally {
            c.close();
        }
        return imported;
    }

    private static int importMmbakNotes(SQLiteDatabase source, SQLiteDatabase db, ImportOptions opts) {
        Cursor c = queryAllCompat(source, "MEMO", "MEMOS", "NOTE", "NOTES");
        if (c == null) return 0;
        int imported = 0;
		try {
            while (c.moveToNext()) {
                if (compatDeleted(c, "isDel", "IS_DEL", "DELETED", "IS_DELETED")) continue;
                // A missing or unusable time falls back to the current time.
                long date = normalizeEpochMillis(compatLong(c, 0L, "memoTime", "MEMO_TIME", "DATE_MILLIS", "CREATED_AT"), System.currentTimeMillis());
                String title = compatString(c,  "", "title", "TITLE", "SUBJECT");
                String body = compatString(c,  "", "content", "CONTENT", "BODY", "NOTE");
                // Notes with both title and body empty are skipped.
                if ((!title.isEmpty() || !body.isEmpty()) && (opts == null || opts.clearExisting || !noteExists(db, date, title, body))) {
                    ContentValues cv = new ContentValues();
                    cv.put("date_millis", date);
                    cv.put("title", title);
                    cv.put("body", body);
                    db.insertOrThrow("notes", null, cv);
                    imported++;
                }
            }
		} finally {
            c.close();
        }
        return imported;
    }

    private static int importMmbakRecurring(SQLiteDatabase source, SQLiteDatabase db, Map<String, Long> accounts, Map<String, Long> categories, ImportOptions opts) {
        Cursor c = queryAllCompat(source, "REPEATTRANSACTION", "REPEAT_TRANSACTION", "RECURRING_TRANSACTION", "RECURRING");
        if (c == null) return 0;
        int imported = 0;
		try {
            while (c.moveToNext()) {
                if (compatDeleted(c, "IS_DEL", "DELETED", "IS_DELETED")) continue;
                String label = compatString(c,  "Recurring operation", "MEMO", "LABEL", "NAME", "DESCRIPTION");
                String rawRepeat = compatString(c,  "", "REPEAT_TYPE", "FREQUENCY", "REPEAT");
                String repeat = rawRepeat.trim().toUpperCase(Locale.ROOT);
                String frequency;
                // Text keywords are checked before the value is read as a numeric code.
                if (repeat.contains("LAST") && repeat.contains("MONTH")) frequency = "LAST_DAY_OF_MONTH";
                else if (repeat.contains("DAY")) frequency = "DAILY";
                else if (repeat.contains("WEEK")) frequency = "WEEKLY";
                else if (repeat.contains("YEAR")) frequency = "YEARLY";
                else frequency = repeatFrequency((int) parseLong(rawRepeat, 0L));
                long next = normalizeEpochMillis(compatLong(c, 0L, "NEXT_DATE", "NEXT_MILLIS", "DATE_MILLIS"), System.currentTimeMillis());
                if (opts == null || opts.clearExisting || !recurringExists(db, label, frequency, next)) {
                    ContentValues cv = new ContentValues();
                    cv.put("template_tx_id", 0);
                    cv.put("label", label);
                    cv.put("frequency", frequency);
                    cv.put("next_millis", next);
                    // Imported rules have no template transaction and start disabled.
                    cv.put("enabled", 0);
                    db.insertOrThrow("recurring_rules", null, cv);
                    imported++;
                }
            }
		} finally {
            c.close();
        }
        return imported;
    }

    private static void exportFullBackupFile(AppDb appDb, File out) throws Exception {
        SQLiteDatabase source = appDb.getReadableDatabase();
        // The old file is removed so openOrCreateDatabase starts from an empty database, not a
        // merged one.
        if (out.exists() && !out.delete()) {
            throw new IllegalStateException("Unable to replace backup file");
        }
        SQLiteDatabase backup = SQLiteDatabase.openOrCreateDatabase(out, null);
        // The read transaction on the source keeps every table copy consistent with the others.
        source.beginTransaction();
        backup.beginTransaction();
        try {
            requireIntegrity(source, "source database");
            AppDb.assertDataIntegrity(source, 0L);
            // Keys are off in the backup, so rows are copied without reference checks.
            backup.execSQL("PRAGMA foreign_keys=OFF");
            List<String> extraSql = new ArrayList<>();
            // Tables sort first. Indexes, views and triggers are kept for after the data copy, so
            // triggers do not fire on copied rows and indexes are built once.
            Cursor schema = source.rawQuery("SELECT type,name,sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 WHEN 'view' THEN 2 ELSE 3 END,name", null);
            try {
                while (schema.moveToNext()) {
                    String type = schema.getString(0);
                    String name = schema.getString(1);
                    String sql = schema.getString(2);
                    // The meta table is created fresh below, so any copy of it in the source is
                    // left out.
                    if ("safe_backup_meta".equals(name) || sql == null || sql.trim().isEmpty()) {
                        continue;
                    }
                    if ("table".equals(type)) {
                        backup.execSQL(sql);
                    } else {
                        extraSql.add(sql);
                    }
                }
            } finally {
                schema.close();
            }
            // Only listed tables get rows. Other tables keep their schema but stay empty.
            for (String table : NATIVE_TABLES) {
                if (hasTable(source, table) && hasTable(backup, table)) {
                    copyAllRowsExact(source, backup, table, false);
                }
            }
            for (String sql : extraSql) {
                try {
                    backup.execSQL(sql);
                } catch (Exception e) {
                    throw new IllegalStateException("Unable to copy database object", e);
                }
            }
            backup.execSQL("CREATE TABLE safe_backup_meta(format TEXT NOT NULL, schema_version INTEGER NOT NULL, app_version TEXT NOT NULL, created_millis INTEGER NOT NULL)");
            ContentValues meta = new ContentValues();
            meta.put("format", "SAFE_TO_SPEND_NATIVE");
            meta.put("schema_version", AppDb.VERSION);
            meta.put("app_version", BuildConfig.VERSION_NAME);
            meta.put("created_millis", System.currentTimeMillis());
            backup.insertOrThrow("safe_backup_meta", null, meta);
            // user_version and schema_version both carry 118, so either can be read on restore.
            backup.execSQL("PRAGMA user_version=118");
            // The backup is checked before it is committed. A failure leaves its transaction
            // rolled back.
            requireIntegrity(backup, "backup database");
            backup.setTransactionSuccessful();
            source.setTransactionSuccessful();
        } finally {
            backup.endTransaction();
            source.endTransaction();
            // Only the backup is closed. The source connection belongs to appDb.
            backup.close();
        }
    }

    private static boolean isNativeSnapshot(SQLiteDatabase source) {
        String metaTable = resolveTableName(source, "safe_backup_meta");
        if (metaTable == null) return false;
        // The format column is looked up first, so a table with the same name but a different
        // layout returns false instead of failing the query.
        for (String column : tableColumns(source, metaTable)) {
            if ("format".equalsIgnoreCase(column)) {
                Cursor cursor = source.rawQuery("SELECT format FROM " + quotedIdentifier(metaTable) + " LIMIT 1", null);
                try {
                    return cursor.moveToFirst() && "SAFE_TO_SPEND_NATIVE".equals(cursor.getString(0));
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    private static int restoreNativeSnapshot(AppDb db, SQLiteDatabase source) {
        SQLiteDatabase target = db.getWritableDatabase();
		// This runs before the transaction so the target has every table the copy expects.
		db.ensureImportSchema(target);
        int copied = 0;
		target.beginTransaction();
		try {
            requireIntegrity(source, "backup database");
            int sourceVersion = sourceSchemaVersion(source);
            // A newer schema may hold data this version cannot read, so the restore stops before
            // anything is deleted.
            if (sourceVersion > AppDb.VERSION) {
                throw new IllegalArgumentException("This backup was created by a newer app schema ("
                        + sourceVersion + ") and cannot be restored safely.");
            }
            // Only snapshots at the current schema are checked on input. Older ones are checked
            // after normalizing.
            if (sourceVersion >= AppDb.VERSION) {
                AppDb.assertDataIntegrity(source, 0L);
            }
			// Delete and copy share one transaction, so a failure anywhere keeps the existing
			// data.
			for (String table : NATIVE_DELETE_ORDER) {
                if (hasTable(target, table)) target.delete(table, null, null);
            }
            for (String table : NATIVE_TABLES) {
                // Tables present on only one side are skipped, so older snapshots with fewer
                // tables still restore.
                if (hasTable(source, table) && hasTable(target, table)) {
                    copied += copyAllRowsExact(source, target, table, true);
                }
            }
            target.execSQL("PRAGMA user_version=118");
            // Normalizing runs before the final check so older snapshots are brought to the
            // current rules first.
            db.normalizeAfterImportInTransaction(target);
            AppDb.assertDataIntegrity(target, 0L);
            target.setTransactionSuccessful();
		} finally {
			target.endTransaction();
		}
        return copied;
    }

    /**
     * The meta table wins. Without it, or when it has no rows, user_version is used, and 0 when
     * that cannot be read.
     */
    private static int sourceSchemaVersion(SQLiteDatabase source) {
        if (hasTable(source, "safe_backup_meta")) {
            Cursor cursor = source.rawQuery("SELECT schema_version FROM safe_backup_meta LIMIT 1", null);
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        Cursor cursor = source.rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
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

    private static int copyAllRowsExact(SQLiteDatabase src, SQLiteDatabase dst, String table, boolean replace) {
        int count = 0;
        HashSet<String> dstColumns = tableColumns(dst, table);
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
        catch (SQLiteException ignored) { return db.rawQuery("SELECT * FROM " + quotedIdentifier(table), null); }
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
                SimpleDateFormat intDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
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
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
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
        HashSet<String> columns = tableColumns(db, "currencies");
        // Set only on schemas that have this column.
        if (columns.contains("custom")) cv.put("custom", 1);
        db.insertWithOnConflict("currencies", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }


    private static HashSet<String> tableColumns(SQLiteDatabase db, String table) {
        HashSet<String> columns = new HashSet<>();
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
        return n == 16 && new String(h, StandardCharsets.US_ASCII).startsWith("SQLite format 3");
    }

    private static void copyUriToFile(Context context, Uri uri, File out) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalStateException("Unable to read the file");
        FileOutputStream os = new FileOutputStream(out);
        // Both streams are closed even if closing the first throws.
        try { copy(in, os); } finally { try { in.close(); } finally { os.close(); } }
    }

    private static void copyFileToUri(Context context, File in, Uri uri) throws Exception {
        FileInputStream is = new FileInputStream(in);
        try {
            OutputStream os = context.getContentResolver().openOutputStream(uri);
            if (os == null) throw new IllegalStateException("Unable to write the file");
            try { copy(is, os); } finally { os.close(); }
        } finally { is.close(); }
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
    // Splits a leading symbol or emoji word off a category name.
    private static NameIcon splitNameIcon(String raw) {
        NameIcon out = new NameIcon(); out.icon = "";
        String text = value(raw, "Category").trim();
        int sp = text.indexOf(' ');
        if (sp > 0) {
            String first = text.substring(0, sp);
            int type = Character.getType(first.codePointAt(0));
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
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so a checked exception escapes undeclared. The return type lets
        // callers write "throw rethrow(e)".
        throw (T) thrown;
    }}
