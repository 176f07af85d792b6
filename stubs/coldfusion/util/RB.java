// Stand-in for the host's resource bundle: gives the key followed by its arguments.
package coldfusion.util;

import java.util.Arrays;

public class RB {

	public static String getString(Object context, String key, Object... args) {
		return args.length == 0 ? key : key + " " + Arrays.toString(args);
	}
}
