/*
 * Cache of uploads keyed by UUID: store() takes a form part and a thumbnail format and returns the
 * key, which fetch() and remove() then take.
 */
package fr.alnetix.com.sofime.reloc.api.io;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.http.IFormPart;

import java.io.IOException;
import java.util.UUID;

public interface IFileCache {

	interface IEntry {

		long getLastModified();
		
		String getName();

		IFileSource getData();
		
		byte[] getHash() throws IOException;
		
		IFileSource getThumb();
	}

	IEntry fetch(UUID uuid) throws IOException;

	UUID store(IFormPart tmpUpload, IImageProcessor.ThumbFormat format) throws IOException;

	void remove(UUID uuid);

}
