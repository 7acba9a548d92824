/*
 * Immutable pair of an integer id and a label, exposed by getId and getName, built directly
 * through its public constructor without a cache.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.expatriate.IImmigrationStatus;

public final class ImmigrationStatus implements IImmigrationStatus {
	
	private final int _id;
	private final String _label;

	public ImmigrationStatus(final int id, final String label) {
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
