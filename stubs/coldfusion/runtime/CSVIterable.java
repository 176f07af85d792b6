// Stand-in for the host's CSVIterable: what the host's CSV reading iterates and closes.
package coldfusion.runtime;

public interface CSVIterable<T> extends Iterable<T>, AutoCloseable {
}
