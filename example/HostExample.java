// Does the host's part, as a page would: writes a small query to the spreadsheet file named on the
// command line, reads it back into a query and into CSV text, and iterates that CSV as the host's
// CSV reading does. A spring-test MockPageContext stands in for the host's page context.
import coldfusion.excel.ExcelServiceImpl;
import coldfusion.excel.iterable.CSVRecordIterable;
import coldfusion.runtime.Array;
import coldfusion.sql.QueryTable;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.springframework.mock.web.MockPageContext;

public class HostExample {

	public static void main(String[] args) throws Exception {
		String file = args[0];
		ExcelServiceImpl service = new ExcelServiceImpl();
		MockPageContext page = new MockPageContext();

		QueryTable fruit = new QueryTable(0, new String[] { "name", "price" }, new String[] { "VARCHAR", "VARCHAR" }, new int[] { 12, 12 });
		String[][] rows = { { "apple", "1.5" }, { "pear, green", "2" } };
		for (String[] row : rows) {
			fruit.addRows(1);
			fruit.setField(fruit.getRowCount(), 1, row[0]);
			fruit.setField(fruit.getRowCount(), 2, row[1]);
		}
		page.setAttribute("fruit", fruit);
		service.write(page, file, "fruit", null, null, "fruit", false, null, true, true, 0);

		service.read(page, "back", null, null, file, 1, null, null, 0, 0, true, null, null, false);
		QueryTable back = (QueryTable) page.getAttribute("back");
		System.out.println("query columns " + Arrays.toString(back.getColumnList()));
		for (int i = 0; i < back.getRowCount(); i++) {
			System.out.println("query row " + (i + 1) + ": " + back.getRow(i).getColumn(0) + " | " + back.getRow(i).getColumn(1));
		}

		service.read(page, null, "csv", "csv", file, -1, null, null, 0, 0, false, null, null, false);
		String csv = (String) page.getAttribute("csv");
		System.out.print("csv:\n" + csv);

		Reader reader = new StringReader(csv);
		Iterable<CSVRecord> records = CSVFormat.DEFAULT.parse(reader);
		try (CSVRecordIterable iterable = new CSVRecordIterable(records, new Array(), reader, record -> record.size() == 0)) {
			for (Array array : iterable) {
				System.out.println("record " + array);
			}
		}
	}
}
