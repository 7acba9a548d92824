/*
 * Immutable signature choice with a display label, a file name, isSofime, availability and
 * staff-default flags, and an optional staff id. Instances sort by label, then file name, both
 * lower-cased in the French locale, then by id. equals and hashCode extend the inherited record
 * identity with the label and file name.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IOutboxSignature;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Objects;

public class OutboxSignature extends AbstractUpdatableRecord<IOutboxSignature> implements IOutboxSignature {
	private final String _label;
	private final String _filename;
	private final boolean _isSofime;
	private final boolean _isAvailable;
	private final boolean _isStaffDefault;
	/**
	 * Kept as Integer, so a signature with no staff can carry null here.
	 */
	private final Integer _staff;
	
	public OutboxSignature(int id,Timestamp ctime,Timestamp mtime, String label,String filename, boolean isSofime,boolean isAvailable, boolean isStaffDefault,Integer staff) {
		super(id, ctime, mtime);
		this._label = label;
		this._filename = filename;
		this._isSofime = isSofime;
		this._isAvailable= isAvailable;
		this._isStaffDefault= isStaffDefault;
		this._staff = staff;
	}

	@Override
	public int compareTo(IOutboxSignature o) {
		// Matching ids give equal order even when labels differ, so a TreeSet keeps only one
		// signature per id.
		if (this == o || equals(o) || getId() == o.getId()) {
			return 0x00;
		}

		// For example, "Paris" and "paris" tie here and fall through to the file name, then to the
		// id.
		int x = this._label.toLowerCase(Locale.FRANCE).compareTo(o.getLabel().toLowerCase(Locale.FRANCE));
		
		if (x == 0) {
			x = this._filename.toLowerCase(Locale.FRANCE).compareTo(o.getFilename().toLowerCase(Locale.FRANCE));
		}
		return (x != 0) ? x : Integer.compare(getId(), o.getId());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OutboxSignature)) return false;
		if (!super.equals(o)) return false;
		OutboxSignature that = (OutboxSignature) o;
		return Objects.equals(_label, that._label) &&
				Objects.equals(_filename, that._filename);
	}

	/**
	 * Hashes the same fields that equals compares, so equal signatures always hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), _label, _filename);
	}

	@Override
	public String getLabel() {
		return this._label;
	}
	
	@Override
	public String getFilename() {
		return this._filename;
	}

	/**
	 * @return the isSofime
	 */
	public boolean isSofime() {
		return this._isSofime;
	}

	/**
	 * @return the isAvailable
	 */
	public boolean isAvailable() {
		return this._isAvailable;
	}

	/**
	 * @return the isStaffDefault
	 */
	public boolean isStaffDefault() {
		return this._isStaffDefault;
	}

	/**
	 * @return the staff
	 */
	public Integer getStaffId() {
		return this._staff;
	}

	

}
