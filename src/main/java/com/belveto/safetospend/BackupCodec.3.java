package com.belveto.safetospend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackupCodec {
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
            throw new IllegalArgumentException("IMPORT_PRIMARY_CURRENCY_MISMATCH");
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
                                throw new IllegalArgumentException("IMPORT_EXISTING_ACCOUNT_CURRENCY_HISTORY");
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

}
