package com.belveto.safetospend;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class BackupCodec {

    private static String previewAccountKey(String name, String currencyCode) {
        return (name == null ? "" : name.trim().toLowerCase(Locale.ROOT)) + "\u0000" + AppDb.safeCurrencyCode(currencyCode);
    }

    private static Map<String, Integer> previewHeaderMap(String[] header) {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        if (header == null) return map;
        for (int i = 0; i < header.length; i++) {
            String key = header[i] == null ? "" : header[i].trim().toLowerCase(Locale.ROOT);
            if (!key.isEmpty()) map.put(key, i);
        }
        return map;
    }

    private static String previewValue(String[] row, Map<String, Integer> headers, String key, int fallbackIndex) {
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

    private static double previewDouble(String[] row, Map<String, Integer> headers, String key, int fallbackIndex, double fallback) {
        String raw = previewValue(row, headers, key, fallbackIndex).trim();
        if (raw.isEmpty()) return fallback;
        try {
            return Double.parseDouble(raw.replace(",", "."));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long previewLong(String[] row, Map<String, Integer> headers, String key, int fallbackIndex, long fallback) {
        String raw = previewValue(row, headers, key, fallbackIndex).trim();
        if (raw.isEmpty()) return fallback;
        try {
            return Long.parseLong(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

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
            this.report = report == null ? "" : report;
            this.sourceSummary = sourceSummary == null ? "" : sourceSummary;
        }

        public Result withReport(String value) {
            return new Result(format, items, fullRestore, value, sourceSummary);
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
        } catch (Exception e) {
            throw e;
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

}
