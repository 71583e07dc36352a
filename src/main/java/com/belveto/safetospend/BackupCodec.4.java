package com.belveto.safetospend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Import steps for currencies, notes, attachments, budget history, recurring rules and favorite
// templates, along with the helpers they use.
public final class BackupCodec {

    private static void ensureImportTargetCurrency(SQLiteDatabase db, ImportOptions options) {
        // Nothing to create unless the import names a target currency.
        if (db == null || options == null || !options.hasTargetCurrency()) return;
        final String code = AppDb.safeCurrencyCode(options.targetCurrencyCode);
        // The primary currency always keeps rate 1. An invalid or non-positive user rate also
        // falls back to 1.
        final boolean main = code.equals(settingValue(db, "primary_currency_code", "MAIN"));
        final double rate = (main || !NumberUtil.isFinite(options.targetCurrencyRate) || options.targetCurrencyRate <= 0d)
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
        final java.util.HashSet<String> cols = tableColumns(db, "currencies");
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
        boolean hasK = false;
        boolean hasV = false;
        for (String c : tableColumns(db, table)) {
            if ("key".equalsIgnoreCase(c)) hasK = true;
            if ("value".equalsIgnoreCase(c)) hasV = true;
        }
        if (!hasK || !hasV) return AppDb.safeCurrencyCode(fallback);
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

    private static java.util.Map<String, Double> appCurrencyRates(SQLiteDatabase db) {
        final java.util.Map<String, Double> m = new java.util.HashMap<>();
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

    private static java.util.Map<String, Double> mmbakCurrencyRates(SQLiteDatabase db) {
        final java.util.Map<String, Double> m = new java.util.HashMap<>();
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
    private static double effectiveRate(String currency, java.util.Map<String, Double> rates, ImportOptions options) {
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
    private static double convertAmountByRates(double amount, String fromCurrency, String toCurrency, java.util.Map<String, Double> rates, ImportOptions options) {
        final double from = effectiveRate(fromCurrency, rates, options);
        final double to = effectiveRate(toCurrency, rates, options);
        final double result = amount * from / (NumberUtil.isFinite(to) && to > 0d ? to : 1d);
        if (!NumberUtil.isFinite(result)) throw new IllegalArgumentException("Converted amount is outside the supported numeric range");
        return result;
    }

    private static void importAppCurrencies(SQLiteDatabase source, SQLiteDatabase db, ImportOptions options, java.util.Map<String, Double> rates) {
        if (!hasTable(source, "currencies") || !hasTable(db, "currencies")) return;
        tableColumns(db, "currencies");
        final Cursor c = source.rawQuery("SELECT * FROM currencies", null);
        try {
            while (c.moveToNext()) {
                String code = "";
                final int icode = c.getColumnIndex("code");
                if (icode >= 0 && !c.isNull(icode)) code = AppDb.safeCurrencyCode(c.getString(icode));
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

    private static int importAppAttachments(SQLiteDatabase db, SQLiteDatabase source, java.util.Map<Long, Long> txMap, boolean replace) {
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

    private static int importAppBudgetHistory(SQLiteDatabase db, SQLiteDatabase source, ImportOptions options, java.util.Map<Long, Long> catMap, java.util.Map<String, Double> rates, String sourceCode, String targetCode) {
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

    private static int importAppRecurringRules(SQLiteDatabase db, SQLiteDatabase source, ImportOptions options, java.util.Map<Long, Long> accountMap, java.util.Map<Long, Long> categoryMap, java.util.Map<Long, Long> txMap, java.util.Map<String, Double> rates, java.util.Map<Long, Long> recurringIdMap) {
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

    private static int importAppFavoriteTemplates(SQLiteDatabase db, SQLiteDatabase source, ImportOptions options, java.util.Map<Long, Long> accountMap, java.util.Map<Long, Long> categoryMap, java.util.Map<Long, Long> txMap, java.util.Map<String, Double> rates) {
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

    private static long maxId(SQLiteDatabase db, String table) {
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

}
