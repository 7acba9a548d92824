/*
 * Contract for a source table: select returns records to geotag; update receives each one with its
 * point or null.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IGeotagCollection {
    public List<GeotagRecord> select(Connection conn) throws SQLException;
    public void update(Connection conn, Map<GeotagRecord, GisPoint> map) throws SQLException;
}
