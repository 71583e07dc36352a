/*
 * Holds fixed arrays of short text icon codes for expenses, income, accounts and general use, plus
 * a table that gives each interface element a settings key, a string resource and a default code.
 * Helpers pick a default account code from keywords in an account name, merge the code arrays into
 * one ordered list without duplicates, and shrink any stored icon value into short placeholder
 * text. The shortening step passes longer values to AppUi.shortLabel.
 */
package com.belveto.safetospend;

import java.util.LinkedHashSet;
import java.util.Locale;

/** Codes d’icônes internes (texte court) et valeurs par défaut des éléments de l’interface. */
public final class AppIcons {
    /**
     * The private constructor prevents instances; everything here is static.
     */
    private AppIcons() {}

    public static final String[] EXPENSE = {"FD","CF","GR","MK","HM","UT","TR","FL","HC","MD","ED","BK","CL","BS","GN","EN","SV","FR","FM","CH","PH","NT","PR","OT"};
    public static final String[] INCOME = {"SL","BN","GF","WK","IN","RV","SP","DV","RF","OT"};
    public static final String[] ACCOUNT = {"CS","BK","CR","SV","WL","AS","FD","OT"};
    public static final String[] GENERAL = {"HM","TX","AC","IN","MR","ST","PC","BK","BG","TR","FL","SR","AD","DL","ED","OK","CN","LG","AP","WK","DP","UP","CR","HS","MD","AN","RS","IM","EX"};
    /**
     * The same five codes, in the same order, as the first five GENERAL entries and the tab
     * defaults in UI_ITEMS.
     */
    public static final String[] BOTTOM_NAV = {"HM","TX","AC","IN","MR"};

    /**
     * Pairs an element key with its label resource and the default code used when no other icon is
     * set.
     */
    public static final class UiIconItem {
        public final String key;
        public final int labelRes;
        public final String def;
        public UiIconItem(String key, int labelRes, String def) { this.key = key; this.labelRes = labelRes; this.def = def; }
    }

    /**
     * Several defaults, such as "IC", "FV" and symbols like "↑", appear in no code array, so
     * allIcons() does not list them. "tab.accounts" and "more.accounts" share both label and
     * default.
     */
    public static final UiIconItem[] UI_ITEMS = new UiIconItem[]{
            new UiIconItem("tab.home", R.string.tab_home, "HM"),
            new UiIconItem("tab.trans", R.string.tab_trans, "TX"),
            new UiIconItem("tab.accounts", R.string.tab_accounts, "AC"),
            new UiIconItem("tab.insights", R.string.tab_insights, "IN"),
            new UiIconItem("tab.more", R.string.tab_more, "MR"),
            new UiIconItem("more.settings", R.string.settings, "ST"),
            new UiIconItem("more.accounts", R.string.tab_accounts, "AC"),
            new UiIconItem("more.passcode", R.string.passcode, "PC"),
            new UiIconItem("more.income_categories", R.string.income_categories, "IC"),
            new UiIconItem("more.expense_categories", R.string.expense_categories, "EC"),
            new UiIconItem("more.budgets", R.string.budgets, "BG"),
            new UiIconItem("more.backup", R.string.backup, "BK"),
            new UiIconItem("more.trash", R.string.trash, "TR"),
            new UiIconItem("more.about", R.string.about, "AB"),
            new UiIconItem("top.search", R.string.search, "SR"),
            new UiIconItem("top.favorite", R.string.favorites, "FV"),
            new UiIconItem("top.recurring", R.string.recurring, "RC"),
            new UiIconItem("action.add", R.string.add, "+"),
            new UiIconItem("screen.account_groups", R.string.account_groups, "AG"),
            new UiIconItem("action.hide", R.string.hide, "HD"),
            new UiIconItem("action.show", R.string.show, "SH"),
            new UiIconItem("action.up", R.string.move_up, "↑"),
            new UiIconItem("action.down", R.string.move_down, "↓"),
            new UiIconItem("action.restore", R.string.restore, "↩"),
            new UiIconItem("action.permanent_delete", R.string.permanent_delete, "×"),
            new UiIconItem("action.delete", R.string.delete, "×"),
            new UiIconItem("action.edit", R.string.edit, "✎"),
            new UiIconItem("action.copy", R.string.copy, "⧉"),
            new UiIconItem("action.confirm", R.string.confirm, "OK"),
            new UiIconItem("action.cancel", R.string.cancel, "×"),
            new UiIconItem("action.calculator", R.string.calculator, "CL"),
            new UiIconItem("settings.language", R.string.language, "LG"),
            new UiIconItem("settings.appearance", R.string.appearance, "AP"),
            new UiIconItem("settings.week_start", R.string.week_start, "WK"),
            new UiIconItem("settings.decimals", R.string.decimals, "DP"),
            new UiIconItem("settings.unit_position", R.string.unit_position, "UP"),
            new UiIconItem("settings.currencies", R.string.currency, "CR"),
            new UiIconItem("settings.home_screen", R.string.home_screen, "HS"),
            new UiIconItem("settings.icons", R.string.icons, "MD"),
            new UiIconItem("settings.month_start_day", R.string.month_start_day, "1"),
            new UiIconItem("backup.device", R.string.device, "DV"),
            new UiIconItem("backup.export_csv", R.string.export_csv, "EX"),
            new UiIconItem("backup.import_csv", R.string.import_csv, "IM"),
            new UiIconItem("backup.export_app", R.string.export_app_file, "EX"),
            new UiIconItem("backup.import_app", R.string.import_app_file, "IM"),
            new UiIconItem("backup.reset_all", R.string.reset_all_title, "RS"),
            new UiIconItem("backup.reset_tx", R.string.reset_transactions_title, "RS")
    };

    /**
     * Tests the lowercased, trimmed name against keyword groups in order, and the first group that
     * matches wins. "Visa Bank" matches "visa" and gives "CR" before the bank check runs, "mobile
     * banking" gives "BK" because "bank" is tested before "mobile", and a null or unmatched name
     * gives "AC".
     */
    public static String defaultAccountIcon(String name, String currency) {
        String v = norm(name);
        if (has(v, "carte", "card", "credit", "visa", "master")) return "CR";
        if (has(v, "banque", "bank")) return "BK";
        if (has(v, "cash", "espece", "especes", "portefeuille")) return "CS";
        if (has(v, "mobile", "phone", "wallet")) return "WL";
        if (has(v, "epargne", "saving")) return "SV";
        return "AC";
    }

    /**
     * Keeps first-insertion order with GENERAL first, so "BK", which is in GENERAL, EXPENSE and
     * ACCOUNT, appears once at its GENERAL position.
     */
    public static String[] allIcons() {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        addAll(set, GENERAL); addAll(set, EXPENSE); addAll(set, INCOME); addAll(set, ACCOUNT);
        return set.toArray(new String[0]);
    }

    /**
     * Null, blank and "img:"-prefixed values become a bullet placeholder, so image references
     * never show as text. For example " lu " trims to "lu" and comes back as "LU", while longer
     * values use AppUi.shortLabel and fall back to the bullet when that gives null or blank.
     */
    public static String compact(String value) {
        if (value == null) return "•";
        String v = value.trim();
        if (v.length() == 0) return "•";
        if (v.startsWith("img:")) return "•";
        // Les codes courts doivent rester entièrement lisibles dans les placeholders
        // (AT → AT, LU → LU). Les libellés longs gardent leur logique d'acronyme.
        if (v.length() <= 2) return v.toUpperCase(Locale.ROOT);
        String shortLabel = AppUi.shortLabel(v);
        return shortLabel == null || shortLabel.trim().isEmpty() ? "•" : shortLabel;
    }

    private static void addAll(LinkedHashSet<String> set, String[] values) { for (String v : values) set.add(v); }
    /**
     * Each token is normalized too and matched as a substring, so "card" also matches
     * "cardholder".
     */
    private static boolean has(String v, String... tokens) { for (String t : tokens) if (v.contains(norm(t))) return true; return false; }
    /**
     * Turning null into an empty string lets defaultAccountIcon take a null name without an
     * exception.
     */
    private static String norm(String v) { return v == null ? "" : v.toLowerCase(Locale.ROOT).trim(); }
}
