// Stand-in for the host's Cast: the page language's conversions.
package coldfusion.runtime;

import java.math.BigDecimal;

public class Cast {

	public static String _String(Object o) {
		if (o instanceof Number) {
			BigDecimal d = new BigDecimal(o.toString());
			return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
		}
		return o == null ? null : o.toString();
	}

	public static int _int(Object o, boolean strict) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return new BigDecimal(o.toString().trim()).intValue();
	}

	public static boolean _boolean(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof CFBoolean) {
			return ((CFBoolean) o).booleanValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = String.valueOf(o).trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
			return false;
		}
		if (CFPage.IsNumeric(s)) {
			return Double.parseDouble(s) != 0;
		}
		throw new IllegalArgumentException("Cannot convert " + s + " to a boolean");
	}
}
