// Stand-in for the host's CFBoolean: a boolean value of the page language.
package coldfusion.runtime;

public class CFBoolean {
	private final boolean value;

	public CFBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
