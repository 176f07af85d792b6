/*
 * Checks that CSVRecordIterable turns each parsed CSV record into one Array, and that it closes
 * the reader it was given exactly once. The close can come from reading to the end or from calls
 * to close.
 */
package coldfusion.excel.iterable;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Array;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.junit.jupiter.api.Test;

class CSVRecordIterableTest {

	/** A reader that counts how often it was closed. */
	static class Source extends StringReader {
		/**
		 * Raised by each close call; the tests expect 1, which shows the reader was neither left
		 * open nor closed twice.
		 */
		int closed;

		Source(String text) {
			super(text);
		}

		@Override
		public void close() {
			closed++;
			super.close();
		}
	}

	/**
	 * Empty lines are kept, so a blank line parses as a record with one empty field; the last
	 * argument matches exactly that shape.
	 */
	static CSVRecordIterable iterable(Source source) throws IOException {
		return new CSVRecordIterable(CSVFormat.DEFAULT.builder().setIgnoreEmptyLines(false).get().parse(source), new Array(), source,
				record -> record.size() == 1 && record.get(0).isEmpty());
	}

	@Test
	void oneArrayARecordAndTheReaderClosedAtTheEnd() throws Exception {
		// The quotes keep "b,c" as one field and the blank line between gives an empty Array, so
		// three Arrays come back.
		Source source = new Source("a,\"b,c\"\n\nd\n");
		CSVRecordIterable iterable = iterable(source);
		List<Array> arrays = new ArrayList<>();
		while (iterable.hasNext()) {
			arrays.add(iterable.next());
		}
		assertEquals(List.of(List.of("a", "b,c"), List.of(), List.of("d")), arrays);
		assertEquals(1, source.closed);
	}

	@Test
	void closeClosesTheReaderOnce() throws Exception {
		Source source = new Source("a\nb\n");
		CSVRecordIterable iterable = iterable(source);
		// Only the first record is read, so the reader is still open when close runs; the second
		// close must leave the count at 1.
		assertEquals(List.of("a"), iterable.iterator().next());
		iterable.close();
		iterable.close();
		assertEquals(1, source.closed);
	}
}
