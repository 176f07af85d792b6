/*
 * Applies cell formats, document properties, page layout, panes and images through service,
 * usually once for .xls and once for .xlsx. Each result is checked by reopening the saved file
 * with POI and reading styles, fonts, print settings and drawings. Styles are checked on POI's
 * 0-based rows and cells, so C3 is getRow(2).getCell(2). Several format calls can land on one cell
 * and must all show. The layout test also shows that a change made after a write reaches only
 * later saves.
 */
package coldfusion.excel;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Struct;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.junit.jupiter.api.Test;

/** Formats, document properties, page layout and images, each read back with POI from the saved file. */
class FormatLayoutTest extends ServiceTestBase {

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at the
	 * missing value.
	 */
	static Struct struct(String... keysAndValues) {
		Struct struct = new Struct();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			struct.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return struct;
	}

	/**
	 * Encodes an 8x8 all-black RGB image with ImageIO under the given format name, "png" or "jpg"
	 * here.
	 */
	static byte[] image(String type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), type, out);
		return out.toByteArray();
	}

	@Test
	void formatsKeepTheRestOfTheStyle() throws Exception {
		for (boolean xlsx : new boolean[] { false, true }) {
			ExcelInfo info = newSpreadsheet(xlsx);
			for (int i = 0; i < 3; i++) {
				service.addRow(info, "1,2,3", -1, -1, false, null);
			}
			// A1 gets two formatCell calls. The checks expect the 0.00 format and thin top border
			// from the first and the bold red 14-point font from the second, so a later format
			// adds to the style rather than replacing it.
			service.formatCell(info, struct("dataformat", "0.00", "topborder", "thin"), 1, 1);
			service.formatCell(info, struct("bold", "yes", "color", "red", "fontsize", "14"), 1, 1);
			// C3 lies in this range, and a fill colour is expected to set a solid foreground
			// pattern as well.
			service.formatCellRange(info, struct("fgcolor", "yellow", "alignment", "center"), 2, 2, 3, 3);
			// C3 also takes italic from row 3, wrap from rows 2-3 and a 45-degree rotation from
			// column 3, so one cell stacks four format calls.
			service.formatRow(info, struct("italic", "true"), 3);
			service.formatRows(info, struct("textwrap", "true"), "2-3");
			service.formatColumn(info, struct("rotation", "45"), 3);
			// Column 1 gives A1 a double bottom border on top of its thin top border.
			service.formatColumns(info, struct("bottomborder", "double"), "1");
			try (Workbook book = saved(info, xlsx ? "f.xlsx" : "f.xls")) {
				Sheet sheet = sheet(book);
				CellStyle a1 = sheet.getRow(0).getCell(0).getCellStyle();
				Font font = book.getFontAt(a1.getFontIndex());
				assertEquals("0.00", a1.getDataFormatString());
				assertEquals(BorderStyle.THIN, a1.getBorderTop());
				assertEquals(BorderStyle.DOUBLE, a1.getBorderBottom());
				assertTrue(font.getBold());
				assertEquals(IndexedColors.RED.getIndex(), font.getColor());
				assertEquals(14, font.getFontHeightInPoints());
				CellStyle c3 = sheet.getRow(2).getCell(2).getCellStyle();
				assertEquals(FillPatternType.SOLID_FOREGROUND, c3.getFillPattern());
				assertEquals(IndexedColors.YELLOW.getIndex(), c3.getFillForegroundColor());
				assertEquals(HorizontalAlignment.CENTER, c3.getAlignment());
				assertTrue(book.getFontAt(c3.getFontIndex()).getItalic());
				assertTrue(c3.getWrapText());
				assertEquals(45, c3.getRotation());
				// B1 is in row 1, outside "2-3", so it must not wrap.
				assertFalse(sheet.getRow(0).getCell(1).getCellStyle().getWrapText());
				// The stored 1 is read back through the 0.00 format as "1.00".
				assertEquals("1.00", service.getCellValue(reopen(info), 1, 1));
			}
		}
	}

	@Test
	void documentProperties() {
		for (boolean xlsx : new boolean[] { false, true }) {
			ExcelInfo info = newSpreadsheet(xlsx);
			service.createSheet(info, "second");
			// Keys match without regard to case: "Title" is read back as "title".
			service.addInfo(info, struct("author", "Ann", "Title", "Sales", "subject", "Q1", "keywords", "k", "category", "c",
					"comments", "note", "lastauthor", "Bob"));
			Struct read = service.getInfo(reopen(info));
			assertEquals("Ann", read.get("author"));
			assertEquals("Sales", read.get("title"));
			assertEquals("Q1", read.get("subject"));
			assertEquals("k", read.get("keywords"));
			assertEquals("c", read.get("category"));
			assertEquals("note", read.get("comments"));
			assertEquals("Bob", read.get("lastauthor"));
			// Besides the stored properties, the result reports the sheet count, the comma-joined
			// sheet names and the file type.
			assertEquals(2, read.get("sheets"));
			assertEquals("Sheet1,second", read.get("sheetnames"));
			assertEquals(xlsx ? "xlsx" : "xls", read.get("spreadsheettype"));
			if (xlsx) {
				assertTrue(read.get("creationdate") instanceof Date);
			}
		}
	}

	@Test
	void layout() throws Exception {
		for (boolean xlsx : new boolean[] { false, true }) {
			ExcelInfo info = newSpreadsheet(xlsx);
			service.addRow(info, "a long text in the first column,b,c", -1, -1, false, null);
			// The merge is expected to cover A2:B3, so the arguments run start row, end row, start
			// column, end column.
			service.mergeCells(info, 2, 3, 1, 2);
			service.setRowHeight(info, 1, 30);
			// POI measures width in 1/256 of a character, so width 40 reads back as 40 * 256.
			service.setColumnWidth(info, 2, 40);
			service.setHeader(info, "left", null, "right");
			service.setFooter(info, null, "page", null);
			// With a row list and a column list, this call sets page breaks. Rows 3 and 5 become
			// POI row breaks 2 and 4, and column 2 becomes column break 1.
			service.applyAutofilter(info, "3,5", "2");
			// The range form is checked through the workbook's first defined name, which must
			// refer to $A$1:$C$1.
			service.applyAutofilter(info, "A1:C1");
			String file = path(xlsx ? "l.xlsx" : "l.xls");
			// The last argument true is what the "autosized" check relies on: column 1 must grow
			// past 20 characters from its long text, while column 2 keeps its set width.
			service.write(file, info, null, false, true);
			// The freeze pane is added after the write, so the file just written has none; it
			// appears only in the next saved copy.
			service.addFreezePane(info, 1, 2, -1, -1);
			try (Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(new File(file))) {
				Sheet sheet = sheet(book);
				assertEquals("A2:B3", sheet.getMergedRegion(0).formatAsString());
				assertEquals(30, sheet.getRow(0).getHeightInPoints());
				assertEquals(40 * 256, sheet.getColumnWidth(1));
				assertTrue(sheet.getColumnWidth(0) > 20 * 256, "autosized");
				assertEquals("left", sheet.getHeader().getLeft());
				assertEquals("right", sheet.getHeader().getRight());
				assertEquals("page", sheet.getFooter().getCenter());
				assertArrayEquals(new int[] { 2, 4 }, sheet.getRowBreaks());
				assertArrayEquals(new int[] { 1 }, sheet.getColumnBreaks());
				assertTrue(book.getAllNames().get(0).getRefersToFormula().endsWith("$A$1:$C$1"));
			}
			try (Workbook book = saved(info, "freeze" + file.substring(file.indexOf('.')))) {
				PaneInformation pane = sheet(book).getPaneInformation();
				assertTrue(pane.isFreezePane());
				assertEquals(1, pane.getVerticalSplitPosition());
				assertEquals(2, pane.getHorizontalSplitPosition());
			}
			// A split pane replaces the freeze. It takes split positions 2000 and 3000, a 1-based
			// left column 3 and top row 4 (which POI reports as 2 and 3), and a lowercase pane
			// name.
			service.addSplitPane(info, 2000, 3000, 3, 4, "lower_left");
			try (Workbook book = saved(info, "split" + file.substring(file.indexOf('.')))) {
				PaneInformation pane = sheet(book).getPaneInformation();
				assertFalse(pane.isFreezePane());
				assertEquals(2000, pane.getVerticalSplitPosition());
				assertEquals(2, pane.getVerticalSplitLeftColumn());
				assertEquals(3, pane.getHorizontalSplitTopRow());
				assertEquals(org.apache.poi.ss.usermodel.PaneType.LOWER_LEFT, pane.getActivePaneType());
			}
		}
	}

	@Test
	void images() throws Exception {
		java.nio.file.Files.write(dir.resolve("dot.png"), image("png"));
		for (boolean xlsx : new boolean[] { false, true }) {
			ExcelInfo info = newSpreadsheet(xlsx);
			// Adds an image from a file path with a four-number anchor. From "2,2,4,5" the checks
			// expect POI start row 1 and end column 5.
			service.addImage(info, path("dot.png"), "2,2,4,5");
			// Adds an image from bytes, with a capitalised type name and an anchor of only two
			// numbers.
			service.addImage(info, image("jpg"), "JPEG", "6,1");
			try (Workbook book = saved(info, xlsx ? "i.xlsx" : "i.xls")) {
				assertEquals(2, book.getAllPictures().size());
				// Pictures are read back in the order they were added.
				assertEquals(Workbook.PICTURE_TYPE_PNG, book.getAllPictures().get(0).getPictureType());
				// The first shape is reached through each format's own drawing class.
				org.apache.poi.ss.usermodel.Picture first = xlsx ? (XSSFPicture) ((XSSFDrawing) sheet(book).getDrawingPatriarch()).getShapes().get(0)
						: (org.apache.poi.hssf.usermodel.HSSFPicture) ((HSSFPatriarch) sheet(book).getDrawingPatriarch()).getChildren().get(0);
				assertEquals(1, first.getClientAnchor().getRow1());
				assertEquals(5, first.getClientAnchor().getCol2());
			}
		}
		ExcelInfo info = newSpreadsheet(true);
		SpreadSheetTag.ExcelIllegalValueException e = assertThrows(SpreadSheetTag.ExcelIllegalValueException.class,
				() -> service.addImage(info, image("png"), "gif", "1,1"));
		assertTrue(e.getMessage().contains("gif"));
	}
}
