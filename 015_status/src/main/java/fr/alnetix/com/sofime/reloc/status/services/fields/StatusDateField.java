/*
 * Formats one date column as a StatusMessage, labelled with the dictionary text for the column
 * name and valued with a short date in the locale's style or "-".
 */
package fr.alnetix.com.sofime.reloc.status.services.fields;

import fr.alnetix.com.sofime.reloc.status.StatusMessage;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Locale;

public class StatusDateField implements IStatusField {
  private final String _field;

  public StatusDateField(String field) {
    _field = field;
  }

  public StatusMessage getMessage(ILocaleService localeService, IDictionary dict, Locale locale, ResultSet rset) throws SQLException {
    // The value is read by column label, so _field must match a name or alias in the SELECT, and a
    // SQL NULL gives null.
    Date date = rset.getDate(_field);
    String format;

    if (date != null) {
      // The SHORT style depends on the locale, for example day before month for France and month
      // first for the US.
      DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
      format = df.format(date);
    } else {
      format = "-";
    }

    return new StatusMessage(_field, localeService.getText(locale, dict, _field), format);
  }

  public StatusMessage getMessage(ILocaleService localeService, IDictionary dict, Locale locale) {
    return new StatusMessage(_field, localeService.getText(locale, dict, _field), "-");
  }

}
