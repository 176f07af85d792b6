// Stand-in for the host's CFPage: the page language's type tests, by the rules of Cast.
package coldfusion.runtime;

public class CFPage {

	public static boolean IsNumeric(Object o) {
		return o instanceof Number || String.valueOf(o).trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
	}

	public static boolean IsBoolean(Object o) {
		try {
			Cast._boolean(o);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
