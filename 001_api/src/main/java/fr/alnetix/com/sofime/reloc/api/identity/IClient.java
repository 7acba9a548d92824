/*
 * Named, updatable, sortable client with flags for marketing and order-form use, plus postal,
 * invoice and telephone strings.
 */
package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

public interface IClient extends IUpdatable, INamed, Comparable<IClient> {
	public boolean	isMarketing();
	public boolean isUsingOrderForms();
	public String	getPostalAddress();
	public String	getInvoiceAddress();
	public String	getTel();
}
