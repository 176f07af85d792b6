package coldfusion.excel;

import static org.apache.poi.ss.usermodel.CellPropertyType.*;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellPropertyType;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PaneType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One workbook and the spreadsheet work done on it. Rows, columns and sheet numbers that callers
 * give are 1-based where a method does not say otherwise; -1 for a row or column means "not given".
 * Static members that take an ExcelInfo act on its current sheet.
 */
public class Excel {
	/** Datatype names; a datatype code is the index of its name. */
	private static final List<String> DATATYPES = List.of("STRING", "NUMERIC", "DATE", "BOOLEAN");
	private static final int NUMERIC = 1, DATE = 2, BOOLEAN = 3;
	private static final Map<String, CellPropertyType> BORDERS = Map.of("topborder", BORDER_TOP, "bottomborder", BORDER_BOTTOM,
			"leftborder", BORDER_LEFT, "rightborder", BORDER_RIGHT);

	private Workbook workbook;

	public Excel() {
	}

	/** Opens an .xls or .xlsx workbook. */
	public Excel(InputStream in) {
		try {
			workbook = WorkbookFactory.create(in);
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	public Excel(String type) {
		this(null, type);
	}

	/** A new workbook of the "XSSF" (.xlsx) or "HSSF" (.xls) model with one sheet, "Sheet1" when no name is given. */
	public Excel(String sheetname, String type) {
		workbook = "XSSF".equalsIgnoreCase(type) ? new XSSFWorkbook() : new HSSFWorkbook();
		workbook.createSheet(sheetname == null || sheetname.isEmpty() ? "Sheet1" : sheetname);
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public int getSheetIndex(String sheetname) {
		return workbook.getSheetIndex(sheetname);
	}

	public ExcelInfo getExcelInfo() {
		return getExcelInfo(0);
	}

	/** @param sheet 0-based sheet index */
	public ExcelInfo getExcelInfo(int sheet) {
		if (sheet < 0 || sheet >= workbook.getNumberOfSheets()) {
			throw new IndexOutOfBoundsException("sheet " + sheet);
		}
		return new ExcelInfo(workbook, workbook.getSheetName(sheet));
	}

	// ---- reading

	/**
	 * The rows of a 0-based sheet: all of them when rows is empty, else the listed ones; the
	 * listed columns of each, else the whole row. A missing row inside the used range reads as
	 * an empty array.
	 *
	 * @param excludedRow 0-based row to leave out, -1 for none
	 */
	public ArrayList<String[]> readXLS(int sheet, String rows, String columns, int excludedRow) {
		Sheet s = workbook.getSheetAt(sheet);
		ArrayList<String[]> values = new ArrayList<>();
		Integer[] rowNumbers = rows.isEmpty() ? IntStream.rangeClosed(1, s.getLastRowNum() + 1).boxed().toArray(Integer[]::new)
				: doProcessList(rows);
		Integer[] columnNumbers = columns == null ? null : doProcessList(columns);
		for (int row : rowNumbers) {
			if (row - 1 == excludedRow || row - 1 > s.getLastRowNum()) {
				continue;
			}
			String[] rowValues = columns == null ? getValuesAt(sheet, row - 1) : getValuesAt(s, row - 1, columnNumbers);
			values.add(rowValues == null ? new String[0] : rowValues);
		}
		return values;
	}

	public ArrayList<String[]> readXLS(int sheet, String rows, int excludedRow) {
		return readXLS(sheet, rows, null, excludedRow);
	}

	public ArrayList<String[]> readXLS(int sheet, int excludedRow) {
		return readXLS(sheet, "", null, excludedRow);
	}

	/** The text of a 0-based row's 1-based columns; null for a row that isn't there. */
	public String[] getValuesAt(Sheet sheet, int row, Integer[] columns) {
		return values(sheet, row, Arrays.stream(columns).mapToInt(column -> column - 1).toArray());
	}

	/** The text of a 0-based row's columns from the 0-based start to the exclusive end. */
	public String[] getValuesAt(Sheet sheet, int row, int start, int end) {
		return values(sheet, row, IntStream.range(start, end).toArray());
	}

	/** The text of a whole row; sheet and row are 0-based. */
	public String[] getValuesAt(int sheet, int row) {
		Sheet s = workbook.getSheetAt(sheet);
		Row r = s.getRow(row);
		return r == null ? null : values(s, row, IntStream.range(0, Math.max(r.getLastCellNum(), 0)).toArray());
	}

	/** What each of the 0-based columns of a 0-based row shows, "" for a missing cell; null for a missing row. */
	private static String[] values(Sheet sheet, int row, int[] columns) {
		Row r = sheet.getRow(row);
		if (r == null) {
			return null;
		}
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		String[] values = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = formatter.formatCellValue(r.getCell(columns[i]), evaluator);
		}
		return values;
	}

	public String populateCSV(ArrayList<String[]> values) {
		StringBuilder csv = new StringBuilder();
		try (CSVPrinter printer = new CSVPrinter(csv, CSVFormat.DEFAULT)) {
			for (String[] row : values) {
				printer.printRecord((Object[]) row);
			}
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
		return csv.toString();
	}

	/** "1,3-5" gives 1, 3, 4, 5. */
	public static Integer[] doProcessList(String list) {
		List<Integer> numbers = new ArrayList<>();
		for (String part : list.split(",")) {
			int[] range = doProcessRange(part);
			for (int n = range[0]; n <= range[1]; n++) {
				numbers.add(n);
			}
		}
		return numbers.toArray(new Integer[0]);
	}

	/** "2-4" gives {2, 4}, "3" gives {3, 3}. */
	public static int[] doProcessRange(String range) {
		String[] ends = range.split("-");
		int start = Integer.parseInt(ends[0].trim());
		return new int[] { start, ends.length > 1 ? Integer.parseInt(ends[1].trim()) : start };
	}

	/** The width of the sheet's widest row. */
	public static int getColumnCount(Sheet sheet) {
		int count = 0;
		for (Row row : sheet) {
			count = Math.max(count, row.getLastCellNum());
		}
		return count;
	}

	// ---- writing

	public static void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize) {
		ArrayList<String[]> values = new ArrayList<>();
		try (CSVParser parser = CSVParser.parse(csv, CSVFormat.DEFAULT)) {
			for (CSVRecord record : parser) {
				values.add(record.values());
			}
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
		writeExcel(filename, values, sheetname, password, update, autosize);
	}

	/**
	 * Writes the rows as the sheet sheetname: added to the file (in place of a sheet of that name)
	 * when update is set and the file exists, else into a new workbook of the file name's model.
	 */
	public static void writeExcel(String filename, ArrayList<String[]> values, String sheetname, String password, boolean update, Object autosize) {
		writeExcel(filename, values, sheetname, password, update, autosize, Set.of());
	}

	private static void writeExcel(String filename, ArrayList<String[]> values, String sheetname, String password, boolean update,
			Object autosize, Set<Integer> ignoredColumns) {
		File file = VFSFileFactory.getFileObject(filename);
		Workbook book;
		int replaced = -1;
		if (update && file.exists()) {
			try (InputStream in = VFSFileFactory.getInputStream(filename)) {
				book = new Excel(in).workbook;
			} catch (IOException e) {
				throw new SpreadSheetTag.ExcelTagException(e);
			}
			replaced = book.getSheetIndex(sheetname);
			if (replaced != -1) {
				book.removeSheetAt(replaced);
			}
		} else {
			book = filename.toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
		}
		Sheet sheet = book.createSheet(sheetname);
		if (replaced != -1) {
			book.setSheetOrder(sheetname, replaced);
		}
		for (int i = 0; i < values.size(); i++) {
			for (int j = 0; j < values.get(i).length; j++) {
				setCell(sheet, i, j, values.get(i)[j], null);
			}
		}
		save(book, sheet, file, password, autosize, ignoredColumns);
	}

	/** Writes the spreadsheet object, its current sheet renamed to sheetname. */
	public static void writeExcel(String filename, ExcelInfo in, String sheetname, String password, boolean update, Object autosize) {
		in.getWorkbook().setSheetName(in.getExcelSheetNumber(), sheetname);
		in.sheetName = sheetname;
		writeExcel(filename, in, password, update, autosize);
	}

	/**
	 * Writes the spreadsheet object as it is; with update and an existing file, its current
	 * sheet's values go into that file instead.
	 */
	public static void writeExcel(String filename, ExcelInfo in, String password, boolean update, Object autosize) {
		File file = VFSFileFactory.getFileObject(filename);
		if (update && file.exists()) {
			Excel excel = new Excel();
			excel.workbook = in.getWorkbook();
			writeExcel(filename, excel.readXLS(in.getExcelSheetNumber(), -1), in.getExcelSheetName(), password, true, autosize,
					in.ignoreColumnsForAutoResize);
		} else {
			save(in.getWorkbook(), in.getSheet(), file, password, autosize, in.ignoreColumnsForAutoResize);
		}
	}

	private static void save(Workbook book, Sheet sheet, File file, String password, Object autosize, Set<Integer> ignoredColumns) {
		if (password != null && !password.isEmpty()) {
			for (Sheet s : book) {
				s.protectSheet(password);
			}
		}
		if (autosize != null && Cast._boolean(autosize)) {
			for (int column = 0; column < getColumnCount(sheet); column++) {
				if (!ignoredColumns.contains(column + 1)) {
					sheet.autoSizeColumn(column);
				}
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	public static byte[] readBinary(ExcelInfo info) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			info.getWorkbook().write(out);
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
		return out.toByteArray();
	}

	// ---- cells, rows and columns

	/**
	 * Writes a value to a 0-based cell: by its datatype code, or with none as NUMERIC when it
	 * parses as a number, else as STRING.
	 */
	private static void setCell(Sheet sheet, int row, int column, String value, Integer datatype) {
		Cell cell = CellUtil.getCell(CellUtil.getRow(row, sheet), column);
		cell.setBlank();
		if (value == null) {
			return;
		}
		int type = datatype != null ? datatype : CFPage.IsNumeric(value) ? NUMERIC : 0;
		if (type == NUMERIC) {
			cell.setCellValue(Double.parseDouble(value.trim()));
		} else if (type == DATE) {
			String date = value.trim();
			boolean withTime = date.length() > 10;
			cell.setCellValue(withTime ? LocalDateTime.parse(date.replace(' ', 'T')) : LocalDate.parse(date).atStartOfDay());
			short format = sheet.getWorkbook().createDataFormat().getFormat(withTime ? "yyyy-mm-dd hh:mm:ss" : "yyyy-mm-dd");
			CellUtil.setCellStyleProperty(cell, DATA_FORMAT, format);
		} else if (type == BOOLEAN) {
			cell.setCellValue(Cast._boolean(value));
		} else {
			cell.setCellValue(value);
		}
	}

	private static Integer datatype(Integer[] datatypes, int index) {
		return datatypes == null || index >= datatypes.length ? null : datatypes[index];
	}

	/**
	 * Parses "TYPE:places;TYPE:places" (a bare TYPE covers every place) into count datatype
	 * codes, null where none is given; null for no expression.
	 */
	public static Integer[] getParsedDatatypes(String expression, int count) {
		if (expression == null || expression.trim().isEmpty()) {
			return null;
		}
		Integer[] datatypes = new Integer[count];
		for (String part : expression.split(";")) {
			String[] typeAndPlaces = part.split(":", 2);
			int code = DATATYPES.indexOf(typeAndPlaces[0].trim().toUpperCase());
			if (code == -1) {
				throw new SpreadSheetTag.ExcelIllegalValueException(typeAndPlaces[0].trim(), "datatype");
			}
			if (typeAndPlaces.length == 1) {
				Arrays.fill(datatypes, code);
			} else {
				for (int place : doProcessList(typeAndPlaces[1])) {
					if (place >= 1 && place <= count) {
						datatypes[place - 1] = code;
					}
				}
			}
		}
		return datatypes;
	}

	/** The 0-based index of the current sheet's last row, -1 for a sheet without rows. */
	public static int getLastRowIndex(ExcelInfo info) {
		Sheet sheet = info.getSheet();
		return sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
	}

	/** Adds a row from a comma-separated data list. */
	public static void addRow(ExcelInfo info, String data, int row, int column, boolean insert, String datatype) {
		String[] values = data.split(",", -1);
		addRow(info, values, row, column, insert, getParsedDatatypes(datatype, values.length));
	}

	/** Writes the values into a row (after the last one when row is -1), first shifting the rows from it down when inserting. */
	public static void addRow(ExcelInfo info, String[] values, int row, int column, boolean insert, Integer[] datatypes) {
		Sheet sheet = info.getSheet();
		int r = row == -1 ? getLastRowIndex(info) + 1 : row - 1;
		int c = column == -1 ? 0 : column - 1;
		if (insert && r <= sheet.getLastRowNum()) {
			sheet.shiftRows(r, sheet.getLastRowNum(), 1);
		}
		for (int i = 0; i < values.length; i++) {
			setCell(sheet, r, c + i, values[i], datatype(datatypes, i));
		}
	}

	/** Adds the query's rows, its column names first when insertColumnHeader is set; datatypes[i] types its i-th row. */
	public static void addRows(ExcelInfo info, QueryTable query, int startRow, int startColumn, boolean insert, String[] datatypes,
			boolean insertColumnHeader) {
		String[] columns = query.getColumnList();
		int row = startRow == -1 ? getLastRowIndex(info) + 2 : startRow;
		if (insertColumnHeader) {
			addRow(info, columns, row++, startColumn, insert, getParsedDatatypes("STRING", columns.length));
		}
		for (int i = 0; i < query.getRowCount(); i++) {
			String[] values = new String[columns.length];
			for (int j = 0; j < columns.length; j++) {
				Object value = query.getRow(i).getColumn(j);
				values[j] = value == null ? "" : Cast._String(value);
			}
			String datatype = datatypes == null || i >= datatypes.length ? null : datatypes[i];
			addRow(info, values, row++, startColumn, insert, getParsedDatatypes(datatype, columns.length));
		}
	}

	/** Adds one row from a flat array; datatypes[j] types its cell j. */
	public static void addRows(ExcelInfo info, String[] values, int startRow, int startColumn, boolean insert, String[] datatypes) {
		Integer[] types = new Integer[values.length];
		for (int j = 0; datatypes != null && j < values.length; j++) {
			types[j] = datatype(getParsedDatatypes(datatypes[j], 1), 0);
		}
		addRow(info, values, startRow, startColumn, insert, types);
	}

	/** Adds a column from a comma-separated data list (after the last column when startColumn is -1), first shifting the columns from it right when inserting. */
	public static void addColumn(ExcelInfo info, String data, int startRow, int startColumn, boolean insert, String datatype) {
		Sheet sheet = info.getSheet();
		String[] values = data.split(",", -1);
		Integer[] datatypes = getParsedDatatypes(datatype, values.length);
		int lastColumn = getColumnCount(sheet) - 1;
		int r = startRow == -1 ? 0 : startRow - 1;
		int c = startColumn == -1 ? lastColumn + 1 : startColumn - 1;
		if (insert && c <= lastColumn) {
			sheet.shiftColumns(c, lastColumn, 1);
		}
		for (int i = 0; i < values.length; i++) {
			setCell(sheet, r + i, c, values[i], datatype(datatypes, i));
		}
	}

	public static void addColumn(ExcelInfo info, String data, String datatype) {
		addColumn(info, data, -1, -1, false, datatype);
	}

	/** Clears the row's cells; the rows below stay where they are. */
	public void deleteRow(ExcelInfo info, int row) {
		Row r = info.getSheet().getRow(row - 1);
		if (r != null) {
			info.getSheet().removeRow(r);
		}
	}

	public void deleteRows(ExcelInfo info, String rows) {
		for (int row : doProcessList(rows)) {
			deleteRow(info, row);
		}
	}

	/** Clears the column's cells; the columns to its right stay where they are. */
	public void deleteColumn(ExcelInfo info, int column) {
		for (Row row : info.getSheet()) {
			Cell cell = row.getCell(column - 1);
			if (cell != null) {
				row.removeCell(cell);
			}
		}
	}

	public void deleteColumns(ExcelInfo info, String columns) {
		for (int column : doProcessList(columns)) {
			deleteColumn(info, column);
		}
	}

	/** Shifts rows start to end by rows: down when positive, up when negative. */
	public static void shiftRows(ExcelInfo info, int start, int end, int rows) {
		info.getSheet().shiftRows(start - 1, end - 1, rows);
	}

	public static void shiftRows(ExcelInfo info, int start, int rows) {
		shiftRows(info, start, start, rows);
	}

	/** Shifts columns start to end by columns: right when positive, left when negative. */
	public static void shiftColumns(ExcelInfo info, int start, int end, int columns) {
		info.getSheet().shiftColumns(start - 1, end - 1, columns);
	}

	public static void shiftColumns(ExcelInfo info, int start, int columns) {
		shiftColumns(info, start, start, columns);
	}

	public static void setCellValue(ExcelInfo info, String value, int row, int column, String datatype) {
		setCell(info.getSheet(), row - 1, column - 1, value, datatype(getParsedDatatypes(datatype, 1), 0));
	}

	/** What the cell shows, a formula's computed value; "" for a missing cell. */
	public static String getCellValue(ExcelInfo info, int row, int column) {
		String[] values = values(info.getSheet(), row - 1, new int[] { column - 1 });
		return values == null ? "" : values[0];
	}

	public void setCellFormula(ExcelInfo info, String formula, int row, int column) {
		CellUtil.getCell(CellUtil.getRow(row - 1, info.getSheet()), column - 1).setCellFormula(formula);
	}

	/** The cell's formula text, "" for a cell without a formula. */
	public String getCellFormula(ExcelInfo info, int row, int column) {
		Row r = info.getSheet().getRow(row - 1);
		Cell cell = r == null ? null : r.getCell(column - 1);
		return cell == null || cell.getCellType() != CellType.FORMULA ? "" : cell.getCellFormula();
	}

	/** Every formula of the current sheet: formula, row, column. */
	public ArrayList<Struct> getCellFormula(ExcelInfo info) {
		ArrayList<Struct> formulas = new ArrayList<>();
		for (Row row : info.getSheet()) {
			for (Cell cell : row) {
				if (cell.getCellType() == CellType.FORMULA) {
					Struct formula = address(cell.getAddress());
					formula.put("formula", cell.getCellFormula());
					formulas.add(formula);
				}
			}
		}
		return formulas;
	}

	/** A struct holding the 1-based row and column of a cell. */
	private static Struct address(CellAddress address) {
		Struct struct = new Struct();
		struct.put("row", address.getRow() + 1);
		struct.put("column", address.getColumn() + 1);
		return struct;
	}

	private static Drawing<?> drawing(Sheet sheet) {
		Drawing<?> drawing = sheet.getDrawingPatriarch();
		return drawing != null ? drawing : sheet.createDrawingPatriarch();
	}

	/** Sets the cell's comment from the struct's comment (text) and author. */
	public void setCellComment(ExcelInfo info, Struct comment, int row, int column) {
		Sheet sheet = info.getSheet();
		Cell cell = CellUtil.getCell(CellUtil.getRow(row - 1, sheet), column - 1);
		cell.removeCellComment();
		CreationHelper helper = sheet.getWorkbook().getCreationHelper();
		ClientAnchor anchor = helper.createClientAnchor();
		anchor.setCol1(column - 1);
		anchor.setRow1(row - 1);
		anchor.setCol2(column + 2);
		anchor.setRow2(row + 2);
		Comment cellComment = drawing(sheet).createCellComment(anchor);
		cellComment.setString(helper.createRichTextString(Objects.toString(comment.get("comment"), "")));
		cellComment.setAuthor(Objects.toString(comment.get("author"), ""));
		cell.setCellComment(cellComment);
	}

	/** The cell's comment: comment, author, row, column; empty when it has none. */
	public static Struct getCellComment(ExcelInfo info, int row, int column) {
		Comment comment = info.getSheet().getCellComment(new CellAddress(row - 1, column - 1));
		return comment == null ? new Struct() : commentStruct(comment);
	}

	/** Every comment of the current sheet, in the order of their cells. */
	public static ArrayList<Struct> getCellComment(ExcelInfo info) {
		ArrayList<Struct> comments = new ArrayList<>();
		for (Comment comment : new TreeMap<>(info.getSheet().getCellComments()).values()) {
			comments.add(commentStruct(comment));
		}
		return comments;
	}

	private static Struct commentStruct(Comment comment) {
		Struct struct = address(comment.getAddress());
		struct.put("comment", comment.getString().getString());
		struct.put("author", comment.getAuthor());
		return struct;
	}

	// ---- sheets

	public static void createSheet(ExcelInfo info) {
		createSheet(info, "Sheet" + (info.getWorkbook().getNumberOfSheets() + 1));
	}

	public static void createSheet(ExcelInfo info, String sheetname) {
		if (info.getWorkbook().getSheetIndex(sheetname) != -1) {
			throw new SpreadSheetTag.ExcelIllegalValueException(sheetname, "sheetname");
		}
		info.getWorkbook().createSheet(sheetname);
	}

	/** Makes the 1-based sheet the current one. */
	public static void setActiveSheet(ExcelInfo info, int sheetNumber) {
		Workbook book = info.getWorkbook();
		if (sheetNumber < 1 || sheetNumber > book.getNumberOfSheets()) {
			throw new SpreadSheetTag.ExcelInvalidSheetException(sheetNumber);
		}
		info.sheetName = book.getSheetName(sheetNumber - 1);
		book.setActiveSheet(sheetNumber - 1);
	}

	public static void setActiveSheet(ExcelInfo info, String sheetname) {
		setActiveSheet(info, sheetIndex(info, sheetname) + 1);
	}

	private static int sheetIndex(ExcelInfo info, String sheetname) {
		int index = info.getWorkbook().getSheetIndex(sheetname);
		if (index == -1) {
			throw new SpreadSheetTag.ExcelInvalidSheetNameException(sheetname);
		}
		return index;
	}

	/** Removes the sheet; when it was the current one, the first sheet becomes current. */
	public static void removeSheet(ExcelInfo info, String sheetname) {
		Workbook book = info.getWorkbook();
		book.removeSheetAt(sheetIndex(info, sheetname));
		if (info.getExcelSheetNumber() == -1 && book.getNumberOfSheets() > 0) {
			info.sheetName = book.getSheetName(0);
		}
	}

	// ---- formats

	public static void formatCell(ExcelInfo info, Struct format, int row, int column) {
		formatCellRange(info, format, row, column, row, column);
	}

	/** Formats the cells of the range, keeping what else their styles hold. */
	public static void formatCellRange(ExcelInfo info, Struct format, int startRow, int startColumn, int endRow, int endColumn) {
		Sheet sheet = info.getSheet();
		Workbook book = sheet.getWorkbook();
		Map<CellPropertyType, Object> properties = new EnumMap<>(CellPropertyType.class);
		for (Map.Entry<String, Object> entry : format.entrySet()) {
			String key = entry.getKey().toLowerCase();
			String value = String.valueOf(entry.getValue()).trim();
			if (BORDERS.containsKey(key)) {
				properties.put(BORDERS.get(key), BorderStyle.valueOf(value.toUpperCase()));
			} else if (key.equals("alignment")) {
				properties.put(ALIGNMENT, HorizontalAlignment.valueOf(value.toUpperCase()));
			} else if (key.equals("verticalalignment")) {
				properties.put(VERTICAL_ALIGNMENT, VerticalAlignment.valueOf(value.toUpperCase()));
			} else if (key.equals("dataformat")) {
				properties.put(DATA_FORMAT, book.createDataFormat().getFormat(value));
			} else if (key.equals("textwrap")) {
				properties.put(WRAP_TEXT, Cast._boolean(value));
			} else if (key.equals("rotation")) {
				properties.put(ROTATION, (short) Cast._int(value, false));
			} else if (key.equals("indent")) {
				properties.put(INDENTION, (short) Cast._int(value, false));
			} else if (key.equals("fgcolor")) {
				properties.put(FILL_FOREGROUND_COLOR, color(value));
				properties.put(FILL_PATTERN, FillPatternType.SOLID_FOREGROUND);
			}
		}
		boolean fontFormat = format.keySet().stream()
				.anyMatch(key -> List.of("bold", "italic", "underline", "strikeout", "font", "fontsize", "color").contains(key.toLowerCase()));
		for (int r = startRow - 1; r < endRow; r++) {
			for (int c = startColumn - 1; c < endColumn; c++) {
				Cell cell = CellUtil.getCell(CellUtil.getRow(r, sheet), c);
				if (fontFormat) {
					properties.put(FONT, font(book, book.getFontAt(cell.getCellStyle().getFontIndex()), format).getIndex());
				}
				CellUtil.setCellStylePropertiesEnum(cell, properties);
			}
		}
	}

	private static short color(String name) {
		return IndexedColors.valueOf(name.toUpperCase()).getIndex();
	}

	private static boolean flag(Struct format, String key, boolean current) {
		return format.containsKey(key) ? Cast._boolean(format.get(key)) : current;
	}

	/** The workbook's font that is the base font changed by the format's font keys; made when there is none. */
	private static Font font(Workbook book, Font base, Struct format) {
		boolean bold = flag(format, "bold", base.getBold());
		boolean italic = flag(format, "italic", base.getItalic());
		boolean strikeout = flag(format, "strikeout", base.getStrikeout());
		byte underline = format.containsKey("underline") ? (Cast._boolean(format.get("underline")) ? Font.U_SINGLE : Font.U_NONE)
				: base.getUnderline();
		String name = format.containsKey("font") ? String.valueOf(format.get("font")) : base.getFontName();
		short height = format.containsKey("fontsize") ? (short) (Cast._int(format.get("fontsize"), false) * 20) : base.getFontHeight();
		short color = format.containsKey("color") ? color(String.valueOf(format.get("color"))) : base.getColor();
		Font font = book.findFont(bold, color, height, name, italic, strikeout, base.getTypeOffset(), underline);
		if (font == null) {
			font = book.createFont();
			font.setBold(bold);
			font.setItalic(italic);
			font.setStrikeout(strikeout);
			font.setUnderline(underline);
			font.setFontName(name);
			font.setFontHeight(height);
			font.setColor(color);
			font.setTypeOffset(base.getTypeOffset());
		}
		return font;
	}

	/** Formats the row's cells up to the sheet's used range. */
	public static void formatRow(ExcelInfo info, Struct format, int row) {
		formatCellRange(info, format, row, 1, row, getColumnCount(info.getSheet()));
	}

	public static void formatRows(ExcelInfo info, Struct format, String rows) {
		for (int row : doProcessList(rows)) {
			formatRow(info, format, row);
		}
	}

	/** Formats the column's cells up to the sheet's used range. */
	public static void formatColumn(ExcelInfo info, Struct format, int column) {
		formatCellRange(info, format, 1, column, info.getSheet().getLastRowNum() + 1, column);
	}

	public static void formatColumns(ExcelInfo info, Struct format, String columns) {
		for (int column : doProcessList(columns)) {
			formatColumn(info, format, column);
		}
	}

	// ---- document properties

	/**
	 * The document properties: author, title, subject, keywords, category, comments, lastauthor,
	 * creationdate, lastsaved, sheets, sheetnames and spreadsheettype.
	 */
	public static Struct info(ExcelInfo info) {
		Workbook book = info.getWorkbook();
		Object[] values;
		if (book instanceof HSSFWorkbook) {
			SummaryInformation summary = summary((HSSFWorkbook) book);
			values = new Object[] { summary.getAuthor(), summary.getTitle(), summary.getSubject(), summary.getKeywords(),
					((HSSFWorkbook) book).getDocumentSummaryInformation().getCategory(), summary.getComments(), summary.getLastAuthor(),
					summary.getCreateDateTime(), summary.getLastSaveDateTime(), "xls" };
		} else {
			POIXMLProperties.CoreProperties core = ((XSSFWorkbook) book).getProperties().getCoreProperties();
			values = new Object[] { core.getCreator(), core.getTitle(), core.getSubject(), core.getKeywords(), core.getCategory(),
					core.getDescription(), core.getLastModifiedByUser(), core.getCreated(), core.getModified(), "xlsx" };
		}
		String[] keys = { "author", "title", "subject", "keywords", "category", "comments", "lastauthor", "creationdate", "lastsaved",
				"spreadsheettype" };
		Struct struct = new Struct();
		for (int i = 0; i < keys.length; i++) {
			struct.put(keys[i], values[i] == null ? "" : values[i]);
		}
		List<String> names = new ArrayList<>();
		book.forEach(sheet -> names.add(sheet.getSheetName()));
		struct.put("sheets", book.getNumberOfSheets());
		struct.put("sheetnames", String.join(",", names));
		return struct;
	}

	private static SummaryInformation summary(HSSFWorkbook book) {
		if (book.getSummaryInformation() == null || book.getDocumentSummaryInformation() == null) {
			book.createInformationProperties();
		}
		return book.getSummaryInformation();
	}

	/** Sets the properties author, title, subject, keywords, category, comments and lastauthor that the struct holds. */
	public static void addInfo(ExcelInfo info, Struct properties) {
		Workbook book = info.getWorkbook();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			String key = entry.getKey().toLowerCase();
			String value = Objects.toString(entry.getValue(), "");
			if (book instanceof HSSFWorkbook) {
				SummaryInformation summary = summary((HSSFWorkbook) book);
				DocumentSummaryInformation document = ((HSSFWorkbook) book).getDocumentSummaryInformation();
				switch (key) {
				case "author": summary.setAuthor(value); break;
				case "title": summary.setTitle(value); break;
				case "subject": summary.setSubject(value); break;
				case "keywords": summary.setKeywords(value); break;
				case "category": document.setCategory(value); break;
				case "comments": summary.setComments(value); break;
				case "lastauthor": summary.setLastAuthor(value); break;
				}
			} else {
				POIXMLProperties.CoreProperties core = ((XSSFWorkbook) book).getProperties().getCoreProperties();
				switch (key) {
				case "author": core.setCreator(value); break;
				case "title": core.setTitle(value); break;
				case "subject": core.setSubjectProperty(value); break;
				case "keywords": core.setKeywords(value); break;
				case "category": core.setCategory(value); break;
				case "comments": core.setDescription(value); break;
				case "lastauthor": core.setLastModifiedByUser(value); break;
				}
			}
		}
	}

	// ---- layout

	public void mergeCells(ExcelInfo info, int startRow, int endRow, int startColumn, int endColumn) {
		info.getSheet().addMergedRegion(new CellRangeAddress(startRow - 1, endRow - 1, startColumn - 1, endColumn - 1));
	}

	/** @param height in points */
	public static void setRowHeight(ExcelInfo info, int row, int height) {
		CellUtil.getRow(row - 1, info.getSheet()).setHeightInPoints(height);
	}

	/** @param width in characters */
	public static void setColumnWidth(ExcelInfo info, int column, int width) {
		info.getSheet().setColumnWidth(column - 1, width * 256);
	}

	public static void setHeader(ExcelInfo info, String left, String center, String right) {
		setParts(info.getSheet().getHeader(), left, center, right);
	}

	public static void setFooter(ExcelInfo info, String left, String center, String right) {
		setParts(info.getSheet().getFooter(), left, center, right);
	}

	private static void setParts(HeaderFooter headerFooter, String left, String center, String right) {
		if (left != null) {
			headerFooter.setLeft(left);
		}
		if (center != null) {
			headerFooter.setCenter(center);
		}
		if (right != null) {
			headerFooter.setRight(right);
		}
	}

	/**
	 * Freezes freezeColumn columns and freezeRow rows; column and row are the first ones shown
	 * in the lower right pane, -1 for the first after the frozen ones.
	 */
	public static void addFreezePane(ExcelInfo info, int freezeColumn, int freezeRow, int column, int row) {
		info.getSheet().createFreezePane(freezeColumn, freezeRow, column == -1 ? freezeColumn : column - 1, row == -1 ? freezeRow : row - 1);
	}

	/**
	 * Splits the sheet at the horizontal and vertical positions (in 1/20 of a point); splitColumn
	 * and splitRow are the first ones shown in the lower right pane, position the active pane.
	 */
	public static void addSplitPane(ExcelInfo info, int col, int row, int splitColumn, int splitRow, String position) {
		info.getSheet().createSplitPane(col, row, splitColumn - 1, splitRow - 1, PaneType.valueOf(position.toUpperCase()));
	}

	/** Sets a page break below each listed row. */
	public static void applyRowbreaks(String rowbreaks, Sheet sheet) {
		applyBreaks(rowbreaks, sheet::setRowBreak);
	}

	/** Sets a page break right of each listed column. */
	public static void applyColumnbreaks(String columnbreaks, Sheet sheet) {
		applyBreaks(columnbreaks, sheet::setColumnBreak);
	}

	private static void applyBreaks(String list, IntConsumer setBreak) {
		if (list != null && !list.trim().isEmpty()) {
			for (int number : doProcessList(list)) {
				setBreak.accept(number - 1);
			}
		}
	}

	/** @param range such as "A1:C10" */
	public static void applyAutofilter(String range, Sheet sheet) {
		sheet.setAutoFilter(CellRangeAddress.valueOf(range));
	}

	// ---- images

	/** Adds a png or jpg file's image. */
	public static void addImage(ExcelInfo info, String imagePath, String anchor) {
		try {
			byte[] image = Files.readAllBytes(VFSFileFactory.getFileObject(imagePath).toPath());
			addImage(info, image, imagePath.substring(imagePath.lastIndexOf('.') + 1), anchor);
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	/**
	 * Adds a png or jpeg image, anchored at "startRow,startColumn,endRow,endColumn", or at
	 * "startRow,startColumn" in its own size.
	 */
	public static void addImage(ExcelInfo info, byte[] imageData, String imageType, String anchor) {
		String type = imageType.toLowerCase();
		int pictureType = type.equals("png") ? Workbook.PICTURE_TYPE_PNG
				: type.equals("jpg") || type.equals("jpeg") ? Workbook.PICTURE_TYPE_JPEG : -1;
		if (pictureType == -1) {
			throw new SpreadSheetTag.ExcelIllegalValueException(imageType, "imagetype");
		}
		Sheet sheet = info.getSheet();
		int picture = sheet.getWorkbook().addPicture(imageData, pictureType);
		Integer[] corners = doProcessList(anchor);
		ClientAnchor clientAnchor = sheet.getWorkbook().getCreationHelper().createClientAnchor();
		clientAnchor.setRow1(corners[0] - 1);
		clientAnchor.setCol1(corners[1] - 1);
		if (corners.length == 4) {
			clientAnchor.setRow2(corners[2]);
			clientAnchor.setCol2(corners[3]);
			drawing(sheet).createPicture(clientAnchor, picture);
		} else {
			drawing(sheet).createPicture(clientAnchor, picture).resize();
		}
	}
}
