/*
 * Represents one contact row of a supplier as an immutable record: a name, a phone number, an
 * email address, remarks, the owning supplier's id, an archived state and a fixed set of yes/no
 * flags. The nested Cache selects every column, turning each flag column into a boolean with a
 * comparison to 1. createRecord then passes the values by position to the constructor. The owning
 * supplier is not stored. getSupplier looks it up through the shared service by id on each call,
 * so contacts and suppliers can be loaded separately.
 */
package fr.alnetix.com.sofime.reloc.app.supplier;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierContact;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class SupplierContact
extends AbstractUpdatableRecord<ISupplierContact>
implements ISupplierContact
{
    /**
     * Kept only so that getSupplier can turn _supplierId into a supplier object on demand.
     */
    private final SupplierService _service;

    /**
     * Holds the contact's display name, read from the cn column and returned by getName.
     */
    private final String _cn;
    /**
     * Holds the raw id from ref_supplier. It is not checked against any loaded supplier, so it can
     * refer to a supplier the service does not know.
     */
    private final int _supplierId;

    private final String _tel;
    private final String _email;
    private final String _remarks;
    private final boolean _archived;
    /**
     * Each flag mirrors one flag_ column. A stored 1 reads as true, and 0, any other value or NULL
     * reads as false.
     */
    private final boolean _flagFurniture;
    private final boolean _flagNofurniture;
    private final boolean _flagVisale;
    private final boolean _flagGarantMe;
    private final boolean _flagJobTrialPeriod;
    private final boolean _flagInstitution;
    private final boolean _flagParisCenter;
    private final boolean _flagParisNorth;
    private final boolean _flagParisSouth;
    private final boolean _flagParisWest;
    private final boolean _flagParisEast;
    private final boolean _flagSuburbWest;
    private final boolean _flagNeuillyBoulogne;
    private final boolean _flagOtherSuburbs;
    private final boolean _flagElementary;
    private final boolean _flagMiddleSchool;
    private final boolean _flagHighSchool;
    private final boolean _flagBilingualProgram;
    private final boolean _flagIntlCourse;
    private final boolean _flagKindergarden;
    private final boolean _flagIntlLevelA;
    private final boolean _flagIbDiploma;
    private final boolean _flagAlurLaw;
    private final boolean _flagMailing;

    /**
     * All flag parameters are plain booleans taken by position, so their order here must match the
     * argument order in createRecord exactly. If two are swapped, the code still compiles but each
     * flag silently takes the other's value. The order in which fields are assigned below does not
     * matter, because every field is final and set exactly once.
     */
    private SupplierContact(
        SupplierService service,
        int id, Timestamp ctime, Timestamp mtime,
        String cn,
        String tel,
        String email,
        String remarks,
        int supplierId,
        boolean archived, boolean flagFurniture, boolean flagNofurniture, boolean flagVisale,
        boolean flagGarantMe, boolean flagJobTrialPeriod, boolean flagInstitution,
        boolean flagParisCenter, boolean flagParisNorth, boolean flagParisSouth,
        boolean flagParisWest, boolean flagParisEast, boolean flagSuburbWest,
        boolean flagNeuillyBoulogne, boolean flagOtherSuburbs, boolean flagElementary,
        boolean flagMiddleSchool, boolean flagHighSchool, boolean flagBilingualProgram,
        boolean flagIntlCourse, boolean flagKindergarden, boolean flagIntlLevelA,
        boolean flagIbDiploma, boolean flagAlurLaw, boolean flagMailing  )
    {
        super(id, ctime, mtime);
        _service = service;
        _cn = cn;
        _tel = tel;
        _email = email;
        _remarks = remarks;
        _archived = archived;
        _flagFurniture = flagFurniture;
        _flagNofurniture = flagNofurniture;
        _flagVisale = flagVisale;
        _flagGarantMe = flagGarantMe;
        _flagJobTrialPeriod = flagJobTrialPeriod;
        _flagInstitution = flagInstitution;
        _flagParisCenter = flagParisCenter;
        _flagParisNorth = flagParisNorth;
        _flagParisSouth = flagParisSouth;
        _flagParisWest = flagParisWest;
        _flagParisEast = flagParisEast;
        _flagSuburbWest = flagSuburbWest;
        _flagNeuillyBoulogne = flagNeuillyBoulogne;
        _flagOtherSuburbs = flagOtherSuburbs;
        _flagElementary = flagElementary;
        _flagMiddleSchool = flagMiddleSchool;
        _flagHighSchool = flagHighSchool;
        _flagBilingualProgram = flagBilingualProgram;
        _flagIntlCourse = flagIntlCourse;
        _flagKindergarden = flagKindergarden;
        _flagIntlLevelA = flagIntlLevelA;
        _flagIbDiploma = flagIbDiploma;
        _flagAlurLaw = flagAlurLaw;
        _flagMailing = flagMailing;
        _supplierId = supplierId;
    }

    @Override
    public String toString() {
        // Uses the same "id: name" form as Supplier, with getName returning the cn value. For
        // example, id 12 with cn "Front desk" gives "12: Front desk".
        return getId() + ": " + getName();
    }

    @Override
    public boolean isArchived() { return _archived; }

    @Override
    public String getName() { return _cn; }

    @Override
    public int getSupplierId() { return _supplierId; }

    @Override
    public String getTel() { return _tel; }

    @Override
    public String getEmail() { return _email; }

    @Override
    public String getRemarks() { return _remarks; }

    /**
     * Resolves through the service on every call, so the result reflects the service's current
     * answer for _supplierId rather than a snapshot. What comes back for an unknown id depends on
     * SupplierService.getSupplier.
     */
    @Override
    public ISupplier getSupplier() { return _service.getSupplier(_supplierId); }

    /**
     * Each flag accessor returns the value captured at load time. None of them consults the
     * service or the database again.
     */
    @Override
    public boolean flagFurniture() { return _flagFurniture; }

    @Override
    public boolean flagNofurniture() { return _flagNofurniture; }

    @Override
    public boolean flagVisale() { return _flagVisale; }

    @Override
    public boolean flagGarantMe() { return _flagGarantMe; }

    @Override
    public boolean flagJobTrialPeriod() { return _flagJobTrialPeriod; }

    @Override
    public boolean flagInstitution() { return _flagInstitution; }

    @Override
    public boolean flagParisCenter() { return _flagParisCenter; }

    @Override
    public boolean flagParisNorth() { return _flagParisNorth; }

    @Override
    public boolean flagParisSouth() { return _flagParisSouth; }

    @Override
    public boolean flagParisWest() { return _flagParisWest; }

    @Override
    public boolean flagParisEast() { return _flagParisEast; }

    @Override
    public boolean flagSuburbWest() { return _flagSuburbWest; }

    @Override
    public boolean flagNeuillyBoulogne() { return _flagNeuillyBoulogne; }

    @Override
    public boolean flagOtherSuburbs() { return _flagOtherSuburbs; }

    @Override
    public boolean flagElementary() { return _flagElementary; }

    @Override
    public boolean flagMiddleSchool() { return _flagMiddleSchool; }

    @Override
    public boolean flagHighSchool() { return _flagHighSchool; }

    @Override
    public boolean flagBilingualProgram() { return _flagBilingualProgram; }

    @Override
    public boolean flagIntlCourse() { return _flagIntlCourse; }

    @Override
    public boolean flagKindergarden() { return _flagKindergarden; }

    @Override
    public boolean flagIntlLevelA() { return _flagIntlLevelA; }

    @Override
    public boolean flagIbDiploma() { return _flagIbDiploma; }

    @Override
    public boolean flagAlurLaw() { return _flagAlurLaw; }

    @Override
    public boolean flagMailing() { return _flagMailing; }

    /**
     * Loads contact rows in the same way as Supplier.Cache, but maps many more columns for each
     * row.
     */
    public final static class Cache
    extends AbstractUpdatableCache<ISupplierContact>
    {
        private final SupplierService _service;

        Cache(SupplierService service)
        {
            // Method references are passed, so the service's data source and logger are read only
            // when they are invoked.
            super(service::getDataSource, service::getLogger, "supplier_contact");
            _service = service;
        }

        /**
         * Every flag column is compared with 1 and given an alias equal to its own column name, so
         * each flag arrives as a comparison result that getBoolean reads under that alias. For
         * example, flag_visale stored as 1 becomes true, while 0, 2 or NULL becomes false.
         * is_archived is the one exception: its alias is archived, and createRecord reads it under
         * that name. Rows are returned in id order.
         */
        protected String loadCacheSql() {
            return
                "select\n"
                + "id, ctime, mtime, cn, tel, email, remarks, ref_supplier,\n"
                + "flag_furniture=1 as flag_furniture, flag_nofurniture=1 as flag_nofurniture, "
                + "flag_visale=1 as flag_visale, flag_garant_me=1 as flag_garant_me, "
                + "flag_job_trial_period=1 as flag_job_trial_period, flag_institution=1 as flag_institution,\n"
                + "flag_paris_center=1 as flag_paris_center, flag_paris_north=1 as flag_paris_north, "
                + "flag_paris_south=1 as flag_paris_south, flag_paris_west=1 as flag_paris_west, "
                + "flag_paris_east=1 as flag_paris_east, flag_suburb_west=1 as flag_suburb_west,\n"
                + "flag_neuilly_boulogne=1 as flag_neuilly_boulogne, flag_other_suburbs=1 as flag_other_suburbs, "
                + "flag_elementary=1 as flag_elementary, flag_middle_school=1 as flag_middle_school, "
                + "flag_high_school=1 as flag_high_school,\n"
                + "flag_bilingual_program=1 as flag_bilingual_program, flag_intl_course=1 as flag_intl_course, "
                + "flag_kindergarden=1 as flag_kindergarden, flag_intl_level_a=1 as flag_intl_level_a, "
                + "flag_ib_diploma=1 as flag_ib_diploma, flag_alur_law=1 as flag_alur_law,\n"
                + "flag_mailing=1 as flag_mailing,\n"
                + "is_archived=1 as archived\n"
                + "from " + _tableName + "\n"
                + "order by id";
        }

        /**
         * Reads each column by its alias rather than its position, so the SELECT order does not
         * matter. The argument order must still follow the constructor's parameter order, with
         * archived first and then the flags from furniture through mailing. A NULL id or
         * ref_supplier becomes 0 through getInt, and a NULL text column stays null.
         */
        protected @Override ISupplierContact createRecord(ResultSet row)
        throws SQLException {
            return new SupplierContact(
                _service,row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                row.getString("cn"),
                row.getString("tel"),
                row.getString("email"),
                row.getString("remarks"),
                row.getInt("ref_supplier"),
                row.getBoolean("archived"), row.getBoolean("flag_furniture"), row.getBoolean("flag_nofurniture"), row.getBoolean("flag_visale"),
                row.getBoolean("flag_garant_me"), row.getBoolean("flag_job_trial_period"), row.getBoolean("flag_institution"),
                row.getBoolean("flag_paris_center"), row.getBoolean("flag_paris_north"), row.getBoolean("flag_paris_south"),
                row.getBoolean("flag_paris_west"), row.getBoolean("flag_paris_east"), row.getBoolean("flag_suburb_west"),
                row.getBoolean("flag_neuilly_boulogne"), row.getBoolean("flag_other_suburbs"), row.getBoolean("flag_elementary"),
                row.getBoolean("flag_middle_school"), row.getBoolean("flag_high_school"), row.getBoolean("flag_bilingual_program"),
                row.getBoolean("flag_intl_course"), row.getBoolean("flag_kindergarden"), row.getBoolean("flag_intl_level_a"),
                row.getBoolean("flag_ib_diploma"), row.getBoolean("flag_alur_law"), row.getBoolean("flag_mailing"));
        }
    }
}
