package bluetooth2;

import java.util.List;

/**
 * Supplies the byte blocks of a print job; the other names are the same call as the printers
 * name it.
 */
public interface JobDataSupplier {
	default List<byte[]> getJobData() { return getData(); }
	default List<byte[]> getData() { return buildData(); }
	default List<byte[]> buildData() { return getJobs(); }
	default List<byte[]> getJobs() { return null; }
}
