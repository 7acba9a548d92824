/*
 * Reads rows of the generic_document table into GenericDocument objects, either as a filtered list
 * or as a single row by id. The list query binds two visibility flags and today's UTC date to
 * select documents currently in their publication window, optionally leaves out archived ones, and
 * orders them by creation time. While rows are read, a document whose file is of a thumbnail type
 * but has no thumbnail gets one generated. It is then reread through the private by-id lookup on
 * the same open connection, so the returned object reflects the updated row.
 */
package fr.alnetix.com.sofime.reloc.documents;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocumentService;
import fr.alnetix.com.sofime.reloc.documents.db.GenericDocument;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public final class GenericDocumentsService extends AbstractDocumentService implements IGenericDocumentService {

    public GenericDocumentsService(DocumentsActivator activator, IServiceContext context) {
        super(activator, context, "generic_document");
    }

    @Override
    public long getDocumentsLastModified() {
        try {
            return getMaxMtime("generic_document");
        } catch (SQLException e) {
            getLogger().warn("failed to determine last-modified time", e);
            // On a database failure the error is logged and a fixed instant is returned instead of
            // an exception, so callers always get a usable timestamp.
            return Instant.parse("2019-10-01T00:00:00Z").toEpochMilli();
        }
    }

    @Override
    public List<IGenericDocument> getGenericDocuments(ITicket ticket, boolean withArchived, boolean after, boolean guides) throws FetchException, AuthzException {
        try {
            StringBuilder sql = new StringBuilder(512);
            sql.append("SELECT")
            .append(" gd.id as doc_id, gd.ctime, gd.mtime, gd.file_name, gd.remarks, gd.ref_type, (gd.is_archived = 1) as archived, ")
            .append(" gd.pub_begins, gd.pub_ends, (visibility_myguides=1) as myguide, (visibility_aftermoving=1) as aftermoving, (visibility_mydocs=1) as mydoc, ")
            .append(" gd.file_type, gd.file_size, gd.thumb_type ")
            .append(" FROM ").append("generic_document").append(" gd")
            .append(" WHERE (visibility_aftermoving=? or visibility_myguides=?)")
            .append(" and (gd.pub_begins <= ? and gd.pub_ends >= ?)");
            // Archived rows are filtered only when withArchived is false; otherwise archived and
            // active rows come back together.
            if (!withArchived) {
                sql.append(" AND gd.is_archived <> 1");
            }
            sql.append(" ORDER BY ctime");

            // The large initial capacity only presizes the list; it does not limit how many rows
            // are returned.
            List<IGenericDocument> list = new ArrayList<IGenericDocument>(4096);
            // fetch documents
            try (Connection conn = _activator.getDataSource().getConnection()) {
                try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql.toString())) {
                    // A false flag binds 0, so it matches rows whose column is 0 rather than being
                    // ignored; with after=true and guides=false, rows with
                    // visibility_aftermoving=1 or visibility_myguides=0 are selected.
                    stmt.setInt(1, after ? 1 : 0);
                    stmt.setInt(2, guides ? 1  : 0);
                    // The same UTC date is bound to both parameters, so a row qualifies when
                    // pub_begins <= today <= pub_ends, with both bounds inclusive.
                    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                    LocalDate today = now.toLocalDate();
                    stmt.setDate(3, Date.valueOf(today));
                    stmt.setDate(4, Date.valueOf(today));

                    try (ResultSet rset = stmt.executeQuery()) {
                        while (rset.next()) {
                            // Column indexes 1 to 15 follow the SELECT list order, which the by-id
                            // query repeats exactly; changing either column list requires updating
                            // both constructor calls.
                            final GenericDocument doc = new GenericDocument(this, ticket,
                                    rset.getInt(1),
                                    rset.getTimestamp(2),
                                    rset.getTimestamp(3),
                                    rset.getString(4),
                                    rset.getString(5),
                                    rset.getInt(6),
                                    rset.getBoolean(7),
                                    DataAccess.getLocalDate(rset, 8),
                                    DataAccess.getLocalDate(rset, 9),
                                    rset.getBoolean(10),
                                    rset.getBoolean(11),
                                    rset.getBoolean(12),
                                    rset.getString(13),
                                    rset.getInt(14),
                                    rset.getString(15)
                            );
                            // create the missing thumbnail on the fly;
                            // if that succeeds, the document is reloaded (mtime will change!)
                            if (doc.hasFile() && !doc.hasThumb() && getImageProcessor().isThumbType(doc.getFileName())) {
                                // When thumbnail generation reports success, the row is fetched
                                // again by id, because the stored row (including mtime) has
                                // changed; the reread object replaces the one built from this
                                // result set.
                                if (processThumbImage(doc)) {
                                    final IGenericDocument reloadedDoc = getDocument(conn, ticket, doc.getId());
                                    list.add(reloadedDoc);
                                    continue;
                                }
                            }
                            // Documents that need no thumbnail, or whose generation did not
                            // succeed, are added as originally read.
                            list.add(doc);
                        }
                    }
                }
            }
            return list;
        } catch (SQLException e) {
            // SQL errors from any step, including opening the connection, are converted into the
            // service's FetchException.
            throw asFetchException(e);
        }
    }

    @Override
    public IGenericDocument getDocument(ITicket ticket, int id) throws FetchException, AuthzException {
        try {
            // Opens its own connection and closes it after the single lookup, unlike the private
            // overload.
            try (Connection conn = connect()) {
                return getDocument(conn, ticket, id);
            }
        } catch (SQLException e) {
            throw asFetchException(e);
        }
    }

    /**
     * Uses the caller's connection without closing it, so the list method can call it while its
     * own result set is still open.
     */
    private IGenericDocument getDocument(Connection conn, ITicket ticket, int id) throws SQLException {
        StringBuilder sql = new StringBuilder(512);
        sql.append("SELECT")
        .append(" gd.id as doc_id, gd.ctime, gd.mtime, gd.file_name, gd.remarks, gd.ref_type, (gd.is_archived = 1) as archived, ")
        .append(" gd.pub_begins, gd.pub_ends, (visibility_myguides=1) as myguide, (visibility_aftermoving=1) as aftermoving, (visibility_mydocs=1) as mydoc, ")
        .append(" gd.file_type, gd.file_size, gd.thumb_type ")
        .append(" FROM ").append("generic_document").append(" gd")
        .append(" WHERE gd.id = ?")
        .append(" LIMIT 1");

        // Takes the builder directly rather than a String, unlike the list query.
        try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
            stmt.setInt(1, id);
            try (ResultSet rset = stmt.executeQuery()) {
                if (rset.next()) {
                    return new GenericDocument(this, ticket,
                            rset.getInt(1),
                            rset.getTimestamp(2),
                            rset.getTimestamp(3),
                            rset.getString(4),
                            rset.getString(5),
                            rset.getInt(6),
                            rset.getBoolean(7),
                            DataAccess.getLocalDate(rset, 8),
                            DataAccess.getLocalDate(rset, 9),
                            rset.getBoolean(10),
                            rset.getBoolean(11),
                            rset.getBoolean(12),
                            rset.getString(13),
                            rset.getInt(14),
                            rset.getString(15)
                    );
                }
            }
        }
        // Reached when no row has the given id; callers receive null rather than an exception.
        return null;
    }
}
