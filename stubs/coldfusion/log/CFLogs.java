// Stand-in for the host's logs: log4j loggers.
package coldfusion.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CFLogs {
	public static final Logger SERVER_LOG = LogManager.getLogger("server");
	public static final Logger APPLICATION_LOG = LogManager.getLogger("application");
}
