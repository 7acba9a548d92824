/*
 * Finds expat rows whose job address still needs geotagging and writes the lookup outcome back to
 * them. update() expects records produced by select(), because it binds their id and
 * millisecond-truncated mtime. A resolved record gets a geography point, and an unresolved one
 * gets a null job_geotag. In both cases job_geotag_queried becomes 1, so the row is not selected
 * again.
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
 * Provides expat.job_* geotagging facilities.
 */
public final class ExpatEmployer implements IGeotagCollection {
    /**
     * Only update() uses this, to obtain its logger.
     */
    private final GeotagWorker _worker;
    public ExpatEmployer(GeotagWorker worker) { this._worker = worker; }
    /**
     * Returns one record per qualifying row in id order. The postcode is the integer from its
     * first four- or five-digit run, so 'F-75008' yields 75008 and '750' is not selected at all.
     * When no row qualifies, the immutable Collections.emptyList() is returned instead of the
     * working list.
     */
    @Override
    public List<GeotagRecord> select(Connection conn) throws SQLException {
        final List<GeotagRecord> ret = new ArrayList<>(8);
        try (final Statement stmt = DataAccess.createStatement(conn)) {
            // Picks rows not archived, not yet queried, with an address, a city and a postcode
            // containing a run of four or five digits, that run being read as the postcode. mtime is
            // cut to milliseconds so it matches
            // the same truncation used in update().
            try (final ResultSet rset = stmt.executeQuery("" +
                "select\n" +
                "id, date_trunc('millisecond', mtime) as mtime, job_address, job_city, substring(job_postcode from '[0-9]{4,5}')::integer as job_postcode\n" +
                "from expat\n" +
                "where is_archived is distinct from 1 and job_geotag_queried is distinct from 1\n" +
                "and job_address is not null and job_city is not null and job_postcode ~ '[0-9]{4,5}'\n" +
                "order by id" +
            "")) { while(rset.next()) ret.add(new GeotagRecord(rset.getInt("id"), rset.getTimestamp("mtime"), rset.getString("job_address"), rset.getString("job_city"), rset.getInt("job_postcode"))); }
        } return ret.isEmpty()? Collections.emptyList(): ret;
    }
    @Override
    public void update(final Connection conn, final Map<GeotagRecord, GisPoint>records) throws SQLException {
        // A null or empty map does nothing: no statement is prepared and nothing is logged.
        if (null != records && !records.isEmpty()) {
            final Logger log = this._worker.getLogger();
            final List<GeotagRecord> matched = new ArrayList<>(records.size()), unmatched = new ArrayList<>(records.size());
            // A key mapped to null means its address could not be resolved.
            for (final GeotagRecord gtr : records.keySet()) {
                if (null != records.get(gtr)) matched.add(gtr);
                else unmatched.add(gtr);
            }
            if (!matched.isEmpty()) {
                // The point text is assembled as 'SRID=4326;POINT(x y)' from X then Y. The mtime
                // guard matches only rows unchanged since select() read them. A record read at
                // 10:00:00.123 does not touch a row later edited to 10:05, so that row stays
                // unqueried and is picked up again.
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "update expat set job_geotag_queried = 1, job_geotag = ST_GeographyFromText('SRID=4326;POINT('|| ? ||' '|| ? ||')') where id = ? and date_trunc('millisecond', mtime) <= ?")) {
                    for (final GeotagRecord gtr : matched) {
                        final IGisPoint gisPoint = records.get(gtr);
                        stmt.setBigDecimal(1, gisPoint.getX());
                        stmt.setBigDecimal(2, gisPoint.getY());
                        stmt.setInt(3, gtr.getId());
                        DataAccess.setUtcTimestamp(stmt, 4, gtr.getLastModified());
                        stmt.addBatch();
                    }
                    // The logged total is DataAccess.sum over the batch's counts, so rows skipped
                    // by the mtime guard are not counted.
                    final long updateCount = DataAccess.sum(stmt.executeBatch());
                    log.info("expat: job_geotag matched & updated for {} row(s).", updateCount);
                }
            }
            if (!unmatched.isEmpty()) {
                // Unresolved rows are still marked queried, with job_geotag cleared, so later
                // select() calls do not retry them.
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "update expat set job_geotag_queried = 1, job_geotag = null where id = ? and date_trunc('millisecond', mtime) <= ?")) {
                    for (final GeotagRecord gtr : unmatched) {
                        stmt.setInt(1, gtr.getId());
                        DataAccess.setUtcTimestamp(stmt, 2, gtr.getLastModified());
                        stmt.addBatch();
                    }
                    final long updateCount = DataAccess.sum(stmt.executeBatch());
                    log.info("expat: job_geotag unmatched for {} row(s).", updateCount);
                }
            }
        }
    }
}
