package com.belveto.safetospend;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Import/export orchestration for full backups and delimited transaction files. */
public final class BackupCodec {
    static final String ERROR_PRIMARY_CURRENCY_MISMATCH = "IMPORT_PRIMARY_CURRENCY_MISMATCH";
    static final String ERROR_EXISTING_ACCOUNT_CURRENCY_HISTORY = "IMPORT_EXISTING_ACCOUNT_CURRENCY_HISTORY";
    private static final String[] NATIVE_TABLES = {"currencies", "account_groups", "accounts",
            "account_currency_changes", "categories", "transactions", "transaction_attachments", "budgets",
            "budget_default_history", "budget_months", "notes", "favorite_templates", "settings", "security_settings",
            "backup_history", "recurring_rules"};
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
        } catch (Exception e) {
            throw e;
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
        Map<String, AppDb.Category> categories = new LinkedHashMap<>();
        // Names are lowercased with Locale.ROOT so matching does not depend on the device locale.
        // Income categories go in after expense ones, so on a name clash the income category wins.
        for (AppDb.Category category : db.categories(0)) categories.put(category.name.toLowerCase(java.util.Locale.ROOT), category);
        for (AppDb.Category category : db.categories(1)) categories.put(category.name.toLowerCase(java.util.Locale.ROOT), category);
        Map<String, AppDb.Account> accounts = new LinkedHashMap<>();
        List<AppDb.Account> accountList = db.allAccounts();
        for (AppDb.Account account : accountList) {
            // Each account is stored under its bare name and under name plus currency. A later
            // account with the same name replaces an earlier one under the bare-name key.
            accounts.put(account.name.toLowerCase(java.util.Locale.ROOT), account);
            accounts.put(previewAccountKey(account.name, account.currency), account);
        }
        List<AppDb.Category> expenseRoots = db.rootCategories(0);
        List<AppDb.Category> incomeRoots = db.rootCategories(1);
        // The first account and the first root category of each kind act as defaults. They are
        // null when the lists are empty.
        AppDb.Account defaultAccount = accountList.isEmpty() ? null : accountList.get(0);
        AppDb.Category defaultExpense = expenseRoots.isEmpty() ? null : expenseRoots.get(0);
        AppDb.Category defaultIncome = incomeRoots.isEmpty() ? null : incomeRoots.get(0);
        java.util.HashSet<String> existingTransactions = db.duplicateKeysForImportPreview();
        // The delimiter is decided once, from the first non-blank line, and applies to the whole
        // file.
        Boolean tabDelimited = null;
        Map<String, Integer> header = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8), 64 * 1024)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (tabDelimited == null) tabDelimited = AppDb.isProbablyTabDelimited(line);
                // Only CSV goes through readCsvLogicalRecord, which is given the reader as well as
                // the current line.
                if (!tabDelimited) line = AppDb.readCsvLogicalRecord(reader, line);
                line = line.trim();
                if (line.isEmpty()) continue;
                String check = line.toLowerCase(java.util.Locale.ROOT);
                String[] cells = AppDb.parseDelimitedLine(line, tabDelimited);
                // Only the first line that mentions "date" and "amount" or "montant" becomes the
                // header. It widens columns but is not counted in rows. Before a header is seen,
                // the fallback positions apply.
                if (header == null && check.contains("date")
                        && (check.contains("amount") || check.contains("montant"))) {
                    header = previewHeaderMap(cells);
                    stats.columns = Math.max(stats.columns, cells.length);
                    continue;
                }
                stats.rows++;
                stats.columns = Math.max(stats.columns, cells.length);
                // Six cells are the minimum because the positional amount sits at index 5.
                if (cells.length < 6) { stats.skipped++; continue; }
                try {
                    long date = previewLong(cells, header, "date", 0, 0L);
                    // A missing or unreadable type becomes -1 and is skipped. Only 0, 1 and 2 are
                    // accepted.
                    int type = (int) previewLong(cells, header, "type", 1, -1L);
                    if (type != 0 && type != 1 && type != 2) { stats.skipped++; continue; }
                    // NaN marks an absent "original amount", so "amount" is tried next. A zero,
                    // negative or non-finite amount skips the row.
                    double amount = previewDouble(cells, header, "original amount", 5, Double.NaN);
                    if (Double.isNaN(amount)) amount = previewDouble(cells, header, "amount", 5, Double.NaN);
                    if (!NumberUtil.isFinite(amount) || amount <= 0) { stats.skipped++; continue; }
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
                    AppDb.Category category = categories.get(categoryName.trim().toLowerCase(java.util.Locale.ROOT));
                    // Name plus currency is tried first, then the name alone. Without a currency
                    // only the name is used.
                    AppDb.Account account = safeAccountCurrency.isEmpty() ? null
                            : accounts.get(previewAccountKey(accountName, safeAccountCurrency));
                    if (account == null) account = accounts.get(accountName.trim().toLowerCase(java.util.Locale.ROOT));
                    AppDb.Account toAccount = safeDestinationCurrency.isEmpty() ? null
                            : accounts.get(previewAccountKey(toName, safeDestinationCurrency));
                    if (toAccount == null) toAccount = accounts.get(toName.trim().toLowerCase(java.util.Locale.ROOT));
                    AppDb.Account effectiveAccount = account == null ? defaultAccount : account;
                    // Category with the type's default as fallback; the duplicate key uses only the matched category.
                    long resolvedCategoryId = category != null ? category.id
                            : type == 1 && defaultIncome != null ? defaultIncome.id
                            : type == 0 && defaultExpense != null ? defaultExpense.id : 0L;
                    double fee = previewDouble(cells, header, "fee", -1, 0.0);
                    double destinationAmount = previewDouble(cells, header, "incoming amount", 9, 0.0);
                    // The fee must be finite and not negative. The incoming amount must be
                    // positive only for type 2 rows.
                    if (!NumberUtil.isFinite(fee) || fee < 0 || !NumberUtil.isFinite(destinationAmount)
                            || (type == 2 && destinationAmount <= 0)) { stats.skipped++; continue; }
                    // Wide rows (more than 12 cells) keep the note and description at 12 and 13.
                    // Shorter rows use 6 and 7.
                    String note = previewValue(cells, header, "note", cells.length > 12 ? 12 : 6);
                    String memo = previewValue(cells, header, "description", cells.length > 13 ? 13 : 7);
                    // The duplicate check needs an account matched by name, not the default one. A
                    // type 2 row also needs a matched destination that differs from the source. An
                    // unmatched category enters the key as 0.
                    if (account != null && (type != 2 || (toAccount != null && toAccount.id != account.id))) {
                        String duplicateKey = AppDb.importDuplicateKey(type, date,
                                category == null ? 0L : category.id,
                                account.id,
                                type == 2 ? toAccount.id : 0L,
                                amount, fee, destinationAmount,
                                safeAccountCurrency.isEmpty() ? account.currency : safeAccountCurrency,
                                safeDestinationCurrency.isEmpty()
                                        ? (type == 2 ? toAccount.currency : account.currency)
                                        : safeDestinationCurrency,
                                note, memo);
                        if (existingTransactions.contains(duplicateKey)) stats.duplicates++;
                    }
                    // Every non-header row ends up either valid or skipped, so rows equals valid
                    // plus skipped. Duplicates are counted separately and are not subtracted from
                    // valid.
                    if (effectiveAccount != null && (type != 2 || toAccount != null || !accountList.isEmpty())) stats.valid++;
                    else stats.skipped++;
                } catch (SQLiteException e) {
                    throw e;
                } catch (Exception ignored) { stats.skipped++; }
            }
        }
        return stats;
    }

    private static final class PreviewStats {
        int rows;
        int valid;
        int skipped;
        int duplicates;
        int columns;
    }

}
