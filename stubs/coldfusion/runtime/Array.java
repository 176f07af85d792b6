// Stand-in for the host's Array: a list of values.
package coldfusion.runtime;

import java.util.ArrayList;

public class Array extends ArrayList<Object> {

	public Array() {
	}

	public Array(int dimension, String type) {
	}
}
