/*
 * Immutable pair of an integer id and a label, returned by getId and getName, built directly
 * through its public constructor with no cache.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.expatriate.IPaperlessStatus;

public final class PaperlessStatus implements IPaperlessStatus {
	
	private final int _id;
	private final String _label;

	public PaperlessStatus(final int id, final String label) {
		this._label = label;
		this._id = id;
	}

	@Override
	public String getName() {
		return _label;
	}

	@Override
	public int getId() {
		return _id;
	}

}
