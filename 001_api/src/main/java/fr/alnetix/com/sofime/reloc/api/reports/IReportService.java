package fr.alnetix.com.sofime.reloc.api.reports;

/**
 * Reports are requested per expat id; nothing is returned to the caller.
 */
public interface IReportService {

	/**
	 * Requests the report of the given expat.
	 * 
	 * @param expatId Expat unique identifier
	 */
	void requestReportForExpat(int expatId);
}
