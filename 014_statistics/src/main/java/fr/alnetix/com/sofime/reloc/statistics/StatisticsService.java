/*
 * Computes file storage statistics straight from the database, grouped by relocation status, by
 * client or by document type. Each fetch method runs one aggregate SQL query on a new connection,
 * turns each result row into an indicator, and wraps SQL or runtime failures in FetchException.
 * Indicators keep only ids and call back into the lookup methods here, which delegate to the
 * injected directory and services.
 */
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.documents.IDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.statistics.IClientStorage;
import fr.alnetix.com.sofime.reloc.api.statistics.IDocumentTypeStorage;
import fr.alnetix.com.sofime.reloc.api.statistics.IRelocationStatusStorage;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class StatisticsService implements IStatisticsService {

    /**
     * Value written in as ref_type for expat_photo rows in the document type query; result rows
     * carrying it are flagged as photo storage.
     */
    private static final int PHOTO_TYPE_ID = -2;
    private final StatisticsActivator _activator;
    private final IClientDirectory _clientDirectory;

    private final IDocumentService _documentService;
    private final IExpatriateService _expatService;

    public StatisticsService(StatisticsActivator activator, IClientDirectory clientDirectory, IDocumentService documentStatistics, IExpatriateService expatStatistics) {
        _activator = activator;
        _clientDirectory = clientDirectory;
        _documentService = documentStatistics;
        _expatService = expatStatistics;
    }

    /**
     * Each call opens a new connection, which the fetch methods close through try-with-resources.
     */
    private Connection connect() throws SQLException {
        return _activator.getDataSource().getConnection();
    }

    IClient getClient(int id) {
        return _clientDirectory.getClient(id);
    }

    IDocumentType getDocumentType(int id) {
        return _documentService.getDocumentType(id);
    }

    IRelocationStatus getRelocationStatus(int id) {
        return _expatService.getRelocationStatus(id);
    }

    @Override
    public List<IRelocationStatusStorage> fetchRelocationStatusStorageStatistics() throws FetchException {
        // Counts and sums stored file sizes per source table tag ('xd' for expat_document, 'xp'
        // for expat_photo) and expat status, skipping rows without file data and expats without a
        // status. For example, three expat documents of 10, 20 and 30 bytes under status 4 give
        // the row xd, 4, 3, 60.
        final String sql = """
with detail as (
 select 'xd' as tab, length(f.file_data) as du, x.ref_expat_status
 from expat_document f
 join expat x on f.ref_expat = x.id
 where f.file_data is not null
union all
 select 'xp' as tab, length(f.file_data) as du, x.ref_expat_status
 from expat_photo f
 join expat x on f.ref_expat = x.id
 where f.file_data is not null
)
select d.tab, d.ref_expat_status, count(*) as total, coalesce(sum(d.du),0) as du
from detail d
where d.ref_expat_status is not null
group by d.tab, d.ref_expat_status
order by tab, ref_expat_status""";

        List<IRelocationStatusStorage> list = new ArrayList<>(256);

        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
            while (rset.next()) {
                // The tab tag becomes the indicator name, so one status can appear twice, once per
                // table.
                RelocationStatusStorage indi = new RelocationStatusStorage(this, rset.getString("tab"), rset.getInt("total"), rset.getLong("du"), rset.getInt("ref_expat_status"));
                list.add(indi);
            }
        } catch (SQLException | RuntimeException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }

        return list;
    }

    @Override
    public List<IClientStorage> fetchClientStorageStatistics() throws FetchException {
        // Same grouping by customer, with a third source: customer_document rows tagged 'cd',
        // which carry ref_customer directly rather than through the expat join. Rows whose
        // customer is null are dropped by the outer filter.
        final String sql = """
with detail as (
 select 'xd' as tab, length(f.file_data) as du, x.ref_customer
 from expat_document f
 join expat x on f.ref_expat = x.id
 where f.file_data is not null
union all
 select 'xp' as tab, length(f.file_data) as du, x.ref_customer
 from expat_photo f
 join expat x on f.ref_expat = x.id
 where f.file_data is not null
union all
 select 'cd' as tab, length(f.file_data) as du, f.ref_customer
 from customer_document f
 where f.file_data is not null
)
select d.tab, d.ref_customer, count(*) as total, coalesce(sum(d.du),0) as du
from detail d
where d.ref_customer is not null
group by d.tab, d.ref_customer
order by tab, ref_customer""";

        List<IClientStorage> list = new ArrayList<>(256);

        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
            while (rset.next()) {
                // One indicator per (tab, customer) pair, so a client's overall total is the sum
                // of its xd, xp and cd entries.
                ClientStorage indi = new ClientStorage(this, rset.getString("tab"), rset.getInt("total"), rset.getLong("du"), rset.getInt("ref_customer"));
                list.add(indi);
            }
        } catch (SQLException | RuntimeException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }

        return list;
    }

    @Override
    public List<IDocumentTypeStorage> fetchDocumentTypeStorageStatistics() throws FetchException {
        // Covers five tables tagged xd, xp, cd, sd and gd. expat_photo has no type column, so
        // formatted() writes PHOTO_TYPE_ID in as a literal ref_type. Unlike the other queries,
        // null ref_type values are not filtered and form their own group.
        final String sql = """
with detail as (
 select 'xd' as tab, length(f.file_data) as du, f.ref_type
 from expat_document f
 where f.file_data is not null
union all
 select 'xp' as tab, length(f.file_data) as du, %d as ref_type
 from expat_photo f
 where f.file_data is not null
union all
 select 'cd' as tab, length(f.file_data) as du, f.ref_type
 from customer_document f
 where f.file_data is not null
union all
 select 'sd' as tab, length(f.file_data) as du, f.ref_type
 from supplier_document f
 where f.file_data is not null
union all
 select 'gd' as tab, length(f.file_data) as du, f.ref_type
 from generic_document f
 where f.file_data is not null
)
select tab, ref_type, count(*) as total, coalesce(sum(du),0) as du
from detail
group by tab, ref_type
order by tab, ref_type""".formatted(PHOTO_TYPE_ID);

        List<IDocumentTypeStorage> list = new ArrayList<>(256);

        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
            while (rset.next()) {
                // getInt returns 0 for a SQL null, so a null-type group arrives as type 0.
                int typeId = rset.getInt("ref_type");
                boolean isPhotoStorage = typeId == PHOTO_TYPE_ID;
                // Math.max turns the photo sentinel -2 into 0. The flag, not the id, marks photo
                // rows, and DocumentTypeStorage never looks up the id for them.
                DocumentTypeStorage indi = new DocumentTypeStorage(this, rset.getString("tab"), rset.getInt("total"), rset.getLong("du"), Math.max(typeId, 0), isPhotoStorage);
                list.add(indi);
            }
        } catch (SQLException | RuntimeException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }

        return list;
    }
}
