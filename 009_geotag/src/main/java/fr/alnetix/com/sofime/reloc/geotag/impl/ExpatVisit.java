/*
 * Selects expat_visit rows whose address still lacks a geotag and records the result of the
 * lookup. The caller passes records from select() to update(), mapped to a GisPoint or to null.
 * Matched rows get a geography point and unmatched rows get a null geotag. Both kinds get
 * geotag_queried set to 1 and are then excluded from select(). Every write is conditioned on the
 * row's mtime not having moved past the value that select() read.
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
 * Provides expat_visit.geotag_* geotagging facilities.
 */
public final class ExpatVisit implements IGeotagCollection {
    /**
     * Gives update() its logger; select() never reads it.
     */
    private final GeotagWorker _worker;
    public ExpatVisit(GeotagWorker worker) { this._worker = worker; }
    /**
     * Builds the records in id order, with the postcode parsed as the integer of its first four-
     * or five-digit run. For example, '1000' gives 1000 and '999' is excluded by the where clause.
     * No rows yields Collections.emptyList(), which callers cannot add to.
     */
    @Override
    public List<GeotagRecord> select(final Connection conn) throws SQLException {
        final List<GeotagRecord> ret = new ArrayList<>(8);
        try (final Statement stmt = DataAccess.createStatement(conn)) {
            // Selects rows that are not cancelled, not yet queried, and have an address, a city
            // and a postcode containing a run of four or five digits, that run being read as the
            // postcode. mtime is truncated to
            // milliseconds so update() compares like with like.
            try (final ResultSet rset = stmt.executeQuery("" +
                "select\n" +
                "id, date_trunc('millisecond', mtime) as mtime, address, city, substring(postcode from '[0-9]{4,5}')::integer as postcode\n" +
                "from expat_visit\n" +
                "where is_cancelled is distinct from 1 and geotag_queried is distinct from 1\n" +
                "and address is not null and city is not null and postcode ~ '[0-9]{4,5}'\n" +
                "order by id" +
            "")) { while(rset.next()) ret.add(new GeotagRecord(rset.getInt("id"), rset.getTimestamp("mtime"), rset.getString("address"), rset.getString("city"), rset.getInt("postcode"))); }
        } return ret.isEmpty()? Collections.emptyList(): ret;
    }
    @Override
    public void update(final Connection conn, final Map<GeotagRecord, GisPoint>records) throws SQLException {
        // Nothing runs for a null or empty map.
        if (null != records && !records.isEmpty()) {
            final Logger log = this._worker.getLogger();
            final List<GeotagRecord> matched = new ArrayList<>(records.size()), unmatched = new ArrayList<>(records.size());
            // Records are partitioned by whether their GisPoint is null.
            for (final GeotagRecord gtr : records.keySet()) {
                if (null != records.get(gtr)) matched.add(gtr);
                else unmatched.add(gtr);
            }
            if (!matched.isEmpty()) {
                // X and Y are concatenated into the text 'SRID=4326;POINT(x y)' before parsing. A
                // row whose truncated mtime is later than the record's last-modified value is not
                // updated. It therefore keeps geotag_queried unset and returns in the next
                // select().
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "update expat_visit set geotag_queried = 1, geotag = ST_GeographyFromText('SRID=4326;POINT('|| ? ||' '|| ? ||')') where id = ? and date_trunc('millisecond', mtime) <= ?")) {
                    for (final GeotagRecord gtr : matched) {
                        final IGisPoint gisPoint = records.get(gtr);
                        stmt.setBigDecimal(1, gisPoint.getX());
                        stmt.setBigDecimal(2, gisPoint.getY());
                        stmt.setInt(3, gtr.getId());
                        DataAccess.setUtcTimestamp(stmt, 4, gtr.getLastModified());
                        stmt.addBatch();
                    }
                    // DataAccess.sum reduces the per-entry batch counts to the logged total, which
                    // excludes rows the mtime guard skipped.
                    final long updateCount = DataAccess.sum(stmt.executeBatch());
                    log.info("expat_visit: geotag matched & updated for {} row(s).", updateCount);
                }
            }
            if (!unmatched.isEmpty()) {
                // Failed lookups are still flagged as queried and geotag is nulled, so the same
                // address is not retried.
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "update expat_visit set geotag_queried = 1, geotag = null where id = ? and date_trunc('millisecond', mtime) <= ?")) {
                    for (final GeotagRecord gtr : unmatched) {
                        stmt.setInt(1, gtr.getId());
                        DataAccess.setUtcTimestamp(stmt, 2, gtr.getLastModified());
                        stmt.addBatch();
                    }
                    final long updateCount = DataAccess.sum(stmt.executeBatch());
                    log.info("expat_visit: geotag unmatched for {} row(s).", updateCount);
                }
            }
        }
    }
}
