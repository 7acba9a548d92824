/*
 * Records a service that was validated for a relocation, keeping only the ids of the service, the
 * supplier and the contact. Each getter resolves its id through the owning ExpatriateService and
 * its activator at call time, so results follow the current state of those services rather than a
 * snapshot.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IValidatedService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;

import java.sql.Timestamp;

public
class ValidatedService
	extends AbstractUpdatableRecord<IValidatedService>
	implements IValidatedService
{
	private final ExpatriateService _service;
	private final int _refContact;
	private final int _refService;
	private final int _refSupplier;

	ValidatedService(
		final ExpatriateService service
		, final int id
		, final Timestamp ctime
		, final Timestamp mtime
		, final int refContact
		, final int refService
		, final int refSupplier
		)
	{
		super( id, ctime, mtime);

		_service = service;

		_refContact = refContact;
		_refService = refService;
		_refSupplier = refSupplier;
	}

	@Override
	public
	IRelocationService getRelocationService()
	{
		// Resolved on each call; nothing is cached here.
		return _service.getService( _refService);
	}

	@Override
	public
	ISupplier getSupplier()
	{
		// An id of 0 or less means no supplier and gives null without a lookup.
		return _refSupplier > 0
			? _service.getActivator().getSupplierService().getSupplier( _refSupplier)
			: null
			;
	}

	@Override
	public
	IStaffUser getContact()
	{
		final IStaffDirectory directory = _service.getActivator().getStaffDirectory();

		// Null when there is no contact id or when the activator has no staff directory.
		return _refContact > 0 && directory != null ? directory.getUser( _refContact) : null;
	}
}
