/*
 * Holds one staff-to-service link record. The constructor keeps its two references and turns the
 * raw created code, label and service code into fixed flags, so each getter only reads a stored
 * boolean.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfService;

import java.sql.Timestamp;

public class ExpatriateSfService extends AbstractUpdatableRecord<IExpatriateSfService> implements IExpatriateSfService {
    
    private final int _refStaff;
    private final int _refService;
    private final boolean _isCreated;
    private final boolean _isImmigration;
    private final boolean _isImmigrationDCEM;
    private final boolean _isImmigrationFamily;
    private final boolean _isSocialSecurity;
    private final boolean _isSocialSecurityFamily;
    private final boolean _isTempHousing;
    
    /**
     * Each flag is a case-sensitive substring test, and a null service code or label sets its
     * flags to false. Matches overlap: service code "immigrationFamily" sets both the family flag
     * and the general immigration flag, since it contains "mmigration". "FamilySocialSec" likewise
     * sets both social security flags.
     */
    ExpatriateSfService(int id, Timestamp ctime, Timestamp mtime, int refStaff, int refService, int created, String label, String serviceCode) {
        super(id, ctime, mtime);
        _refStaff = refStaff;
        _refService = refService;
        // Only the exact value 1 counts as created; 0, 2 or -1 all give false.
        _isCreated = created == 1;
        _isImmigration = (serviceCode != null) ? serviceCode.contains("mmigration") : false;
        // This flag is read from the label, not the service code, so it can be true while the
        // general immigration flag is false.
        _isImmigrationDCEM = (label != null) ? label.contains("DCEM") : false;
        _isImmigrationFamily = (serviceCode != null) ? serviceCode.contains("immigrationFamily") : false;
        _isSocialSecurity = (serviceCode != null) ? serviceCode.contains("SocialSec") : false;
        _isSocialSecurityFamily = (serviceCode != null) ? serviceCode.contains("FamilySocialSec") : false;
        _isTempHousing = (serviceCode != null) ? serviceCode.contains("tempHousing") : false;
    }


    @Override
    public int getRefStaff() {
        return _refStaff;
    }


    @Override
    public int getRefService() {
        return _refService;
    }

    @Override
    public boolean isCreated() {
        return _isCreated;
    }

    @Override
    public boolean isImmigration() {
        return _isImmigration;
    }

    @Override
    public boolean isImmigrationDCEM() {
        return _isImmigrationDCEM;
    }

    @Override
    public boolean isImmigrationFamily() {
        return _isImmigrationFamily;
    }

    @Override
    public boolean isSocialSecurity() {
        return _isSocialSecurity;
    }

    @Override
    public boolean isSocialSecurityFamily() {
        return _isSocialSecurityFamily;
    }

    @Override
    public boolean isTempHousing() {
        return _isTempHousing;
    }
    
}
