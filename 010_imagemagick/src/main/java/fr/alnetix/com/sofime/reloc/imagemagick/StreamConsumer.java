package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.CommonIO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Aspirateur de flux: lit intégralement un flux dans un tampon mémoire.
 */
public final class StreamConsumer implements Runnable {
	
	/**
	 * Set to null once run() has finished, so an instance reads its stream only once and a second
	 * run() throws.
	 */
	private InputStream _stream;
	
	private ByteArrayOutputStream _buffer;
	
	private IOException _fault;
	
	public StreamConsumer(final InputStream stream) {
		if (stream == null) {
			throw new NullPointerException("stream"); //$NON-NLS-1$
		}
		_stream= stream;
		_buffer= null;
		_fault= null;
	}
	
	@Override
	public void run() {
		final InputStream stream= _stream;
		if (stream == null) {
			throw new IllegalStateException("stream already consumed"); //$NON-NLS-1$
		}
		// The buffer is created before reading. After a read failure, getSize reports the bytes
		// read so far while getData throws the fault.
		_buffer= new ByteArrayOutputStream(1024);
		final byte[] chunk= new byte[1024];
		int len;
		try {
			while ((len= stream.read(chunk)) != -1) {
				_buffer.write(chunk, 0, len);
			}
		} catch (final IOException e) {
			_fault= e;
		} finally {
			// The stream is closed whether reading succeeded or failed.
			_stream= null;
			CommonIO.close(stream);
		}
	}
	
	/**
	 * @return Taille du contenu.
	 */
	public int getSize() {
		return (_buffer != null) ? _buffer.size() : 0;
	}
	
	/**
	 * @return Contenu.
	 * @throws IOException S'il a été rapporté.
	 */
	public byte[] getData() throws IOException {
		// The fault is checked first, so data from a failed read is never returned.
		if (_fault != null) {
			throw _fault;
		}
		if (_buffer ==  null) {
			throw new IOException("no relodata buffered"); //$NON-NLS-1$
		}
		return _buffer.toByteArray();
	}
	
	/**
	 * @param consumer Tâche de lecture; nul bienvenu.
	 * @return Contenu dépourvu de byte order mark s'il correspond
	 * à UTF-16BE; si le contenu mesure zéro octet {@code null}
	 * est rapporté.
	 * @throws IOException s'il a été rapporté.
	 */
	private static byte[] withoutByteOrderMark(final StreamConsumer consumer) throws IOException {
		if (consumer != null && (consumer.getSize() != 0 || consumer._fault != null)) {
			final byte[] data= consumer.getData();
			// Only the UTF-16BE mark FE FF is removed; any other byte order mark stays in the
			// data.
			if (data.length >= 2 && (data[0] == (byte) 0xFE && data[1] == (byte) 0xFF)) {
				// A stream holding only the mark gives an empty array, whereas a zero-byte stream
				// gives null.
				if (data.length == 2) {
					return CommonIO.EMPTY_BYTE_ARRAY;
				}
				final byte[] copy= new byte[data.length - 2];
				System.arraycopy(data, 2, copy, 0, data.length - 2);
				return copy;
			}
			return data;
		}
		return null;
	}
	
	/**
	 * @param consumer Tâche de lecture.
	 * @return une chaîne de caractères
	 * ou {@code null} si le stream n'a rien livré.
	 * @throws IOException Rapporté depuis {@code consumer}.
	 */
	static String toString(final StreamConsumer consumer) throws IOException {
		final byte[] data= withoutByteOrderMark(consumer);
		// The text is decoded with CodePage.getCodePage(), whatever byte order mark was removed.
		return (data != null) ? ((data.length > 0) ? new String(data, CodePage.getCodePage()) : "") : null;
	}
	
	/**
	 * @param consumer Tâche de lecture.
	 * @return InputStream de données du consumer, si
	 * y'en a, sans byte order mark s'il correspond à
	 * UTF-16BE; sinon {@code null}.
	 * @throws IOException Rapporté depuis {@code consumer}.
	 */
	static InputStream toStream(final StreamConsumer consumer) throws IOException {
		final byte[] data= withoutByteOrderMark(consumer);
		return (data != null) ? new ByteArrayInputStream(data) : null;
	}
	

	/**
	 * @param consumer Tâche de lecture.
	 * @return Lecteur des données du consumer, si
	 * y'en a, sans byte order mark s'il correspond à
	 * UTF-16BE; sinon {@code null}.
	 * @throws IOException Rapporté depuis {@code consumer}.
	 */
	static BufferedReader toReader(final StreamConsumer consumer) throws IOException {
		final InputStream stream= toStream(consumer);
		return (stream != null) ? new BufferedReader(new InputStreamReader(stream, CodePage.getCodePage()), 256) : null;
	}
	
}
