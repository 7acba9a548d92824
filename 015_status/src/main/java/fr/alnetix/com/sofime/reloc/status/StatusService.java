/*
 * Keeps a fixed registry of per-service status objects keyed by service code and answers two
 * questions: which object handles a code, and which objects apply to a given expat. The second
 * question is answered by querying the expat's services whose tasks were created and mapping each
 * returned code through the registry. Both methods read the same unmodifiable map built once in
 * the constructor, so a code that is not registered here is never returned.
 */
package fr.alnetix.com.sofime.reloc.status;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.status.IStatus;
import fr.alnetix.com.sofime.reloc.api.status.IStatusService;
import fr.alnetix.com.sofime.reloc.status.services.Bank;
import fr.alnetix.com.sofime.reloc.status.services.Departure;
import fr.alnetix.com.sofime.reloc.status.services.Discovery;
import fr.alnetix.com.sofime.reloc.status.services.DriverLicence;
import fr.alnetix.com.sofime.reloc.status.services.ExpatSocialSecurity;
import fr.alnetix.com.sofime.reloc.status.services.Furniture;
import fr.alnetix.com.sofime.reloc.status.services.HousingSearch;
import fr.alnetix.com.sofime.reloc.status.services.HousingTemp;
import fr.alnetix.com.sofime.reloc.status.services.Immigration;
import fr.alnetix.com.sofime.reloc.status.services.ImmigrationFamily;
import fr.alnetix.com.sofime.reloc.status.services.Moving;
import fr.alnetix.com.sofime.reloc.status.services.School;
import fr.alnetix.com.sofime.reloc.status.services.SchoolRegistration;
import fr.alnetix.com.sofime.reloc.status.services.TaxId;
import fr.alnetix.viewshell.api.auth.ITicket;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StatusService implements IStatusService {

    private final StatusActivator _activator;

    private final Map<String, IStatus> _statusList;

    public StatusService(final StatusActivator activator) {
        _activator = activator;

        // A LinkedHashMap keeps registration order for any iteration over the map; lookups in both
        // methods go by key.
        final Map<String, IStatus> map = new LinkedHashMap<>();

        map.put("housing", new HousingSearch(_activator));
        map.put("tempHousing", new HousingTemp(_activator));
        // Keys must equal the service.service_code values stored in the database. Bank, Discovery
        // and Departure take theirs from a constant and the others use literals; a key spelled
        // differently from the database value is skipped by getStatusServicesFor.
        map.put(Bank.SERVICE_CODE, new Bank(_activator));
        map.put("immigration", new Immigration(_activator));
        map.put("immigrationFamily", new ImmigrationFamily(_activator));
        map.put("ExpatSocialSec", new ExpatSocialSecurity(_activator));
        map.put("moving", new Moving(_activator));
        map.put("school", new School(_activator));
        map.put(Discovery.SERVICE_CODE, new Discovery(_activator));
        map.put(Departure.SERVICE_CODE, new Departure(_activator));
        map.put("tax_id", new TaxId(_activator));
        map.put("licence_swap", new DriverLicence(_activator));
        map.put("furniture", new Furniture(_activator));
        map.put("schoolRegistration", new SchoolRegistration(_activator));

        _statusList = Collections.unmodifiableMap(map);
    }

    @Override
    public IStatus getStatus(final String code) {

        // Returns null for an unregistered or null code.
        return _statusList.get(code);
    }

    public List<IStatus> getStatusServicesFor(final ITicket ticket, final Integer id) {

        final List<IStatus> statusList = new ArrayList<>();
        // DISTINCT keeps each code once per expat even when several expat_service rows reference
        // the same service; only rows with task_created=1 count.
        final String sql = "SELECT DISTINCT\n" +
        "ex.id, s.service_code\n" +
        "FROM expat ex\n" +
        "JOIN expat_service es on ex.id=es.ref_expat and es.task_created=1\n" +
        "JOIN service s on es.ref_service=s.id\n" +
        "WHERE ex.id=? AND service_code is not null";
        try (final Connection conn = _activator.getDataSource().getConnection()) {
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
                // setInt unboxes id, so a null id throws NullPointerException before the query
                // runs.
                stmt.setInt(1, id);

                try (final ResultSet rset = stmt.executeQuery()) {
                    while (rset.next()) {
                        final String serviceCode = rset.getString("service_code");
                        // Codes found in the database but absent from the registry are dropped, so
                        // the result can be shorter than the row count. The result follows row
                        // order, not registry order.
                        if (serviceCode != null && _statusList.containsKey(serviceCode))
                            statusList.add(_statusList.get(serviceCode));

                    }
                }
            }
        } catch (final SQLException sqlException) {
            // On a database error the message is logged through the user logger and the list
            // gathered so far is returned, possibly partial or empty, instead of throwing.
            _activator.getLogger()
                    .error(String.format("Fail to fetch service status list due to: %s", sqlException.getMessage()));
        }
        return statusList;
    }
}
