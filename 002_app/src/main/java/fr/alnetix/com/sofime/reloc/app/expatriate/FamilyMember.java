/*
 * Holds one family member of an expatriate as an immutable record built from already-loaded
 * values. The id, the creation and modification times and the archived flag go to
 * AbstractArchivableRecord. The relationship is kept only as an integer reference and is resolved
 * through the owning ExpatriateService on each call, so the service must know that id. Members
 * order by birth date, then by id.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMember;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;

public final class FamilyMember extends AbstractArchivableRecord<IFamilyMember> implements IFamilyMemberDetail {
	
	/**
	 * Date used in place of a missing birth date when sorting, so a member without one sorts as if
	 * born on 1 January 1900, ahead of anyone born later.
	 */
	private static final LocalDate UNDEFINED_BIRTH_DATE = LocalDate.of(1900, Month.JANUARY, 1);

	private final ExpatriateService _service;
	private final int _refExpatFamilyRelation;
	private final String _sn;
	private final String _gn;
	private final LocalDate _birthDate;
	private final String _remarks;
	private final String _sIN;
	private final boolean _workingInFrance;
	
	FamilyMember(final ExpatriateService service,
			final int id, final LocalDateTime ctime, final LocalDateTime mtime,
			final int refExpatFamilyRelation,
			final String sn, final String gn, final LocalDate birthDate, final String remarks, final String SIN, final boolean workingInFrance, final boolean archived) {
		super(id, ctime, mtime, archived);

		_service = service;
		_refExpatFamilyRelation = refExpatFamilyRelation;

		_sn = sn;
		_gn = gn;
		_birthDate = birthDate;
		_remarks = remarks;
		_sIN = SIN;
		_workingInFrance = workingInFrance;
	}

	@Override
	public int compareTo(final IFamilyMember o) {
		// Example: two members born the same day with ids 7 and 3 tie on the date, so
		// Integer.compare puts id 3 first. A member with no birth date sorts before both.
		if ( this == o || equals(o) )
			return 0;
		LocalDate thisBirthDate = getBirthDate();
		LocalDate thatBirthDate = o.getBirthDate();
		if ( thisBirthDate == null )
			thisBirthDate = UNDEFINED_BIRTH_DATE;
		if ( thatBirthDate == null )
			thatBirthDate = UNDEFINED_BIRTH_DATE;
		int x = thisBirthDate.compareTo(thatBirthDate);
		if ( x == 0 )
			x = Integer.compare(getId(), o.getId());
		return x;
	}


	@Override
	public IFamilyRelation getRelationship() {
		// Looked up on every call rather than stored, so the result is whatever the service
		// returns for this reference at that moment.
		return _service.getFamilyRelation(_refExpatFamilyRelation);
	}

	@Override
	public String getGivenName() {
		return _gn;
	}

	@Override
	public String getSurName() {
		return _sn;
	}

	@Override
	public LocalDate getBirthDate() {
		return _birthDate;
	}

	@Override
	public String getRemarks() {
		return _remarks;
	}

	@Override
	public String getSocialSecurityNumber() {
		return this._sIN;
	}

	@Override
	public boolean isWorkingInFrance() {
		return _workingInFrance;
	}

}
