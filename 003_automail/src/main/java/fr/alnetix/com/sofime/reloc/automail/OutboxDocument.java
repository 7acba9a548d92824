/*
 * Stored attachment file linked to a row of a source table, whose binary content is streamed out
 * of the database on demand. Identity and source come from OutboxDocumentLink. writeDocumentTo
 * opens a connection through the owning AutoMailService and selects file_data by sourceId from the
 * source's foreign table. It copies the first matching row's stream to the caller and turns every
 * failure into an IOException.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocument;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class OutboxDocument extends OutboxDocumentLink implements IOutboxDocument {
	private final AutoMailService _ams;
	private final IMediaType _fileType;
	private final String _fileName;
	private final String _docType;

	OutboxDocument(final AutoMailService ams, final int id, final Timestamp ctime, final Timestamp mtime,
			final Source source, final int sourceId, final IMediaType fileType, final String fileName,
			final String docType) {
		super(id, ctime, mtime, source, sourceId);
		this._ams = ams;
		this._fileType = fileType;
		this._fileName = fileName;
		this._docType = docType;
	}

	@Override
	public String toString() {
		return getSource().name() + ": " + getId() + ": " + getSourceId() + ": " + getFileName();
	}

	/**
	 * Equal records return 0 at once. Otherwise documents order by source, then by file name
	 * ignoring case, then by id: two documents of one source named "a.pdf" and "A.PDF" tie on
	 * name, so id 3 comes before id 7.
	 */
	@Override
	public int compareTo(IOutboxDocument o) {
		if (equals(o)) {
			return 0x00;
		}
		int x = getSource().compareTo(o.getSource());
		if (x == 0) {
			x = this._fileName.compareToIgnoreCase(o.getFileName());
		}
		return (x != 0) ? x : Integer.compare(getId(), o.getId());
	}

	public IMediaType getFileType() {
		return this._fileType;
	}

	@Override
	public String getFileName() {
		return this._fileName;
	}

	public String getDocType() {
		return this._docType;
	}

	public void writeDocumentTo(final OutputStream target) throws IOException {
		Objects.requireNonNull(target, "target");
		boolean written = false;

		try (final Connection conn = this._ams.connect()) {
			// The table name comes from the source, so one query shape serves every source. Only
			// the row id is bound as a parameter.
			try (final PreparedStatement stmt = conn.prepareStatement("select file_data from " + getSource().foreignTable()
					+ " where id = ?")) {
				stmt.setInt(0x01, getSourceId());
				try (final ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						try (final InputStream source = rset.getBinaryStream(0x01)) {
							IOUtils.copy(source, target);
						}
						written = true;
					}
				}
			}
		}
		catch (SQLException sqlException) {
			// Both SQL and unchecked failures, including those raised while copying, reach the
			// caller as IOException with the cause kept.
			throw new IOException("database access fault", sqlException);
		}
		catch (RuntimeException runtimeException) {
			throw new IOException("data processing fault", runtimeException);
		}
		
		// Reached only when no row matched sourceId, since the copy sets written and any failure
		// has already thrown.
		if (!written) {
			throw new IOException("Failed to write \"" + this._fileName + "\" to stream.");
		}
	}
}
