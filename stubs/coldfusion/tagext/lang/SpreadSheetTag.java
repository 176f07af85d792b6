// Stand-in for the host's SpreadSheetTag: only the exceptions that the spreadsheet service throws.
package coldfusion.tagext.lang;

public class SpreadSheetTag {

	public static class ExcelTagException extends RuntimeException {
		public ExcelTagException(Throwable cause) {
			super(String.valueOf(cause), cause);
		}
	}

	public static class FileAlreadyExistsException extends RuntimeException {
		public FileAlreadyExistsException(String file) {
			super("File already exists: " + file);
		}
	}

	public static class ExcelMissingAttributeException extends RuntimeException {
		public ExcelMissingAttributeException(String action, String attribute) {
			super("Missing attribute " + attribute + " for action " + action);
		}
	}

	public static class ExcelInvalidVariableException extends RuntimeException {
		public ExcelInvalidVariableException(String name) {
			super("No variable named " + name);
		}
	}

	public static class ExcelIllegalValueException extends RuntimeException {
		public ExcelIllegalValueException(String value, String attribute) {
			super("Illegal value " + value + " for " + attribute);
		}
	}

	public static class ExcelInvalidSheetNameException extends RuntimeException {
		public ExcelInvalidSheetNameException(String sheetname) {
			super("No sheet named " + sheetname);
		}
	}

	public static class ExcelInvalidSheetNameException2 extends ExcelInvalidSheetNameException {
		public ExcelInvalidSheetNameException2(String sheetname) {
			super(sheetname);
		}
	}

	public static class ExcelInvalidSheetException extends RuntimeException {
		public ExcelInvalidSheetException(int sheet) {
			super("No sheet number " + sheet);
		}
	}

	public static class ExcelInvalidSheetNumberException extends ExcelInvalidSheetException {
		public ExcelInvalidSheetNumberException(int sheet) {
			super(sheet);
		}
	}

	public static class ExcelInvalidHeaderRowException extends RuntimeException {
		public ExcelInvalidHeaderRowException(int headerrow) {
			super("Invalid header row " + headerrow);
		}
	}

	public static class ExcelInvalidDatatypeTypeException extends RuntimeException {
		public ExcelInvalidDatatypeTypeException() {
			super("Datatypes must be an array");
		}
	}

	public static class InvalidDataException extends RuntimeException {
		public InvalidDataException() {
			super("A row must not hold an array");
		}
	}

	public static class InvalidInputException extends RuntimeException {
		public InvalidInputException() {
			super("Data must be a query or an array");
		}
	}

	public static class InvalidExcelFormatException extends RuntimeException {
		public InvalidExcelFormatException() {
			super("Format must be a boolean, XSSF or HSSF");
		}
	}
}
