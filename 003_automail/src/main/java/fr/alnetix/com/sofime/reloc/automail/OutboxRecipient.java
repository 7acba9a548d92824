/*
 * Immutable mail recipient: an address plus a delivery position. Its natural order groups
 * recipients by position rank, then orders them by address, with the id as the last tie-break.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IOutboxRecipient;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class OutboxRecipient extends AbstractUpdatableRecord<IOutboxRecipient> implements IOutboxRecipient {
	private static final List<String> POSITIONS =
			Collections.unmodifiableList(Arrays.asList("TO", "CC", "CCI", "BCC"));

	private final String _position;
	private final String _address;

	public OutboxRecipient(int id, Timestamp ctime, Timestamp mtime, String position, String address) {
		super(id, ctime, mtime);
		// The position is upper-cased with the French locale, and null or empty becomes "?". For
		// example "cc" becomes "CC".
		this._position = (position != null && !position.isEmpty()) ? position.toUpperCase(Locale.FRANCE) : "?";
		this._address = address;
	}

	/**
	 * Known positions rank by their list index, TO 0 through BCC 3. Anything else, such as "?",
	 * ranks 4, after all of them.
	 */
	private static int positionOf(IOutboxRecipient o) {
		int p = POSITIONS.indexOf(o.getPosition());
		if (p < 0) {
			p = POSITIONS.size();
		}
		return p;
	}

	@Override
	public int compareTo(IOutboxRecipient o) {
		if (this == o || equals(o) || getId() == o.getId()) {
			return 0x00;
		}
		
		int p_this = positionOf(this);
		int p_that = positionOf(o);
		
		int x = Integer.compare(p_this, p_that);
		// Unknown positions share rank 4, so they are then ordered by their text. After that,
		// addresses compare lower-cased and ids break any remaining tie.
		if (x == 0) {
			x = this._position.compareTo(o.getPosition());
		}
		if (x == 0) {
			x = this._address.toLowerCase(Locale.FRANCE).compareTo(o.getAddress().toLowerCase(Locale.FRANCE));
		}
		return (x != 0) ? x : Integer.compare(getId(), o.getId());
	}

	@Override
	public String getAddress() {
		return this._address;
	}

	@Override
	public String getPosition() {
		return this._position;
	}

}
