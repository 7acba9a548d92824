/*
 * Geotags expat_visit_place rows from their adress, city and postcode fields. The caller takes
 * records from select(), resolves each to a GisPoint or null, and hands the map to update().
 * update() writes a geography point or a null geotag and sets geotag_queried to 1 either way. Each
 * update only applies if the row's truncated mtime is not later than the one select() returned.
 */
package fr.alnetix.com.sofime.reloc.geotag.impl;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.location.IGisPoint;
import fr.alnetix.com.sofime.reloc.geotag.GeotagRecord;
import fr.alnetix.com.sofime.reloc.geotag.GeotagWorker;
import fr.alnetix.com.sofime.reloc.geotag.GisPoint;
import fr.alnetix.com.sofime.reloc.geotag.IGeotagCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Provides expat_visit_place.geotag_* geotagging facilities.
 */
public final class ExpatVisitPlace implements IGeotagCollection {
    /**
     * Used only by update() to get a logger.
     */
    private final GeotagWorker _worker;
    public ExpatVisitPlace(GeotagWorker worker) { this._worker = worker; }
    /**
     * Produces records in id order, reading the postcode as the integer of the first four- or
     * five-digit run in the column. A value like 'CP 69003' gives 69003. An empty result comes
     * back as Collections.emptyList(), which is immutable.
     */
    @Override
    public List<GeotagRecord> select(final Connection conn) throws SQLException {
        final List<GeotagRecord> ret = new ArrayList<>(8);
        try (final Statement stmt = DataAccess.createStatement(conn)) {
            // Keeps rows not archived, not yet queried, with adress and city set and a postcode
            // containing a run of four or five digits, that run being read as the postcode. mtime is
            // cut to milliseconds so it matches
            // the comparison in update().
            try (final ResultSet rset = stmt.executeQuery("" +
                "select\n" +
                "id, date_trunc('millisecond', mtime) as mtime, adress, city, substring(postcode from '[0-9]{4,5}')::integer as postcode\n" +
                "from expat_visit_place\n" +
                "where is_archived is distinct from 1 and geotag_queried is distinct from 1\n" +
                "and adress is not null and city is not null and postcode ~ '[0-9]{4,5}'\n" +
                "order by id" +
            "")) { while(rset.next()) ret.add(new GeotagRecord(rset.getInt("id"), rset.getTimestamp("mtime"), rset.getString("adress"), rset.getString("city"), rset.getInt("postcode"))); }
        } return ret.isEmpty()? Collections.emptyList(): ret;
    }
    @Override
    public void update(final Connection conn, final Map<GeotagRecord, GisPoint>records) throws SQLException {
        // A null or empty map returns at once without touching the database.
        if (null != records && !records.isEmpty()) {
            final Logger log = this._worker.getLogger();
            final List<GeotagRecord> matched = new ArrayList<>(records.size()), unmatched = new ArrayList<>(records.size());
            // A null value marks a record whose address did not resolve.
            for (final GeotagRecord gtr : records.keySet()) {
                if (null != records.get(gtr)) matched.add(gtr);
                else unmatched.add(gtr);
            }
            if (!matched.isEmpty()) {
                // The WKT string 'SRID=4326;POINT(x y)' is formed from X then Y. The mtime bound
                // skips rows edited after select() read them. Such rows keep geotag_queried unset
                // and are selected again.
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "update expat_visit_place set geotag_queried = 1, geotag = ST_GeographyFromText('SRID=4326;POINT('|| ? ||' '|| ? ||')') where id = ? and date_trunc('millisecond', mtime) <= ?")) {
                    for (final GeotagRecord gtr : matched) {
                        final IGisPoint gisPoint = records.get(gtr);
                        stmt.setBigDecimal(1, gisPoint.getX());
                        stmt.setBigDecimal(2, gisPoint.getY());
                        stmt.setInt(3, gtr.getId());
                        DataAccess.setUtcTimestamp(stmt, 4, gtr.getLastModified());
                        stmt.addBatch();
                    }
                    // The logged figure is DataAccess.sum of the batch counts, so guarded-out rows
                    // do not add to it.
                    final long updateCount = DataAccess.sum(stmt.executeBatch());
                    log.info("expat_visit_place: geotag matched & updated for {} row(s).", updateCount);
                }
            }
            if (!unmatched.isEmpty()) {
                // Unresolved rows are marked queried with a null geotag, keeping them out of
                // future select() results.
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "update expat_visit_place set geotag_queried = 1, geotag = null where id = ? and date_trunc('millisecond', mtime) <= ?")) {
                    for (final GeotagRecord gtr : unmatched) {
                        stmt.setInt(1, gtr.getId());
                        DataAccess.setUtcTimestamp(stmt, 2, gtr.getLastModified());
                        stmt.addBatch();
                    }
                    final long updateCount = DataAccess.sum(stmt.executeBatch());
                    log.info("expat_visit_place: geotag unmatched for {} row(s).", updateCount);
                }
            }
        }
    }
}
