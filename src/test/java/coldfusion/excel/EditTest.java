/*
 * Drives the editing calls of service on a fresh workbook from newSpreadsheet, then checks what
 * comes back through reopen. Rows are compared as comma-joined text from row(info, r, n), with n
 * fields and an empty field for each empty cell. Cell types and formats are read directly from
 * POI. Numbers passed to service are 1-based, while POI's getRow and getCell are 0-based, so sheet
 * row 3 is getRow(2). The final test pins each bad argument to its exception.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.util.List;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

/** Editing a spreadsheet object through the spreadsheet functions; each result is checked after a save. */
class EditTest extends ServiceTestBase {

	/**
	 * Builds two rows where the second sets only id, so its day stays empty and rows built from it
	 * read "2.5,".
	 */
	static QueryTable query() {
		QueryTable q = new QueryTable(2, new String[] { "id", "day" }, new String[] { "INTEGER", "VARCHAR" }, new int[] { 4, 12 });
		q.setField(1, 1, 1);
		q.setField(1, 2, "2024-03-01");
		q.setField(2, 1, 2.5);
		return q;
	}

	@Test
	void addRowFromDataList() {
		ExcelInfo info = newSpreadsheet(false);
		// A row of -1 appends below the last row and a column of -1 starts at column 1, so on the
		// empty sheet this fills A1:C1.
		service.addRow(info, "a,1,x", -1, -1, false, null);
		// Starting at column 2 leaves A2 empty. STRING:2 counts positions in the data list, not
		// sheet columns: the second value "2" lands in column 3, which the cell-type check below
		// expects to be text.
		service.addRow(info, "b,2", -1, 2, false, "STRING:2");
		// With insert true the row goes in at row 1, and the two earlier rows move down to rows 2
		// and 3.
		service.addRow(info, "c", 1, -1, true, null);
		info = reopen(info);
		assertEquals("c,,", row(info, 1, 3));
		assertEquals("a,1,x", row(info, 2, 3));
		assertEquals(",b,2", row(info, 3, 3));
		assertEquals("STRING", info.getSheet().getRow(2).getCell(2).getCellType().name());
		// Without a datatype, the "1" from "a,1,x" is stored as a number.
		assertEquals("NUMERIC", info.getSheet().getRow(1).getCell(1).getCellType().name());
	}

	@Test
	void addRowsFromArraysAfterExistingRows() {
		ExcelInfo info = newSpreadsheet(true);
		service.addRow(info, "first", -1, -1, false, null);
		// Only the nested arrays become rows, and the plain "skipped" element adds none. Although
		// row 1 is passed, the rows are expected below "first". The second datatype entry asks for
		// BOOLEAN in column 1 and DATE in column 2.
		service.addRows(info, array(array("a", 1), "skipped", array(new CFBoolean(true), "2024-01-02")), 1, -1, false,
				array(null, "BOOLEAN:1;DATE:2"), false);
		info = reopen(info);
		assertEquals("first", row(info, 1, 1));
		assertEquals("a,1", row(info, 2, 2));
		assertEquals("TRUE", row(info, 3, 1));
		// The second cell of sheet row 3 must carry a date format, not the text "2024-01-02".
		assertTrue(DateUtil.isCellDateFormatted(info.getSheet().getRow(2).getCell(1)));
		assertEquals(2024, info.getSheet().getRow(2).getCell(1).getLocalDateTimeCellValue().getYear());
	}

	@Test
	void addRowsFromFlatArrayAndQuery() {
		ExcelInfo info = newSpreadsheet(false);
		// A flat array is one row, here B1:C1. Its datatype array pairs entry by entry with the
		// values: "7" is kept as text, and "8", paired with null, becomes a number.
		service.addRows(info, array("7", "8"), 1, 2, false, array("STRING", null), false);
		// The final true writes the column names as a header row, giving id,day at row 2 and the
		// data at rows 3 and 4 until the next call moves them.
		service.addRows(info, query(), -1, -1, false, array("NUMERIC:1;DATE:2"), true);
		// Inserting the two data rows at row 2, without a header, pushes the previous block down
		// to rows 4 to 6.
		service.addRows(info, query(), 2, -1, true, null, false);
		service.addRows(info, array(3, true), 7, 1, false, null, false);
		info = reopen(info);
		assertEquals(",7,8", row(info, 1, 3));
		assertEquals("STRING", info.getSheet().getRow(0).getCell(1).getCellType().name());
		assertEquals("NUMERIC", info.getSheet().getRow(0).getCell(2).getCellType().name());
		assertEquals("1,2024-03-01", row(info, 2, 2));
		assertEquals("2.5,", row(info, 3, 2));
		assertEquals("id,day", row(info, 4, 2));
		assertEquals("1,2024-03-01", row(info, 5, 2));
		// POI row 4 is sheet row 5, written by the DATE:2 call, so only that copy must be
		// date-formatted.
		assertTrue(DateUtil.isCellDateFormatted(info.getSheet().getRow(4).getCell(1)));
		assertEquals("2.5,", row(info, 6, 2));
		assertEquals("3,true", row(info, 7, 2));
	}

	@Test
	void addColumnAtPlaceAndAfterLast() {
		ExcelInfo info = newSpreadsheet(true);
		service.addRow(info, "a,b", -1, -1, false, null);
		// Inserting at row 1, column 1 moves a and b one column right. The second value goes to
		// row 2, so the list fills a column, not a row.
		service.addColumn(info, "x,y", 1, 1, true, null);
		// Without a position, the value goes in the column after the last used one, column 4 of
		// row 1, and row 2 stays empty there.
		service.addColumn(info, "z", null);
		// Insert false overwrites B2 in place instead of shifting, which gives row 2 "y,w,,".
		service.addColumn(info, "w", 2, 2, false, null);
		info = reopen(info);
		assertEquals("x,a,b,z", row(info, 1, 4));
		assertEquals("y,w,,", row(info, 2, 4));
	}

	@Test
	void clearRowsAndColumns() {
		ExcelInfo info = newSpreadsheet(false);
		for (int i = 1; i <= 4; i++) {
			service.addRow(info, i + ",b,c,d", -1, -1, false, null);
		}
		// Deleting clears cells but does not move later rows up, so after all four calls row 2
		// still holds its 2 in column 1.
		service.deleteRow(info, 1);
		service.deleteRows(info, "3-4");
		service.deleteColumn(info, 2);
		service.deleteColumns(info, "3,4");
		info = reopen(info);
		assertEquals(",,,", row(info, 1, 4));
		assertEquals("2,,,", row(info, 2, 4));
		assertEquals(",,,", row(info, 3, 4));
	}

	@Test
	void shiftRowsAndColumns() {
		ExcelInfo info = newSpreadsheet(true);
		service.addRow(info, "a,b", -1, -1, false, null);
		service.addRow(info, "c,d", -1, -1, false, null);
		// Rows 1 to 2 move down by 2, to rows 3 and 4, and rows 1 and 2 are left empty.
		service.shiftRows(info, 1, 2, 2);
		// Row 4 (c,d) moves up 3 to row 1.
		service.shiftRows(info, 4, -3);
		// Columns 1 to 2 move right by 1, so row 1 becomes ,c,d and row 3 becomes ,a,b.
		service.shiftColumns(info, 1, 2, 1);
		// Column 3 moves left 2 onto column 1 and is left empty, so row 1 ends as d,c, and row 3
		// as b,a,.
		service.shiftColumns(info, 3, -2);
		info = reopen(info);
		assertEquals("d,c,", row(info, 1, 3));
		assertEquals("b,a,", row(info, 3, 3));
		assertEquals(",,", row(info, 4, 3));
	}

	@Test
	void cellValues() {
		ExcelInfo info = newSpreadsheet(false);
		// A lowercase type name is accepted, and as text "0012" keeps its leading zeros.
		service.setCellValue(info, "0012", 2, 2, "string");
		service.setCellValue(info, "12.5", 2, 3, null);
		service.setCellValue(info, "2024-05-06 07:08", 2, 4, "DATE");
		info = reopen(info);
		assertEquals("0012", service.getCellValue(info, 2, 2));
		assertEquals(12.5, info.getSheet().getRow(1).getCell(2).getNumericCellValue());
		// The date read back gains seconds: "2024-05-06 07:08:00".
		assertEquals("2024-05-06 07:08:00", service.getCellValue(info, 2, 4));
		// A cell that does not exist reads as an empty string, not an error.
		assertEquals("", service.getCellValue(info, 9, 9));
	}

	@Test
	void formulas() {
		ExcelInfo info = newSpreadsheet(true);
		service.addRow(info, "2,3", -1, -1, false, null);
		// Formulas are passed without a leading "=". C1 evaluates to 2 * 3 = 6.
		service.setCellFormula(info, "A1*B1", 1, 3);
		service.setCellFormula(info, "SUM(A1:C1)", 2, 1);
		info = reopen(info);
		assertEquals("A1*B1", service.getCellFormula(info, 1, 3));
		assertEquals("", service.getCellFormula(info, 1, 1));
		// A2 holds SUM(A1:C1) = 2 + 3 + 6 = 11, so the value read back comes from evaluating the
		// formulas.
		assertEquals("11", service.getCellValue(info, 2, 1));
		// The list holds one struct per formula cell, with C1's formula first and A2's second.
		List<Struct> formulas = service.getCellFormula(info);
		assertEquals(2, formulas.size());
		assertEquals("SUM(A1:C1)", formulas.get(1).get("formula"));
		assertEquals(2, formulas.get(1).get("row"));
		assertEquals(1, formulas.get(1).get("column"));
	}

	@Test
	void comments() {
		for (boolean xlsx : new boolean[] { false, true }) {
			ExcelInfo info = newSpreadsheet(xlsx);
			Struct comment = new Struct();
			// The key is put as "Comment" but read as "comment", and the later put replaces it, so
			// the struct treats keys without regard to case.
			comment.put("Comment", "check this");
			comment.put("author", "Ann");
			service.setCellComment(info, comment, 3, 2);
			comment.put("comment", "and this");
			// The same struct is reused. The (3,2) comment must still read "check this", so the
			// first call keeps its own text.
			service.setCellComment(info, comment, 1, 1);
			info = reopen(info);
			Struct read = service.getCellComment(info, 3, 2);
			assertEquals("check this", read.get("comment"));
			assertEquals("Ann", read.get("author"));
			List<Struct> all = service.getCellComment(info);
			assertEquals(2, all.size());
			assertEquals("and this", all.get(0).get("comment"));
			assertEquals(3, all.get(1).get("row"));
			// A cell without a comment gives an empty struct.
			assertTrue(service.getCellComment(info, 5, 5).isEmpty());
		}
	}

	@Test
	void sheets() throws Exception {
		ExcelInfo info = newSpreadsheet(false);
		// An empty name is expected to yield "Sheet2".
		service.createSheet(info, "");
		service.createSheet(info, "data");
		service.setActiveSheet(info, "data");
		service.setCellValue(info, "in data", 1, 1, null);
		// Sheet numbers here are 1-based.
		service.setActiveSheet(info, 2);
		assertEquals("Sheet2", info.getExcelSheetName());
		service.removeSheet(info, "Sheet2");
		// Removing the current sheet makes Sheet1 current.
		assertEquals("Sheet1", info.getExcelSheetName());
		try (Workbook book = saved(info, "s.xls")) {
			assertEquals(2, book.getNumberOfSheets());
			assertEquals("in data", book.getSheet("data").getRow(0).getCell(0).getStringCellValue());
		}
	}

	@Test
	void editErrors() {
		ExcelInfo info = newSpreadsheet(false);
		// An array nested three levels deep is rejected.
		assertThrows(SpreadSheetTag.InvalidDataException.class, () -> service.addRows(info, array(array("a", array("b"))), 1, 1, false, null, false));
		// With an array of rows, the datatype must also be an array, so a plain string is refused.
		assertThrows(SpreadSheetTag.ExcelInvalidDatatypeTypeException.class, () -> service.addRows(info, array("a"), 1, 1, false, "STRING", false));
		SpreadSheetTag.ExcelIllegalValueException e = assertThrows(SpreadSheetTag.ExcelIllegalValueException.class,
				() -> service.addRow(info, "a", 1, 1, false, "TEXT:1"));
		assertTrue(e.getMessage().contains("TEXT"));
		// addRows refuses a delimited string.
		assertThrows(SpreadSheetTag.InvalidInputException.class, () -> service.addRows(info, "a,b", 1, 1, false, null, false));
		assertThrows(SpreadSheetTag.ExcelInvalidSheetNameException.class, () -> service.setActiveSheet(info, "nope"));
		assertThrows(SpreadSheetTag.ExcelInvalidSheetNameException.class, () -> service.removeSheet(info, "nope"));
		// With only one sheet, number 2 is out of range.
		assertThrows(SpreadSheetTag.ExcelInvalidSheetException.class, () -> service.setActiveSheet(info, 2));
		assertThrows(SpreadSheetTag.ExcelIllegalValueException.class, () -> service.createSheet(info, "Sheet1"));
	}
}
