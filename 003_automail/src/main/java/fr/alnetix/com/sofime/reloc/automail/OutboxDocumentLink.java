/*
 * Record linking an outbox item to a row in a source table, identified by its Source and that
 * row's id. Records from different sources with the same record id stay distinct.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocument;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocumentLink;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;

import java.sql.Timestamp;

public class OutboxDocumentLink extends AbstractUpdatableRecord implements IOutboxDocumentLink {
	private final Source _source;
	private final int _sourceId;
	
	@Override
	public boolean equals(Object obj) {
		// Adds a source check to the inherited record equality. sourceId takes no part, and
		// hashCode mixes in the same source hash so the two stay consistent.
		return super.equals(obj) && obj instanceof IOutboxDocumentLink && this._source.equals(((IOutboxDocumentLink)obj).getSource());
	}

	@Override
	public int hashCode() {
		return this._source.hashCode() ^ super.hashCode();
	}

	OutboxDocumentLink(int id, Timestamp ctime, Timestamp mtime, Source source, int sourceId) {
		super(id, ctime, mtime);
		this._source = source;
		this._sourceId = sourceId;
	}

	@Override
	public Source getSource() {
		return this._source;
	}

	@Override
	public int getSourceId() {
		return this._sourceId;
	}

}
