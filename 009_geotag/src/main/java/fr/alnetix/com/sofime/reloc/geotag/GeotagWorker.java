/*
 * Runs the geotagging job on its own thread, which wakes at each minute boundary. While the
 * activator is active and an endpoint is set, work opens one JDBC connection and, for each
 * collection, selects records. It queries the search API once per record and maps each record to
 * the returned point or null. It then hands that map to the collection's update. A failure logs
 * and ends the pass; the next minute starts a fresh one.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.com.sofime.reloc.geotag.impl.ExpatEmployer;
import fr.alnetix.com.sofime.reloc.geotag.impl.ExpatVisit;
import fr.alnetix.com.sofime.reloc.geotag.impl.ExpatVisitPlace;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class GeotagWorker {

    private final GeotagActivator _activator; private Thread _thread;
    
    GeotagWorker(GeotagActivator activator) {
        _activator = activator;
        // The thread runs as soon as the worker is built; the hex suffix taken from the current
        // time tells instances apart in the logs.
        _thread = new Thread(this::loop, "GeotagWorker:" + Long.toHexString(System.currentTimeMillis()));
        _thread.start();
    }
    
    void interrupt() {
        Thread thread = _thread;
        if(thread != null) {
            _thread = null;
            thread.interrupt();
        }
    }
    
    public Logger getLogger() {
        return _activator.getLogger();
    }

    private void loop() {
        Logger log = getLogger();
        log.info("{} - initializing.",  Thread.currentThread().getName());
        int loopIterationCount = 0;
        boolean standby = false;
        // Thread.interrupted clears the flag it reads. An interrupt that arrives outside sleep
        // stops the loop here, and one that arrives during sleep ends it through the
        // InterruptedException branch.
        while(!_activator.isClosed() && !Thread.interrupted()) {
            try {
                if(_activator.isActive()) {
                    if(standby)
                        standby = false;
                    if(loopIterationCount < 1)
                        log.info("{} - started.",  Thread.currentThread().getName());
                    loopIterationCount++;
                    work();
                } else if(!standby) {
                    log.info("{} - standby.",  Thread.currentThread().getName());
                    standby = true;
                }
                sleep();
            } catch(RuntimeException e) {
                log.error("A failure occurred in the worker scheduling loop.", e);
            } catch(InterruptedException e) {
                break;
            }
        }
        log.info("{} - stopped.",  Thread.currentThread().getName());
    }
    
    /* 1min */
    public static void sleep() throws InterruptedException {
        // Sleeps until the next whole minute of wall-clock time: at 45.3 s past the minute, 60000
        // - 45300 gives t = 14700 ms.
        long t = 60_000L - System.currentTimeMillis() % 60_000L;
        Thread.sleep(t > 0 ? t : 60_000L);
    }

    private void work() {
        Logger log = getLogger();
        GeotagClient client = _activator.getApiClient();
        if(client == null || !client.isConfigured())
            return;
        ObjectMapper jsonMapper = _activator.getSharedJsonMapper();
        // One connection serves all three collections and is closed when the pass ends, whether or
        // not it fails.
        try (Connection conn = _activator.getDataSource().getConnection();) {
            final List<IGeotagCollection> collections = Arrays.asList(
                new ExpatEmployer(this),
                new ExpatVisit(this),
                new ExpatVisitPlace(this)
            );
            for(final IGeotagCollection gtc : collections) {
                // One map per collection: records of different tables share ids.
                final THashMap<GeotagRecord, GisPoint> map = new THashMap<>();
                final List<GeotagRecord> selection = gtc.select(conn);
                if(selection.isEmpty())
                    continue;
                for(final GeotagRecord gtr : selection) { 
                    // Example: address Rue de l'Église, postcode 1000 and city Évry give
                    // /?q=Rue+de+l%27Eglise&postcode=01000&city=Evry&limit=1. The postcode is
                    // zero-padded to five digits, and only the top hit is requested.
                    final StringBuilder uri = new StringBuilder(256).append('/')
                            .append("?q=").append(URLEncoder.encode(GeotagUtil.normalize(gtr.getAddress()), "UTF-8"))
                            .append("&postcode=").append(String.format(Locale.ROOT, "%05d", gtr.getPostcode()))
                            .append("&city=").append(URLEncoder.encode(GeotagUtil.normalize(gtr.getCity()), "UTF-8"))
                            .append("&limit=1");
                    final AtomicInteger statusCode = new AtomicInteger();
                    final JsonNode rs;
                    // A non-200 answer or a network error goes to the outer catch and ends the
                    // pass, so update is skipped for this collection and for the ones after it.
                    try (InputStream stream = client.read(uri, statusCode);) {
                        rs = jsonMapper.readValue(stream, JsonNode.class);
                    }
                    // A record with no valid point stays in the map with a null value (unmatched).
                    map.put(gtr, null);
                    if(!(rs instanceof ObjectNode))
                        continue;
                    // Each Point feature with two decimal coordinates overwrites the entry, so the
                    // last usable feature wins; any other geometry is ignored.
                    final ArrayNode ndFeatures = (ArrayNode)rs.get("features");
                    for(final JsonNode ndFeature : ndFeatures) {
                        final JsonNode ndGeometry = ndFeature.get("geometry");
                        final JsonNode ndType = ndGeometry instanceof ObjectNode ? ndGeometry.get("type") : null;
                        if(ndType == null || !ndType.isTextual() || !"Point".equals(ndType.asText()))
                            continue;
                        final ArrayNode ndCoordinates = (ArrayNode)ndGeometry.get("coordinates");
                        if(ndCoordinates == null || ndCoordinates.size() != 2)
                            continue;
                        final JsonNode ndX = ndCoordinates.get(0); final JsonNode ndY = ndCoordinates.get(1);
                        // Integral JSON numbers such as 2 fail this check, so a coordinate written
                        // without a fractional part leaves the record unmatched.
                        if(!isDecimalJsonNode(ndX) || !isDecimalJsonNode(ndY))
                            continue;
                        // coordinates are (x = longitude, y = latitude); GisPoint takes (lat, lon)
                        map.put(gtr, new GisPoint(ndY.decimalValue(), ndX.decimalValue()));
                    }
                }
                // Called once per collection, with every selected record as a key mapped to its
                // point or to null.
                gtc.update(conn, map);
            }
        } catch (SQLException | IOException | RuntimeException e) {
            log.error("Worker fault", e);
            // JDBC can chain further exceptions behind the first; each one is logged in turn.
            if(e instanceof SQLException)
                for(SQLException e2 = (SQLException)e; e2 != null; e2 = e2.getNextException())
                    log.error("Next exception", e2)
            ;
        }
    }

    private static boolean isDecimalJsonNode(JsonNode nd) {
        return nd != null && (nd.isDouble() || nd.isFloat() || nd.isBigDecimal());
    }
     
}
