// Stand-in for the host's virtual file system: plain files only.
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class VFSFileFactory {

	public static File getFileObject(String path) {
		return new File(path);
	}

	public static InputStream getInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/** Whether the path names a virtual file, such as ram://a.xls. */
	public static boolean checkIfVFile(String path) {
		return path.matches("[a-zA-Z][a-zA-Z0-9+.-]+://.*");
	}
}
