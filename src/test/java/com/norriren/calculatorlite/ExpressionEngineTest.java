/*
 * Checks ExpressionEngine.evaluate on the calculator's own symbols (×, ÷, −, √, π, !) by comparing
 * result strings exactly, and checks error cases by their exception message. The engine is built
 * from the Robolectric application, so it can read app resources such as the syntax error string.
 */
package com.norriren.calculatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEngineTest {
    private final ExpressionEngine engine = new ExpressionEngine(RuntimeEnvironment.getApplication());

    /**
     * The expression is also the assertion message, so a failure names the input that broke.
     */
    private void assertValue(String expected, String expression) throws Exception {
        assertEquals(expression, expected, engine.evaluate(expression));
    }

    private void assertFails(String message, String expression) {
        // If evaluate returns, fail throws an AssertionError, which is an Error and not an
        // Exception, so it escapes the catch and the test fails showing the unexpected value.
        try {
            fail(expression + " gave " + engine.evaluate(expression));
        } catch (Exception e) {
            assertEquals(expression, message, e.getMessage());
        }
    }

    @Test
    public void operatorsFollowPrecedenceAndBrackets() throws Exception {
        assertValue("14", "2+3×4");
        assertValue("20", "(2+3)×4");
        assertValue("4", "8÷4×2");
        // The expected 64 means power groups from the left: (2^3)^2 = 8^2 = 64, not 2^9 = 512.
        assertValue("64", "2^3^2");
        // The second minus is a sign: 2 − (−3) = 5.
        assertValue("5", "2−−3");
    }

    @Test
    public void aReducedTermLeavesTheSameTextInsideALaterOperand() throws Exception {
        assertValue("28", "2×2+12×2");
        assertValue("148", "2^2+12^2");
        // Left to right, 1+2 = 3, 3−11 = −8, −8+2 = −6; the result uses an ASCII hyphen, not the −
        // key symbol.
        assertValue("-6", "1+2−11+2");
        assertValue("6227020806", "3!+13!");
    }

    @Test
    public void adjacentTermsMultiply() throws Exception {
        assertValue("6", "2(3)");
        assertValue("4", "(1+1)(2)");
        assertValue("12", "3!2");
        assertValue("6", "2√(9)");
        assertValue("6.283185307179586476925286766559", "2π");
    }

    @Test
    public void functionsUseTheirOwnBase() throws Exception {
        assertValue("2", "log(100)");
        assertValue("1", "ln(e)");
        assertValue("1", "cos(0)");
        assertValue("0", "sin(0)+tan(0)");
    }

    @Test
    public void negativeBaseTakesOnlyRealPowers() throws Exception {
        assertValue("-8", "(−2)^3");
        assertValue("4", "(−2)^2");
        assertValue("-2", "(−8)^(1÷3)");
        assertFails("Undefined", "(−4)^0.5");
    }

    @Test
    public void factorialIsExactForWholeNumbersAndUndefinedBelowZero() throws Exception {
        assertValue("2432902008176640000", "20!");
        // Non-whole arguments follow the gamma function: 0.5! = Γ(1.5) = √π/2.
        assertValue("0.88622692545275801364908374167057", "0.5!");
        assertFails("Undefined", "(−3)!");
        assertFails("Undefined", "2×(−3)!");
    }

    @Test
    public void undefinedAndIndeterminateResults() {
        assertFails("Undefined", "√(−4)");
        assertFails("Undefined", "1÷0");
        assertFails("Indeterminate", "0÷0");
        assertFails("Indeterminate", "0^0");
    }

    @Test
    public void resultsInExponentFormKeepTheirExponent() throws Exception {
        assertValue("1.6069380442589902755419620923412E+60", "2^200");
        assertValue("3.3333333333333333333333E-10", "1÷3000000000");
        assertValue("1E+40", "10^40");
    }

    @Test
    public void anErrorTextEvaluatesToNothing() throws Exception {
        assertValue("", RuntimeEnvironment.getApplication().getString(R.string.syntaxError));
    }
}
