/*
 * Read-only record for an agency payer type, loaded in bulk by the nested Cache. One SQL query
 * returns each row with its label and a JSON array of translated texts, and createRecord turns
 * each result row into an AgencyPayer. The label serves as both the name and the global text, and
 * ordering uses the shared French collator.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IAgencyPayer;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A cache entry for agency payer type.
 */
public final class AgencyPayer
    extends AbstractUpdatableRecord<IAgencyPayer>
    implements IAgencyPayer {

  public static final class Cache extends AbstractUpdatableCache<IAgencyPayer> {

    private final Supplier<ObjectMapper> _jsonMapperDelegate;

    Cache(ExpatriateService service) {
      super(service::getDataSource,
        service::getLogger,
        "agency_paid_by");
      // The receiver getActivator() is evaluated once, here; the mapper itself is fetched on each
      // get().
      _jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
    }

    protected String loadCacheSql() {
      // The subquery gathers the companion _text rows whose ref_ column points at the record into
      // a JSON array of {code, text} objects, which is [] when there are none. Rows come sorted by
      // label, then id.
      return "select\n" + 
          "d.id, d.ctime, d.mtime, d.label,\n" + 
          "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) " + 
          "from " + _tableName + "_text where ref_" + _tableName + " = d.id )) as translations\n" + 
          "from " + _tableName + " d\n" + 
          "order by d.label, d.id";
    }

    @Override
    protected IAgencyPayer createRecord(ResultSet row)
      throws SQLException {
      return new AgencyPayer(row.getInt("id"),
          row.getTimestamp("ctime"),
          row.getTimestamp("mtime"),
          row.getString("label"),
          DataAccess.deserializeTranslations(_jsonMapperDelegate.get(), 
              row.getString("translations")));
    }

  }

  private final String _name;
  private final Map<Locale,String> _translations;

  AgencyPayer(int id,
      Timestamp ctime, Timestamp mtime,
      String name,
      Map<Locale,String> translations) {
    super(id, ctime, mtime);
    _name = name;
    _translations = translations;
  }

  @Override
  public String getName() {
    return _name;
  }

  public Set<Locale> getTextLocales() {
    return _translations.keySet();
  }

  public String getLocalText(Locale locale) {
    return _translations.get(locale);
  }

  public String getGlobalText() {
    return _name;
  }

  @Override
  public int compareTo(IAgencyPayer o) {
    // Distinct payers whose names differ only in case or accents compare as 0, e.g. "Société" and
    // "societe", because the collator works at primary strength.
    return this == o || equals(o) ?
        0:
          AppActivator.COMPARATOR.compare(getName(), o.getName());
  }

  @Override
  public String toString() {
    return getName();
  }

}
