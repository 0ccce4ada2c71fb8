package lib.math.big.decimal;

import java.math.BigDecimal;
import java.math.MathContext;

import ch.obermuhlner.math.big.BigDecimalMath;

/**
 * Stand-in for the outside BigMath library: each member hands on to the big-math package
 * (ch.obermuhlner.math.big.BigDecimalMath), which does the work.
 */
public final class BigMath {
    private BigMath() {
    }

    /** Natural logarithm. */
    public static BigDecimal ln(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.log(x, mathContext);
    }

    /** Logarithm to base 10. */
    public static BigDecimal log(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.log10(x, mathContext);
    }

    public static BigDecimal sin(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.sin(x, mathContext);
    }

    public static BigDecimal cos(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.cos(x, mathContext);
    }

    public static BigDecimal tan(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.tan(x, mathContext);
    }

    public static BigDecimal sqrt(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.sqrt(x, mathContext);
    }

    public static BigDecimal pow(BigDecimal x, BigDecimal y, MathContext mathContext) {
        return BigDecimalMath.pow(x, y, mathContext);
    }

    public static BigDecimal factorial(BigDecimal x, MathContext mathContext) {
        return BigDecimalMath.factorial(x, mathContext);
    }
}
