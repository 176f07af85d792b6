package coldfusion.excel;

import coldfusion.runtime.Array;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockPageContext;

/** What the spreadsheet tests share: the service as the host calls it, a page and a folder for files. */
abstract class ServiceTestBase {
	final ExcelServiceImpl service = new ExcelServiceImpl();
	final MockPageContext page = new MockPageContext();
	@TempDir
	Path dir;

	String path(String name) {
		return dir.resolve(name).toString();
	}

	ExcelInfo newSpreadsheet(boolean xlsx) {
		return (ExcelInfo) service.createNewSpreadsheet(xlsx);
	}

	/** The spreadsheet saved and opened again, all of its sheets, the first one current. */
	ExcelInfo reopen(ExcelInfo info) {
		return (ExcelInfo) service.read(service.readBinary(info), "all");
	}

	/** Writes the spreadsheet to a file and opens that file's workbook with POI. */
	Workbook saved(ExcelInfo info, String name) throws Exception {
		String file = path(name);
		service.write(file, info, null, true, null);
		return org.apache.poi.ss.usermodel.WorkbookFactory.create(new File(file));
	}

	static Sheet sheet(Workbook book) {
		return book.getSheetAt(0);
	}

	static Array array(Object... values) {
		Array array = new Array();
		array.addAll(Arrays.asList(values));
		return array;
	}

	/** The values of a sheet's row, 1-based, as the service reads them. */
	String row(ExcelInfo info, int row, int columns) {
		StringBuilder values = new StringBuilder();
		for (int column = 1; column <= columns; column++) {
			values.append(column > 1 ? "," : "").append(service.getCellValue(info, row, column));
		}
		return values.toString();
	}
}
