package fr.alnetix.com.sofime.reloc.api.io;

import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.InputStream;

/**
 * Supplies an input stream, enriched with media type and size.
 */
public interface IFileSource extends SupplierIO<InputStream> {

	/**
	 * Returns the mime-type
	 */
	IMediaType getType();
	
	/**
	 * Size of the data supplied by get(), reported alongside the media type.
	 */
	long getFileSize();
	
	<T> T as(Class<T> type) throws Exception;
}
