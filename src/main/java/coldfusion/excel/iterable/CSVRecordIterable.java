/*
 * Exposes parsed CSV records as a lazy sequence of string-typed runtime arrays, one per record,
 * whose total count is not known in advance. An inner iterator reads records from the source and
 * converts them one at a time. The class's own hasNext and next delegate to that inner iterator.
 */
package coldfusion.excel.iterable;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.CSVIterable;
import coldfusion.util.RB;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVRecord;

public class CSVRecordIterable implements CSVIterable<Array>, Iterator {

	Iterable<CSVRecord> csvRecordIterable;
	Array returnValue = null;
	Iterator<CSVRecord> csvIterator = null;
	Iterator<Array> iterator = null;
	Reader reader = null;

	public CSVRecordIterable(Iterable<CSVRecord> csvIterable, Array value, Reader reader, Predicate<CSVRecord> isEmptyRecord) {
		this.csvRecordIterable = csvIterable;
		this.csvIterator = csvIterable.iterator();
		this.returnValue = value;
		this.reader = reader;
		
		// iterator() and this class's own hasNext/next share this one object, so both advance the
		// same record cursor.
		this.iterator = new Iterator<Array>() {
			@Override
			public boolean hasNext() {
				return csvIterator.hasNext();
			}

			@Override
			public Array next() {
				Array array = new Array(1, "STRING");
                CSVRecord record = csvIterator.next();

                // A record the predicate flags as empty yields an empty array instead of being
                // skipped.
                if(isEmptyRecord.test(record)){
                    return array;
                }
                
				array.addAll(Arrays.asList(record.values()));
				return array;
			}

		};

	}

	public Iterator<Array> iterator() {
		return this.iterator;
	}

	public boolean canGetSize() {
		return false;
	}

	public Object getObject() {
		return returnValue;
	}

	/**
	 * The record count is unknown until the stream is read, so size returns -1 and canGetSize is
	 * false.
	 */
	public int size() {
		return -1;
	}

	@Override
	public boolean hasNext() {
		boolean hasNext = iterator.hasNext();
		// Once the records run out, the reader is closed on this and on every later false result.
		if (!hasNext) {
			try {
				reader.close();
			} catch (IOException e) {
				CFLogs.APPLICATION_LOG.warn(RB.getString(CSVRecordIterable.class, "FILE_READER_CLOSING_ERROR"), e);
			}
		}
		return hasNext;
	}

	@Override
	public Array next() {
		return iterator.next();
	}

	public void close() throws Exception {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				CFLogs.APPLICATION_LOG.warn(RB.getString(CSVRecordIterable.class, "FILE_READER_CLOSING_ERROR"), e);
				throw new Exception(e);
			} finally {
				// Clearing the field makes a repeated close do nothing, even after a failed
				// attempt.
				reader = null;
			}
		}
	}

}
