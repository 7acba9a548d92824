/*
 * Turns one named column into a StatusMessage holding a localized label and a value. One overload
 * reads the value from the current result-set row, and the other builds the message without a row.
 */
package fr.alnetix.com.sofime.reloc.status.services.fields;

import fr.alnetix.com.sofime.reloc.status.StatusMessage;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public interface IStatusField {
  public StatusMessage getMessage(ILocaleService localeService, IDictionary dict, Locale locale, ResultSet rset) throws SQLException;

  public StatusMessage getMessage(ILocaleService localeService, IDictionary dict, Locale locale) throws SQLException;
}
