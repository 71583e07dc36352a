/*
 * Robolectric tests of BackupCodec, which exports and imports SQLite full backups, reads
 * MMBAK-style databases and handles CSV/TSV files with a preview. Each test works on a fresh AppDb
 * over the application context and writes its files into a TemporaryFolder. ledger turns the live
 * transactions and the account and category counts into one string. Comparing that string before
 * and after an import shows exact restores, merges that add nothing, and refused or failed imports
 * that leave data untouched. sqlite and edit create or alter small database files with raw
 * statements, and write stores plain text.
 */
package com.belveto.safetospend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupCodecTest {
    /**
     * Noon on March 5, 2024, the default date for the sample transactions.
     */
    private static final long MARCH_5 = AppDb.millis(2024, 3, 5, 12, 0);
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private AppDb db;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new AppDb(ctx);
    }

    @After public void tearDown() { db.close(); }

    @Test public void fullBackupRestoresInPlaceAndMergesWithoutDuplicates() throws Exception {
        addLedger();
        Uri backup = file("all.obbak");
        BackupCodec.exportFullBackup(ctx, db, backup);
        // The export is a plain SQLite database file, recognisable by its header text.
        assertTrue(new String(Files.readAllBytes(new File(backup.getPath()).toPath()), StandardCharsets.US_ASCII).startsWith("SQLite format 3"));
        String exported = ledger();
        // Added after the export, so a restore in place must make it disappear.
        add(0, id("Cash"), 0, category("Taxi"), 40, MARCH_5, "after export");

        // The default import replaces the current data: the ledger matches the exported snapshot
        // exactly.
        BackupCodec.Result restored = BackupCodec.importFullBackup(ctx, db, backup);
        assertEquals("Safe-to-Spend native", restored.format);
        assertEquals(exported, ledger());

        // ImportOptions(false, null) merges instead. Every exported row already exists, so nothing
        // is added and the ledger is unchanged.
        BackupCodec.Result merged = BackupCodec.importFullBackup(ctx, db, backup, new BackupCodec.ImportOptions(false, null));
        assertEquals("Safe-to-Spend compatible SQLite", merged.format);
        assertEquals(0, merged.items);
        assertEquals(exported, ledger());
    }

    @Test public void mmbakFileImportsAccountsCategoriesAndTransactions() throws Exception {
        // This transaction must be gone after the import, as the transaction list checked below
        // holds only the imported rows.
        add(0, id("Cash"), 0, category("Lunch"), 10, MARCH_5, "replaced");
        // A small MMBAK-like database. Account a3 is marked deleted. Category types are 1 for
        // spending and 0 for income. Bakery's pUid points at Groceries. DO_TYPE 3 and 4 are the
        // two halves of one transfer. t5 has a zero amount and t6 is deleted.
        Uri mmbak = sqlite("budget.mmbak",
                "CREATE TABLE CURRENCY(uid TEXT, ISO TEXT, IS_MAIN_CURRENCY INTEGER, RATE REAL)",
                "INSERT INTO CURRENCY VALUES('c1','EUR',1,1)",
                "CREATE TABLE ASSETS(uid TEXT, NIC_NAME TEXT, currencyUid TEXT, ZDATA2 REAL, IS_DEL INTEGER)",
                "INSERT INTO ASSETS VALUES('a1','Wallet','EUR',100,0),('a2','Savings','EUR',0,0),('a3','Closed','EUR',0,1)",
                "CREATE TABLE ZCATEGORY(uid TEXT, NAME TEXT, TYPE INTEGER, pUid TEXT)",
                "INSERT INTO ZCATEGORY VALUES('k2','Bakery',1,'k1'),('k1','Groceries',1,'0'),('k3','Wages',0,'0')",
                "CREATE TABLE INOUTCOME(uid TEXT, assetUid TEXT, toAssetUid TEXT, ctgUid TEXT, ZMONEY TEXT, DO_TYPE TEXT, ZDATE INTEGER, ZCONTENT TEXT, IS_DEL INTEGER)",
                "INSERT INTO INOUTCOME VALUES('t1','a1','','k2','12.5','1',20240305,'bread',0),('t2','a1','','k3','1000','0',20240301,'pay',0),"
                        + "('t3','a1','a2','','200','3',20240310,'',0),('t4','a2','a1','','200','4',20240310,'',0),"
                        + "('t5','a1','','k1','0','1',20240311,'zero',0),('t6','a1','','k1','5','1',20240312,'gone',1)",
                "CREATE TABLE REPEATTRANSACTION(MEMO TEXT, REPEAT_TYPE TEXT, NEXT_DATE INTEGER)",
                "INSERT INTO REPEATTRANSACTION VALUES('Rent','LAST_DAY_OF_MONTH'," + MARCH_5 + ")");

        assertEquals("MMBAK compatible", BackupCodec.importFullBackup(ctx, db, mmbak).format);

        // Only Wallet and Savings are live afterwards, ordered by id, each with the EUR currency;
        // the deleted Closed account is not brought in.
        assertEquals("Wallet EUR,Savings EUR", join("SELECT name||' '||currency FROM accounts WHERE deleted=0 ORDER BY id"));
        // Source type 1 becomes 0 and 0 becomes 1, and Bakery keeps Groceries as its parent.
        assertEquals("Groceries 0 -,Bakery 0 Groceries,Wages 1 -", join("SELECT c.name||' '||c.type||' '||COALESCE(p.name,'-') FROM categories c"
                + " LEFT JOIN categories p ON p.id=c.parent_id ORDER BY c.type,c.parent_id,c.id"));
        // Dates such as 20240305 become midnight of that day. The transfer pair becomes one type 2
        // row with an incoming amount of 200. The zero-amount and deleted rows are dropped.
        assertEquals(AppDb.millis(2024, 3, 5, 0, 0) + " 0 12.5 Wallet Bakery bread,"
                        + AppDb.millis(2024, 3, 1, 0, 0) + " 1 1000.0 Wallet Wages pay,"
                        + AppDb.millis(2024, 3, 10, 0, 0) + " 2 200.0 Wallet Savings 200.0",
                join("SELECT t.date_millis||' '||t.type||' '||t.amount||' '||a.name||' '||COALESCE(c.name,b.name)||' '||CASE t.type WHEN 2 THEN t.to_amount ELSE t.note END"
                        + " FROM transactions t JOIN accounts a ON a.id=t.account_id LEFT JOIN accounts b ON b.id=t.to_account_id"
                        + " LEFT JOIN categories c ON c.id=t.category_id ORDER BY t.type"));
        // Wallet: 100 opening - 12.5 + 1000 - 200 = 887.5; Savings: 0 + 200.
        assertEquals(887.5, db.accountBalance(id("Wallet")), 1e-9);
        assertEquals(200, db.accountBalance(id("Savings")), 1e-9);
        // The repeating entry's memo becomes the rule label, and its repeat type is kept as the
        // frequency.
        assertEquals("Rent LAST_DAY_OF_MONTH", join("SELECT label||' '||frequency FROM recurring_rules"));
    }

    @Test public void csvExportPreviewsAndImportsEveryRowOnce() throws Exception {
        addLedger();
        Uri csv = file("ledger.csv");
        BackupCodec.exportCsvTsv(ctx, db, csv);
        String text = new String(Files.readAllBytes(new File(csv.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("date,type,category,account,to,amount,note,description,currency,incoming amount,incoming currency,fee\n"));
        // A note holding a comma, quotes and a line break is quoted as a whole, with inner quotes
        // doubled.
        assertTrue(text.contains(",Lunch,Cash,,250,\"rice, \"\"basmati\"\"\nbag\",noon,MRU,,,0\n"));
        // The transfer row carries its incoming amount and currency and the fee of 5.
        assertTrue(text.contains(",2,,Cash,Bank primary,100,move,,MRU,100,MRU,5\n"));

        // The preview runs against the same data it was exported from, so all three valid rows are
        // counted as duplicates.
        BackupCodec.Result preview = BackupCodec.previewCsvTsv(ctx, db, csv);
        assertEquals("rows=3, valid=3, skipped=0, duplicates=3", preview.sourceSummary);
        assertTrue(preview.report.contains("Rows: 3\nValid rows: 3\nSkipped: 0\nDuplicates: 3\n"));

        String exported = ledger();
        db.close();
        // Deleting the database file and reopening AppDb gives a freshly seeded database. The
        // import must rebuild a ledger identical to the export, including account and category
        // ids.
        ctx.deleteDatabase("safe_to_spend.db");
        db = new AppDb(ctx);
        BackupCodec.Result first = BackupCodec.importCsvTsv(ctx, db, csv);
        assertEquals(3, first.items);
        assertTrue(first.report.contains("Rows imported: 3\nSkipped rows: 0\nDuplicate rows: 0\n"));
        assertEquals(exported, ledger());

        // Importing the same file again treats all three rows as duplicates and adds none.
        BackupCodec.Result again = BackupCodec.importCsvTsv(ctx, db, csv);
        assertEquals(0, again.items);
        assertTrue(again.report.contains("Rows imported: 0\nSkipped rows: 0\nDuplicate rows: 3\n"));
        assertEquals(exported, ledger());
    }

    @Test public void tabSeparatedAndMyBudgetFilesImport() throws Exception {
        // A tab-separated file with a header; dates are given as milliseconds and names are
        // matched to existing categories and accounts.
        Uri tsv = write("bank.tsv", "date\ttype\tcategory\taccount\tto\tamount\tnote\n"
                + MARCH_5 + "\t0\tTaxi\tBank secondary\t\t75\tride\n" + MARCH_5 + "\t1\tBonus\tBank primary\t\t500\tq1\n");
        BackupCodec.Result tab = BackupCodec.importCsvTsv(ctx, db, tsv);
        assertEquals("CSV/TSV", tab.format);
        assertEquals(2, tab.items);

        // A file whose first line is "# my budget" is read as the my budget TSV format, with no
        // header row.
        Uri legacy = write("old.txt", "# my budget\n" + MARCH_5 + "\t0\tFuel\tVisa\t\t60\tfull tank\n");
        BackupCodec.Result old = BackupCodec.importCsvTsv(ctx, db, legacy);
        assertEquals("my budget TSV", old.format);
        assertEquals(1, old.items);
        assertEquals("0 Taxi Bank secondary 75.0 ride,1 Bonus Bank primary 500.0 q1,0 Fuel Visa 60.0 full tank",
                join("SELECT t.type||' '||c.name||' '||a.name||' '||t.amount||' '||t.note FROM transactions t JOIN categories c ON c.id=t.category_id"
                        + " JOIN accounts a ON a.id=t.account_id ORDER BY t.id"));
    }

    @Test public void csvBadRowsAreSkippedAndUnknownNamesFallBack() throws Exception {
        String d = String.valueOf(MARCH_5);
        // Six rows are skipped: one has too few columns, one has type 7, one a negative amount,
        // one a non-numeric amount, one a negative fee, and one is a transfer without an incoming
        // amount. Kept are the ok row, the unknown names, and the Cash-to-Cash transfer.
        Uri csv = write("mixed.csv", "date,type,category,account,to,amount,note,description,fee,incoming amount\n"
                + d + ",0,Lunch,Cash,,10,ok,,,\n"
                + d + ",0,Lunch,Cash\n"
                + d + ",7,Lunch,Cash,,10,type,,,\n"
                + d + ",0,Lunch,Cash,,-5,negative,,,\n"
                + d + ",0,Lunch,Cash,,abc,text,,,\n"
                + d + ",0,Lunch,Cash,,10,fee,,-1,\n"
                + d + ",2,,Cash,Bank primary,10,no incoming,,,\n"
                + d + ",0,Nowhere,Nobody,,20,fallback,,,\n"
                + d + ",2,,Cash,Cash,30,self,,,30\n");

        assertEquals("rows=9, valid=3, skipped=6, duplicates=0", BackupCodec.previewCsvTsv(ctx, db, csv).sourceSummary);
        BackupCodec.Result result = BackupCodec.importCsvTsv(ctx, db, csv);
        assertEquals(3, result.items);
        assertTrue(result.report.contains("Rows imported: 3\nSkipped rows: 6\nDuplicate rows: 0\n"));
        // Unknown names fall back to the Cash account and the Food category. The transfer from
        // Cash to itself is stored with Bank primary as its destination.
        assertEquals("ok Cash Lunch -,fallback Cash Food -,self Cash - Bank primary",
                join("SELECT t.note||' '||a.name||' '||COALESCE(c.name,'-')||' '||COALESCE(b.name,'-') FROM transactions t JOIN accounts a ON a.id=t.account_id"
                        + " LEFT JOIN categories c ON c.id=t.category_id LEFT JOIN accounts b ON b.id=t.to_account_id ORDER BY t.id"));
    }

    @Test public void unsupportedOrNewerSqliteFilesAreRefusedAndDataKept() throws Exception {
        addLedger();
        Uri backup = file("all.obbak");
        BackupCodec.exportFullBackup(ctx, db, backup);
        // A schema version of 119 marks the backup as made by a newer app, and it must be refused.
        edit(backup, "UPDATE safe_backup_meta SET schema_version=119");
        add(0, id("Cash"), 0, category("Taxi"), 40, MARCH_5, "after export");
        String current = ledger();

        Uri odd = sqlite("odd.db", "CREATE TABLE things(x INTEGER)");
        // A SQLite file with unrelated tables is refused as Unsupported, and neither refusal
        // changes the data.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> BackupCodec.importFullBackup(ctx, db, odd)).getMessage().contains("Unsupported"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> BackupCodec.importFullBackup(ctx, db, backup)).getMessage().contains("newer app schema (119)"));
        assertEquals(current, ledger());
    }

    @Test public void integrityFailureRollsBackReplaceAndMerge() throws Exception {
        addLedger();
        Uri backup = file("broken.obbak");
        BackupCodec.exportFullBackup(ctx, db, backup);
        // A dangling account_id of 999, with schema version 117, makes the import fail its
        // integrity check.
        edit(backup, "UPDATE transactions SET account_id=999 WHERE id=(SELECT MAX(id) FROM transactions)",
                "UPDATE safe_backup_meta SET schema_version=117");
        add(0, id("Cash"), 0, category("Taxi"), 40, MARCH_5, "after export");
        String current = ledger();

        // The integrity failure must leave the ledger exactly as before, in replace mode and in
        // merge mode alike.
        assertTrue(assertThrows(IllegalStateException.class, () -> BackupCodec.importFullBackup(ctx, db, backup)).getMessage().contains("integrity"));
        assertEquals(current, ledger());
        assertTrue(assertThrows(IllegalStateException.class, () -> BackupCodec.importFullBackup(ctx, db, backup,
                new BackupCodec.ImportOptions(false, null))).getMessage().contains("integrity"));
        assertEquals(current, ledger());
    }

    private void addLedger() {
        // Three rows: an expense whose note needs CSV quoting, which is saved again with a
        // description; an income the day before; and a transfer an hour later with a fee of 5.
        AppDb.Tx lunch = add(0, id("Cash"), 0, category("Lunch"), 250, MARCH_5, "rice, \"basmati\"\nbag");
        lunch.description = "noon";
        db.saveTransaction(lunch);
        add(1, id("Bank primary"), 0, category("Fixed salary"), 9000, MARCH_5 - 86_400_000L, "march");
        AppDb.Tx move = new AppDb.Tx();
        move.type = 2; move.accountId = id("Cash"); move.toAccountId = id("Bank primary"); move.amount = 100; move.fees = 5;
        move.dateMillis = MARCH_5 + 3_600_000L; move.note = "move";
        db.prepareTransaction(move);
        db.saveTransaction(move);
    }

    private AppDb.Tx add(int type, long account, long to, long category, double amount, long date, String note) {
        AppDb.Tx t = new AppDb.Tx();
        t.type = type; t.accountId = account; t.toAccountId = to; t.categoryId = category; t.amount = amount; t.dateMillis = date; t.note = note;
        db.prepareTransaction(t);
        db.saveTransaction(t);
        return t;
    }

    /** Every live transaction without its id, plus the account and category counts. */
    private String ledger() {
        // Account and category ids are part of each row, so an import that maps them to different
        // rows changes the string.
        return join("SELECT type||'|'||date_millis||'|'||amount||'|'||account_id||'|'||to_account_id||'|'||category_id||'|'||fees||'|'||to_amount||'|'"
                + "||main_amount||'|'||currency||'|'||COALESCE(note,'')||'|'||COALESCE(description,'') FROM transactions WHERE deleted=0 ORDER BY date_millis,id")
                + " accounts=" + join("SELECT COUNT(*) FROM accounts") + " categories=" + join("SELECT COUNT(*) FROM categories");
    }

    private String join(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        return sb.toString();
    }

    private long id(String accountName) {
        // Fails the test with the missing name instead of returning a placeholder id.
        for (AppDb.Account a : db.allAccounts()) if (a.name.equals(accountName)) return a.id;
        throw new AssertionError(accountName);
    }

    private long category(String name) {
        // Searches expense categories (type 0) first, then income (type 1).
        for (int type = 0; type < 2; type++) for (AppDb.Category c : db.categories(type)) if (c.name.equals(name)) return c.id;
        throw new AssertionError(name);
    }

    private Uri file(String name) { return Uri.fromFile(new File(tmp.getRoot(), name)); }

    private Uri write(String name, String text) throws Exception {
        Uri uri = file(name);
        Files.write(new File(uri.getPath()).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return uri;
    }

    private Uri sqlite(String name, String... sql) {
        Uri uri = file(name);
        // Creates the file if absent and runs each statement in order, building a minimal foreign
        // database.
        SQLiteDatabase f = SQLiteDatabase.openOrCreateDatabase(new File(uri.getPath()), null);
        for (String s : sql) f.execSQL(s);
        f.close();
        return uri;
    }

    private void edit(Uri uri, String... sql) {
        // Opens an existing file read-write so a valid export can be altered before importing it.
        SQLiteDatabase f = SQLiteDatabase.openDatabase(uri.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String s : sql) f.execSQL(s);
        f.close();
    }
}
