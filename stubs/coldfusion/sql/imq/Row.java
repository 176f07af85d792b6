// Stand-in for the host's in-memory query Row.
package coldfusion.sql.imq;

public class Row {
	private final Object[] values;

	public Row(int columns) {
		values = new Object[columns];
	}

	public Object getColumn(int index) {
		return values[index];
	}

	public void setColumn(int index, Object value) {
		values[index] = value;
	}
}
