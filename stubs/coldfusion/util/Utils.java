// Stand-in for the host's Utils: resolves a page's file path, here against the working directory.
package coldfusion.util;

import java.io.File;

import javax.servlet.jsp.PageContext;

public class Utils {

	public static String getFileFullPath(String path, PageContext pageContext, boolean checkParent) {
		return new File(path).getAbsolutePath();
	}
}
