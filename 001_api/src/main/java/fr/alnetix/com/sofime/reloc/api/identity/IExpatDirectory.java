/*
 * Expatriate user directory: it narrows the inherited getUser(String) to return IExpatUser, adds
 * lookup by int id and by predicate, sets a user's locale, audits access and reports its last
 * modification time, while invalidate asks it to check whether its content has changed.
 */
package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.viewshell.api.auth.IDirectoryService;
import fr.alnetix.viewshell.api.auth.IPasswordAuthnService;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public interface IExpatDirectory extends IDirectoryService, IPasswordAuthnService {
	@Override
	public IExpatUser	getUser(String name);
	public IExpatUser	getUser(int expatId);
	/**
	 * The predicate decides which users end up in the returned list.
	 */
	public List<IExpatUser> getUsers(Predicate<IExpatUser> filter);
	public void	setLocale(IExpatUser user, Locale locale);
	
	public void auditAccess(IHttpServiceCall call, IExpatUser expatUser);
	
	public long	getLastModified();
	
	/**
	 * Tell this object that it´s time to check if its content has changed.
	 */
	public void	invalidate();
}
