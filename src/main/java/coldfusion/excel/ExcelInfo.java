package coldfusion.excel;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.tagext.lang.SpreadSheetTag;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A spreadsheet object: a workbook and its current sheet, which is kept by name so that it
 * survives sheets being added or removed before it.
 */
public class ExcelInfo {
	private final Workbook workbook;
	String sheetName;
	private boolean sheetNoProvided;
	/** 1-based columns that autosize leaves alone. */
	final Set<Integer> ignoreColumnsForAutoResize = new HashSet<>();

	ExcelInfo(Workbook workbook, String sheetName) {
		this.workbook = workbook;
		this.sheetName = sheetName;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public String getExcelSheetName() {
		return sheetName;
	}

	/** The current sheet's index in the workbook now, -1 once it is gone. */
	public int getExcelSheetNumber() {
		return workbook.getSheetIndex(sheetName);
	}

	Sheet getSheet() {
		return workbook.getSheet(sheetName);
	}

	public void setSheetNoProvided(boolean sheetNoProvided) {
		this.sheetNoProvided = sheetNoProvided;
	}

	public int getColumnCount() {
		return Excel.getColumnCount(getSheet());
	}

	/** @param sheetNumberOrName a 1-based sheet number or a sheet name */
	public int getColumnCount(Object sheetNumberOrName) {
		Sheet sheet;
		if (CFPage.IsNumeric(sheetNumberOrName)) {
			int number = Cast._int(sheetNumberOrName, false);
			if (number < 1 || number > workbook.getNumberOfSheets()) {
				throw new SpreadSheetTag.ExcelInvalidSheetException(number);
			}
			sheet = workbook.getSheetAt(number - 1);
		} else {
			sheet = workbook.getSheet(sheetNumberOrName.toString());
			if (sheet == null) {
				throw new SpreadSheetTag.ExcelInvalidSheetNameException(sheetNumberOrName.toString());
			}
		}
		return Excel.getColumnCount(sheet);
	}

	public void addIgnoreColumnsForAutoResize(int column) {
		ignoreColumnsForAutoResize.add(column);
	}
}
