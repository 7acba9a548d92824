/*
 * Turns one string column into a StatusMessage labelled with the dictionary text for the column
 * name, or "-" when the column has no value.
 */
package fr.alnetix.com.sofime.reloc.status.services.fields;

import fr.alnetix.com.sofime.reloc.status.StatusMessage;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class StatusStringField implements IStatusField {
  private final String _field;

  public StatusStringField(String field) {
    _field = field;
  }

  public StatusMessage getMessage(ILocaleService localeService, IDictionary dict, Locale locale, ResultSet rset) throws SQLException {
    String value = rset.getString(_field);

    // An empty string counts as missing too, which covers CONCAT_WS returning an empty string when
    // every contact part is NULL.
    if (value == null || value.length() == 0) {
      value = "-";
    }

    return new StatusMessage(_field, localeService.getText(locale, dict, _field), value);
  }

  public StatusMessage getMessage(ILocaleService localeService, IDictionary dict, Locale locale) {
    // Builds a message with the label but no value, without needing a result set.
    return new StatusMessage(_field, localeService.getText(locale, dict, _field), "-");
  }

}
