/*
 * Represents one supplier row as an immutable record and loads every such row through the nested
 * Cache. Cache supplies the select statement, and createRecord turns each result row into a
 * Supplier that keeps a reference to the service. Because of that reference, the supplier type is
 * looked up by its id each time it is asked for, rather than being stored as an object.
 */
package fr.alnetix.com.sofime.reloc.app.supplier;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class Supplier
extends AbstractUpdatableRecord<ISupplier>
implements ISupplier
{
    /**
     * Kept so that getType can resolve _typeId through the service at call time.
     */
    private final SupplierService _service;

    private final String _name;
    private final String _remarks;
    private final int _typeId;
    private final boolean _archived;

    private Supplier(SupplierService service,
        int id, Timestamp ctime, Timestamp mtime,
        String name, String remarks,
        int typeId,
        boolean archived)
    {
        super(id, ctime, mtime);
        _service = service;
        _name = name;
        _remarks = remarks;
        _archived = archived;
        _typeId = typeId;
    }

    @Override
    public String toString() {
        // For example, id 7 with the name Movers gives "7: Movers", and a null name prints as "7:
        // null".
        return getId() + ": " + getName();
    }

    @Override
    public boolean isArchived() { return _archived; }

    @Override
    public String getName() { return _name; }

    @Override
    public ISupplierType getType() { return _service.getSupplierType(_typeId); }

    @Override
    public String getRemarks() { return _remarks; }

    public final static class Cache
    extends AbstractUpdatableCache<ISupplier>
    {
        private final SupplierService _service;

        Cache(SupplierService service)
        {
            // The method references delay reading the data source and the logger until they are
            // invoked, instead of taking their values at construction.
            super(service::getDataSource, service::getLogger, "supplier");
            _service = service;
        }

        /**
         * The column aliases must match the names read in createRecord. The comparison
         * is_archived=1 gives true only for 1 and false for any other value, and a NULL result is
         * read as false by getBoolean.
         */
        protected String loadCacheSql() {
            return
                "select\n"
                + "id, ctime, mtime, "
                + "label, "
                + "ref_type, "
                + "remarks, \n"
                + "is_archived=1 as archived\n"
                + "from " + _tableName + "\n"
                + "order by id";
        }

        protected @Override ISupplier createRecord(ResultSet row)
        throws SQLException {
            return new Supplier(
                _service,row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                row.getString("label"), row.getString("remarks"),
                row.getInt("ref_type"),
                row.getBoolean("archived"));
        }
    }
}
