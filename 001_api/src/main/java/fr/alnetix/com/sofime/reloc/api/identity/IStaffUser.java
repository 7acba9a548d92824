package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public interface IStaffUser extends IUpdatableUser, IClientReference, Comparable<IStaffUser> {
	/**
	 * Covariant override narrowing the directory to IStaffDirectory.
	 */
	@Override
	public IStaffDirectory	getDirectoryService();

	/**
	 * A plain Set, so no ordering is promised, unlike the SortedSet listings of IClientDirectory.
	 */
	public Set<IClient> getAccessibleClients();
	public boolean isVisibleToClients();
	public Profile	getProfile();
	/**
	 * Varargs parameter, so one, several or no profiles may be passed.
	 */
	public boolean	hasProfile(Profile... profile);
	
	public String	getTel();
	public String	getAddress();
	public boolean	hasAvatar(IImageProcessor.ImageFormat format);
	
	/**
	 * This URL is the one which should be called instead of sending an invitation, so that the agent will be able to pick
	 * a time that suits one or several of his employees.
	 * 
	 * @return the URL we should call in place of sending an invitation through the email address of this user.
	 */
	public String	getUrlCallAgenda();
	
	/**
	 * Writes the Avatar of this user in the specified format to the specified stream.
	 * 
	 * @param out the stream to write the Avatar content to.  The caller is responsible for closing the stream.
	 */
	public void	writeAvatarTo(OutputStream out, IImageProcessor.ImageFormat format)
		throws IOException;

	public enum Profile {
		SF, CT, CI, HR	/*-- Human Resources department --*/
	}

}
