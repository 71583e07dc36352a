/*
 * Checks the pure input rules with no Android runtime. FinancialInput.parseLocalized reads amounts
 * written with local or foreign grouping and decimal separators, and returns null for anything
 * else. FinancialInput.evaluateExpression computes four-operator arithmetic and returns null on
 * malformed or non-finite results. AppIcons picks account icon codes from name keywords and
 * shortens labels into badges.
 */
package com.belveto.safetospend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;

public class InputRulesTest {
    @Test
    public void parsesAmountsWithLocalOrForeignSeparators() {
        assertEquals(1234.56, FinancialInput.parseLocalized("1,234.56", Locale.US), 1e-9);
        // Leading and trailing spaces are ignored, and a space groups thousands in French.
        assertEquals(1234.56, FinancialInput.parseLocalized(" 1 234,56 ", Locale.FRANCE), 1e-9);
        // A no-break space is accepted as a group separator as well.
        assertEquals(1234.5, FinancialInput.parseLocalized("1\u00A0234,5", Locale.FRANCE), 1e-9);
        assertEquals(1234.56, FinancialInput.parseLocalized("1.234,56", Locale.FRANCE), 1e-9);
        // Under the French locale, the dot-grouped/comma-decimal form and the
        // comma-grouped/dot-decimal form both give 1234.56.
        assertEquals(1234.56, FinancialInput.parseLocalized("1,234.56", Locale.FRANCE), 1e-9);
        // Arabic-Indic digits and the Arabic decimal separator parse even under a US locale.
        assertEquals(123.5, FinancialInput.parseLocalized("١٢٣٫٥", Locale.US), 1e-9);
        assertEquals(-12.5, FinancialInput.parseLocalized("-12.5", Locale.US), 1e-9);
        // Several dots can only be grouping, so "1.234.567" reads as 1234567 and not as a decimal.
        assertEquals(1234567, FinancialInput.parseLocalized("1.234.567", Locale.US), 1e-9);
    }

    @Test
    public void rejectsWhatIsNotAnAmount() {
        // Rejected cases include exponents, currency and percent signs, lone signs or separators,
        // and an embedded minus. A run of 400 nines is also rejected, because it lies beyond the
        // double range.
        for (String raw : new String[]{null, "", "   ", "12a", "1e3", "$5", "5%", "+", "-", ",", "1-2", "9".repeat(400)}) {
            assertNull(raw, FinancialInput.parseLocalized(raw, Locale.US));
        }
    }

    @Test
    public void evaluatesArithmeticWithPrecedenceAndDecimalCommas() {
        assertEquals(40, FinancialInput.evaluateExpression("12*3+4"), 1e-9);
        assertEquals(14, FinancialInput.evaluateExpression("2+3*4"), 1e-9);
        assertEquals(5, FinancialInput.evaluateExpression("8-2-1"), 1e-9);
        assertEquals(2, FinancialInput.evaluateExpression("8/2/2"), 1e-9);
        // Inside an expression a comma is a decimal point, so "1,5 * 2" is 3 and "1,000" is 1.
        assertEquals(3, FinancialInput.evaluateExpression("1,5 * 2"), 1e-9);
        assertEquals(1, FinancialInput.evaluateExpression("1,000"), 1e-9);
        // Minus works as a repeatable unary sign: "--3" is 3 and "2*-.5" is -1.
        assertEquals(3, FinancialInput.evaluateExpression("--3"), 1e-9);
        assertEquals(-1, FinancialInput.evaluateExpression("2*-.5"), 1e-9);
        // A trailing dot with no fraction digits still counts as a whole number.
        assertEquals(5, FinancialInput.evaluateExpression("5."), 1e-9);
    }

    @Test
    public void rejectsMalformedOrNonFiniteExpressions() {
        String big = "9".repeat(200);
        // Parentheses are not accepted, even around a single number. 1/0 and 200 nines times 200
        // nines are both rejected as non-finite, since the product exceeds the double range.
        for (String raw : new String[]{null, "", "1/0", "2)", "(2)", "1..2", ".", "2+", "*2", "2x3", "1 2 3,4,5", big + "*" + big}) {
            assertNull(raw, FinancialInput.evaluateExpression(raw));
        }
    }

    @Test
    public void accountIconFollowsTheFirstMatchingNameRule() {
        // Matching ignores case and surrounding spaces and also knows French words. Any name with
        // no keyword, null included, falls back to "AC".
        assertEquals("CR", AppIcons.defaultAccountIcon("Visa Gold", "ASSET"));
        assertEquals("CR", AppIcons.defaultAccountIcon("Carte banque", "ASSET"));
        assertEquals("CR", AppIcons.defaultAccountIcon("MasterCard", "ASSET"));
        assertEquals("BK", AppIcons.defaultAccountIcon("  BANK primary ", "ASSET"));
        assertEquals("CS", AppIcons.defaultAccountIcon("Portefeuille", "ASSET"));
        assertEquals("CS", AppIcons.defaultAccountIcon("Cash wallet", "ASSET"));
        assertEquals("WL", AppIcons.defaultAccountIcon("Mobile money", "ASSET"));
        assertEquals("SV", AppIcons.defaultAccountIcon("Savings", "ASSET"));
        assertEquals("AC", AppIcons.defaultAccountIcon("Loans", "ASSET"));
        assertEquals("AC", AppIcons.defaultAccountIcon(null, "ASSET"));
    }

    @Test
    public void englishCardNameTakesTheCardIconBeforeBank() {
        // "Bank card" matches both the card and bank keywords, and the card rule wins because it
        // is checked first.
        assertEquals("CR", AppIcons.defaultAccountIcon("Bank card", "ASSET"));
    }

    @Test
    public void compactKeepsShortCodesAndAbbreviatesLabels() {
        // A one- or two-character code is trimmed and upper-cased. Longer labels give initials of
        // up to five words, or the first two letters of a single word. Null, blank and "img:"
        // values give the bullet.
        assertEquals("LU", AppIcons.compact(" lu "));
        assertEquals("A", AppIcons.compact("a"));
        assertEquals("BP", AppIcons.compact("Bank primary"));
        assertEquals("SA", AppIcons.compact("salary"));
        assertEquals("ABCDE", AppIcons.compact("a b c d e f"));
        assertEquals("•", AppIcons.compact(null));
        assertEquals("•", AppIcons.compact("   "));
        assertEquals("•", AppIcons.compact("img:content://icons/1"));
    }
}
