/*
 * Turns typed amounts and simple arithmetic into Double values, returning null instead of throwing
 * on anything unreadable or non-finite. parseLocalized first tries the locale's NumberFormat on
 * the whole cleaned token. If that fails, it normalises Unicode digits and guesses which dot or
 * comma is the decimal point. evaluateExpression hands a dot-normalised string to Parser, whose
 * next and eat calls keep one character of lookahead.
 */
package com.belveto.safetospend;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Converts user-entered financial amounts and simple arithmetic expressions
 * into Java numbers.
 */
final class FinancialInput {
    private FinancialInput() {
    }

    /**
     * Uses the device's default locale for the first parsing attempt and for the decimal-separator
     * lookup.
     */
    static Double parseLocalized(String raw) {
        return parseLocalized(raw, Locale.getDefault());
    }

    /**
     * A null raw value gives null. A null locale falls back to the default.
     */
    static Double parseLocalized(String raw, Locale locale) {
        if (raw == null) {
            return null;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // Users may include normal or no-break spaces as grouping separators.
        String cleaned = raw.trim()
                .replace("\u00A0", "")
                .replace(" ", "");
        // Whitespace-only input ends here as null.
        if (cleaned.isEmpty()) {
            return null;
        }

        // Reject anything other than digits, signs and dot, comma or
        // Arabic decimal / thousands separators.
        for (int i = 0; i < cleaned.length(); i++) {
            char ch = cleaned.charAt(i);
            int digit = Character.digit(ch, 10);
            // Character.digit accepts any Unicode decimal digit, so Arabic-Indic digits pass.
            // Letters, exponents and currency symbols make the whole input null.
            if (digit >= 0 || ch == '+' || ch == '-' || ch == '.' || ch == ',' || ch == '٫' || ch == '٬') {
                continue;
            }
            return null;
        }

        // Always validate the whole token. Some locale parsers intentionally
        // stop at the first unparsable character.
        ParsePosition position = new ParsePosition(0);
        Number parsed = NumberFormat.getNumberInstance(locale).parse(cleaned, position);
        // Requiring the parse position to reach the end stops a partial read. In an English locale
        // "1.2.3" stops after "1.2" and goes to the fallback. There the repeated dot makes every
        // dot grouping, giving 123.
        if (parsed != null && position.getIndex() == cleaned.length() && NumberUtil.isFinite(parsed.doubleValue())) {
            return parsed.doubleValue();
        }

        // Normalise Unicode decimal digits before attempting a conservative
        // grouping-separator interpretation.
        StringBuilder normalizedDigits = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            char ch = cleaned.charAt(i);
            int digit = Character.digit(ch, 10);
            if (digit >= 0) {
                // Maps each digit's value to its ASCII form so Double.parseDouble can read it.
                normalizedDigits.append((char) ('0' + digit));
            } else if (ch == '٫') {
                normalizedDigits.append('.');
            } else if (ch == '٬') {
                normalizedDigits.append(',');
            } else {
                normalizedDigits.append(ch);
            }
        }

        cleaned = normalizedDigits.toString();
        // Input made only of a sign, such as "-", has no number to parse.
        if (cleaned.isEmpty() || "+".equals(cleaned) || "-".equals(cleaned)) {
            return null;
        }

        int lastDot = cleaned.lastIndexOf('.');
        int lastComma = cleaned.lastIndexOf(',');
        int lastSeparator = Math.max(lastDot, lastComma);
        char expectedSeparator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();

        // The last separator counts as the decimal point when one to three
        // digits follow it and it is not repeated; every other separator is dropped as grouping.
        int fractionDigits = lastSeparator < 0 ? 0 : cleaned.length() - lastSeparator - 1;
        // The last separator becomes the decimal point when one to three digits follow it and it
        // appears only once. "1.234,56" gives 1234.56, "12,3456" gives 123456, "1.234.567" gives
        // 1234567, and "1,234" here gives 1.234.
        boolean repeatedSeparator = lastSeparator >= 0 && cleaned.indexOf(cleaned.charAt(lastSeparator)) != lastSeparator;
        // A trailing separator, as in "5.", leaves zero fraction digits, so it is dropped and the
        // value is 5.
        boolean deriveLocaleSeparator = lastSeparator >= 0
                && fractionDigits > 0
                && fractionDigits <= 3
                && !repeatedSeparator;

        if (lastSeparator >= 0
                && cleaned.charAt(lastSeparator) != expectedSeparator
                && (lastDot < 0) != (lastComma < 0)) {
            deriveLocaleSeparator = fractionDigits > 0 && fractionDigits <= 3 && !repeatedSeparator;
        }

        // Keeps digits and signs and drops every dot or comma except the chosen decimal point,
        // which becomes '.'.
        StringBuilder canonical = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            char ch = cleaned.charAt(i);
            if (ch == '.' || ch == ',') {
                if (deriveLocaleSeparator && i == lastSeparator) {
                    canonical.append('.');
                }
                continue;
            }
            canonical.append(ch);
        }

        // Misplaced signs such as "1-2" or "+-3" make parseDouble throw, and the result is null.
        try {
            double value = Double.parseDouble(canonical.toString());
            return NumberUtil.isFinite(value) ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static Double evaluateExpression(String raw) {
        // Every comma becomes a decimal point, so "1,5*2" gives 3.0. "1,234.5" becomes "1.234.5"
        // and fails on the second point. Only ASCII spaces are removed, so a tab ends as an
        // unexpected character.
        String expression = raw == null
                ? ""
                : raw.replace(",", ".").replace(" ", "");
        if (expression.isEmpty()) {
            return null;
        }
        try {
            Parser parser = new Parser(expression);
            double value = parser.parse();
            return NumberUtil.isFinite(value) ? value : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Recursive-descent evaluator for +, -, * and / over decimal numbers.
     */
    private static final class Parser {
        private final String expression;
        /**
         * Starting at -1 lets the first next() read index 0. A current value of -1 marks the end
         * of input.
         */
        private int position = -1;
        private int current;

        Parser(String expression) {
            this.expression = expression;
        }

        /**
         * Anything left after the expression, such as "2)", fails the whole parse.
         */
        double parse() {
            next();
            double value = parseExpression();
            if (current != -1) {
                throw new IllegalArgumentException("Unexpected character");
            }
            return value;
        }

        private void next() {
            current = ++position < expression.length()
                    ? expression.charAt(position)
                    : -1;
        }

        private boolean eat(int charToEat) {
            if (current == charToEat) {
                next();
                return true;
            }
            return false;
        }

        /**
         * Handles the lowest precedence, left to right, so "8-3-2" gives 3.
         */
        private double parseExpression() {
            double value = parseTerm();
            for (;;) {
                if (eat('+')) {
                    value += parseTerm();
                } else if (eat('-')) {
                    value -= parseTerm();
                } else {
                    return value;
                }
            }
        }

        /**
         * Binds tighter than + and -, left to right, so "8/4/2" gives 1. A zero divisor throws, so
         * "1/0" yields null rather than infinity.
         */
        private double parseTerm() {
            double value = parseFactor();
            for (;;) {
                if (eat('*')) {
                    value *= parseFactor();
                } else if (eat('/')) {
                    double divisor = parseFactor();
                    if (divisor == 0.0) {
                        throw new ArithmeticException("Division by zero");
                    }
                    value /= divisor;
                } else {
                    return value;
                }
            }
        }

        /**
         * Unary signs recurse, so "--5" gives 5. Parentheses are not handled: "(" reaches the
         * "Number expected" check.
         */
        private double parseFactor() {
            if (eat('+')) {
                return parseFactor();
            }
            if (eat('-')) {
                return -parseFactor();
            }
            int start = position;
            boolean decimalPointSeen = false;
            // Only ASCII digits and one point are read. ".5" parses as 0.5, but a lone "." makes
            // parseDouble throw.
            while ((current >= '0' && current <= '9') || current == '.') {
                if (current == '.') {
                    if (decimalPointSeen) {
                        throw new IllegalArgumentException("Invalid number");
                    }
                    decimalPointSeen = true;
                }
                next();
            }
            if (start == position) {
                throw new IllegalArgumentException("Number expected");
            }
            return Double.parseDouble(expression.substring(start, position));
        }
    }
}
