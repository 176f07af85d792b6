/*
 * Builds small workbooks, writes them and reads them back as queries, CSV, HTML, spreadsheet
 * objects or search metadata. Writing goes either through the tag-style write, which looks up
 * spreadsheets and queries by variable name on page, or through the file-and-object overloads.
 * Most expected values follow the three rows of name, age and town written by peopleFile. Sheet
 * numbers in the tag read are 0-based, those in read(file, n) are 1-based, and row and column
 * lists are 1-based. The error tests pin each bad argument to its exception type.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** Reading and writing files through the tag's read and write and the spreadsheet functions. */
class ReadWriteTest extends ServiceTestBase {

	/** A file with the sheets "people" (a header and two rows) and "other". */
	String peopleFile(String name) {
		// A name ending in .xlsx gives an .xlsx workbook; any other name gives .xls.
		ExcelInfo info = newSpreadsheet(name.endsWith(".xlsx"));
		service.addRow(info, "name,age,town", -1, -1, false, null);
		service.addRow(info, "Ann,31,Oslo", -1, -1, false, null);
		service.addRow(info, "Bob,42,Rome", -1, -1, false, null);
		service.createSheet(info, "other");
		String file = path(name);
		// The tag-style write finds the spreadsheet by variable name, so it must be on page first.
		page.setAttribute("info", info);
		// The current sheet is saved under the name "people", and "other" keeps its own name.
		service.write(page, file, "people", "info", null, null, false, null, null, false, 0);
		return file;
	}

	QueryTable query(String file, int headerrow, String columnnames, String columns, String rows, String sheetname, boolean excludeHeader) {
		// The query is stored on page under "q" and fetched back from there.
		service.read(page, "q", null, null, file, headerrow, columnnames, columns, 0, 0, excludeHeader, rows, sheetname, false);
		return (QueryTable) page.getAttribute("q");
	}

	/**
	 * Joins the values of one 0-based query column, one value per row.
	 */
	static String column(QueryTable q, int column) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < q.getRowCount(); i++) {
			values.append(i > 0 ? "," : "").append(q.getRow(i).getColumn(column));
		}
		return values.toString();
	}

	@Test
	void textAndPropertiesForSearch() throws Exception {
		for (String name : new String[] { "a.xls", "a.xlsx" }) {
			ExcelInfo info = newSpreadsheet(name.endsWith(".xlsx"));
			service.setCellValue(info, "needle", 1, 1, null);
			Struct properties = new Struct();
			properties.put("author", "Ann");
			properties.put("title", "Report");
			service.addInfo(info, properties);
			service.write(path(name), info, null, false, null);
			// Each reader returns a map with the cell text under "content", the author, the title
			// and a MIME type.
			Map<String, String> metadata = name.endsWith(".xlsx") ? service.readXLSX(new File(path(name))) : service.readXLS(new File(path(name)));
			assertTrue(metadata.get("content").contains("needle"), name);
			assertEquals("Ann", metadata.get("author"));
			assertEquals("Report", metadata.get("title"));
			assertTrue(metadata.get("mime").contains(name.endsWith(".xlsx") ? "openxml" : "ms-excel"));
		}
		Files.writeString(dir.resolve("bad.xls"), "not a spreadsheet");
		// A file that is not a workbook gives an empty map from either reader, not an exception.
		assertTrue(service.readXLS(new File(path("bad.xls"))).isEmpty());
		assertTrue(service.readXLSX(new File(path("bad.xls"))).isEmpty());
	}

	@Test
	void readIntoQueryWithHeaderRow() {
		// Header row 1 names the columns, and excluding it leaves only the two data rows.
		QueryTable q = query(peopleFile("p.xlsx"), 1, null, null, null, null, true);
		assertArrayEquals(new String[] { "name", "age", "town" }, q.getColumnList());
		assertEquals("Ann,Bob", column(q, 0));
		assertEquals("31,42", column(q, 1));
	}

	@Test
	void readIntoQuerySelectingRowsColumnsAndSheet() {
		String file = peopleFile("p.xls");
		// This read uses no header row, its own names (the space in "who, town" is trimmed),
		// columns 1 and 3, and only row 3. The query still gets a third column, col_3, and holds
		// only Bob's row.
		QueryTable q = query(file, -1, "who, town", "1,3", "3", "people", false);
		assertArrayEquals(new String[] { "who", "town", "col_3" }, q.getColumnList());
		assertEquals("Bob", column(q, 0));
		assertEquals("Rome", column(q, 1));
		// Rows 1-2 include header row 1, which is excluded, so only Ann's row remains.
		q = query(file, 1, null, "2-3", "1-2", null, true);
		assertArrayEquals(new String[] { "age", "town", "col_3" }, q.getColumnList());
		assertEquals("31", column(q, 0));
		// With no header row or names, columns are named col_1 onward, and all three rows, header
		// text included, become data.
		q = query(file, -1, null, null, null, null, false);
		assertEquals("col_1", q.getColumnList()[0]);
		assertEquals(3, q.getRowCount());
	}

	@Test
	void readIntoCsvAndHtml() {
		String file = peopleFile("p.xlsx");
		service.read(page, null, "csv", "csv", file, 1, null, null, 0, 0, true, null, null, false);
		// CSV rows end with CRLF, and the excluded header is absent.
		assertEquals("Ann,31,Oslo\r\nBob,42,Rome\r\n", page.getAttribute("csv"));
		// Format names match without regard to case. Only columns 1 and 3 and row 2 are kept, and
		// the header becomes TH cells.
		service.read(page, null, "HTML", "html", file, 1, null, "1,3", 0, 0, true, "2", null, false);
		String html = (String) page.getAttribute("html");
		assertTrue(html.contains("<TH>name</TH>") && html.contains("<TH>town</TH>") && !html.contains("<TH>age</TH>"), html);
		assertTrue(html.contains("Ann") && html.contains("Oslo") && !html.contains("31") && !html.contains("Bob"), html);
		ExcelInfo info = newSpreadsheet(true);
		service.addRow(info, "first", -1, -1, false, null);
		service.createSheet(info, "second");
		service.setActiveSheet(info, "second");
		service.addRow(info, "head", -1, -1, false, null);
		service.addRow(info, "body", -1, -1, false, null);
		service.write(path("two.xlsx"), info, null, false, null);
		// Naming the sheet reads it instead of the first one.
		service.read(page, null, "html", "html", path("two.xlsx"), 1, null, null, 0, 0, true, null, "second", false);
		html = (String) page.getAttribute("html");
		assertTrue(html.contains("<TH>head</TH>") && html.contains("body") && !html.contains("first"), html);
	}

	@Test
	void readIntoSpreadsheetObject() {
		String file = peopleFile("p.xls");
		// Sheet number 1 picks "other", the second sheet. With the last flag false, both sheets
		// stay.
		service.read(page, null, null, "s", file, -1, null, null, 1, 0, false, null, null, false);
		ExcelInfo info = (ExcelInfo) page.getAttribute("s");
		assertEquals("other", info.getExcelSheetName());
		assertEquals(2, info.getWorkbook().getNumberOfSheets());
		// With the last argument true, only the named sheet is kept, and it becomes sheet 0.
		service.read(page, null, null, "s", file, -1, null, null, 0, 0, false, null, "other", true);
		info = (ExcelInfo) page.getAttribute("s");
		assertEquals(1, info.getWorkbook().getNumberOfSheets());
		assertEquals(0, info.getExcelSheetNumber());
	}

	@Test
	void writeQuerySpreadsheetAndCsvWithUpdatePasswordAndAutosize() throws Exception {
		String file = peopleFile("p.xlsx");
		page.setAttribute("csv", "x,y\n\"1,5\",2\n");
		// A CSV string goes into the existing file as a new sheet. The quoted "1,5" stays one
		// cell, the password protects the sheet, and autosize "yes" moves column 1 off the default
		// width.
		service.write(page, file, "fromcsv", "csv", "csv", null, true, "secret", "yes", false, 0);
		page.setAttribute("q", query(file, 1, null, null, null, "fromcsv", true));
		// A query is written with its column names as the first row, and the new file's only sheet
		// is expected to be named Sheet3.
		service.write(page, path("q.xls"), null, null, null, "q", false, null, null, false, 2);
		try (Workbook book = WorkbookFactory.create(new File(file))) {
			assertEquals(3, book.getNumberOfSheets());
			assertEquals("1,5", book.getSheet("fromcsv").getRow(1).getCell(0).getStringCellValue());
			assertTrue(book.getSheet("fromcsv").getProtect());
			assertTrue(book.getSheet("fromcsv").getColumnWidth(0) != book.getSheet("fromcsv").getDefaultColumnWidth() * 256);
		}
		try (Workbook book = WorkbookFactory.create(new File(path("q.xls")))) {
			assertEquals("Sheet3", book.getSheetName(0));
			assertEquals("x", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			assertEquals(2, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
		}
		ExcelInfo other = newSpreadsheet(false);
		service.setCellValue(other, "new", 1, 1, null);
		page.setAttribute("other", other);
		// Update true on an existing sheet name replaces that sheet's content: its old second row
		// is gone, and the sheet count stays 3.
		service.write(page, file, "fromcsv", "other", null, null, true, null, null, false, 0);
		try (Workbook book = WorkbookFactory.create(new File(file))) {
			assertEquals(3, book.getNumberOfSheets());
			assertEquals("new", book.getSheet("fromcsv").getRow(0).getCell(0).getStringCellValue());
			assertNull(book.getSheet("fromcsv").getRow(1));
		}
		// With the overwrite flag the whole file is replaced, which leaves one sheet.
		service.write(page, file, null, null, null, "q", false, null, null, true, 0);
		try (Workbook book = WorkbookFactory.create(new File(file))) {
			assertEquals(1, book.getNumberOfSheets());
		}
	}

	@Test
	void openByNumberNameOrAll() throws Exception {
		String file = peopleFile("p.xlsx");
		// Here the sheet number is 1-based, and only that sheet is loaded.
		ExcelInfo info = (ExcelInfo) service.read(file, 2);
		assertEquals("other", info.getExcelSheetName());
		assertEquals(1, info.getWorkbook().getNumberOfSheets());
		byte[] bytes = Files.readAllBytes(new File(file).toPath());
		assertEquals(3, service.getColumnCount(service.read(bytes, "people")));
		// "all" keeps every sheet, with the first one current.
		info = (ExcelInfo) service.read(bytes, "all");
		assertEquals(2, info.getWorkbook().getNumberOfSheets());
		assertEquals("people", info.getExcelSheetName());
		assertTrue(service.isSpreadsheetFile(file));
		// A missing file just reports false.
		assertFalse(service.isSpreadsheetFile(path("none.xls")));
		assertTrue(service.isExcelObject(info));
		assertEquals(ExcelInfo.class, service.getExcelClass());
	}

	@Test
	void newSpreadsheetsSavedToFileAndBytes() throws Exception {
		// "hssf" makes an .xls workbook whose first sheet takes the given name.
		ExcelInfo xls = (ExcelInfo) service.createNewSpreadsheet("data", "hssf");
		service.setCellValue(xls, "7", 2, 4, null);
		service.write(path("n.xls"), xls, null, false, null);
		try (Workbook book = WorkbookFactory.create(new File(path("n.xls")))) {
			assertEquals("data", book.getSheetName(0));
			assertEquals(7, book.getSheetAt(0).getRow(1).getCell(3).getNumericCellValue());
		}
		ExcelInfo xlsx = newSpreadsheet(true);
		assertEquals("Sheet1", xlsx.getExcelSheetName());
		assertEquals(0, service.getColumnCount(xlsx));
		// An .xlsx file is a zip archive, whose data starts with the byte 'P'.
		assertTrue(service.readBinary(xlsx)[0] == 'P', "an .xlsx file is a zip");
		service.createSheet(xls, "wide");
		// The value in column 4 makes sheet 1's count 4, and a null sheet means the current one.
		// The new empty sheet counts 0, whether given by name or by number 2.
		assertEquals(4, service.getColumnCount(xls, 1));
		assertEquals(4, service.getColumnCount(xls, null));
		assertEquals(0, service.getColumnCount(xls, "wide"));
		assertEquals(0, service.getColumnCount(xls, 2));
	}

	@Test
	void readErrors() throws Exception {
		String file = peopleFile("p.xls");
		// A blank path and a missing file both raise the general tag exception.
		assertThrows(SpreadSheetTag.ExcelTagException.class, () -> query(" ", 1, null, null, null, null, false));
		assertThrows(SpreadSheetTag.ExcelTagException.class, () -> query(path("none.xls"), 1, null, null, null, null, false));
		// A bad name in the tag read raises ExcelInvalidSheetNameException2, while read(file,
		// name) raises ExcelInvalidSheetNameException.
		assertThrows(SpreadSheetTag.ExcelInvalidSheetNameException2.class, () -> query(file, 1, null, null, null, "nope", false));
		assertThrows(SpreadSheetTag.ExcelInvalidSheetNumberException.class,
				() -> service.read(page, null, null, "s", file, -1, null, null, 5, 0, false, null, null, false));
		assertThrows(SpreadSheetTag.ExcelInvalidSheetNameException.class, () -> service.read(file, "nope"));
		// Number 3 is past the last of the two 1-based sheets.
		assertThrows(SpreadSheetTag.ExcelInvalidSheetException.class, () -> service.read(file, 3));
		assertThrows(SpreadSheetTag.ExcelIllegalValueException.class,
				() -> service.read(page, null, "xml", "s", file, -1, null, null, 0, 0, false, null, null, false));
		assertThrows(SpreadSheetTag.ExcelMissingAttributeException.class,
				() -> service.read(page, null, "csv", null, file, -1, null, null, 0, 0, false, null, null, false));
		assertThrows(SpreadSheetTag.InvalidExcelFormatException.class, () -> service.createNewSpreadsheet("s", "ods"));
	}

	@Test
	void writeErrors() {
		String file = peopleFile("p.xls");
		assertThrows(SpreadSheetTag.ExcelMissingAttributeException.class,
				() -> service.write(page, path("w.xls"), null, null, null, null, false, null, null, false, 0));
		assertThrows(SpreadSheetTag.ExcelInvalidVariableException.class,
				() -> service.write(page, path("w.xls"), null, "missing", null, null, false, null, null, false, 0));
		assertThrows(SpreadSheetTag.FileAlreadyExistsException.class,
				() -> service.write(page, file, null, "info", null, null, false, null, null, false, 0));
		assertThrows(SpreadSheetTag.FileAlreadyExistsException.class, () -> service.write(file, newSpreadsheet(false), null, false, null));
	}
}
