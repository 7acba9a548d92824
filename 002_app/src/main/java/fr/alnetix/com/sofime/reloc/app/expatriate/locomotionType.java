package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.location.ILocomotionType;

/**
 * Plain id and label pair. It has no timestamps or cache, and defines no ordering of its own.
 */
final class locomotionType implements ILocomotionType {
	
	private final int _id;
	private final String _label;

	locomotionType(final int id, final String label) {
		this._label = label;
		this._id = id;
	}

	@Override
	public String getLabel() {
		return _label;
	}

	@Override
	public int getId() {
		return _id;
	}

}
