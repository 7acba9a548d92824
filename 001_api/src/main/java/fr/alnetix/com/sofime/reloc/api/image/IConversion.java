/*
 * One image conversion: convert() does the work, the getters report the converted size, media type
 * and data, and close() releases it as a Closeable.
 */
package fr.alnetix.com.sofime.reloc.api.image;

import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface IConversion extends Closeable {
	
	/**
	 * Performs the conversion.
	 * 
	 * @throws IOException
	 * @see #getConvertedData()
	 */
	void convert() throws IOException;
	
	long getConvertedSize();
	
	IMediaType getConvertedType();
	
	InputStream getConvertedData() throws IOException;
	
}
