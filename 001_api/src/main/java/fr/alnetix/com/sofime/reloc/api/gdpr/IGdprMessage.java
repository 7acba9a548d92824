/*
 * Named, updatable GDPR message holding its text for one locale.
 */
package fr.alnetix.com.sofime.reloc.api.gdpr;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.util.Locale;

public interface IGdprMessage extends INamed, IUpdatable {
	public Locale	getLocale();
	public String	getText();
}
