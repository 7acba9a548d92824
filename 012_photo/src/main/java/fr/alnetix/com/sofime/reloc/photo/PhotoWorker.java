/*
 * Runs a background thread that, about three seconds after each minute boundary, processes staff
 * rows that have file data but no file hash and no thumbnail. For each such row it stores the
 * SHA-256 hash of the file, makes a square thumbnail through the activator's image processor, and
 * writes the thumbnail bytes and media type. All of this runs on one connection in one
 * repeatable-read transaction. The loop ends when the activator is closed or the thread is
 * interrupted.
 */
package fr.alnetix.com.sofime.reloc.photo;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.image.IConversion;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.fs.IMediaType;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class PhotoWorker {

    private static final String HASH_ALGORITHM = "SHA-256";
    private final PhotoActivator _activator;
    private Thread _thread;

    /* package */ PhotoWorker(final PhotoActivator activator) {
        _activator = activator;
        // The thread starts as soon as the worker is built, and its name ends with the start time
        // in hex milliseconds.
        _thread = new Thread(this::loop, "PhotoWorker:" + Long.toHexString(System.currentTimeMillis()));
        _thread.start();
    }

    /* package */ void interrupt() {
        // _thread is copied to a local and cleared before the interrupt, so a second call finds
        // null and does nothing.
        final Thread thread = _thread;
        if (thread != null) {
            _thread = null;
            thread.interrupt();
        }
    }

    public Logger getLogger() {
        return _activator.getLogger();
    }

    private void loop() {
        final Logger log = this.getLogger();
        log.info("{} - initializing.", Thread.currentThread().getName());
        // standby and loopIterationCount exist so that "standby" is logged only when the loop
        // becomes inactive and "started" only on the first active pass.
        boolean standby = false;
        int loopIterationCount = 0;
        // Thread.interrupted clears the flag as it reads it; an interrupt that arrives during
        // sleep ends the loop through the InterruptedException branch instead.
        while (!_activator.isClosed() && !Thread.interrupted()) {
            try {
                if (_activator.isActive()) {
                    if (standby) {
                        standby = false;
                    }
                    if (loopIterationCount < 1) {
                        log.info("{} - started.", Thread.currentThread().getName());
                    }
                    ++loopIterationCount;
                    this.work();
                } else if (standby == false) {
                    log.info("{} - standby.", Thread.currentThread().getName());
                    standby = true;
                }
                sleep();
            } catch (RuntimeException e) {
                log.error("A failure occurred in the worker scheduling loop.", e);
            } catch (InterruptedException e) {
                break;
            }
        }
        log.info("{} - stopped.", Thread.currentThread().getName());
    }

    public static void sleep() throws InterruptedException {
        // The wait lasts until the next whole minute plus 3 s: at 45,000 ms past a minute, t =
        // 15,000 and the sleep is 18,000 ms; exactly on a boundary, t = 60,000 and the sleep is
        // 63,000 ms.
        final long t = 60_000 - (System.currentTimeMillis() % 60_000);
        Thread.sleep(t + 3_000);
    }

    private void work() {
        final Logger log = getLogger();
        final IImageProcessor ip = _activator.getImageProcessor();
        try (final Connection conn = _activator.getDataSource().getConnection()) {
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                final TIntObjectHashMap<byte[]> dataById = new TIntObjectHashMap<>(8);
                final TIntObjectHashMap<byte[]> hashById = new TIntObjectHashMap<>(8);
                final TIntObjectHashMap<String> nameById = new TIntObjectHashMap<>(8);

                // Hash the files that needs hashing.
                try (final Statement stmt = DataAccess.createStatement(conn, false)) {
                    // Rows are picked only while both file_hash and thumb_data are null. Once a
                    // pass commits, a row's hash is set, so the row is not picked again even if
                    // its thumbnail failed.
                    try (final ResultSet rset = stmt
                            .executeQuery("select id, file_data, file_name from staff "
                                    + "where file_data is not null and file_hash is null and thumb_data is null")) {
                        while (rset.next()) {
                            final int id = rset.getInt("id");

                            final byte[] data = rset.getBytes("file_data");
                            dataById.put(id, data);

                            final byte[] hash = hash(new ByteArrayInputStream(data));
                            hashById.put(id, hash);

                            final String name = rset.getString("file_name");
                            // Null or empty names are left out of nameById, which makes the
                            // default name below apply.
                            if (name != null && !name.isEmpty()) {
                                nameById.put(id, name);
                            }
                        }
                    }
                }

                // When no row matched, nothing was updated, so the method returns without
                // committing.
                if (dataById.isEmpty()) {
                    return;
                }

                // Save the files whose have been hashed.
                try (final PreparedStatement hashStmt = DataAccess.prepareStatement(conn,
                        "update staff set file_hash = ? where id = ?")) {
                    // Each hash is queued as one batched update and sent by executeBatch.
                    for (final TIntIterator it = hashById.keySet().iterator(); it.hasNext();) {
                        final int id = it.next();
                        hashStmt.setBytes(1, hashById.get(id));
                        hashStmt.setInt(2, id);
                        hashStmt.addBatch();
                    }
                    hashStmt.executeBatch();
                }

                final TIntObjectHashMap<byte[]> thumbById = new TIntObjectHashMap<>(dataById.size());
                final TIntObjectHashMap<IMediaType> thumbTypeById = new TIntObjectHashMap<>(dataById.size());

                // Convert the files to thumbnails.
                for (final TIntIterator it = dataById.keySet().iterator(); it.hasNext();) {
                    final int id = it.next();
                    String name = nameById.get(id);
                    if (name == null) {
                        // The name passed to the image processor falls back to "photo.jpg" when
                        // the row had none.
                        name = "photo.jpg";
                    }
                    final InputStream stream = new ByteArrayInputStream(dataById.get(id));
                    try (final IConversion thumb = ip.thumb(IImageProcessor.ThumbFormat.square, name, stream)) {
                        thumb.convert();
                        thumbById.put(id, IOUtils.toByteArray(thumb.getConvertedData()));
                        thumbTypeById.put(id, thumb.getConvertedType());
                    } catch (final IOException | RuntimeException e) {
                        log.error("staff({}): failed to convert file_data to thumbnail.", id, e);
                    }
                }

                // Save the thumbnails.
                if (!thumbById.isEmpty()) {
                    try (PreparedStatement thumbStmt = DataAccess.prepareStatement(conn,
                            "update staff set thumb_data = ?, thumb_type = ? where id = ?")) {
                        for (final TIntIterator it = thumbById.keySet().iterator(); it.hasNext();) {
                            final int id = it.next();
                            thumbStmt.setBytes(1, thumbById.get(id));
                            thumbStmt.setString(2, thumbTypeById.get(id).toString());
                            thumbStmt.setInt(3, id);
                            thumbStmt.addBatch();
                            log.info("staff({}): created thumbnail.", id);
                        }
                        thumbStmt.executeBatch();
                    }
                }

                // The hash and thumbnail updates are committed together. An exception before this
                // point skips the commit and goes to the handler below.
                tx.commit();
            }
        } catch (SQLException | IOException | RuntimeException e) {
            log.error("Worker fault", e);
            if (e instanceof SQLException) {
                // The chain starts at e itself, then follows getNextException, which batch updates
                // may use to report each failing statement.
                for (SQLException se = (SQLException) e; se != null; se = se.getNextException()) {
                    log.error("Next exception", se);
                }
            }
        }
    }

    /* package */ static byte[] hash(final InputStream stream) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException("Cannot compute SHA-256 hash.", e);
        }
        // The stream is read in 4096-byte chunks until read returns -1. The stream is not closed
        // here.
        final byte[] chunk = new byte[4096];
        int count;

        while ((count = stream.read(chunk)) != -1) {
            digest.update(chunk, 0, count);
        }
        // A SHA-256 digest is always 32 bytes.
        return digest.digest();
    }
}
