package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.IDirectoryService;
import fr.alnetix.viewshell.api.auth.IPasswordAuthnService;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.util.List;
import java.util.Locale;

public interface IStaffDirectory extends IDirectoryService, IPasswordAuthnService {
	/**
	 * Covariant override narrowing the directory lookup's return type to IStaffUser.
	 */
	@Override
	public IStaffUser	getUser(String name);
	public IStaffUser	getUser(int adminId);
	/**
	 * Filters on both a profile and a client; returns a List rather than a SortedSet.
	 */
	public List<IStaffUser> getStaffUsers(IStaffUser.Profile profile, IClient client);
	public void	setLocale(IStaffUser user, Locale locale);
	
	public void auditAccess(IHttpServiceCall call, IStaffUser staffUser);
	
	public long	getLastModified();
	
	/**
	 * Tell this object that it´s time to check if its content has changed.
	 */
	public void	invalidate();
	
	/**
	 * Update the informations of a HR staff member
	 */
	public void updateAccountHR(IStaffUser	 user, String newFirstname, String newLastname, String newEmail, String newTel)
		throws AuthzException, ItemStoreException;
}
