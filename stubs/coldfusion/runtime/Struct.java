// Stand-in for the host's Struct: a map whose String keys ignore case.
package coldfusion.runtime;

import java.util.TreeMap;

public class Struct extends TreeMap<String, Object> {

	public Struct() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
