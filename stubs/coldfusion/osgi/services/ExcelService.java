// Stand-in for the host's ExcelService interface: the host looks the service up by it; nothing here calls through it.
package coldfusion.osgi.services;

public interface ExcelService {
}
