/*
 * Evaluates a calculator expression held as display text, with Unicode minus, times, divide, root
 * and pi signs, by repeatedly rewriting the string. evaluate normalizes signs, expands constants
 * and makes implied multiplication explicit, then calls evaluateGroups until no operator or
 * bracket remains. Each call takes the innermost bracketed group and resolves roots, functions,
 * factorials, powers, multiplication and division, then addition and subtraction. For each step it
 * finds the leftmost term with the operand helpers and splices its BigDecimal result back in. The
 * skipNext field carries state between these calls and is reset by evaluate.
 */
package com.norriren.calculatorlite;

import android.content.Context;

import ch.obermuhlner.math.big.BigDecimalMath;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ExpressionEngine {
    /**
     * 32 significant digits with half-up rounding, used for roots, functions, powers and
     * non-integer factorials. Division uses this precision as a number of decimal places instead,
     * and evaluate uses it to cap the digits of the final answer.
     */
    static final MathContext mathContext = new MathContext(32, RoundingMode.HALF_UP);

    /**
     * Parsed with unlimited precision so every listed digit survives; evaluate splices it in,
     * bracketed, wherever the pi sign appears.
     */
    private static final BigDecimal PI = new BigDecimal("3.141592653589793238462643383279502884197169399375105820974944592307816406286208998628034825342117068", MathContext.UNLIMITED);

    /**
     * Single shared instances, thrown when a term is malformed, has no defined value, or is zero
     * over zero or zero to the power zero.
     */
    private static final Exception syntaxException = new Exception("Syntax");
    private static final Exception undefinedException = new Exception("Undefined");
    private static final Exception indeterminateException = new Exception("Indeterminate");

    /**
     * Two-pass switch shared by the root loop and applyFunction. When either finds a term while
     * this is true, it clears the flag and leaves the term for the next evaluateGroups call, which
     * evaluates it and sets the flag back to true. While the flag is false, evaluateGroups also
     * keeps the group's brackets.
     */
    private boolean skipNext = true;
    private final BigDecimal minusOne = new BigDecimal("-1");

    private final String undefinedText;
    private final String indeterminateText;
    private final String syntaxErrorText;

    /**
     * Keeps the localized error texts so evaluate can recognise a display that already shows one
     * of them.
     */
    ExpressionEngine(Context context) {
        undefinedText = context.getString(R.string.undefined);
        indeterminateText = context.getString(R.string.indeterminate);
        syntaxErrorText = context.getString(R.string.syntaxError);
    }

    /**
     * Replaces each term of the named function, such as "sin(0.5)", with its value; the argument
     * lies between the name plus "(" and the final bracket, so for the two-letter "ln" it starts
     * at index 3 instead of 4. The loop ends when findFunction finds no more terms, or on the
     * first term met while skipNext is true. replace swaps every identical copy of the term at
     * once.
     */
    private String applyFunction(String input, String function) throws Exception {
        String result = input;
        String functionTerm = " ";

        while (!functionTerm.equals("")) {
            functionTerm = findFunction(result, function);
            if (functionTerm.equals(""))
                continue;

            if (skipNext) {
                skipNext = false;
                break;
            }
            if (!result.contains(functionTerm))
                throw syntaxException;

            switch (function) {
                case "ln":
                    result = result.replace(functionTerm, BigDecimalMath.log(ExpressionEngine.parseNumber(functionTerm.substring(3, functionTerm.length() - 1)), mathContext).toString());
                    break;
                case "log":
                    result = result.replace(functionTerm, BigDecimalMath.log10(ExpressionEngine.parseNumber(functionTerm.substring(4, functionTerm.length() - 1)), mathContext).toString());
                    break;
                case "tan":
                    result = result.replace(functionTerm, BigDecimalMath.tan(ExpressionEngine.parseNumber(functionTerm.substring(4, functionTerm.length() - 1)), mathContext).toString());
                    break;
                case "cos":
                    result = result.replace(functionTerm, BigDecimalMath.cos(ExpressionEngine.parseNumber(functionTerm.substring(4, functionTerm.length() - 1)), mathContext).toString());
                    break;
                case "sin":
                    result = result.replace(functionTerm, BigDecimalMath.sin(ExpressionEngine.parseNumber(functionTerm.substring(4, functionTerm.length() - 1)), mathContext).toString());
                    break;
            }

            skipNext = true;
        }

        return result;
    }

    /**
     * Negative input is reported as Undefined before BigDecimalMath sees it; zero and positive
     * input get 32 significant digits.
     */
    private static BigDecimal sqrt(BigDecimal input) throws Exception {
        if (input.compareTo(BigDecimal.ZERO) < 0)
            throw undefinedException;

        return BigDecimalMath.sqrt(input, mathContext);
    }

    /**
     * Builds the term for the first occurrence of the name. The text after it, up to any next
     * occurrence, is cut by rightOperand to its first operand and rewrapped, so "2+sin(0.5)×3"
     * yields "sin(0.5)". Returns an empty string when the name is absent.
     */
    private String findFunction(String input, String function) {
        String rawFunctionTerm = "";
        String rawInnerTerm;

        if (input.indexOf(function) != -1) {
            rawInnerTerm = input.split(function)[1];

            rawFunctionTerm = function + "(" + rightOperand(rawInnerTerm) + ")";
        }

        return rawFunctionTerm;
    }

    /**
     * BigDecimal accepts only ASCII "-", so the display minus is converted first; any other
     * non-numeric text makes the constructor throw NumberFormatException.
     */
    static BigDecimal parseNumber(String input) {
        return new BigDecimal(input.replace("\u2212", "-"));
    }

    /**
     * A value counts as whole when its stripped text has neither a point nor an exponent, or has a
     * positive exponent. For example, 3.00 becomes "3" and 1E+2 counts, while 0.5 does not.
     */
    private boolean isIntegral(BigDecimal value) {
        String val = value.stripTrailingZeros().toString();
        boolean isExponent = val.contains("E+");

        return ((!val.contains(".") && !val.contains("E")) || isExponent);
    }

    /**
     * Works on one slice per call: the innermost bracketed group, together with any root sign or
     * function name just before it, or the whole input when no bracket is left. The slice is
     * reduced by precedence and written back over its own text, so "2×(3+4)" returns "2×7".
     */
    private String evaluateGroups(String input) throws Exception {
        // The single space only lets each loop below start; the term finders return an empty
        // string once no term is left.
        String operation = " ";
        String result;
        String toSearch = "";

        // Find any groups
        if (input.contains("(") || input.contains(")"))
            toSearch = innermostGroup(input);
        else
            toSearch = input;

        result = toSearch;

        // Evaluate roots
        while (!operation.equals("")) {
            operation = rootTerm(result);
            if (operation.equals(""))
                continue;

            if (!result.contains(operation)) {
                throw syntaxException;
            }
            // With skipNext set, the first root found only clears the flag, so the group keeps its
            // brackets this pass; "√(9)" therefore takes two calls to become 3.
            if (skipNext) {
                skipNext = false;
                break;
            }

            // The number between "√(" and the closing bracket is taken, e.g. 9 from "√(9)".
            result = result.replace(operation, sqrt(parseNumber(operation.substring(2, operation.length() - 1))).toString());
            skipNext = true;
        }

        // Apply functions (if present)
        result = applyFunction(result, "sin");
        result = applyFunction(result, "cos");
        result = applyFunction(result, "tan");
        result = applyFunction(result, "log");
        result = applyFunction(result, "ln");

        // Evaluate factorials
        operation = " ";
        while (!operation.equals("")) {
            operation = factorialTerm(result);
            if (!operation.equals("")) {
                if (!result.contains(operation))
                    throw syntaxException;
                // Quoting makes the "." and "+" inside a term literal in the regex, and
                // replaceFirst swaps only the leftmost copy.
                result = result.replaceFirst(Pattern.quote(operation), Matcher.quoteReplacement(factorialValue(operation)));
            }
        }

        // Evaluate powers
        operation = " ";
        // Powers are taken from the left, so "2^3^2" becomes "8^2" and then 64.
        while (!operation.equals("")) {
            operation = powerTerm(result);
            if (!operation.equals("")) {
                if (!result.contains(operation))
                    throw syntaxException;
                result = result.replaceFirst(Pattern.quote(operation), Matcher.quoteReplacement(powerValues(operation)));
            }
        }

        // Evaluate multiplication and division
        operation = " ";
        while (!operation.equals("")) {
            operation = mulDivTerm(result);
            if (!operation.equals("")) {
                if (!result.contains(operation))
                    throw syntaxException;
                result = result.replaceFirst(Pattern.quote(operation), Matcher.quoteReplacement(mulOrDiv(operation)));
            }
        }

        // Evaluate addition and subtraction
        operation = " ";
        while (!operation.equals("")) {
            operation = addSubTerm(result);
            if (!operation.equals("")) {
                // addSubTerm and evaluate may write a leading sign as ASCII "-", so both sides are
                // compared with ASCII minus to let either spelling match.
                if (!result.replace("\u2212", "-").contains(operation.replace("\u2212", "-")))
                    throw syntaxException;
                // Every ASCII minus in result is turned back into the display sign, except after
                // E, where the exponent keeps "-". The term gets the same treatment so the two
                // spellings line up.
                result = result.replace("-", "\u2212").replace("E\u2212", "E-").replaceFirst(Pattern.quote(operation.replace("-", "\u2212").replace("E\u2212", "E-")), Matcher.quoteReplacement(addOrSubtract(operation)));
            }
        }

        // Strip the brackets unless a term was left for the next pass
        if (skipNext) {
            result = result.replace("(", "").replace(")", "");
            // replace swaps every identical copy of the group, so "(1+1)×(1+1)" becomes "2×2" in
            // one call.
            result = input.replace(toSearch, result);
        }
        else
            result = input.replace(toSearch, result);

        return result;
    }

    /**
     * Zero counts as even. A whole value is even when the last digit of its mantissa is even. Any
     * positive exponent left after stripping means the value ends in zeros, so 1.5E+3 (1500) is
     * even. A value with a fractional part is never even.
     */
    private boolean isEvenInteger(BigDecimal value) {
        boolean isEven;

        if (value.compareTo(BigDecimal.ZERO) != 0) {
            String val = value.stripTrailingZeros().toString();
            boolean isExponent = val.contains("E+");

            if ((!val.contains(".") && !val.contains("E")) || isExponent) {
                String digit = val.split("E")[0];

                if (digit.endsWith("0") || digit.endsWith("2") || digit.endsWith("4") ||
                        digit.endsWith("6") || digit.endsWith("8") || isExponent)
                    isEven = true;
                else
                    isEven = false;
            }
            else
                isEven = false;
        }
        else
            isEven = true;

        return isEven;
    }

    /**
     * The last "(" has no "(" after it, so the first ")" following it closes the innermost group,
     * and end becomes the index just past that bracket. A root sign, or ln, log, sin, cos or tan
     * directly before the bracket, is pulled into the slice, so "2+sin(0.5)" yields "sin(0.5)".
     */
    private String innermostGroup(String input) {
        int start;
        int end;
        String result;

        start = input.lastIndexOf("(");

        end = input.substring(start).indexOf(")");
        end += start + 1;

        if (end >= 0 && start < end) {
            // We have a group and need to target any directly preceding functions
            if (start > 0) {
                if (input.substring(start - 1, start).equals("\u221A"))
                    start--;
                else {
                    if (start >= 2 && input.substring(start - 2, start).equals("ln"))
                        start -= 2;
                    else {
                        if (start >= 3) {
                            switch (input.substring(start - 3, start)) {
                                case "log":
                                    start -= 3;
                                    break;
                                case "sin":
                                    start -= 3;
                                    break;
                                case "cos":
                                    start -= 3;
                                    break;
                                case "tan":
                                    start -= 3;
                                    break;
                            }
                        }
                    }
                }
            }

            result = input.substring(start, end);
        }
        else
            result = null; // No closing bracket after the last opening one

        return result;
    }

    // Return the operation term
    private String powerTerm(String input) {
        String result;

        if (input.contains("^")) {
            String[] op = input.split("\\^");

            result = leftOperand(op[0]) + "^" + rightOperand(op[1]);
        }
        else
            result = "";

        return result;
    }

    // Return the operation term
    private String mulDivTerm(String input) {
        String result;

        int divPos = input.indexOf("\u00F7");
        int mulPos = input.indexOf("\u00D7");

        if (divPos != -1 && (divPos < mulPos || mulPos == -1)) {
            String[] op = input.split("\u00F7");

            result = leftOperand(op[0]) + "\u00F7" + rightOperand(op[1]);
        }
        else if (mulPos != -1) {
            String[] op = input.split("\u00D7");

            result = leftOperand(op[0]) + "\u00D7" + rightOperand(op[1]);
        }
        else
            result = "";

        return result;
    }

    /**
     * Works like findFunction but for the root sign; "1+√(9)" yields "√(9)".
     */
    private String rootTerm(String input) {
        String rawFunctionTerm = "";
        String rawInnerTerm;

        if (input.indexOf("\u221A") != -1) {
            rawInnerTerm = input.split("\u221A")[1];

            rawFunctionTerm = "\u221A(" + rightOperand(rawInnerTerm) + ")";
        }

        return rawFunctionTerm;
    }

    // Return the operation term
    private String factorialTerm(String input) {
        String result;

        if (input.indexOf("!") != -1) {
            String[] op = input.split("!");

            result = leftOperand(op[0]) + "!";
        }
        else
            result = "";

        return result;
    }

    // Return the operation term
    private String addSubTerm(String input) {
        String result;
        String toSplit = input;
        int subPos;
        int addPos;

        // To avoid confusion with scientific notation
        toSplit = toSplit.replace("E+", "E_");
        // To avoid issues with leading negative operands in groups
        toSplit = toSplit.replace("(\u2212", "(-");

        // A minus at position 0 is the first operand's sign, not an operator, so it becomes ASCII
        // "-" and the search moves on to the next minus. A leading "+" is simply dropped.
        subPos = toSplit.indexOf("\u2212");
        if (subPos == 0) {
            toSplit = toSplit.replaceFirst("\u2212", "-");
            subPos = toSplit.indexOf("\u2212");
        }

        addPos = toSplit.indexOf("+");
        if (addPos == 0) {
            toSplit = toSplit.replaceFirst("\\+", "");
            addPos = toSplit.indexOf("+");
        }

        // The earlier operator wins. In "−5+2−1" the plus comes first, giving "-5+2"; splitting
        // only after a digit keeps "-5" whole.
        if (subPos != -1 && (subPos < addPos || addPos == -1)) {
            String[] op = toSplit.split("(?<=[0-9])\u2212");

            toSplit = leftOperand(op[0]) + "\u2212" + rightOperand(op[1]);
            result = toSplit.replace("E_", "E+");
        }
        else if (addPos != -1) {
            // While matching only digits before + symbols
            String[] op = toSplit.split("(?<=[0-9])\\+");

            toSplit = leftOperand(op[0]) + "+" + rightOperand(op[1]);
            result = toSplit.replace("E_", "E+");
        }
        else
            result = "";

        return result;
    }

    // Isolate the left term of a potential arithmetic operation
    private String leftOperand(String input) {
        String operand;

        // Each split keeps the last piece, leaving the text after the last operator or bracket, so
        // "1+2" gives "2". Minus and plus split only after a digit, so "−3" and "1E−5" stay whole.
        String[] pieces = input.split("\u00D7");
        pieces = pieces[pieces.length - 1].split("(?<=[0-9])\u2212");
        pieces = pieces[pieces.length - 1].split("(?<=[0-9])\\+");
        pieces = pieces[pieces.length - 1].split("\u00F7");
        pieces = pieces[pieces.length - 1].split("\\^");
        pieces = pieces[pieces.length - 1].split("\\)");
        pieces = pieces[pieces.length - 1].split("\\(");
        operand = pieces[pieces.length - 1];

        return operand;
    }

    /**
     * Each step keeps the first piece, the text before the next operator or bracket. When the text
     * starts with that separator, the first piece is empty and the second is used, so "(4)" gives
     * "4" and "−3+1" gives "−3".
     */
    private String rightOperand(String input) {
        String operand;

        String[] pieces = input.split("\u00D7");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        pieces = pieces[0].split("(?<=[0-9])\u2212");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        pieces = pieces[0].split("(?<=[0-9])\\+");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        pieces = pieces[0].split("\u00F7");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        pieces = pieces[0].split("\\^");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        pieces = pieces[0].split("\\)");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        pieces = pieces[0].split("\\(");
        pieces[0] = (pieces[0].length() == 0) ? pieces[1] : pieces[0];
        operand = pieces[0];

        return operand;
    }

    // Determine which operation is applicable, and generate the result
    private String addOrSubtract(String input) {
        String result;
        String toCheck = input;

        // A minus at the start is the first operand's sign, and one after E belongs to an
        // exponent, so both become ASCII "-". A display minus left after that is the operator, so
        // "−3−2" subtracts to -5.
        if (toCheck.indexOf("\u2212") == 0)
            toCheck = toCheck.replaceFirst("\u2212", "-");

        // To avoid confusion with scientific notation
        toCheck = toCheck.replace("E\u2212", "E-");

        if (toCheck.contains("\u2212"))
            result = subtractValues(toCheck);
        else
            result = addValues(toCheck);

        return result;
    }

    // Figure out which values to subtract and return the result
    private String subtractValues(String input) {
        String result;
        // Splitting only on a display minus that follows a digit keeps any sign on the left
        // operand: "-3−2" gives -3 and 2.
        String[] operand = input.split("(?<=[0-9])\u2212");

        BigDecimal left = parseNumber(operand[0]);
        BigDecimal right = parseNumber(operand[1]);
        result = (left.subtract(right)).toString();

        return result;
    }

    // Figure out which values to add up and return the result
    private String addValues(String input) {
        String result;
        // While matching only digits before + symbols
        String[] operand = input.split("(?<=[0-9])\\+");

        BigDecimal left = parseNumber(operand[0]);
        BigDecimal right = parseNumber(operand[1]);
        result = (left.add(right)).toString();

        return result;
    }

    // Determine which operation is applicable, and generate the result
    private String mulOrDiv(String input) throws Exception {
        String result;

        if (input.contains("\u00F7"))
            result = divideValues(input);
        else
            result = multiplyValues(input);

        return result;
    }

    // Figure out which values to multiply and return the result
    private String multiplyValues(String input) {
        String result;
        // The product is exact: 1.5×2 gives 3.0, whose trailing zero evaluate trims at the end.
        String[] operand = input.split("\u00D7");

        BigDecimal left = parseNumber(operand[0]);
        BigDecimal right = parseNumber(operand[1]);
        result = (left.multiply(right)).toString();

        return result;
    }

    // Figure out which value to raise to which power and return the result
    private String powerValues(String input) throws Exception {
        String result;
        BigDecimal product;
        String negative = "";

        String[] operand = input.split("\\^");

        BigDecimal base = parseNumber(operand[0]);
        BigDecimal exp = parseNumber(operand[1]);

        // Zero to the power zero is reported as Indeterminate before BigDecimalMath sees it.
        if (base.compareTo(BigDecimal.ZERO) == 0 && exp.compareTo(BigDecimal.ZERO) == 0)
            throw indeterminateException;

        // Negative number raised to integral is fine, but otherwise, let's see if the imaginary
        // wall has been breached
        if (base.compareTo(BigDecimal.ZERO) < 0) {
            // For a negative base, the power is computed on the absolute value. This is allowed
            // when the exponent is whole or its reciprocal is not an even integer; (−4)^0.5, where
            // 1÷0.5 = 2, is Undefined. The sign is then restored unless the exponent is even, so
            // (−2)^3 gives −8 and (−2)^2 gives 4.
            if (isIntegral(exp) || !isEvenInteger(BigDecimal.ONE.divide(exp, ExpressionEngine.mathContext.getPrecision(), ExpressionEngine.mathContext.getRoundingMode())))
                base = base.multiply(minusOne);
            else
                throw undefinedException;

            if (!isEvenInteger(exp))
                negative = "\u2212";
        }

        // The power is computed to 32 significant digits.
        product = BigDecimalMath.pow(base, exp, ExpressionEngine.mathContext);
        result = negative + product.toString();

        return result;
    }

    // Evaluate the product of a number and all natural numbers less than the input
    private String factorialValue(String input) throws Exception {
        String result;

        while (input.endsWith(".") || (input.contains(".") && input.endsWith("0"))) {
            input = input.substring(0, input.length() - 1);

            if (input.equals("") || input.equals("\u2212") || input.equals("+"))
                input += "0";
        }

        if (input.contains(".")) {
            BigDecimal operand = parseNumber(input.substring(0, input.length() - 1));
            result = BigDecimalMath.factorial(operand, mathContext).toString();
        }
        else
        if (input.startsWith("\u2212") || input.startsWith("-"))
            throw undefinedException;
        else {
            BigDecimal operand = parseNumber(input.substring(0, input.length() - 1));
            result = BigDecimalMath.factorial(operand, MathContext.UNLIMITED).toString();
        }

        return result;
    }

    // Perform division and manage rounding and precision
    private String divideValues(String input) throws Exception {
        String result;
        String[] operand = input.split("\u00F7");

        BigDecimal left = parseNumber(operand[0]);
        BigDecimal right = parseNumber(operand[1]);

        // Dividing by zero is undefined, unless the left value is also zero
        if (right.compareTo(BigDecimal.ZERO) == 0 && left.compareTo(BigDecimal.ZERO) != 0)
            throw undefinedException;
        else if (right.compareTo(BigDecimal.ZERO) == 0 && left.compareTo(BigDecimal.ZERO) == 0)
            throw indeterminateException;
        else
            result = left.divide(right, mathContext.getPrecision(), mathContext.getRoundingMode()).toString();

        // Quotients carry 32 decimal places, so trailing zeros and a bare point are trimmed: "6÷3"
        // gives "2", and "1÷4" gives "0.25". Only the mantissa is trimmed, so "E-10" keeps its zero.
        String exponent = result.contains("E") ? result.substring(result.indexOf("E")) : "";
        result = result.substring(0, result.length() - exponent.length());
        while (result.contains(".") && result.endsWith("0"))
            result = result.substring(0, result.length() - 1);

        if (result.endsWith("."))
            result = result.substring(0, result.length() - 1);

        return result + exponent;
    }

    // Primary procedure to evaluate an expression
    String evaluate(String input) throws Exception {
        String result;
        String allSigns;
        int digits;

        // Reset on every call, so each expression starts in the same two-pass state even if the
        // previous one ended in an exception.
        skipNext = true;

        allSigns = input;

        // Adjacent signs collapse pairwise until none remain: "5−−3" becomes "5+3", and "5+−3" and
        // "5−+3" become "5−3".
        while (allSigns.contains("++") || allSigns.contains("+\u2212") || allSigns.contains("\u2212\u2212") || allSigns.contains("\u2212+")) {
            allSigns = allSigns.replace("++", "+").replace("\u2212\u2212", "+").replace("\u2212+", "\u2212").replace("+\u2212", "\u2212");
        }

        // A plus right after an opening bracket is a redundant sign, so "(+2)" becomes "(2)".
        while (allSigns.contains("(+"))
            allSigns = allSigns.replace("(+", "(");

        // A point directly before a sign has no digits after it and is dropped, so "5.+2" becomes
        // "5+2".
        while (allSigns.contains(".+") || allSigns.contains(".\u2212"))
            allSigns = allSigns.replace(".+", "+").replace(".\u2212", "\u2212");

        // Only proceed if the expression isn't already flagged as (attempted but) failed
        if (allSigns.equals(undefinedText) || allSigns.equals(indeterminateText) || allSigns.equals(syntaxErrorText)) {
            // A display already showing an error message is cleared, and the empty string is
            // returned.
            allSigns = "";
            result = allSigns;
        }
        else {
            // Otherwise, evaluate from the innermost group outward, until there remains just a single
            // result
            result = allSigns.replace("\u03C0", "(" + PI.toString() + ")")
                    .replace("e", "(2.7182818284590452353602874713526624977572470936999595749669676277240766303535475945713821785251664274)")
                    // Implicitly multiply adjacent brackets and numbers
                    .replaceAll("\\)(?=[0-9.])", ")\u00D7")
                    .replace(")(", ")\u00D7(")
                    .replaceAll("(?<=[0-9.])\\(", "\u00D7(")
                    // Implicitly multiply factorials before numbers, brackets and square roots
                    .replaceAll("!(?=[0-9.])", "!\u00D7")
                    .replace("!(", "!\u00D7(")
                    .replace("!\u221A", "!\u00D7\u221A")
                    // Implicitly multiply brackets and numbers before square roots
                    .replace(")\u221A", ")\u00D7\u221A")
                    .replaceAll("(?<=[0-9.])\u221A", "\u00D7\u221A")
                    // Add multiplication symbols before constants and functions
                    .replaceAll("\\)(?=[a-zA-Z])", ")\u00D7")
                    .replaceAll("(?<=[0-9.])(?=[a-z])", "\u00D7")
                    .replaceAll("!(?=[a-zA-Z])", "!\u00D7");

            // The answer is reduced once none of these characters remain; a leading ASCII "-" and
            // an exponent written as "E_" are not counted.
            boolean reduced = !(result.contains("(") || result.contains(")") || result.contains("\u00F7") || result.contains("+") || result.contains("\u2212") || result.contains("\u00D7") || result.contains("^") || result.contains("!"));
            while (!reduced) {
                // Between passes an exponent travels as "E_", so the plus test cannot mistake
                // 1E+40 for a pending addition. It goes back in as "E+" because addSubTerm and
                // BigDecimal expect that form.
                result = evaluateGroups(result.replace("E_", "E+")).replace("E+", "E_");

                // A minus at the front is the answer's own sign, so it becomes ASCII "-" and no
                // longer counts as an operator.
                if (result.indexOf("\u2212") == 0)
                    result = result.replaceFirst("\u2212", "-");

                // Just in case we inadvertantly ended up with a leading addition symbol
                if (result.indexOf("+") == 0)
                    result = result.replaceFirst("\\+", "");

                reduced = !(result.contains("(") || result.contains(")") || result.contains("\u00F7") || result.contains("+") || result.contains("\u2212") || result.contains("\u00D7") || result.contains("^") || result.contains("!"));
            }

            result = result.replace("E_", "E+");
            // Only the mantissa is trimmed, so an exponent such as "E+60" keeps its zero.
            String exponent = result.contains("E") ? result.substring(result.indexOf("E")) : "";
            result = result.substring(0, result.length() - exponent.length());
            // Zeros after the point are removed, then any bare point: "3.50" becomes "3.5" and
            // "3.0" becomes "3".
            while (result.contains(".") && result.endsWith("0"))
                result = result.substring(0, result.length() - 1);

            if (result.endsWith("."))
                result = result.substring(0, result.length() - 1);
            result += exponent;

            // Only digits of the mantissa count toward the limit, not the sign, point or exponent.
            String preExponent = result.split("E")[0];
            digits = 0;

            for (int i = 0, len = preExponent.length(); i < len; i++) {
                if (Character.isDigit(preExponent.charAt(i)))
                    digits++;
            }

            // Answers longer than 32 digits, such as exact factorials, are rounded half-up to 32
            // significant digits and keep a positive exponent; a 40-digit whole number ends in
            // E+39.
            if (digits > mathContext.getPrecision()) {
                // Consolidate long results to maximum precision
                result = new BigDecimal(result, mathContext).stripTrailingZeros().toString();
            }

            // A zero carrying a scale, such as "0E-10" from BigDecimal arithmetic, is shown as
            // plain 0.
            if (result.startsWith("0E"))
                result = "0";
        }

        return result;
    }
}
