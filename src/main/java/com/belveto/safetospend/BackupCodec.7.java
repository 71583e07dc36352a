package com.belveto.safetospend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BackupCodec {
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
     * Children come before the tables they reference, so rows that point at a parent are gone
     * before the parent is deleted.
     */
    private static final String[] NATIVE_DELETE_ORDER = {
            "transaction_attachments", "favorite_templates", "recurring_rules", "transactions",
            "budget_months", "budget_default_history", "budgets", "notes", "categories",
            "account_currency_changes", "accounts", "account_groups", "currencies", "settings",
            "security_settings", "backup_history"
    };

    private static int importMmbakTransactions(SQLiteDatabase source, SQLiteDatabase db, Map<String, Long> accounts, Map<String, String> accountCurrencyCodes, Map<String, Long> categories, ImportOptions opts, Map<String, Double> migratedRates) {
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
                    amount = convertAmountByRates(amount, sourceCurrency, fromCurrency, migratedRates, opts);
                }
                double fees = Math.abs(compatDouble(c,  0.0, "FEES", "FEE", "TRANSFER_FEE"));
                if (opts != null && opts.convertToSingleCurrency() && fees > 0d) {
                    fees = convertAmountByRates(fees, sourceCurrency, fromCurrency, migratedRates, opts);
                }
                double fromRate = accountExchangeRate(db, accountId);
                double toRate = type == 2 && toAccountId > 0L ? accountExchangeRate(db, toAccountId) : fromRate;
                double main = amount * fromRate;
                double to = Math.abs(compatDouble(c,  0.0, "IN_ZMONEY", "TO_AMOUNT", "AMOUNT_TO_ACCOUNT", "TARGET_AMOUNT", "RECEIVED_AMOUNT"));
                if (type == 2) {
                    if (to > 0d) {
                        if (opts != null && opts.convertToSingleCurrency()) {
                            to = convertAmountByRates(to, toLookupCurrency, toCurrency, migratedRates, opts);
                        }
                    } else {
                        // Without a stored destination amount, derive it from the main
                        // amount and the destination account's rate.
                        to = main / Math.max(1e-06, toRate);
                    }
                } else {
                    to = 0d;
                }

                long date = compatDateMillis(c);
                String note = compatString(c,  "", "ZCONTENT", "MEMO", "NOTE", "CONTENT");
                String description = compatString(c,  "", "DESCRIPTION", "DETAILS");

                // Duplicates are only looked for when existing data is kept. With null options
                // every row is inserted.
                if (opts != null && !opts.clearExisting && findSimilarTransactionId(db, type, date, amount, accountId, toAccountId, categoryId, note, description, fees, to, fromCurrency, toCurrency) > 0L) {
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
                cv.put("main_amount", main);
                cv.put("to_amount", to);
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
                                          Map<String, Double> migratedRates) {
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
        ensureImportedCurrency(db, budgetCurrency, effectiveRate(budgetCurrency, migratedRates, opts));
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
                    amount = convertAmountByRates(amount, sourceCurrency, budgetCurrency, migratedRates, opts);
                }
                long periodRef = budgetPeriodMillis(compatLong(c, 0L, "BUDGET_PERIOD", "PERIOD", "MONTH", "MONTH_MILLIS", "START_MILLIS"));
                // Only the first amount row for each category becomes the default monthly budget.
                // Later rows for that category only add month entries.
                boolean insertDefault = !importedDefaultBudgets.contains(categoryId);
                if (insertDefault) {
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
                if (periodRef > 0L) {
                    if (opts == null || opts.clearExisting || !budgetMonthExists(db, categoryId, periodRef, "MONTH", amount, budgetCurrency)) {
                        ContentValues cv = new ContentValues();
                        cv.put("category_id", categoryId);
                        cv.put("month_millis", periodRef);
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

    private static int importMmbakRecurring(SQLiteDatabase source, SQLiteDatabase db, Map<String, Long> categories, Map<String, Long> accounts, ImportOptions opts) {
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
                if (repeat.contains("DAY")) frequency = "DAILY";
                else if (repeat.contains("WEEK")) frequency = "WEEKLY";
                else if (repeat.contains("YEAR")) frequency = "YEARLY";
                else if (repeat.contains("LAST") && repeat.contains("MONTH")) frequency = "LAST_DAY_OF_MONTH";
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
            meta.put("schema_version", 118);
            meta.put("app_version", "1.2.15");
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
        String meta = resolveTableName(source, "safe_backup_meta");
        if (meta == null) return false;
        // The format column is looked up first, so a table with the same name but a different
        // layout returns false instead of failing the query.
        for (String column : tableColumns(source, meta)) {
            if ("format".equalsIgnoreCase(column)) {
                Cursor cursor = source.rawQuery("SELECT format FROM " + quotedIdentifier(meta) + " LIMIT 1", null);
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
            if (sourceVersion > 118) {
                throw new IllegalArgumentException("This backup was created by a newer app schema ("
                        + sourceVersion + ") and cannot be restored safely.");
            }
            // Only snapshots at the current schema are checked on input. Older ones are checked
            // after normalizing.
            if (sourceVersion >= 118) {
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

}
