package coldfusion.excel;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.ExcelService;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.PageContext;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;

public class ExcelServiceImpl implements ExcelService {
	/**
	 * @param xlsxfile
	 *            :File object pointing to an xlsx file
	 * @return : Properties of the spreadsheet and content
	 */
	public Map<String, String> readXLSX(File xlsxfile) {
		XSSFExcelExtractor extractor;
		String content = "";
		String author = "";
		String title = "";
		String subject = "";
		String keywords = "";
		Map<String, String> metadata = new HashMap<>();

		// The map is filled only after every property is read. A failure therefore leaves it
		// empty, never partial, and the failure is only logged.
		try {

			extractor = new XSSFExcelExtractor(OPCPackage.open(new FileInputStream(xlsxfile)));

			content = extractor.getText();
			author = extractor.getCoreProperties().getCreator();
			title = extractor.getCoreProperties().getTitle();
			subject = extractor.getCoreProperties().getSubject();
			keywords = extractor.getCoreProperties().getKeywords();

			metadata.put("Subject", (subject != null) ? subject : "");
			metadata.put("Keywords", (keywords != null) ? keywords : "");
			metadata.put("content", content);
			metadata.put("author", (author != null) ? author : "");
			metadata.put("mime", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			metadata.put("title", (title != null) ? title : "");

		} catch (Exception e) {
			CFLogs.SERVER_LOG.warn(RB.getString(new Object(), "Search.LucenePDFDocumentWarn", xlsxfile.getAbsolutePath(), e.getMessage()));
		}
		return metadata;
	}
	/**
	 * @param xlsfile
	 *            :File object pointing to an xls file
	 * @return : Properties of the spreadsheet and content
	 */
	public Map<String, String> readXLS(File xlsfile) {
		ExcelExtractor extractor;
		String content = "";
		String author = "";
		String title = "";
		String subject = "";
		String keywords = "";
		Map<String, String> metadata = new HashMap<>();
		// The outer catch covers Errors as well. In every case the map is either complete or
		// empty.
		try {
			InputStream inp;
			try {
				inp = new FileInputStream(xlsfile);
				extractor = new ExcelExtractor(new POIFSFileSystem(inp));
				content = extractor.getText();
				author = extractor.getSummaryInformation().getAuthor();
				title = extractor.getSummaryInformation().getTitle();
				subject = extractor.getSummaryInformation().getSubject();
				keywords = extractor.getSummaryInformation().getKeywords();
				metadata.put("Subject", (subject != null) ? subject : "");
				metadata.put("Keywords", (keywords != null) ? keywords : "");
				metadata.put("content", content);
				metadata.put("author", (author != null) ? author : "");
				metadata.put("mime", "application/vnd.ms-excel");
				metadata.put("title", (title != null) ? title : "");
				return metadata;
			} catch (Exception e) {
				CFLogs.SERVER_LOG.warn(RB.getString(new Object(), "Search.LucenePDFDocumentWarn", xlsfile.getAbsolutePath(), e.getMessage()));
				return metadata;
			}
		} catch (Throwable e) {
			return metadata;
		}
	}

	/**
	 * @param pageContext
	 * @param filename
	 * @param sheetname
	 * @param name
	 * @param format
	 * @param query
	 * @param update
	 * @param password
	 * @param autosize
	 * @param overWrite
	 * @param sheet
	 */
	public void write(PageContext pageContext, String filename, String sheetname, String name, String format, String query,
			boolean update, String password, Object autosize, boolean overWrite, int sheet) {
		if (filename != null) {
			File destFile = VFSFileFactory.getFileObject(filename);
			// When filename is null, this block is skipped and the missing-filename check below
			// reports it.
			if (!isOverWrite(update, overWrite) && destFile.exists()) { // throw
																		// only
																		// when
																		// neither
																		// update
																		// nor
																		// overwrite
																		// is
																		// set.
				throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
			}
		}
		// A default sheet name is set before filename is checked. It is set when no name is given,
		// or when a format is given. Sheet index 0 gives "Sheet1".
		if (sheetname == null && (name == null || (format != null))) {
			sheetname = "Sheet" + (sheet + 1);
		}
		if (filename == null) {
			throw new SpreadSheetTag.ExcelMissingAttributeException("write", "filename");
		}
		if (name == null && query == null) {
			throw new SpreadSheetTag.ExcelMissingAttributeException("write", "name");
		}
		// If both name and query are given, name wins and query is ignored.
		if (name != null) {
			Object o = pageContext.findAttribute(name);
			if (o == null) {
				throw new SpreadSheetTag.ExcelInvalidVariableException(name);
			}
			if (o instanceof ExcelInfo) {
				writeToExcel((ExcelInfo) o, update, filename, sheetname, password, autosize);
			} else if ((o instanceof String) && "csv".equalsIgnoreCase(format)) {
				writeCSVToExcel(filename, (String) o, sheetname, password, update, autosize);

			} else {
				throw new SpreadSheetTag.ExcelIllegalValueException(name, "name");
			}
		} else if (query != null) {
			Object o = pageContext.findAttribute(query);
			if (o instanceof QueryTable) {
				writeToExcel((QueryTable) o, update, filename, sheetname, password, autosize, sheet);
			} else {
				throw new SpreadSheetTag.ExcelIllegalValueException(query, "query");
			}
		}
	}

	public boolean isOverWrite(boolean update, boolean overWrite) {
		return update || overWrite;
	}

	/**
	 * <pre>
	 * Writes CSV content into an Excel spreadsheet.
	 * </pre>
	 * 
	 * @param filename
	 *            name of the spreadsheet file to write.
	 * @param csv
	 *            CSV content to write.
	 * @param sheetname
	 *            name of the sheet
	 * @param password
	 * @param update
	 * @param autosize
	 */
	public void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize) {

		Excel.writeCSVToExcel(filename, csv, sheetname, password, update, autosize);
	}

	/**
	 * <pre>
	 * This method writes the record set into a spreadsheet.
	 * The contents of a record set is copied into an Excel spreadsheet. If no sheetname is 
	 * specified, the sheetname is "Sheet" followed by sheet + 1.
	 * @param q
	 *            QueryTable
	 * @param filename
	 *            name of the xls spreadsheet which has the content in it.
	 * @param sheetname
	 *            name of the sheet
	 * </pre>
	 */
	public void writeToExcel(QueryTable q, boolean update, String filename, String sheetname, String password, Object autosize, int sheet) {

		// The first entry holds the column names, and every following entry is one row with nulls
		// turned into "". Column positions follow getColumnList order.
		ArrayList<String[]> values = new ArrayList<String[]>();

		String[] cols = q.getColumnList();

		values.add(cols);

		// Copies from the table's current row onward, advancing the cursor, and closes the table
		// afterwards.
		while (!q.isLast()) {
			Row r = q.getRow(q.getCurrentRow());

			String s[] = new String[cols.length];

			for (int j = 0; j < cols.length; j++) {
				Object colValue = r.getColumn(j);
				s[j] = ((colValue == null) ? "" : colValue.toString());
			}
			values.add(s);
			q.next();
		}

		q.close();
		if (sheetname != null) {
			Excel.writeExcel(filename, values, sheetname, password, update, autosize);
		} else {
			// Sheet index 2 gives "Sheet3".
			sheetname = "Sheet" + (sheet + 1);
			Excel.writeExcel(filename, values, sheetname, password, update, autosize);
		}
	}

	/**
	 * 
	 * @param in
	 * @param update
	 * @param filename
	 * @param sheetname
	 * @param password
	 * @param autosize
	 */
	public void writeToExcel(ExcelInfo in, boolean update, String filename, String sheetname, String password, Object autosize) {
		if (sheetname != null) {
			Excel.writeExcel(filename, in, sheetname, password, update, autosize);
		} else {
			Excel.writeExcel(filename, in, password, update, autosize);
		}

	}

	/**
	 * 
	 * <pre>
	 * Reads the contents of the Excel spreadsheet. 
	 * If user specifies the query attribute, then 
	 * returns a record set containing the Excel sheet rows and columns.
	 * With a format, the data is returned as CSV or HTML; otherwise
	 * the spreadsheet object is stored in the variable.
	 * </pre>
	 * 
	 * @param pageContext
	 *            page context
	 * @param query
	 *            record set containing the values in the Excel sheet.
	 * @param format
	 * @param name
	 * @param src
	 *            name of the xls spreadsheet which has the content in it.
	 * @param headerrow
	 * @param columnnames
	 * @param columns
	 * @param sheet
	 *            sheet of interest.
	 * @param maxcolcount
	 * @param excludeHeaderRow
	 * @param rows
	 * @param sheetname
	 *            name of the sheet of interest.
	 * @param sheetNoProvided
	 */
	public void read(PageContext pageContext, String query, String format, String name, String src, int headerrow, String columnnames,
			String columns, int sheet, int maxcolcount, boolean excludeHeaderRow, String rows, String sheetname, boolean sheetNoProvided) {
		// Precedence is query, then format with name, then name alone. A format without a name and
		// without a query falls through to the missing-attribute error.
		if (query != null) {
			readExcelToQuery(pageContext, src, headerrow, columnnames, columns, sheet, maxcolcount, excludeHeaderRow, rows, sheetname,
					query);
		} else if (format != null && name != null) {
			if (format.equalsIgnoreCase("csv")) {
				readExcelToCSV(pageContext, src, headerrow, columnnames, columns, sheet, maxcolcount, excludeHeaderRow, rows, sheetname,
						name);
			} else if (format.equalsIgnoreCase("html")) {
				readExcelToHTML(pageContext, src, headerrow, columnnames, columns, sheet, maxcolcount, excludeHeaderRow, rows, sheetname,
						name);
			} else {
				throw new SpreadSheetTag.ExcelIllegalValueException(format, "format");
			}
		} else if (format == null && name != null) {
			saveToVar(pageContext, src, sheetname, sheet, name, sheetNoProvided);
		} else {
			throw new SpreadSheetTag.ExcelMissingAttributeException("read", "query/name");
		}
	}

	/**
	 *<pre>
	 * Makes the Excel Object available in the variable for further operations on the Excel sheet. 
	 * </pre>
	 * 
	 * @param pageContext
	 *            page context
	 * @param src
	 *            name of the xls spreadsheet which has the content in it.
	 * @param sheetname
	 *            name of the sheet of interest
	 * @param sheet
	 *            sheet of interest
	 * @param name
	 *            result var which has the Excel Object.
	 * @param sheetNoProvided
	 *            keep only the selected sheet in the workbook
	 */
	public void saveToVar(PageContext pageContext, String src, String sheetname, int sheet, String name, boolean sheetNoProvided) {
		InputStream inp = null;
		try {
			try {
				verifyFile(pageContext, src);
				inp = VFSFileFactory.getInputStream(src);
				Excel excel = new Excel(inp);

				// A sheet name overrides the sheet number. The number is validated by one trial
				// getExcelInfo call, and its error is reported 1-based.
				if (sheetname != null) {
					sheet = excel.getSheetIndex(sheetname);
					if (sheet == -1) {
						throw new SpreadSheetTag.ExcelInvalidSheetNameException2(sheetname);
					}
				} else {
					try {
						excel.getExcelInfo(sheet);
					} catch (IndexOutOfBoundsException ex) {
						throw new SpreadSheetTag.ExcelInvalidSheetNumberException(sheet + 1);
					}
				}

				ExcelInfo info = excel.getExcelInfo(sheet);
				Workbook book = info.getWorkbook();
				if (sheetNoProvided) {
					// Sheets are removed from the last index down because removeSheetAt shifts
					// every later sheet one place left; removing upward would skip the sheet after
					// each removal. Afterwards the kept sheet is the only one, at index 0.
					for (int x = book.getNumberOfSheets() - 1; x >= 0; x--) {
						if (sheet != x) {
							book.removeSheetAt(x);
						}
					}
					info.setSheetNoProvided(sheetNoProvided);
				}
				pageContext.setAttribute(name, info);
			} finally {
				if (inp != null) {
					inp.close();
				}
			}
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	/**
	 * <pre>
	 * to read the excel file
	 * @param excel
	 *            the opened spreadsheet.
	 * @param src
	 *            name of the xls spreadsheet which has the content in it.
	 * @param headerrow
	 * @param columnnames
	 * @param columns
	 *            columns to read.
	 * @param sheet
	 *            sheet of interest.
	 * @param excludeHeaderRow
	 * @param rows
	 *            rows to read.
	 * @param sheetname
	 *            name of the sheet of interest.
	 * @return the rows read
	 * </pre>
	 */
	public ArrayList<String[]> readExcel(Excel excel, String src, int headerrow, String columnnames, String columns, int sheet,
			boolean excludeHeaderRow, String rows, String sheetname) {
		ArrayList<String[]> values = null;
		if (sheetname != null) {
			sheet = excel.getSheetIndex(sheetname);
			if (sheet == -1) {
				throw new SpreadSheetTag.ExcelInvalidSheetNameException2(sheetname);
			}
		}
		if (excel != null) {
			if (rows != null) {
				if (columns != null) {
					/* has both rows & cols */
					if (excludeHeaderRow) {
						// headerrow is 1-based and is passed 0-based, so header row 1 becomes 0. A
						// value of -1 tells readXLS there is no header row to drop.
						values = excel.readXLS(sheet, rows, columns, headerrow - 1);
					} else {
						values = excel.readXLS(sheet, rows, columns, -1);
					}
				} else {
					/* Rows but no cols */
					if (excludeHeaderRow) {
						values = excel.readXLS(sheet, rows, headerrow - 1);
					} else {
						values = excel.readXLS(sheet, rows, -1);
					}
				}
			} else if (columns != null) {
				/* Cols but no Rows */
				if (excludeHeaderRow) {
					// An empty rows string is passed so the columns-only selection uses the same
					// overload as rows plus columns.
					values = excel.readXLS(sheet, "", columns, headerrow - 1);
				} else {
					values = excel.readXLS(sheet, "", columns, -1);
				}
			} else {
				if (excludeHeaderRow) {
					values = excel.readXLS(sheet, headerrow - 1);
				} else {
					values = excel.readXLS(sheet, -1);
				}
			}
		}
		return values;
	}

	public Class<?> getExcelClass() {
		return ExcelInfo.class;
	}

	/**
	 * <pre>
	 * Reads the spreadsheet and stores its data as an HTML string in the variable.
	 * @param pageContext
	 *            page context
	 * @param src
	 *            name of the xls spreadsheet which has the content in it.
	 * @param headerrow
	 * @param columnnames
	 * @param columns
	 * @param sheet
	 *            sheet of interest.
	 * @param maxcolcount
	 * @param excludeHeaderRow
	 * @param rows
	 * @param sheetname
	 *            name of the sheet of interest.
	 * @param name
	 *            variable that receives the HTML.
	 * </pre>
	 */
	public void readExcelToHTML(PageContext pageContext, String src, int headerrow, String columnnames, String columns, int sheet,
			int maxcolcount, boolean excludeHeaderRow, String rows, String sheetname, String name) {
		String htmlString = "";
		InputStream inp = null;
		try {
			try {
				verifyFile(pageContext, src);
				inp = VFSFileFactory.getInputStream(src);
				Excel excel = new Excel(inp);

				ArrayList<String[]> values = readExcel(excel, src, headerrow, columnnames, columns, sheet, excludeHeaderRow, rows, sheetname);
				if (sheetname != null) {
					sheet = excel.getSheetIndex(sheetname);
				}

				String[] header = new String[0];
				// A headerrow of -1 means no header row.
				if (headerrow != -1) {
					if (columns != null) {
						// A comma selects the list form of columns; otherwise columns is read as a
						// range.
						if (columns.contains(",")) {
							Integer[] cols = Excel.doProcessList(columns);

							Sheet selectedSheet = excel.getWorkbook().getSheetAt(sheet);
							header = excel.getValuesAt(selectedSheet, headerrow - 1, cols);
						} else {
							int[] cols = Excel.doProcessRange(columns);
							// If the range yields {2, 4}, startcol becomes 1 and endcol stays 4.
							int startcol = cols[0] - 1; // Column shift
							int endcol = cols[1];
							Sheet selectedSheet = excel.getWorkbook().getSheetAt(sheet);
							header = excel.getValuesAt(selectedSheet, headerrow - 1, startcol, endcol);
						}

					} else {
						header = excel.getValuesAt(sheet, headerrow - 1);
					}
				}
				if (values != null) {

					htmlString = populateTable(values, header);
				}

				pageContext.setAttribute(name, htmlString);
			} finally {
				if (inp != null) {
					inp.close();
				}
			}
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	/**
	 * <pre>
	 * Reads the spreadsheet and stores its data as a CSV string in the variable.
	 * @param pageContext
	 *            page context
	 * @param src
	 *            name of the xls spreadsheet which has the content in it.
	 * @param headerrow
	 * @param columnnames
	 * @param columns
	 * @param sheet
	 *            sheet of interest.
	 * @param maxcolcount
	 * @param excludeHeaderRow
	 * @param rows
	 * @param sheetname
	 *            name of the sheet of interest.
	 * @param name
	 *            variable that receives the CSV.
	 * </pre>
	 */
	public void readExcelToCSV(PageContext pageContext, String src, int headerrow, String columnnames, String columns, int sheet,
			int maxcolcount, boolean excludeHeaderRow, String rows, String sheetname, String name) {
		String csvString = "";

		InputStream inp = null;
		try {
			try {

				verifyFile(pageContext, src);
				inp = VFSFileFactory.getInputStream(src);
				Excel excel = new Excel(inp);

				ArrayList<String[]> values = readExcel(excel, src, headerrow, columnnames, columns, sheet, excludeHeaderRow, rows, sheetname);

				if (values != null) {
					csvString = excel.populateCSV(values);
				}
				pageContext.setAttribute(name, csvString);
			} finally {
				if (inp != null) {
					inp.close();
				}
			}
		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	/**
	 * A blank or whitespace-only name is rejected before any path is resolved. Callers use this
	 * only as an existence check and open src themselves.
	 */
	private String verifyFile(PageContext pageContext, String filename) throws FileNotFoundException {
		if (filename.trim().length() == 0) {
			throw new FileNotFoundException(filename);
		} else {
			filename = Utils.getFileFullPath(filename, pageContext, true);
			File file = VFSFileFactory.getFileObject(filename);
			if (!file.exists()) {
				throw new FileNotFoundException(filename);
			}
		}
		return filename;
	}

	/**
	 * <pre>
	 * Reads the contents of the Excel spreadsheet. Returns a record set containing the
	 * Excel sheet rows and columns.
	 * @param pageContext
	 * 			  page context
	 * @param src
	 *            name of the xls spreadsheet which has the content in it.
	 * @param headerrow
	 * @param columnnames
	 * @param columns
	 * @param sheet
	 *            sheet of interest.
	 * @param maxcolcount
	 * @param excludeHeaderRow
	 * @param rows
	 * @param sheetname
	 *            name of the sheet of interest.
	 * @param query
	 *            holds the value read from the xls spreadsheet.
	 * </pre>
	 */

	public void readExcelToQuery(PageContext pageContext, String src, int headerrow, String columnnames, String columns, int sheet,
			int maxcolcount, boolean excludeHeaderRow, String rows, String sheetname, String query) {
		try {
			ArrayList<String[]> values = null;
			InputStream inp = null;
			try {
				verifyFile(pageContext, src);
				inp = VFSFileFactory.getInputStream(src);
				Excel excel = new Excel(inp);

				values = readExcel(excel, src, headerrow, columnnames, columns, sheet, excludeHeaderRow, rows, sheetname);
				// readExcel resolved the name on its own copy of sheet, so it is resolved again
				// here. This makes the column count and header come from the named sheet.
				if (sheetname != null) {
					sheet = excel.getSheetIndex(sheetname);
				}
				// The maxcolcount argument is replaced here. The query width always comes from the
				// sheet's own column count.
				maxcolcount = Excel.getColumnCount(excel.getWorkbook().getSheetAt(sheet));

				if (values != null) { // This is containing all the values.
					// Explicit columnnames take priority over the header row. With headerrow -1
					// and no names, columns are named col_1, col_2 and so on.
					if (headerrow == -1 || columnnames != null) {
						populateQuery(pageContext, values, maxcolcount, columnnames, query);
					} else {
						// retrieve the column names from the header row
						String[] header = null;
						if (columns != null) {
							if (columns.contains(",")) {
								Integer[] cols = Excel.doProcessList(columns);
								Sheet selectedSheet = excel.getWorkbook().getSheetAt(sheet);
								header = excel.getValuesAt(selectedSheet, headerrow - 1, cols);
							} else {
								int[] cols = Excel.doProcessRange(columns);
								int startcol = cols[0] - 1; // Column shift
								int endcol = cols[1];
								Sheet selectedSheet = excel.getWorkbook().getSheetAt(sheet);
								header = excel.getValuesAt(selectedSheet, headerrow - 1, startcol, endcol);
							}

						} else {
							header = excel.getValuesAt(sheet, headerrow - 1);
						}
						// A null header means the header row could not be read. The error reports
						// headerrow as given, 1-based.
						if (header == null) {
							throw new SpreadSheetTag.ExcelInvalidHeaderRowException(headerrow);
						}
						populateQuery(pageContext, values, header, maxcolcount, query);
					}
				}
			} finally {
				if (inp != null) {
					inp.close();
				}
			}

		} catch (IOException e) {
			throw new SpreadSheetTag.ExcelTagException(e);
		}
	}

	/**
	 * <pre>
	 * Method to populate Query object.
	 * </pre>
	 */
	private void populateQuery(PageContext pageContext, ArrayList<String[]> values, int maxcolcount, String columnnames, String query) {

		StringTokenizer stringTokenizer = null;
		if (columnnames != null) {
			// Names may be separated by tab, newline or comma, and each is trimmed. "a, b\tc"
			// gives a, b, c. StringTokenizer drops empty tokens, so "a,,b" gives two names.
			stringTokenizer = new StringTokenizer(columnnames, "\t\n,");
			int count = stringTokenizer.countTokens();
			String[] colnames = new String[count];
			int index = 0;
			if (stringTokenizer != null) {
				while (stringTokenizer.hasMoreTokens()) {
					String columnname = stringTokenizer.nextToken().trim();
					colnames[index] = columnname;
					index++;
				}
			}
			populateQuery(pageContext, values, colnames, maxcolcount, query);
		}
		else {
			populateQuery(pageContext, values, new String[0], maxcolcount, query);
		}
	}

	/**
	 * <pre>
	 * Method to populate Query object.
	 * </pre>
	 */
	private void populateQuery(PageContext pageContext, ArrayList<String[]> values, String[] colnames, int maxcolcount, String query) {

		QueryTable resultQuery = new QueryTable();

		String colname = "col";
		ListIterator<String[]> iter = values.listIterator();
		int start = 0; // rows
		while (iter.hasNext()) {
			String[] row = iter.next();
			int rowlength = maxcolcount;
			if (start == 0) {
				String[] QueryColumns;
				int[] columnTypes;
				String[] columnTypeNames;
				// With no known width, a single VARCHAR column is created. It takes the first
				// supplied name, or col_1.
				if (rowlength > 0) {
					QueryColumns = new String[rowlength];
					columnTypes = new int[rowlength];
					columnTypeNames = new String[rowlength];
				} else {
					QueryColumns = new String[1];
					columnTypes = new int[1];
					columnTypeNames = new String[1];
					columnTypes[0] = Types.VARCHAR;
					columnTypeNames[0] = "VARCHAR";
					if (0 < colnames.length) {
						QueryColumns[0] = colnames[0];
					} else {
						QueryColumns[0] = "col_1";
					}
				}
				for (int i = 0; i < rowlength; i++) {
					// Every column is created as VARCHAR.
					columnTypes[i] = Types.VARCHAR;
					columnTypeNames[i] = "VARCHAR";
					// Missing or blank names fall back to col_<position>. With two names, the
					// third column is col_3.
					if (i < colnames.length && colnames[i] != null && !(colnames[i].equalsIgnoreCase(""))) {
						QueryColumns[i] = colnames[i];
					} else {
						QueryColumns[i] = colname + "_" + (i + 1);
					}
				}
				resultQuery = new QueryTable(0, QueryColumns, columnTypeNames, columnTypes);
			}
			resultQuery.addRows(1);
			/*
			 * saving empty rows as 1st columns
			 */
			if (row.length == 0) {
				// An empty row still gets one "" field so that it stays in the result.
				resultQuery.setField(start + 1, 1, "");
			}
			for (int index = 0; index < row.length; index++) {
				// setField uses 1-based row and column numbers.
				resultQuery.setField(start + 1, index + 1, row[index]);
			}
			start++;
		}
		pageContext.setAttribute(query, resultQuery);

	}

	/**
	 * @param source
	 *            either a path(String) or bytearray
	 * @param sheetName_SheetNumber
	 *            number or name of a sheet to be read
	 * @return ExcelInfo
	 */
	public Object read(Object source, Object sheetName_SheetNumber) {
		int sheetnumber = 0;
		int sheetindex = 0;
		InputStream inp = null;
		try {

			// A String source is opened through VFS when it is a virtual path, and as a plain file
			// otherwise. A byte array is read from memory.
			if (source instanceof String) {

				if (VFSFileFactory.checkIfVFile((String) source)) {
					try {
						inp = VFSFileFactory.getInputStream((String) source);
					} catch (FileNotFoundException e) {
						throw new SpreadSheetTag.ExcelTagException(e);
					}
				} else {
					try {
						inp = new FileInputStream((String) source);
					} catch (FileNotFoundException e) {
						throw new SpreadSheetTag.ExcelTagException(e);
					}

				}

			} else if (source instanceof byte[]) {
				inp = new ByteArrayInputStream((byte[]) source);
			}
			Excel excel = new Excel(inp);
			String sSheet = Cast._String(sheetName_SheetNumber);
			if (CFPage.IsNumeric(sheetName_SheetNumber)) {
				sheetnumber = Cast._int(sheetName_SheetNumber, false); // 1-based
				sheetnumber--;
				sheetindex = excel.getSheetIndex(sSheet); // if the workbook
															// already has such
															// a
															// named sheet.
			} else {
				sheetnumber = excel.getSheetIndex(sSheet);
				sheetindex = sheetnumber;
			}
			// For numeric input, sheetnumber is -1 only when the number given is 0, because it was
			// decremented from a 1-based value. For a name, it is -1 when no sheet has that name.
			// The literal "all" is exempt.
			if (sheetnumber == -1 && !sSheet.equals("all")) {
				throw new SpreadSheetTag.ExcelInvalidSheetNameException(sSheet);
			}

			// "all" keeps every sheet and reports the first one as current.
			if ("all".equals(sSheet)) {
				sheetnumber = 0;
			}
			ExcelInfo info = excel.getExcelInfo(sheetnumber);

			Workbook book = info.getWorkbook();
			if (!"all".equals(sSheet)) {
				// Removes from the highest index down so the remaining indexes stay valid. A sheet
				// survives if it matches either the 0-based number or a sheet whose name is the
				// same text. With "2", index 1 and any sheet named "2" are both kept.
				for (int x = book.getNumberOfSheets() - 1; x >= 0; x--) {
					if (sheetnumber != x && sheetindex != x) {
						book.removeSheetAt(x);
					}
				}
				info.setSheetNoProvided(true);
			}
			// A sheet number of -1 on the returned info is reported as an invalid sheet, 1-based.
			if (info.getExcelSheetNumber() == -1) {
				throw new SpreadSheetTag.ExcelInvalidSheetException((sheetnumber + 1));
			}
			return info;
		} catch (IndexOutOfBoundsException ex) {
			throw new SpreadSheetTag.ExcelInvalidSheetException((sheetnumber + 1));
		} catch (IllegalArgumentException ex) {
			throw new SpreadSheetTag.ExcelInvalidSheetException((sheetnumber + 1));
		} finally {
			if (inp != null) {
				try {
					inp.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isExcelObject(Object o) {
		return o instanceof ExcelInfo;
	}

	/**
	 * @param filePath
	 * @param spreadsheet
	 * @param password
	 * @param overwrite
	 * @param autosize
	 */
	public void write(String filePath, Object spreadsheet, String password, boolean overwrite, Object autosize) {

		// Refuses to replace an existing file unless overwrite is set. This path always passes
		// update as false.
		File destFile = VFSFileFactory.getFileObject(filePath);
		if (!overwrite && destFile.exists()) {
			throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
		}

		Excel.writeExcel(filePath, (ExcelInfo) spreadsheet, password, false, autosize);

	}

	public byte[] readBinary(Object spreadsheet) {
		return Excel.readBinary((ExcelInfo) spreadsheet);
	}

	/**
	 * @param spreadsheet
	 * @param data
	 * @param row
	 * @param column
	 * @param insert
	 * @param datatype
	 */
	public void addRow(Object spreadsheet, String data, int row, int column, boolean insert, String datatype) {
		Excel.addRow((ExcelInfo) spreadsheet, data, row, column, insert, datatype);

	}

	/**
	 * @param obj
	 * @param data
	 * @param startRow
	 * @param startColumn
	 * @param insert
	 * @param datatypes
	 * @param insertColumnHeader
	 */
	public void addRows(Object obj, Object data, int startRow, int startColumn, boolean insert, Object datatypes,
			boolean insertColumnHeader) {

		ExcelInfo spreadsheet = (ExcelInfo) obj;
		String[] ds = null;
		Array d = null;
		if (null != datatypes) {
			if (datatypes instanceof Array) {
				d = (Array) datatypes;
			} else {
				throw new SpreadSheetTag.ExcelInvalidDatatypeTypeException();
			}
		}

		if (data instanceof QueryTable) {
			if (d != null) {
				// The datatype list is copied into an array sized by the query's row count.
				ds = d.toArray(new String[((QueryTable) data).getRowCount()]);// convert
																							// to
																							// array
			}
			Excel.addRows(spreadsheet, (QueryTable) data, startRow, startColumn, insert, ds, insertColumnHeader);
		} else if (data instanceof Array) {
			Array a = (Array) data;
			// The first element decides the mode. If it is an Array, data is treated as a list of
			// rows; otherwise the whole array is written as a single row.
			Object first = a.get(0);

			if (first instanceof Array) {
				int start = startRow;
				Iterator iter = a.iterator();
				int actualindex = 0;
				int lastRowIndex = Excel.getLastRowIndex(spreadsheet);

				while (iter.hasNext()) {
					Object o = iter.next();
					// Top-level elements that are not arrays are skipped without error in row
					// mode.
					if (o instanceof Array) {
						Array oArr = (Array) o;
						Iterator iterator = oArr.iterator();
						// A row must be flat; any nested array inside a row throws
						// InvalidDataException before anything is written for that row.
						while (iterator.hasNext()) {
							Object innerarr = iterator.next();
							if (innerarr instanceof Array) {
								throw new SpreadSheetTag.InvalidDataException();
							}
						}
						String[] s = handleCFPrimitivesToString(oArr);
						Integer[] lastdatatype = new Integer[oArr.size()];
						// Datatype strings are used one per row, in order. Rows beyond the end of
						// d keep the default array of nulls, and so does a row whose string parses
						// to null.
						if (d != null && d.size() > actualindex) {
							String datatype = (String) d.get(actualindex++);
							Integer[] datatypes_identifier = Excel.getParsedDatatypes(datatype, oArr.size());
							if (datatypes_identifier != null) {
								lastdatatype = datatypes_identifier;
							}
						}
						if (start == -1) // no start row given
						{
							start = 1; // start from 1st row
						}
						// When the sheet already holds rows, the first row is placed after them.
						// This ignores both the given startRow and the default of 1.
						if (lastRowIndex >= 0) {
							start = lastRowIndex + 2; // +1 to jump to next row & +1 to set array data inside spreadsheet
						}
						Excel.addRow(spreadsheet, s, start, startColumn, insert, lastdatatype);
						start++;
						lastRowIndex = -1; // only the first row is placed after the existing rows; the following rows continue from start.

					}
				}
			} else {
				if (d != null) {
					ds = d.toArray(new String[a.size()]);
				}
				String[] s = handleCFPrimitivesToString(a);
				Excel.addRows(spreadsheet, s, startRow, startColumn, insert, ds);
			}
		} else {
			throw new SpreadSheetTag.InvalidInputException();
		}

	}

	/**
	 * Converts the array values to strings; numbers and booleans go through Cast.
	 * 
	 * @param arr
	 */
	private static String[] handleCFPrimitivesToString(Array arr) {
		// Numbers and both boolean kinds go through Cast. Null elements stay null, and any other
		// non-String element throws ClassCastException.
		String[] strArray = new String[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			Object value = arr.get(i);
			if (value instanceof Number || value instanceof Boolean || value instanceof CFBoolean) {
				strArray[i] = Cast._String(value);
			} else {
				strArray[i] = (String) value;
			}
		}
		return strArray;
	}

	/**
	 * @param spreadsheet
	 * @return properties of the spreadsheet
	 */
	public Struct getInfo(Object spreadsheet) {
		return Excel.info((ExcelInfo) spreadsheet);
	}

	/**
	 * @param spreadsheet
	 * @param properties
	 */
	public void addInfo(Object spreadsheet, Struct properties) {
		Excel.addInfo((ExcelInfo) spreadsheet, properties);
	}

	/**
	 * Applies row and column breaks to the current sheet.
	 * 
	 * @param o
	 * @param rowbreaks
	 * @param columnbreaks
	 */
	public void applyAutofilter(Object o, String rowbreaks, String columnbreaks) {
		ExcelInfo spreadsheet = (ExcelInfo) o;
		// Breaks are applied to the sheet found by the current sheet name, not by index.
		Sheet sheet = spreadsheet.getWorkbook().getSheet(spreadsheet.getExcelSheetName());
		Excel.applyRowbreaks(rowbreaks, sheet);
		Excel.applyColumnbreaks(columnbreaks, sheet);
	}

	public void applyAutofilter(Object spreadsheet, String autofilter) {
		Excel.applyAutofilter(autofilter, ((ExcelInfo) spreadsheet).getWorkbook().getSheet(((ExcelInfo) spreadsheet).getExcelSheetName()));

	}

	/**
	 * Test whether the file is a spread-sheet or not.
	 * 
	 * @param value
	 * @return {@code true} if the file can be opened as a spreadsheet
	 */
	public boolean isSpreadsheetFile(String value) {
		boolean bSpreadSheet = false;
		InputStream inp = null;
		try {
			inp = new FileInputStream(value);
			new Excel(inp);
			bSpreadSheet = true;
		} catch (Exception e) {
		} finally {
			try {
				if (inp != null) {
					inp.close();
				}
			} catch (Exception ex) {
			}
		}
		return bSpreadSheet;
	}

	public void createSheet(Object spreadsheet, String sheetName) {
		// An empty name uses the overload without a name. A null name throws NullPointerException
		// from isEmpty.
		if (sheetName.isEmpty()) {
			Excel.createSheet((ExcelInfo) spreadsheet);
		} else
			Excel.createSheet((ExcelInfo) spreadsheet, sheetName);
	}

	public void setActiveSheet(Object spreadsheet, int sheetNumber) {

		Excel.setActiveSheet((ExcelInfo) spreadsheet, sheetNumber);
	}

	public void setActiveSheet(Object spreadsheet, String sheetName) {
		Excel.setActiveSheet((ExcelInfo) spreadsheet, sheetName);
	}

	public void removeSheet(Object spreadsheet, String sheetName) {
		Excel.removeSheet((ExcelInfo) spreadsheet, sheetName);

	}

	public Object createNewSpreadsheet(Boolean xmlformat) {
		// Unboxing throws NullPointerException when xmlformat is null.
		boolean isXSSF = xmlformat;
		Excel excel = null;
		if (isXSSF) {
			excel = new Excel("XSSF");
		} else {
			excel = new Excel("HSSF");
		}
		return excel.getExcelInfo();
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param data
	 * @param startRow
	 * @param startColumn
	 * @param insert
	 * @param datatype
	 */
	public void addColumn(Object spreadsheet, String data, int startRow, int startColumn, boolean insert, String datatype) {
		Excel.addColumn((ExcelInfo) spreadsheet, data, startRow, startColumn, insert, datatype);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param start
	 *            starting row for shifting
	 * @param end
	 *            ending row for shifting
	 * @param rows
	 *            no of rows to shift
	 *            +ve value:will shift down
	 *            -ve value:will shift up
	 */
	public void shiftRows(Object spreadsheet, int start, int end, int rows) {
		Excel.shiftRows((ExcelInfo) spreadsheet, start, end, rows);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param start
	 *            starting column for shifting
	 * @param columns
	 *            no of columns to shift +ve value:will shift right -ve value:
	 *            will shift left
	 */
	public void shiftColumns(Object spreadsheet, int start, int columns) {
		Excel.shiftColumns((ExcelInfo) spreadsheet, start, columns);
	}

	public ArrayList<Struct> getCellComment(Object spreadsheet) {
		return Excel.getCellComment((ExcelInfo) spreadsheet);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param column
	 */
	public void deleteColumn(Object spreadsheet, int column) {
		Excel excel = new Excel();
		excel.deleteColumn((ExcelInfo) spreadsheet, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param columns
	 *            range of columns to be deleted
	 */
	public void deleteColumns(Object spreadsheet, String columns) {
		Excel excel = new Excel();
		excel.deleteColumns((ExcelInfo) spreadsheet, columns);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param startRow
	 * @param endRow
	 * @param startColumn
	 * @param endColumn
	 */
	public void mergeCells(Object spreadsheet, int startRow, int endRow, int startColumn, int endColumn) {
		Excel excel = new Excel();
		excel.mergeCells((ExcelInfo) spreadsheet, startRow, endRow, startColumn, endColumn);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param leftFooter
	 * @param centerFooter
	 * @param rightFooter
	 */
	public void setFooter(Object spreadsheet, String leftFooter, String centerFooter, String rightFooter) {
		Excel.setFooter((ExcelInfo) spreadsheet, leftFooter, centerFooter, rightFooter);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param leftHeader
	 * @param centerHeader
	 * @param rightHeader
	 */
	public void setHeader(Object spreadsheet, String leftHeader, String centerHeader, String rightHeader) {
		Excel.setHeader((ExcelInfo) spreadsheet, leftHeader, centerHeader, rightHeader);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @return the column count
	 */
	public int getColumnCount(Object spreadsheet) {

		return ((ExcelInfo) spreadsheet).getColumnCount();
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param imagePath
	 * @param anchor
	 */
	public void addImage(Object spreadsheet, String imagePath, String anchor) {
		Excel.addImage((ExcelInfo) spreadsheet, imagePath, anchor);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param row
	 * @param height
	 */
	public void setRowHeight(Object spreadsheet, int row, int height) {
		Excel.setRowHeight((ExcelInfo) spreadsheet, row, height);
	}

	/**
	 * 
	 * @param o
	 * @param column
	 * @param width
	 */
	public void setColumnWidth(Object o, int column, int width) {
		ExcelInfo spreadsheet = (ExcelInfo) o;
		spreadsheet.addIgnoreColumnsForAutoResize(column);
		Excel.setColumnWidth(spreadsheet, column, width);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param imageData
	 * @param imageType
	 * @param anchor
	 */
	public void addImage(Object spreadsheet, byte[] imageData, String imageType, String anchor) {
		Excel.addImage((ExcelInfo) spreadsheet, imageData, imageType, anchor);
	}

	/**
	 * 
	 * @param o
	 * @param sheetName_SheetNumber
	 * @return the column count
	 */
	public int getColumnCount(Object o, Object sheetName_SheetNumber) {
		ExcelInfo spreadsheet = (ExcelInfo) o;
		int columnCount;
		// A null sheet selector means the current sheet.
		if (sheetName_SheetNumber == null) {
			columnCount = spreadsheet.getColumnCount();
		} else {
			columnCount = spreadsheet.getColumnCount(sheetName_SheetNumber);
		}
		return columnCount;
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param row
	 * @param column
	 * @return the cell value
	 */
	public String getCellValue(Object spreadsheet, int row, int column) {
		return Excel.getCellValue((ExcelInfo) spreadsheet, row, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param row
	 */
	public void deleteRow(Object spreadsheet, int row) {
		Excel excel = new Excel();
		excel.deleteRow((ExcelInfo) spreadsheet, row);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param rows
	 */
	public void deleteRows(Object spreadsheet, String rows) {
		Excel excel = new Excel();
		excel.deleteRows((ExcelInfo) spreadsheet, rows);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param value
	 * @param row
	 * @param col
	 * @param datatype
	 */
	public void setCellValue(Object spreadsheet, String value, int row, int col, String datatype) {
		Excel.setCellValue((ExcelInfo) spreadsheet, value, row, col, datatype);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param row
	 * @param column
	 * @return the cell comment
	 */
	public Struct getCellComment(Object spreadsheet, int row, int column) {

		return Excel.getCellComment((ExcelInfo) spreadsheet, row, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param formula
	 * @param row
	 * @param column
	 */
	public void setCellFormula(Object spreadsheet, String formula, int row, int column) {
		Excel excel = new Excel();
		excel.setCellFormula((ExcelInfo) spreadsheet, formula, row, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param comment
	 * @param row
	 * @param column
	 */
	public void setCellComment(Object spreadsheet, Struct comment, int row, int column) {
		Excel excel = new Excel();
		excel.setCellComment((ExcelInfo) spreadsheet, comment, row, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @return the cell formulas
	 */
	public ArrayList<Struct> getCellFormula(Object spreadsheet) {
		Excel excel = new Excel();
		return excel.getCellFormula((ExcelInfo) spreadsheet);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param row
	 * @param column
	 * @return the cell formula
	 */
	public String getCellFormula(Object spreadsheet, int row, int column) {
		Excel excel = new Excel();
		return excel.getCellFormula((ExcelInfo) spreadsheet, row, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param format
	 * @param startRow
	 * @param startColumn
	 * @param endRow
	 * @param endColumn
	 */
	public void formatCellRange(Object spreadsheet, Struct format, int startRow, int startColumn, int endRow, int endColumn) {
		Excel.formatCellRange((ExcelInfo) spreadsheet, format, startRow, startColumn, endRow, endColumn);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param data
	 * @param datatype
	 */
	public void addColumn(Object spreadsheet, String data, String datatype) {
		Excel.addColumn((ExcelInfo) spreadsheet, data, datatype);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param format
	 * @param column
	 */
	public void formatColumn(Object spreadsheet, Struct format, int column) {
		Excel.formatColumn((ExcelInfo) spreadsheet, format, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param format
	 * @param columns
	 */
	public void formatColumns(Object spreadsheet, Struct format, String columns) {
		Excel.formatColumns((ExcelInfo) spreadsheet, format, columns);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param format
	 * @param row
	 * @param column
	 */
	public void formatCell(Object spreadsheet, Struct format, int row, int column) {
		Excel.formatCell((ExcelInfo) spreadsheet, format, row, column);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param start
	 * @param end
	 * @param columns
	 */
	public void shiftColumns(Object spreadsheet, int start, int end, int columns) {
		Excel.shiftColumns((ExcelInfo) spreadsheet, start, end, columns);

	}

	/**
	 * 
	 * @param spreadsheet
	 * @param start
	 * @param rows
	 */
	public void shiftRows(Object spreadsheet, int start, int rows) {
		Excel.shiftRows((ExcelInfo) spreadsheet, start, rows);

	}

	/**
	 * 
	 * @param spreadsheet
	 * @param format
	 * @param row
	 */
	public void formatRow(Object spreadsheet, Struct format, int row) {
		Excel.formatRow((ExcelInfo) spreadsheet, format, row);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param format
	 * @param rows
	 */
	public void formatRows(Object spreadsheet, Struct format, String rows) {
		Excel.formatRows((ExcelInfo) spreadsheet, format, rows);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param freezeColumn
	 * @param freezeRow
	 * @param column
	 * @param row
	 */
	public void addFreezePane(Object spreadsheet, int freezeColumn, int freezeRow, int column, int row) {
		Excel.addFreezePane((ExcelInfo) spreadsheet, freezeColumn, freezeRow, column, row);
	}

	/**
	 * 
	 * @param spreadsheet
	 * @param col
	 * @param row
	 * @param splitColumn
	 * @param splitRow
	 * @param position
	 */
	public void addSplitPane(Object spreadsheet, int col, int row, int splitColumn, int splitRow, String position) {
		Excel.addSplitPane((ExcelInfo) spreadsheet, col, row, splitColumn, splitRow, position);
	}

	public Object createNewSpreadsheet(String sheetname, Object isXmlformat) {
		Excel excel = null;
		// Values that CFPage.IsBoolean accepts are checked first, so a string like "true" selects
		// by truth value. Any other string must be XSSF or HSSF, ignoring case.
		if (CFPage.IsBoolean(isXmlformat)) {
			boolean isXSSF = Cast._boolean(isXmlformat);
			if (isXSSF) {
				excel = new Excel(sheetname, "XSSF");
			} else {
				excel = new Excel(sheetname, "HSSF");
			}
		} else if (isXmlformat instanceof String) {
			if (((String) isXmlformat).equalsIgnoreCase("XSSF")) {
				excel = new Excel(sheetname, "XSSF");

			} else if (((String) isXmlformat).equalsIgnoreCase("HSSF")) {
				excel = new Excel(sheetname, "HSSF");
			} else {
				throw new SpreadSheetTag.InvalidExcelFormatException();
			}
		} else {
			throw new SpreadSheetTag.InvalidExcelFormatException();
		}

		return excel.getExcelInfo();
	}

	/**
	 * The platform separator makes the HTML text differ between operating systems.
	 */
	private static final String linesep = System.getProperty("line.separator");

	/**
	 * @param values
	 * @param header
	 * @return the rows as HTML table markup
	 */
	private String populateTable(ArrayList<String[]> values, String[] header) {

		ListIterator<String[]> iter = values.listIterator();
		String htmlString = "";

		if (header != null && header.length > 0) { // HEADER

			for (String s : header) { // for each column, put colname
				// Blank header names produce no TH, so there can be fewer header cells than data
				// cells.
				if (!s.equalsIgnoreCase("")) {
					htmlString += linesep + "<TH>" + escapeHtml(s) + "</TH>" + linesep;
				}
			}
		}

		while (iter.hasNext()) { // ROWS

			String[] row = iter.next();
			htmlString += "<TR>" + linesep;

			for (int index = 0; index < row.length; index++) {
				String val = row[index];
				// Empty or null cells become a non-breaking space so the cell is still rendered.
				if (val == null || val.equalsIgnoreCase("")) {
					val = "&nbsp;";
				} else {
					val = escapeHtml(val);
				}
				htmlString += "<TD>" + linesep + val + linesep + "</TD>" + linesep;
			}
			htmlString += "</TR>" + linesep;
		}

		return htmlString;
	}

	/**
	 * Escapes the five characters that are special in HTML text and attributes; all other
	 * characters pass through. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
