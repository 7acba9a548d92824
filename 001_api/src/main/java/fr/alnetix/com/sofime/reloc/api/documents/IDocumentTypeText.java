/*
 * Pairs a text with the locale it belongs to, and is also named and updatable.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.data.INamed;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.util.Locale;

public interface IDocumentTypeText extends INamed, IUpdatable {

	Locale getLocale();

	String getText();
}
