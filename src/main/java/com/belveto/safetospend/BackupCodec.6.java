package com.belveto.safetospend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class BackupCodec {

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
        HashMap<String, String> budgetCurrencies = new HashMap<>();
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
            importedCounts += importMmbakBudgets(src, dst, categoryIds, budgetCurrencies, options, importRates);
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
                double rawOpening = compatDouble(cursor, 0, "ZDATA2", "OPENING", "OPENING_BALANCE", "INITIAL_BALANCE", "BALANCE");
                // Negative credit limits are clamped to 0 before any conversion.
                double creditLimit = Math.max(0, compatDouble(cursor, 0, "CARD_USAGE_HURDLE_AMOUNT", "CREDIT_LIMIT", "CARD_LIMIT"));
                double opening = rawOpening;
                // Amounts are converted only in single-currency mode. Otherwise they stay in the
                // account's own currency.
                if (options != null && options.convertToSingleCurrency()) {
                    opening = convertAmountByRates(rawOpening, code, targetCode, importRates, options);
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

}
