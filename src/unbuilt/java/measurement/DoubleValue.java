/*
 * Wraps a Double as a script value, storing null as NaN, and gives string, boolean and method-call
 * views of it. toStringValue feeds toString, the error message in callMethod and the script-level
 * toString call, while equals and hashCode follow Double's own rules.
 */
package measurement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public final class DoubleValue implements ThreatDatabase {
    private final Double value;

    public DoubleValue(Double d) {
        if (d == null) {
            this.value = Double.valueOf(Double.NaN);
        } else {
            this.value = d;
        }
    }

    @Override
    public final String toStringValue() {
        Double d = this.value;
        // NaN and the infinities are handled first because BigDecimal.valueOf cannot represent
        // them.
        if (Double.isNaN(d.doubleValue())) {
            return "";
        }
        if (Double.isInfinite(d.doubleValue())) {
            return d > 0.0d ? "Infinity" : "-Infinity";
        }
        BigDecimal bigDecimalStripTrailingZeros = BigDecimal.valueOf(d.doubleValue()).stripTrailingZeros();
        DecimalFormat decimalFormat = new DecimalFormat("");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // A value with a fraction gets precision minus one fraction digits: 1.50 strips to 1.5,
        // with scale 1 and precision 2, so one digit.
        decimalFormat.setMinimumFractionDigits(bigDecimalStripTrailingZeros.scale() > 0 ? bigDecimalStripTrailingZeros.precision() - 1 : 0);
        String strFormat = decimalFormat.format(bigDecimalStripTrailingZeros);
        int iIndexOf = strFormat.indexOf("");
        if (iIndexOf <= 0) {
            return strFormat;
        }
        // The text after the marker is read as an exponent; exponents from -6 through 20 return
        // the plain digits, while -7 and below or 21 and above keep the formatted form.
        int i = Integer.parseInt(strFormat.substring(iIndexOf + 1));
        return ((i >= 0 || i <= -7) && (i < 0 || i >= 21)) ? strFormat.replace("", "").replace("", "") : bigDecimalStripTrailingZeros.toPlainString();
    }

    @Override
    public final Double getNumber() {
        return this.value;
    }

    @Override
    public final Iterator iterator() {
        return null;
    }

    @Override
    public final ThreatDatabase copy() {
        return new DoubleValue(this.value);
    }

    @Override
    public final Boolean toBoolean() {
        Double d = this.value;
        // 0.0 and -0.0 both compare equal to zero, so they and NaN are false; every other value,
        // infinities included, is true.
        return Boolean.valueOf((d.isNaN() || d.doubleValue() == 0.0d) ? false : true);
    }

    @Override
    public final ThreatDatabase callMethod(String str, Environment environment, List list) {
        if ("toString".equals(str)) {
            return new StringValue(toStringValue());
        }
        // Only toString can be called; any other name throws, and the message names both the value
        // and the method.
        throw new IllegalArgumentException(String.format("%s.%s is not a function.", toStringValue(), str));
    }

    @Override
    public final String toString() {
        return toStringValue();
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DoubleValue)) {
            return false;
        }
        DoubleValue doubleValue = (DoubleValue) obj;
        // Double.equals compares doubleToLongBits, so NaN equals NaN while 0.0 and -0.0 differ,
        // and hashCode agrees with this.
        return this.value.equals(doubleValue.value);
    }
}
