/*
 * Immutable document-type record and the cache that loads all types from document_type in one
 * query. Each row carries a label, remarks, three visibility flags, default, personal and relo
 * flags, a mount point, six family flags and a required-for-HR flag; SQL turns the integer columns
 * into booleans with "= 1". Translations come from document_type_text in the same query, as a JSON
 * array of code/text objects that DataAccess turns into a locale map.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.documents.DocumentsActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DocumentType extends AbstractArchivableRecord<IDocumentType> 
        implements IDocumentType {
    
    public final static class Cache extends AbstractUpdatableCache<IDocumentType> {

        /**
         * Kept for its shared JSON mapper, which is used when decoding the translations column.
         */
        private final DocumentsActivator _activator;
        
        public Cache(DocumentsActivator activator) {
            super(activator::getDataSource, activator::getLogger, "document_type");
            _activator = activator;
        }

        @Override
        protected String loadCacheSql() {
            // Correlated subquery on dt.id that yields one JSON array per type: a type with two
            // texts gives two code/text objects, and a type with none gives an empty array.
            final String translations = " array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) "
                    + "from document_type_text where ref_document_type = dt.id )) as translations";
            
            final String flag = "dt.is_default = 1 as default, (dt.personal_doc = 1) as is_personal_doc, (dt.relo_doc = 1) as is_relo_doc";
            final String flag_family = "dt.flag_admin = 1 as is_admin, " +
            "dt.flag_moving = 1 as is_moving, " +
            "dt.flag_invoice = 1 as is_invoice, " +
            "dt.flag_immigration = 1 as is_immigration, " +
            "dt.flag_housing = 1 as is_housing, " +
            "dt.flag_health = 1 as is_health, " +
            "dt.is_required_hr = 1 as is_required_hr ";
            
            // Placeholders are positional: %1$s is the translations column, %2$s the table aliased
            // dt, %3$s the three default/personal/relo flags and %4$s the family flags. The
            // resulting column order is exactly what createRecord reads.
            final String sql = String.format("SELECT dt.id, dt.ctime, dt.mtime, dt.is_archived, "
                    + "dt.label, dt.remarks, dt.visibility_expat = 1, dt.visibility_hr = 1, dt.visibility_consultant = 1, %3$s, dt.mount_point, %4$s, %1$s FROM %2$s dt",
                    translations, _tableName, flag, flag_family);
            return sql;
        }

        @Override
        protected IDocumentType createRecord(ResultSet row) throws SQLException {
            // Columns 1 to 20 are read by position, in the order the query builds them: four
            // header columns, label, remarks, six flags, mount point, then seven flags. Only
            // translations is fetched by its alias, so it must keep that name.
            int p = 0;
            final int id = row.getInt(++p);
            return new DocumentType(
                    id, row.getTimestamp(++p), row.getTimestamp(++p), row.getInt(++p),
                    row.getString(++p),row.getString(++p),  row.getBoolean(++p), row.getBoolean(++p), row.getBoolean(++p),row.getBoolean(++p), row.getBoolean(++p), row.getBoolean(++p),
                    row.getString(++p),  row.getBoolean(++p),  row.getBoolean(++p), row.getBoolean(++p), row.getBoolean(++p),
                    row.getBoolean(++p), row.getBoolean(++p), row.getBoolean(++p),
                    DataAccess.deserializeTranslations(_activator.getSharedJsonMapper(), row.getString("translations")));
        }
        
    }
    
    private final String _label;
    private final String _remarks;
    /**
     * Visibility flags come from SQL comparisons with 1, so any other value reads as false. A NULL
     * column also reads as false, because getBoolean maps SQL NULL to false.
     */
    private final boolean _visibilityExpat;
    private final boolean _visibilityHr;
    private final boolean _visibilityConsultant;
    private final boolean _isDefault;
    private final boolean _personalDoc;
    private final boolean _isReloDoc;
    private final String _mount_point;

    /**
     * Family flags, one for each flag_* column. _isRequiredHr comes from is_required_hr through
     * the same group in the query.
     */
    private final boolean _isAdmin;
    private final boolean _isMoving;
    private final boolean _isInvoice;
    private final boolean _isImmigration;
    private final boolean _isHousing;
    private final boolean _isHealth;
    
    /**
     * Keyed by locale. getTextLocales exposes its key set directly, and getLocalText gives null
     * for a locale with no entry.
     */
    private final Map<Locale, String> _translations;
    
    private final boolean _isRequiredHr;
    
    private DocumentType(int id, Timestamp ctime, Timestamp mtime, int archived, String label, String remarks, boolean visibility_expat,
            boolean visibility_hr, boolean visibility_consultant, boolean isDefault, boolean personalDoc,
            boolean isReloDoc, String mount_point, boolean isAdmin, boolean isMoving, boolean isInvoice, boolean isImmigration, boolean isHousing, boolean isHealth, boolean isRequiredHr,
            Map<Locale, String> translations) {
        super(id, ctime, mtime, archived);
        
        _label = label;
        _remarks = remarks;
        _visibilityExpat = visibility_expat;
        _visibilityHr = visibility_hr;
        _visibilityConsultant = visibility_consultant;
        _mount_point = mount_point;
        _translations = translations;
        _isDefault = isDefault;
        _personalDoc = personalDoc;
        _isReloDoc = isReloDoc;
        _isAdmin = isAdmin;
        _isMoving = isMoving;
        _isInvoice = isInvoice;
        _isImmigration = isImmigration;
        _isHousing = isHousing;
        _isHealth = isHealth;
        
        _isRequiredHr = isRequiredHr;
    }

    @Override
    public int compareTo(IDocumentType o) {
        return IDisplayOrdered.compareDisplayOrder(this, o);
    }
    
    @Override
    public Set<Locale> getTextLocales() {
        return this._translations.keySet();
    }

    @Override
    public String getLocalText(Locale locale) {
        return this._translations.get(locale);
    }

    @Override
    public String getGlobalText() {
        // getGlobalText and getName both return the untranslated label.
        return _label;
    }

    @Override
    public String getName() {
        return _label;
    }
    
    @Override
    public int getDisplayOrder() {
        // Constant 0 for every type; the query reads no display-order column.
        return 0;
    }

    @Override
    public String getRemarks() {
        return _remarks;
    }

    @Override
    public boolean getVisibilityExpat() {
        return _visibilityExpat;
    }

    @Override
    public boolean getVisibilityHr() {
        return _visibilityHr;
    }

    @Override
    public boolean getVisibilityConsultant() {
        return _visibilityConsultant;
    }

    @Override
    public String getMount_point() {
        return _mount_point;
    }

    @Override
    public boolean isDefault() {
        return this._isDefault;
    }

    @Override
    public boolean isPersonalDoc() {
        return this._personalDoc;
    }

    @Override
    public boolean isReloDoc() {
        return this._isReloDoc;
    }

    @Override
    public boolean isAdmin() {
       return _isAdmin;
    }

    @Override
    public boolean isMoving() {
       return _isMoving;
    }

    @Override
    public boolean isInvoice() {
       return _isInvoice;
    }
    
    @Override
    public boolean isImmigration() {
       return _isImmigration;
    }

    @Override
    public boolean isHousing() {
       return _isHousing;
    }

    @Override
    public boolean isHealth() {
       return _isHealth;
    }

    @Override
    public boolean getRequiredHr() {
        return this._isRequiredHr;
    }
    
}
