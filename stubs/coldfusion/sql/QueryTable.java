// Stand-in for the host's QueryTable: a query result held in memory, with a row cursor.
package coldfusion.sql;

import coldfusion.sql.imq.Row;

import java.util.ArrayList;
import java.util.List;

public class QueryTable {
	private final String[] columns;
	private final List<Row> rows = new ArrayList<>();
	private int currentRow = 0;

	public QueryTable() {
		this(0, new String[0], new String[0], new int[0]);
	}

	public QueryTable(int rowCount, String[] columns, String[] typeNames, int[] types) {
		this.columns = columns;
		addRows(rowCount);
	}

	public String[] getColumnList() {
		return columns;
	}

	public int getRowCount() {
		return rows.size();
	}

	public void addRows(int count) {
		for (int i = 0; i < count; i++) {
			rows.add(new Row(columns.length));
		}
	}

	/** Row and column are 1-based. */
	public void setField(int row, int column, Object value) {
		rows.get(row - 1).setColumn(column - 1, value);
	}

	public Row getRow(int index) {
		return rows.get(index);
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public boolean next() {
		currentRow++;
		return currentRow < rows.size();
	}

	/** True once the cursor has passed every row. */
	public boolean isLast() {
		return currentRow >= rows.size();
	}

	public void close() {
		currentRow = 0;
	}
}
