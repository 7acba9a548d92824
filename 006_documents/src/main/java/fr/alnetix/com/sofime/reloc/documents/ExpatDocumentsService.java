/*
 * Reads and writes expatriate document rows in the expat_document table over JDBC. It lists
 * documents filtered by flags, visibility or staff profile, counts missing or unchecked documents,
 * records checks, and creates, replaces, updates, requests, unrequests and deletes rows. Each read
 * query builds its SQL with a StringBuilder and binds parameters in the order the placeholders
 * appear. List queries pass their results through getDocumentList and single lookups go through
 * getDocument; both build ExpatDocument objects from one fixed 16-column order and report the ids
 * read to the activator's tracking service. Writes that touch file data run inside a transaction
 * that commits, or rolls back on SQL or IO errors, and then restores the previous auto-commit
 * state. Each public method opens and closes its own connection.
 */
package fr.alnetix.com.sofime.reloc.documents;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.com.sofime.reloc.documents.db.ExpatDocument;
import fr.alnetix.com.sofime.reloc.documents.db.ExpatDocumentSummary;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Implements IExpatDocumentService on top of AbstractDocumentService. The activator passed in
 * provides the data source, the tracking service and the file-extension helper that every method
 * below relies on.
 */
public final class ExpatDocumentsService
    extends AbstractDocumentService
    implements IExpatDocumentService {

    /**
     * The table name given to the base class is the same literal that the SQL in this class uses.
     */
    public ExpatDocumentsService( DocumentsActivator activator, IServiceContext context ) {
        super( activator, context, "expat_document" );
    }

    /**
     * Returns the newest mtime that the inherited getMaxMtime finds in the table. An SQLException
     * is logged as a warning instead of thrown, so callers always get a value: either a real time
     * or the fixed fallback constant below, which getExpatDocumentsLastChecked also uses.
     */
    public long getDocumentsLastModified() {
        try {
            return getMaxMtime( "expat_document" );
        }
        catch( SQLException e ) {
            getLogger().warn( "failed to determine last-modified time", e );
        }
        return 1569888000000L;
    }

    /**
     * Lists the documents whose uid column equals the authenticated user's principal, filtered by
     * the two flags. If both flags are true, no type filter is added. If only one is true, that
     * type column is compared with 1. If both are false, both type columns are compared with 0.
     * For example, isPersonalDoc=true and isReloDoc=false gives "WHERE uid=? AND
     * dt.personal_doc=?" with parameter 2 set to 1.
     */
    @Override
    public List<IExpatDocument> getExpatDocuments( ITicket ticket, boolean isReloDoc, boolean isPersonalDoc )
        throws FetchException, AuthzException {
        final IUser user = ticket.getAuthenticatedUser();
        try {

            // The select list must keep exactly this column order, because getDocumentList reads
            // columns by position (1 to 16). Columns 11 to 13 are booleans computed from the 1/0
            // flag columns.
            StringBuilder sql = new StringBuilder( 512 );
            sql.append( "SELECT" )
               .append( " ed.id, ed.ctime, ed.mtime, ed.ref_expat, ed.ref_type,  ed.file_size, ed.file_type, ed.file_name, ed.thumb_type," )
               .append( " ed.remarks," )
               .append( " ed.required = 1 as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as is_relo_doc," )
               .append( " ex.sn, ex.gn, ex.cn " )
               .append( " FROM expat_document ed" )
               .append( " left join expat ex on ed.ref_expat=ex.id" )
               .append( " left join document_type dt on ed.ref_type=dt.id" );

            if( isPersonalDoc && isReloDoc ) {
                sql.append( " WHERE  uid=?" );
            }
            else if( isPersonalDoc ) {
                sql.append( " WHERE uid=? AND dt.personal_doc=? " );
            }
            else if( isReloDoc ) {
                sql.append( " WHERE uid=? AND dt.relo_doc=?" );
            }
            else {
                sql.append( " WHERE uid=? AND dt.personal_doc=? AND dt.relo_doc=? " );
            }
            // ORDER BY ctime returns the oldest documents first.
            sql.append( " ORDER BY ctime" );

            List<IExpatDocument> list = new ArrayList<>( 4096 );
            // Try-with-resources keeps the connection open until getDocumentList has consumed the
            // result set. That includes any getDocument calls it makes on this same connection.
            try( Connection conn = _activator.getDataSource().getConnection();
                 PreparedStatement stmt = DataAccess.prepareStatement( conn, sql.toString() ); ) {
                // Parameter 1 is always the principal, whichever flag branch built the WHERE
                // clause.
                stmt.setString( 1, user.getPrincipal() );

                if( isPersonalDoc && isReloDoc ) {
                    sql.append( " WHERE  uid=?" );
                }
                else if( !isPersonalDoc && !isReloDoc ) {
                    stmt.setInt( 2, 0 );
                    stmt.setInt( 3, 0 );

                }
                else {
                    stmt.setInt( 2, 1 );
                }

                getDocumentList( ticket, list, conn, stmt );
            }

            return list;
        }
        catch( SQLException e ) {
            // SQL failures are converted by the inherited asFetchException so that callers only
            // see FetchException.
            throw asFetchException( e );
        }
    }

    /**
     * Lists one expatriate's documents that the current user's kind may see. An expat user gets
     * types with visibility_expat=1, and an HR staff user gets types with visibility_hr=1. Any
     * other staff profile or user kind gets the SQL literal false, so the query returns no rows.
     * The flag filters are written as literal 1 or 0, so the expat id is the only bound parameter.
     */
    @Override
    public List<IExpatDocument> getExpatDocumentsVisibleForExpat( ITicket ticket, int expatId, boolean isReloDoc, boolean isPersonalDoc )
        throws FetchException, AuthzException {
        final IUser user = ticket.getAuthenticatedUser();
        try {
            StringBuilder sql = new StringBuilder( 512 );
            sql.append( "SELECT" )
               .append( " ed.id, ed.ctime, ed.mtime, ed.ref_expat, ed.ref_type,  ed.file_size, ed.file_type, ed.file_name, ed.thumb_type," )
               .append( " ed.remarks," )
               .append( " ed.required = 1 as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as is_relo_doc," )
               .append( " ex.sn, ex.gn, ex.cn " )
               .append( " FROM expat_document ed" )
               .append( " left join expat ex on ed.ref_expat=ex.id" )
               .append( " left join document_type dt on ed.ref_type=dt.id" );
            // This value is inserted into the SQL text directly. It is always one of three fixed
            // literals and never comes from caller input.
            final String userTypeFilter;
            if( user instanceof IExpatUser ) {
                userTypeFilter = "dt.visibility_expat=1";
            }
            else if( user instanceof IStaffUser ) {
                IStaffUser.Profile profile = ( (IStaffUser) user ).getProfile();
                if( profile == IStaffUser.Profile.HR ) {
                    userTypeFilter = "dt.visibility_hr=1";
                }
                else {
                    userTypeFilter = "false";
                }
            }
            else {
                userTypeFilter = "false";
            }

            // Every branch below ends up with exactly one placeholder, ex.id, so the single setInt
            // further down fits all four shapes.
            if( isPersonalDoc && isReloDoc ) {
                sql.append( " WHERE  ex.id=? AND " ).append( userTypeFilter );
            }
            else if( isPersonalDoc ) {
                sql.append( " WHERE ex.id=? AND " ).append( userTypeFilter ).append( " AND dt.personal_doc=1 " );
            }
            else if( isReloDoc ) {
                sql.append( " WHERE ex.id=? AND " ).append( userTypeFilter ).append( " AND dt.relo_doc=1 " );
            }
            else {
                sql.append( " WHERE ex.id=? AND " ).append( userTypeFilter ).append( " AND dt.personal_doc=0 AND dt.relo_doc=0 " );
            }
            sql.append( " ORDER BY ctime" );

            List<IExpatDocument> list = new ArrayList<>( 4096 );
            try( Connection conn = _activator.getDataSource().getConnection();
                 PreparedStatement stmt = DataAccess.prepareStatement( conn, sql.toString() ); ) {

                // The expat id is compared with ex.id from the left join. A document with no
                // matching expat row has a null ex.id and never matches.
                stmt.setInt( 1, expatId );
                getDocumentList( ticket, list, conn, stmt );
            }

            return list;
        }
        catch( SQLException e ) {
            throw asFetchException( e );
        }
    }

    /**
     * Builds ExpatDocument objects from the shared 16-column layout and appends them to the
     * caller's list in result order. When a document has a file but no thumbnail, and its file
     * name is a thumbnail-capable type, processThumbImage runs. If that returns true, the row is
     * read again through getDocument on the same connection, so the list holds the refreshed
     * thumbnail fields. That re-read also reports the id through getDocument's own tracking call.
     * All ids are passed to trackReadDocument once, after the loop.
     */
    private void getDocumentList( ITicket ticket, List<IExpatDocument> list, Connection conn, PreparedStatement stmt ) throws SQLException {
        // A hash set keeps each id only once in the tracking call, even if the query returns a
        // document on more than one row.
        TIntSet docIds = new TIntHashSet();
        try( ResultSet rset = stmt.executeQuery(); ) {
            while( rset.next() ) {
                // Columns are read by position, not by name, so a caller's alias for a column does
                // not matter, but its place in the select list does.
                int p = 0;
                ExpatDocument document = new ExpatDocument( this,
                                                            ticket,
                                                            rset.getInt( ++p ), // id 1
                                                            rset.getTimestamp( ++p ), // ctime 2
                                                            rset.getTimestamp( ++p ), // mtime 3
                                                            rset.getInt( ++p ), // refExpat 4
                                                            rset.getInt( ++p ), // refType 5
                                                            rset.getInt( ++p ), // fileSize 6
                                                            rset.getString( ++p ), // fileType 7
                                                            rset.getString( ++p ), // fileName 8
                                                            rset.getString( ++p ), // thumbType 9
                                                            rset.getString( ++p ), // remarks 10
                                                            rset.getBoolean( ++p ), // required 11
                                                            rset.getBoolean( ++p ), // personalDoc 12
                                                            rset.getBoolean( ++p ), // reloDoc 13
                                                            rset.getString( ++p ), // sn 14
                                                            rset.getString( ++p ), // gn 15
                                                            rset.getString( ++p ) ); // cn 16
                docIds.add( document.getId() );
                // The condition is evaluated left to right, so the image processor is only
                // consulted for documents that have a file and lack a thumbnail.
                if( document.hasFile() && !document.hasThumb() && getImageProcessor().isThumbType( document.getFileName() ) ) {
                    // Regenerate image thumbnail
                    if( processThumbImage( document ) ) {
                        // If the re-read finds no row, getDocument returns null, and a null entry
                        // is added to the list.
                        list.add( getDocument( ticket, conn, document.getId() ) );
                    }
                    else {
                        list.add( document );
                    }
                }
                else {
                    list.add( document );
                }
            }
        }
        // Tracking runs only after the result set has been fully read and closed. If the query
        // throws, no ids are reported.
        _activator.getTrackingService().trackReadDocument( ticket, docIds );
    }

    /**
     * Returns the placeholder rows for one expatriate: documents that are required, visible to the
     * expat and of a personal type, with no file_data uploaded yet. Columns are read by name, not
     * by position. Because the WHERE clause requires file_data to be null, has_file is always
     * false in these results.
     */
    @Override
    public List<IExpatDocumentSummary> getRequiredDocuments( IExpatriate expat, ITicket ticket ) throws FetchException {
        final TIntSet docIds = new TIntHashSet();
        final List<IExpatDocumentSummary> list = new ArrayList<>( 8 );
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess.prepareStatement( conn,
                                                                   new StringBuilder().append( "select" )
                                                                                      .append( " ed.id, ed.ctime, ed.mtime, ed.ref_expat, ed.ref_type, ed.file_name, ed.remarks, (ed.required=1) as required, not(ed.file_data is null) as has_file, not(ed.thumb_data is null) as has_thumb" )
                                                                                      .append( " from expat_document ed" )
                                                                                      .append( " left join document_type dt on ed.ref_type=dt.id" )
                                                                                      .append( " where required = 1 and dt.visibility_expat=1 and dt.personal_doc=1 and ref_expat = ? and file_data is null" )
                                                                                      .toString() ); ) {
            // expat.getId() runs inside the try, so a null expat raises a NullPointerException,
            // which the catch below converts to FetchException.
            stmt.setInt( 1, expat.getId() );
            try( ResultSet rset = stmt.executeQuery() ) {
                while( rset.next() ) {
                    final ExpatDocumentSummary doc = new ExpatDocumentSummary( rset.getInt( "id" ),
                                                                               rset.getTimestamp( "ctime" ),
                                                                               rset.getTimestamp( "mtime" ),
                                                                               rset.getInt( "ref_expat" ),
                                                                               rset.getInt( "ref_type" ),
                                                                               rset.getString( "file_name" ),
                                                                               rset.getString( "remarks" ),
                                                                               rset.getBoolean( "required" ),
                                                                               rset.getBoolean( "has_thumb" ),
                                                                               rset.getBoolean( "has_file" ) );
                    list.add( doc );
                    docIds.add( doc.getId() );
                }
            }
        }
        catch( SQLException | RuntimeException e ) {
            // RuntimeException is caught alongside SQLException, so any failure surfaces as
            // FetchException. In that case no read tracking happens.
            throw new FetchException( e.getMessage(), e );
        }
        _activator.getTrackingService().trackReadDocument( ticket, docIds );
        // With no rows, the result is the immutable Collections.emptyList(), so callers must not
        // try to add to it.
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    /**
     * Counts the same kind of missing required personal documents that getRequiredDocuments lists,
     * for the given expat user's id. It uses the inherited getDataSource instead of the
     * activator's.
     */
    @Override
    public int getExpatMissingRequiredDocsCount( IExpatUser user ) {
        try( Connection conn = getDataSource().getConnection();
             PreparedStatement stmt = DataAccess
                 .prepareStatement( conn,
                                    "select\n" +
                                        "count (ed.id) as count\n" +
                                        "from expat_document ed\n" +
                                        "join expat xp on ed.ref_expat=xp.id\n" +
                                        "join document_type dt on ed.ref_type=dt.id\n" +
                                        "where xp.id = ? and dt.personal_doc=1 and dt.visibility_expat=1 and ed.required=1 and ed.file_data is null" ); ) {
            // A null user throws NullPointerException inside the try. It is logged together with
            // any SQL error, and the method returns 0.
            stmt.setInt( 1, Objects.requireNonNull( user, "user" ).getId() );
            try( ResultSet rset = stmt.executeQuery() ) {
                // A COUNT aggregate without GROUP BY always yields one row, so the fallback return
                // below is reached only after an error has been logged.
                if( rset.next() ) {
                    return rset.getInt( 1 );
                }
            }
        }
        catch( SQLException | RuntimeException e ) {
            getLogger().error( "Can't fetch required document count.", e );
        }
        return 0;
    }

    /**
     * Maps each active expatriate id to the number of its documents that have no file_data. An
     * expatriate is active if not archived and its status is neither finished nor abandoned. HR
     * staff count document types marked is_required_hr for the customers they are linked to. Other
     * staff count rows marked required whose type is personal or expat-visible, for expats
     * assigned to them.
     */
    @Override
    public TIntIntMap getMissingRequiredExpatDocumentCount( IStaffUser staff ) throws FetchException {
        TIntIntMap map = new TIntIntHashMap();
        StringBuilder sql = new StringBuilder( 512 )
            .append( "select" )
            .append( "\nxpd.ref_expat, count(*) as n_docs" )
            .append( "\nfrom expat_document xpd" )
            .append( "\njoin expat xp on xpd.ref_expat = xp.id" )
            .append( "\njoin expat_status st on xp.ref_expat_status = st.id" )
            .append( "\njoin document_type dt on xpd.ref_type = dt.id" )
            .append( "\nwhere xp.is_archived is distinct from 1" )
            .append( "\nand xpd.file_data is null  " )
            .append( "\nand st.is_finished_status is distinct from 1 and st.is_abandonned_status is distinct from 1" );
        // A null staff throws NullPointerException here, before any SQL runs. Only SQLException is
        // caught below, so it reaches the caller unchanged.
        if( Objects.requireNonNull( staff, "staff" ).getProfile() == IStaffUser.Profile.HR ) {
            // The parenthesis opened here is closed by the staff_customer subquery appended
            // afterwards. That way the optional customer match and the staff_customer match form a
            // single OR group.
            sql.append( " and (dt.is_required_hr = 1 ) and (" );
            if( staff.hasClientReference() ) {
                sql.append( "xp.ref_customer = ? or " );
            }
            sql.append( "xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))" );
        }
        else {
            sql.append( "\nand xpd.required = 1" );
            sql.append( "\nand (dt.personal_doc = 1 or dt.visibility_expat = 1)" );
            sql.append( "\nand xp.ref_assignee = ?" );
        }
        // Grouping by expat gives one row per expatriate with at least one matching document.
        // Expatriates with zero such documents get no map entry.
        sql.append( "\ngroup by xpd.ref_expat" );

        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
            // The binding order follows the placeholders. HR with a client reference binds the
            // client id and then the staff id. HR without one, and any other profile, bind only
            // the staff id.
            int p = 0;
            if( staff.getProfile() == IStaffUser.Profile.HR ) {
                if( staff.hasClientReference() ) {
                    stmt.setInt( ++p, Objects.requireNonNull( staff.getClient(), "client" ).getId() );
                }
            }
            stmt.setInt( ++p, staff.getId() );

            try( ResultSet rset = stmt.executeQuery() ) {
                while( rset.next() ) {
                    map.put( rset.getInt( "ref_expat" ),
                             rset.getInt( "n_docs" ) );
                }
            }
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
        // An empty result returns the shared DataAccess.EMPTY_INT_INT_MAP instead of the new map.
        return map.isEmpty() ? DataAccess.EMPTY_INT_INT_MAP : map;
    }

    /**
     * Counts this expatriate's documents that have a file and a ref_staff, and whose mtime is
     * later than the newest row in expat_document_checked for the expat. Rows added by
     * documentsChecked(expat) are what that max(ctime) reads. coalesce substitutes a fixed early
     * timestamp when the expat has never been checked, so every such document with a later mtime
     * counts.
     */
    @Override
    public int getUncheckedDocumentCount( IExpatriate expat ) throws FetchException {
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess
                 .prepareStatement( conn,
                                    "select\n" +
                                        "count(*)\n" +
                                        "from expat_document xpd\n" +
                                        "where ref_expat = ? and ref_staff is not null and file_data is not null\n" +
                                        "and mtime > (select coalesce(max(ctime),'2020-01-01'::timestamp) from expat_document_checked xpdc where xpdc.ref_expat = xpd.ref_expat)" ); ) {
            // A null expat throws NullPointerException, which is not caught here and reaches the
            // caller.
            stmt.setInt( 1, Objects.requireNonNull( expat, "expat" ).getId() );
            try( ResultSet rset = stmt.executeQuery() ) {
                if( rset.next() ) {
                    return rset.getInt( 1 );
                }
            }
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
        return 0;
    }

    /**
     * Same count as the previous method, but the cutoff comes from expat_document_checked_staff
     * for this staff member. That makes each staff member's "unchecked" state independent of the
     * others'; documentsChecked(expat, staff) writes the rows read here.
     */
    @Override
    public int getUncheckedDocumentCount( IExpatriate expat, IStaffUser staff ) throws FetchException {
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess
                 .prepareStatement( conn,
                                    "select\n" +
                                        "count(*)\n" +
                                        "from expat_document xpd\n" +
                                        "where ref_expat = ? and ref_staff is not null and file_data is not null\n" +
                                        "and mtime > (select coalesce(max(ctime),'2020-01-01'::timestamp) from expat_document_checked_staff xpdc where xpdc.ref_expat = xpd.ref_expat and xpdc.ref_staff = ?)" ); ) {
            // Parameter 1 is the outer ref_expat and parameter 2 is the staff id inside the
            // subquery, matching the order of the placeholders in the text.
            stmt.setInt( 1, Objects.requireNonNull( expat, "expat" ).getId() );
            stmt.setInt( 2, Objects.requireNonNull( staff, "staff" ).getId() );
            try( ResultSet rset = stmt.executeQuery() ) {
                if( rset.next() ) {
                    return rset.getInt( 1 );
                }
            }
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
        return 0;
    }

    /**
     * Maps each active expatriate id to how many of its documents with files were modified after
     * this staff member's last check of that expat. HR staff are limited to customer-linked
     * expats, rows with one of the listed flags set, and types required or visible for HR. Other
     * staff are limited to expats assigned to them.
     */
    @Override
    public TIntIntMap getUncheckedExpatDocumentCount( IStaffUser staff ) throws FetchException {
        TIntIntMap map = new TIntIntHashMap();
        StringBuilder sql = new StringBuilder( 512 )
            .append( "select" )
            .append( "\nxpd.ref_expat, count(*) as n_docs" )
            .append( "\nfrom expat_document xpd" )
            .append( "\njoin expat xp on xpd.ref_expat = xp.id" )
            .append( "\njoin expat_status st on xp.ref_expat_status = st.id" )
            .append( "\njoin document_type dt on xpd.ref_type = dt.id " )
            .append( "\nwhere xp.is_archived is distinct from 1" )
            .append( "\nand st.is_finished_status is distinct from 1 and st.is_abandonned_status is distinct from 1" )
            .append( "\nand xpd.file_data is not null" )
            .append( "\nand xpd.mtime > (select coalesce(max(ctime),'2020-01-01'::timestamp) from expat_document_checked_staff xpdc where xpdc.ref_expat = xpd.ref_expat and xpdc.ref_staff = ?)" );

        if( Objects.requireNonNull( staff, "staff" ).getProfile() == IStaffUser.Profile.HR ) {
            // For HR, a row qualifies only if at least one of these flag columns equals 1.
            sql.append( "\nand (flag_admin=1 or flag_moving=1 or flag_immigration=1 or flag_housing=1 or flag_health=1 or flag_invoice=1) " );
            sql.append( "\nand (dt.is_required_hr = 1 or dt.visibility_hr=1) " );
            sql.append( "\nand (" );
            if( staff.hasClientReference() ) {
                sql.append( "xp.ref_customer = ? or " );
            }
            sql.append( "xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))" );
        }
        else {
            sql.append( "\nand xp.ref_assignee = ?" );
        }
        sql.append( "\ngroup by xpd.ref_expat" );

        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
            int p = 0;
            // The binding order follows the placeholders: staff id for the subquery, then the
            // client id when HR has a client reference, then the staff id again. For example, HR
            // with a client binds (staff, client, staff) and non-HR binds (staff, staff).
            stmt.setInt( ++p, staff.getId() );
            if( staff.getProfile() == IStaffUser.Profile.HR && staff.hasClientReference() ) {
                stmt.setInt( ++p, Objects.requireNonNull( staff.getClient(), "client" ).getId() );
            }
            stmt.setInt( ++p, staff.getId() );

            try( ResultSet rset = stmt.executeQuery() ) {
                while( rset.next() ) {
                    map.put( rset.getInt( "ref_expat" ),
                             rset.getInt( "n_docs" ) );
                }
            }
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
        // As with the missing-count map, an empty result returns the shared DataAccess constant.
        return map.isEmpty() ? DataAccess.EMPTY_INT_INT_MAP : map;
    }

    /**
     * Returns, in epoch milliseconds, the newest check this staff member recorded for any
     * expatriate. A SQL NULL or any failure gives the same fixed fallback constant as
     * getDocumentsLastModified.
     */
    @Override
    public long getExpatDocumentsLastChecked( IStaffUser byStaffUser ) {
        // The null check sits outside the try, so a null staff throws NullPointerException to the
        // caller instead of being logged. The log line in the catch can therefore call
        // getPrincipal on a non-null object.
        Objects.requireNonNull( byStaffUser, "staff" );
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess
                 .prepareStatement( conn,
                                    "select\n" +
                                        "coalesce(max(ctime),'2020-01-01'::timestamp)\n" +
                                        "from expat_document_checked_staff xpdc\n" +
                                        "where xpdc.ref_staff = ?" ); ) {
            stmt.setInt( 1, byStaffUser.getId() );
            try( ResultSet rset = stmt.executeQuery() ) {
                if( rset.next() ) {
                    Timestamp ts = rset.getTimestamp( 1 );
                    // The timestamp is passed through DataAccess.utc and then DataAccess.msec to
                    // turn it into a long.
                    return ts != null ? DataAccess.msec( DataAccess.utc( ts ) ) : 1569888000000L;
                }
            }
        }
        catch( SQLException | RuntimeException e ) {
            getLogger().error( "[{}] Failed to fetch last document check timestamp.", byStaffUser.getPrincipal(), e );
        }
        return 1569888000000L;
    }

    /**
     * Records one check of this expatriate by inserting a row that supplies only ref_expat. No
     * explicit transaction is opened, so the statement runs in the connection's current commit
     * mode.
     */
    @Override
    public void documentsChecked( IExpatriate expat ) throws ItemStoreException {
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement( "insert into expat_document_checked (ref_expat) values (?)" ); ) {
            // A null expat throws NullPointerException, which is not caught by the SQLException
            // handler.
            stmt.setInt( 1, Objects.requireNonNull( expat, "expat" ).getId() );
            stmt.executeUpdate();
        }
        catch( SQLException e ) {
            throw new ItemStoreException( null, e.getMessage(), e );
        }
    }

    /**
     * Per-staff version of the check record. Its rows feed the per-staff unchecked counts and
     * getExpatDocumentsLastChecked.
     */
    @Override
    public void documentsChecked( IExpatriate expat, IStaffUser staff ) throws ItemStoreException {
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = conn.prepareStatement( "insert into expat_document_checked_staff (ref_expat, ref_staff) values (?,?)" ); ) {
            stmt.setInt( 1, Objects.requireNonNull( expat, "expat" ).getId() );
            stmt.setInt( 2, Objects.requireNonNull( staff, "staff" ).getId() );
            stmt.executeUpdate();
        }
        catch( SQLException e ) {
            throw new ItemStoreException( null, e.getMessage(), e );
        }
    }

    /**
     * Opens a connection through the inherited connect and delegates to getDocument. It returns
     * null when no row has the id.
     */
    @Override
    public IExpatDocument getExpatDocument( ITicket ticket, int id ) throws FetchException, AuthzException {
        try( Connection conn = connect() ) {
            return getDocument( ticket, conn, id );
        }
        catch( SQLException e ) {
            throw asFetchException( e );
        }
    }

    /**
     * Loads one document by id using the same 16-column layout as getDocumentList. This query uses
     * an inner join on expat, so a document with no matching expat row returns null. A found
     * document is reported to trackReadDocument before it is returned.
     */
    private IExpatDocument getDocument( ITicket ticket, Connection conn, int id ) throws SQLException {
        StringBuilder sql = new StringBuilder( 512 );
        sql.append( "SELECT" )
           .append( " ed.id, ed.ctime, ed.mtime, ed.ref_expat, ed.ref_type,  ed.file_size, ed.file_type, ed.file_name, ed.thumb_type," )
           .append( " ed.remarks, (ed.required = 1) as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as is_relo_doc," )
           .append( " xp.sn, xp.gn, xp.cn " )
           .append( " FROM expat_document ed" )
           .append( "\njoin expat xp on ed.ref_expat = xp.id" )
           .append( " LEFT JOIN document_type dt on ed.ref_type=dt.id" )
           .append( " WHERE ed.id = ?" );

        try( PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
            stmt.setInt( 1, id );
            try( ResultSet rset = stmt.executeQuery() ) {
                if( rset.next() ) {
                    int p = 0;
                    ExpatDocument expatDocument = new ExpatDocument( this,
                                                                     ticket,
                                                                     rset.getInt( ++p ), // id 1
                                                                     rset.getTimestamp( ++p ), // ctime 2
                                                                     rset.getTimestamp( ++p ), // mtime 3
                                                                     rset.getInt( ++p ), // refExpat 4
                                                                     rset.getInt( ++p ), // refType 5
                                                                     rset.getInt( ++p ), // fileSize 6
                                                                     rset.getString( ++p ), // fileType 7
                                                                     rset.getString( ++p ), // fileName 8
                                                                     rset.getString( ++p ), // thumbType 9
                                                                     rset.getString( ++p ), // remarks 10
                                                                     rset.getBoolean( ++p ), // required 11
                                                                     rset.getBoolean( ++p ), // personalDoc 12
                                                                     rset.getBoolean( ++p ), // reloDoc 13
                                                                     rset.getString( ++p ), // sn 14
                                                                     rset.getString( ++p ), // gn 15
                                                                     rset.getString( ++p ) ); // cn 16
                    TIntHashSet docIds = new TIntHashSet();
                    docIds.add( expatDocument.getId() );
                    _activator.getTrackingService().trackReadDocument( ticket, docIds );
                    return expatDocument;
                }
            }
        }
        return null;
    }

    /**
     * Stores an uploaded file for an expatriate and document type. It first looks for a
     * placeholder row with no file_type for the same pair, for example one created by
     * requestExpatDocument. If one exists, it is overwritten through replaceExpatDocument and its
     * id is returned. Otherwise a new row is inserted in a transaction and the generated id is
     * returned. For example, after requestExpatDocument(t, 5, 9), a call to addExpatDocument(t, 5,
     * 9, ..., required=0) updates that row and returns its id.
     */
    @Override
    public int addExpatDocument( ITicket ticket,
                                 int refExpat,
                                 int refType,
                                 String fileName,
                                 String remarks,
                                 IFileSource fileData,
                                 byte[] hash,
                                 IFileSource thumb,
                                 int required ) throws ItemStoreException, AuthzException {
        // A null or empty file name is rejected with IllegalArgumentException before any
        // connection is opened.
        checkExpatConstraints( fileName, remarks );
        try( Connection conn = connect() ) {

            StringBuilder sqlQuery = new StringBuilder( 512 );
            // Without ORDER BY, if several placeholder rows match, only the first one the database
            // returns is reused.
            sqlQuery.append( "SELECT ed.id, ed.required from expat_document ed where ed.ref_expat = ? and ed.ref_type = ? and file_type is null" );
            try( PreparedStatement stmt1 = DataAccess.prepareStatement( conn, sqlQuery ) ) {
                stmt1.setInt( 1, refExpat );
                stmt1.setInt( 2, refType );
                try( ResultSet rset = stmt1.executeQuery() ) {
                    if( rset.next() ) {
                        int docId = rset.getInt( "id" );
                        // The existing row's required value (column 2) is passed on instead of the
                        // caller's argument, so a requested document stays required after upload.
                        // replaceExpatDocument opens its own second connection while this one
                        // stays open.
                        replaceExpatDocument( ticket, docId, refExpat, refType, fileName, remarks, fileData, hash, thumb, rset.getInt( 2 ) );
                        return docId;
                    }
                }
            }
            // The returned value records the previous auto-commit state, and the finally block
            // restores it.
            boolean initialAutoCommitState = DataTransaction.tryEnableTransaction( conn );
            // -1 marks "no key obtained", and tracking is skipped in that case.
            int generatedId = -1;
            try {
                final String sql = new StringBuilder()
                    .append( "INSERT INTO " ).append( "expat_document" )
                    .append( " (file_name, ref_expat, ref_type, remarks, file_data, file_type, file_size, file_hash, thumb_data, thumb_type, required)" )
                    .append( " VALUES (?,?,?, ?,?,?, ?,?,?, ?,?)" )
                    .toString();
                // INSERT INTO builder
                try( PreparedStatement stmt = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ); ) {
                    int p = 0;
                    // The stored file name gets an extension chosen by the activator from the
                    // upload's type. fileData must be non-null here because getType is called on
                    // it.
                    stmt.setString( ++p, _activator.addFileExtention( fileName, fileData.getType() ) ); // file_name
                    stmt.setInt( ++p, refExpat ); // ref_expat
                    stmt.setInt( ++p, refType ); // ref_type
                    stmt.setString( ++p, remarks ); // remarks
                    // Java evaluates the ++p arguments left to right, so these are parameters 5 to
                    // 8, matching file_data, file_type, file_size and file_hash in the column
                    // list. The thumbnail call takes 9 and 10 (thumb_data and thumb_type) and
                    // passes 0 for the two indexes it has no column for.
                    setFileSource( stmt, fileData, hash, ++p, ++p, ++p, ++p ); // file
                    setFileSource( stmt, thumb, null, ++p, ++p, 0, 0 ); // thumb
                    // required lands on parameter 11, the last of the eleven placeholders.
                    stmt.setInt( ++p, required ); // required
                    stmt.executeUpdate();

                    generatedId = DataAccess.getGeneratedId( stmt );
                }
                // The commit happens before tracking, so only committed rows are reported as
                // created.
                conn.commit();
                if( generatedId != -1 ) {
                    _activator.getTrackingService().trackCreateDocument( ticket, generatedId, "expat_document" );
                }
            }
            catch( SQLException | IOException e ) {
                // The rollback undoes the insert. The exception is then rethrown and converted to
                // ItemStoreException by the outer catch.
                conn.rollback();
                throw e;
            }
            finally {
                DataTransaction.tryEnableAutoCommitIf( conn, initialAutoCommitState, getLogger() );
            }
            return generatedId;
        }
        catch( SQLException | IOException e ) {
            throw asItemStoreException( e );
        }
    }

    /**
     * Overwrites every column of an existing row, file and thumbnail included, inside a
     * transaction, and then reports an update to tracking. It first loads the row through
     * getDocument, which also counts as a tracked read. A missing id throws
     * IllegalArgumentException, which the SQLException/IOException catch does not intercept, so
     * the caller gets it unchanged.
     */
    @Override
    public void replaceExpatDocument( ITicket ticket,
                                      int id,
                                      int refExpat,
                                      int refType,
                                      String fileName,
                                      String remarks,
                                      IFileSource fileData,
                                      byte[] hash,
                                      IFileSource thumb,
                                      int required ) throws ItemStoreException, AuthzException {
        checkExpatConstraints( fileName, remarks );
        // The ticket must carry an authenticated user. Otherwise requireNonNull throws
        // NullPointerException before any database access.
        final IUser user = Objects.requireNonNull( ticket.getAuthenticatedUser(), "user" );
        try( Connection conn = connect() ) {
            final IExpatDocument replacedDocument = getDocument( ticket, conn, id );
            if( replacedDocument == null ) {
                throw new IllegalArgumentException( "cannot replace document; not found: " + id );
            } // else: old file to replace
            boolean initialAutoCommitState = DataTransaction.tryEnableTransaction( conn );
            try {
                final String sql = String.format( "UPDATE %s" +
                                                      " SET file_name = ?," +
                                                      " ref_expat = ?," +
                                                      " ref_type = ?," +
                                                      " remarks = ?," +
                                                      " file_data = ?," +
                                                      " file_type = ?," +
                                                      " file_size = ?," +
                                                      " file_hash = ?," +
                                                      " thumb_data = ?," +
                                                      " thumb_type = ?," +
                                                      " required = ?" +
                                                      " WHERE id = ?",
                                                  "expat_document" );
                // Update query
                try( PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
                    int p = 0;
                    stmt.setString( ++p, _activator.addFileExtention( fileName, fileData.getType() ) ); // file_name
                    stmt.setInt( ++p, refExpat ); // ref_expat
                    stmt.setInt( ++p, refType ); // ref_type
                    stmt.setString( ++p, remarks ); // remarks
                    // Parameter layout as in addExpatDocument: 5 to 8 for the file columns and 9
                    // to 10 for the thumbnail.
                    setFileSource( stmt, fileData, hash, ++p, ++p, ++p, ++p ); // file
                    setFileSource( stmt, thumb, null, ++p, ++p, 0, 0 ); // thumb
                    stmt.setInt( ++p, required ); // required
                    // The id for the WHERE clause is the twelfth parameter, after the eleven SET
                    // values.
                    stmt.setInt( ++p, id );
                    stmt.executeUpdate();
                }
                conn.commit();
                // The update is tracked only after a successful commit.
                _activator.getTrackingService().trackUpdateDocument( ticket, id, "expat_document" );
            }
            catch( SQLException | IOException e ) {
                conn.rollback();
                throw e;
            }
            finally {
                DataTransaction.tryEnableAutoCommitIf( conn, initialAutoCommitState, getLogger() );
            }
        }
        catch( SQLException | IOException e ) {
            throw asItemStoreException( e );
        }
    }

    /**
     * Updates only metadata (name, expat, type, remarks, required) and leaves the file and
     * thumbnail columns as they are. It runs in the connection's current commit mode, without its
     * own transaction, and it does not call checkExpatConstraints.
     */
    @Override
    public void updateExpatDocument( ITicket ticket, int id, int refExpat, int refType, String fileName, String remarks, int required )
        throws ItemStoreException, AuthzException {
        try( Connection conn = connect() ) {
            final String sql = String.format( "UPDATE %s" +
                                                  " SET file_name = ?," +
                                                  " ref_expat = ?," +
                                                  " ref_type = ?," +
                                                  " remarks = ?," +
                                                  " required = ?" +
                                                  " WHERE id = ?",
                                              "expat_document" );
            try( PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
                int p = 0;
                // The current row is loaded on the same connection so that the new file name gets
                // the extension matching the stored file type. If the row is missing, the name is
                // stored as given, and the update count check below then fails.
                IExpatDocument document = getDocument( ticket, conn, id );
                if( document != null ) {
                    stmt.setString( ++p,
                                    _activator.addFileExtention( fileName, document.getFileType() ) ); // file_name
                }
                else {
                    stmt.setString( ++p, fileName ); // file_name
                }

                stmt.setInt( ++p, refExpat ); // ref_expat
                stmt.setInt( ++p, refType ); // ref_type
                stmt.setString( ++p, remarks ); // remarks
                stmt.setInt( ++p, required ); // required
                stmt.setInt( ++p, id );
                int updateCount = stmt.executeUpdate();
                // Exactly one row must change. An id that matches nothing gives count 0, which
                // becomes an SQLException and then an ItemStoreException.
                if( 1 != updateCount ) throw new SQLException( "unexpected update count: " + updateCount );
            }
        }
        catch( SQLException e ) {
            throw asItemStoreException( e );
        }
    }

    /**
     * Marks a document of the given type as required for an expatriate. If any row exists for the
     * pair, the first one returned gets required=1. Otherwise a row with no file and required=1 is
     * inserted as a placeholder, which addExpatDocument later fills and getRequiredDocuments
     * reports until then.
     */
    @Override
    public void requestExpatDocument( ITicket ticket, int refExpat, int refType ) throws ItemStoreException, AuthzException {
        try( Connection conn = connect() ) {

            String sql = String.format( "SELECT id FROM expat_document where ref_expat = ? and ref_type = ? " );
            // Select query
            try( PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
                int p = 0;
                stmt.setInt( ++p, refExpat ); // ref_expat
                stmt.setInt( ++p, refType ); // ref_type
                // This ResultSet is not in its own try block. It is closed when its statement
                // closes at the end of the enclosing try-with-resources.
                ResultSet rset = stmt.executeQuery();
                if( rset.next() ) {
                    int id = rset.getInt( 1 );
                    sql = String.format( "UPDATE expat_document SET required = 1 where id = ? " );
                    // Update query
                    try( PreparedStatement updateSTMT = DataAccess.prepareStatement( conn, sql ); ) {
                        updateSTMT.setInt( 1, id );
                        int updateCount = updateSTMT.executeUpdate();
                        // A count other than 1 is turned into an SQLException so that the outer
                        // handler reports it as ItemStoreException.
                        if( 1 != updateCount ) throw new SQLException( "unexpected update count: " + updateCount );
                    }
                }
                else {
                    sql = String.format( "INSERT INTO expat_document (ref_expat, ref_type, required) values (?,?,1)" );
                    try( PreparedStatement insertSTMT = DataAccess.prepareStatement( conn, sql ); ) {
                        p = 0;
                        insertSTMT.setInt( ++p, refExpat ); // ref_expat
                        insertSTMT.setInt( ++p, refType ); // ref_type
                        int updateCount = insertSTMT.executeUpdate();
                        if( 1 != updateCount ) throw new SQLException( "unexpected update count: " + updateCount );
                    }
                }

            }
        }
        catch( SQLException e ) {
            throw asItemStoreException( e );
        }

    }

    /**
     * Clears the required flag of one row by id. The row and any file it holds are kept. If the id
     * matches nothing, the update count check turns that into an ItemStoreException.
     */
    @Override
    public void unRequestExpatDocument( ITicket ticket, int id ) throws ItemStoreException, AuthzException {
        try( Connection conn = connect() ) {
            final String sql = String.format( "UPDATE expat_document" +
                                                  " SET required = 0" +
                                                  " where id = ?" );
            // Update query
            try( PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ); ) {
                int p = 0;
                stmt.setInt( ++p, id ); // id 1
                int updateCount = stmt.executeUpdate();
                if( 1 != updateCount ) throw new SQLException( "unexpected update count: " + updateCount );
            }
        }
        catch( SQLException e ) {
            throw asItemStoreException( e );
        }
    }

    /**
     * Removes a document on behalf of the ticket's user. When the row is effectively required and
     * is the only row of its type for that expatriate, the row is kept and its file columns are
     * emptied. The resulting placeholder shows up again as missing. In every other case the row
     * itself is deleted. Both paths write an audit_log entry in the same transaction and report a
     * delete to tracking after the commit.
     */
    @Override
    public void delete( ITicket ticket, Integer id ) throws ItemStoreException {

        final Logger log = getLogger();
        final IUser user = ticket.getAuthenticatedUser();
        // The id is inserted into the SQL through %2$d. The self left join counts every row
        // sharing the expat and type, including the row itself, so nbDocType is at least 1 when
        // the row exists.
        final String selectQuery = String.format( "select a.id, a.required, a.ref_expat, a.ref_type, c.is_required_hr, count(b.id) as nbDocType" +
                                                      " from %1$s a" +
                                                      "         left join %1$s b on a.ref_expat=b.ref_expat and a.ref_type=b.ref_type" +
                                                      "         left join document_type c on a.ref_type=c.id" +
                                                      "        where a.id=%2$d group by  (a.id,a.required, c.is_required_hr)",
                                                  "expat_document", id );
        try( Connection conn = connect();
             Statement stmt = DataAccess.createStatement( conn, true ); ) {
            try( ResultSet rset = stmt.executeQuery( selectQuery ) ) {
                if( rset.next() ) {
                    // Bitwise OR of the two 0/1 values, where getInt reads NULL as 0. For example,
                    // required=0 and is_required_hr=1 gives 1.
                    int required = rset.getInt( "required" ) | rset.getInt( "is_required_hr" );
                    int nbDocType = rset.getInt( "nbDocType" );
                    int refExpat = rset.getInt( "ref_expat" );
                    int refType = rset.getInt( "ref_type" );

                    final String remarks = "manDel from Front " + user.getCommonName() + ( required == 1 ? "is required " : " " ) + "docType : " + refType;
                    // Example: with required 1 and nbDocType 1, the file is cleared and the row
                    // stays. With nbDocType 2, the row is deleted, because another row of the same
                    // type remains.
                    if( required == 1 && nbDocType == 1 ) {
                        // Statement update selected row to null
                        boolean initialAutoCommitState = DataTransaction.tryEnableTransaction( conn );
                        try {
                            final String sql = String.format( "UPDATE %s SET file_name = ?, file_data = ?, file_type = ?, file_size = ?, file_hash = ?, thumb_data = ?, thumb_type = ? WHERE id = ?",
                                                              "expat_document" );
                            try( PreparedStatement deleteStatement = DataAccess.prepareStatement( conn, sql ) ) {
                                int p = 0;
                                deleteStatement.setString( ++p, null ); // file_name
                                // These calls use the same parameter layout as the insert, with no
                                // file source given: 2 to 5 for the file columns, 6 to 7 for the
                                // thumbnail, and the id at 8.
                                setFileSource( deleteStatement, null, null, ++p, ++p, ++p, ++p );
                                setFileSource( deleteStatement, null, null, ++p, ++p, 0, 0 );
                                deleteStatement.setInt( ++p, id ); // id
                                deleteStatement.executeUpdate();
                            }

                            log.info( "deleted document from expat_document where id = " + id.toString() +
                                          " refType = " + refType + " refExpat = " + refExpat + " by user " + user.getCommonName() );

                            final StringBuilder sqlLog = new StringBuilder( "insert into audit_log" )
                                .append( "\n (ref_expat,remarks,ref_expat_document) values (?,?,?)" );
                            try( PreparedStatement stmtAuditLog = DataAccess.prepareStatement( conn, sqlLog ); ) {
                                int p = 0;
                                stmtAuditLog.setInt( ++p, refExpat ); // ref_expat
                                stmtAuditLog.setString( ++p, remarks ); // remarks
                                stmtAuditLog.setInt( ++p, id ); // ref_expat_document
                                stmtAuditLog.executeUpdate();
                            }

                            // One commit covers both the file update and the audit row, so they
                            // are saved together or rolled back together.
                            conn.commit();
                            _activator.getTrackingService().trackDeleteDocument( ticket, id, "expat_document" );
                        }
                        catch( SQLException | IOException e ) {
                            conn.rollback();
                            throw e;
                        }
                        finally {
                            DataTransaction.tryEnableAutoCommitIf( conn, initialAutoCommitState, getLogger() );
                        }
                    }
                    else {
                        // In this branch the row is removed outright. The audit insert and the
                        // delete share one transaction.
                        boolean initialAutoCommitState = DataTransaction.tryEnableTransaction( conn );
                        try {
                            final String sql = String.format( "delete from %s  WHERE id = ?", "expat_document" );
                            try( PreparedStatement deleteStatement = DataAccess.prepareStatement( conn, sql ) ) {
                                deleteStatement.setInt( 1, id ); // id
                                deleteStatement.execute();
                            }
                            log.info( "deleted document from expat_document where id = " + id.toString() +
                                          " refType = " + refType + " refExpat = " + refExpat + " by user " + user.getCommonName() );

                            final StringBuilder sqlLog = new StringBuilder( "insert into audit_log" )
                                .append( "\n (ref_expat,remarks,ref_expat_document) values (?,?,?)" );
                            try( PreparedStatement stmtAuditLog = DataAccess.prepareStatement( conn, sqlLog ); ) {
                                int p = 0;
                                stmtAuditLog.setInt( ++p, refExpat ); // ref_expat
                                stmtAuditLog.setString( ++p, remarks ); // remarks
                                stmtAuditLog.setInt( ++p, id ); // ref_expat_document
                                stmtAuditLog.executeUpdate();
                            }

                            conn.commit();
                            _activator.getTrackingService().trackDeleteDocument( ticket, id, "expat_document" );

                        }
                        catch( SQLException e ) {
                            conn.rollback();
                            throw e;
                        }
                        finally {
                            DataTransaction.tryEnableAutoCommitIf( conn, initialAutoCommitState, getLogger() );
                        }
                        rset.deleteRow();
                    }
                }
                stmt.executeBatch();
            }
        }
        catch( SQLException | IOException e ) {
            throw asItemStoreException( e );
        }
    }

    /**
     * Lists documents of HR-required types across all active expatriates within the staff user's
     * scope. HR staff see expats of their linked customers, plus their own client when they have
     * one. Other staff profiles see the expats assigned to them. A caller who is not a staff user,
     * including a ticket with no user, gets AuthzException. The query has no ORDER BY, so the row
     * order depends on the database.
     */
    @Override
    public List<IExpatDocument> getExpatDocumentsForHr( ITicket ticket, int hrId ) throws FetchException {

        final IUser user = ticket.getAuthenticatedUser();
        if( !( user instanceof IStaffUser ) ) {
            throw new AuthzException( user, "denied: is not a staff user" );
        }
        final IStaffUser staff = (IStaffUser) user;
        final ArrayList<IExpatDocument> list = new ArrayList<>();
        // The select list must stay position-compatible with getDocumentList, which reads columns
        // 1 to 16 by index.
        StringBuilder sql = new StringBuilder( 512 )
            // same columns as read by getDocumentList
            .append( "select" )
            .append( " xpd.id, xpd.ctime, xpd.mtime, xpd.ref_expat, xpd.ref_type,  xpd.file_size, xpd.file_type, xpd.file_name, xpd.thumb_type," )
            .append( " xpd.remarks," )
            .append( " xpd.required = 1 as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as is_relo_doc," )
            .append( " xp.sn, xp.gn, xp.cn " )
            .append( "\nfrom expat_document xpd" )
            .append( "\njoin document_type dt on xpd.ref_type = dt.id and (dt.is_required_hr = 1 /*or dt.visibility_hr=1*/)" )
            .append( "\njoin expat xp on xpd.ref_expat = xp.id" )
            .append( "\njoin expat_status st on xp.ref_expat_status = st.id" )
            .append( "\nwhere xp.is_archived is distinct from 1" )
            .append( "\nand st.is_finished_status is distinct from 1 and st.is_abandonned_status is distinct from 1" );

        if( Objects.requireNonNull( staff, "staff" ).getProfile() == IStaffUser.Profile.HR ) {
            sql.append( "\nand (" );
            if( staff.hasClientReference() ) {
                sql.append( "xp.ref_customer = ? or " );
            }
            sql.append( "xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))" );
        }
        else {
            sql.append( "\nand xp.ref_assignee = ?" );
        }
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ) ) {
            // The placeholders are only in the scope clause, so the binding is the optional client
            // id followed by the staff id.
            int p = 0;
            if( staff.getProfile() == IStaffUser.Profile.HR ) {
                if( staff.hasClientReference() ) {
                    stmt.setInt( ++p, Objects.requireNonNull( staff.getClient(), "client" ).getId() );
                }
            }
            stmt.setInt( ++p, staff.getId() );
            getDocumentList( ticket, list, conn, stmt );
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
        return list;

    }

    /**
     * Lists one expatriate's documents whose type is required or visible for HR, limited to the
     * staff user's scope. Unlike the all-expat version, this query does not filter on archived or
     * finished status.
     */
    @Override
    public List<IExpatDocument> getExpatDocumentsForHr( ITicket ticket, int hrId, int expatId ) throws FetchException {
        final IUser user = ticket.getAuthenticatedUser();
        if( !( user instanceof IStaffUser ) ) {
            throw new AuthzException( user, "denied: is not a staff user" );
        }
        final IStaffUser staff = (IStaffUser) user;
        final ArrayList<IExpatDocument> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder( 512 )
            // same columns as read by getDocumentList
            .append( "select" )
            .append( " xpd.id, xpd.ctime, xpd.mtime, xpd.ref_expat, xpd.ref_type,  xpd.file_size, xpd.file_type, xpd.file_name, xpd.thumb_type," )
            .append( " xpd.remarks," )
            .append( " xpd.required = 1 as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as is_relo_doc," )
            .append( " xp.sn, xp.gn, xp.cn " )
            .append( "\nfrom expat_document xpd" )
            .append( "\njoin document_type dt on xpd.ref_type = dt.id  and (dt.is_required_hr = 1 or dt.visibility_hr=1) " )
            .append( "\njoin expat xp on xpd.ref_expat = xp.id and xpd.ref_expat= ?" );
        if( Objects.requireNonNull( staff, "staff" ).getProfile() == IStaffUser.Profile.HR ) {
            sql.append( "\nand (" );
            if( staff.hasClientReference() ) {
                sql.append( "xp.ref_customer = ? or " );
            }
            sql.append( "xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))" );
        }
        else {
            sql.append( "\nand xp.ref_assignee = ?" );
        }

        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ) ) {
            int p = 0;
            // Example binding for HR with a client reference: expatId, then the client id, then
            // the staff id. Non-HR staff bind expatId and then the staff id.
            stmt.setInt( ++p, expatId );
            if( staff.getProfile() == IStaffUser.Profile.HR && staff.hasClientReference() ) {

                stmt.setInt( ++p, Objects.requireNonNull( staff.getClient(), "client" ).getId() );
            }
            stmt.setInt( ++p, staff.getId() );
            getDocumentList( ticket, list, conn, stmt );
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
        return list;
    }

    /**
     * Runs a list query that has the expat id as its first placeholder and, when ctId is non-zero,
     * a second placeholder for ctId. Callers must pass 0 only for queries with a single
     * placeholder. SQL errors become FetchException.
     */
    private void getDocumentFromSqlQuery( ITicket ticket, ArrayList<IExpatDocument> list, StringBuilder sql, int expatId, int ctId )
        throws FetchException {
        try( Connection conn = _activator.getDataSource().getConnection();
             PreparedStatement stmt = DataAccess.prepareStatement( conn, sql ) ) {
            int p = 0;
            stmt.setInt( ++p, expatId );
            if( ctId != 0 ) {
                stmt.setInt( ++p, ctId );
            }
            getDocumentList( ticket, list, conn, stmt );
        }
        catch( SQLException e ) {
            throw new FetchException( e.getMessage(), e );
        }
    }

    /**
     * Restricted to staff with the CT profile. It lists one expatriate's documents whose type is
     * visible to consultants and is linked to a service of that expat assigned to staff member
     * ctId. ctId comes from the argument, not from the ticket.
     */
    @Override
    public List<IExpatDocument> getExpatDocumentsForCt( ITicket ticket, int ctId, int expatId ) throws FetchException {
        final IUser user = ticket.getAuthenticatedUser();
        if( !( user instanceof IStaffUser ) || !( IStaffUser.Profile.CT == ( (IStaffUser) user ).getProfile() ) ) {
            throw new AuthzException( user, "denied: is not a staff user" );
        }
        final ArrayList<IExpatDocument> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder( 512 )
            // same columns as read by getDocumentList
            .append( "select distinct " )
            .append( " xpd.id, xpd.ctime, xpd.mtime, xpd.ref_expat, xpd.ref_type,  xpd.file_size, xpd.file_type, xpd.file_name, xpd.thumb_type," )
            .append( " xpd.remarks," )
            .append( " xpd.required = 1 as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as is_relo_doc," )
            .append( " xp.sn, xp.gn, xp.cn " )
            .append( "\nfrom expat_document xpd" )
            .append( "\njoin document_type dt on xpd.ref_type = dt.id  and dt.visibility_consultant=1 " )
            .append( "\njoin expat xp on xpd.ref_expat = xp.id and xpd.ref_expat= ?" )
            .append( "\njoin expat_status st on xp.ref_expat_status = st.id" )
            .append( "\njoin service_document_type sdt on sdt.ref_document_type= xpd.ref_type " )
            .append( "\njoin expat_service xps on xps.ref_service = sdt.ref_service and xps.ref_expat = xpd.ref_expat  and xps.ref_staff= ?" )
            .append( "\nwhere xp.is_archived is distinct from 1" );

        getDocumentFromSqlQuery( ticket, list, sql, expatId, ctId );
        return list;
    }

    /**
     * Restricted to staff with the SF profile. It lists all documents of one expatriate with no
     * visibility or archive filter, and it binds only the expat id.
     */
    @Override
    public List<IExpatDocument> getExpatDocumentsForSf( ITicket ticket, int ctId, int expatId ) throws FetchException {
        final IUser user = ticket.getAuthenticatedUser();
        if( !( user instanceof IStaffUser ) || !( IStaffUser.Profile.SF == ( (IStaffUser) user ).getProfile() ) ) {
            throw new AuthzException( user, "denied: is not a staff user" );
        }
        final ArrayList<IExpatDocument> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder( 512 )
            // same columns as read by getDocumentList
            .append( "select distinct " )
            .append( " xpd.id, xpd.ctime, xpd.mtime, xpd.ref_expat, xpd.ref_type,  xpd.file_size, xpd.file_type, xpd.file_name, xpd.thumb_type," )
            .append( " xpd.remarks," )
            .append( " xpd.required = 1 as is_required, (dt.personal_doc = 1) as personal_doc, (dt.relo_doc = 1) as relo_doc," )
            .append( " xp.sn, xp.gn, xp.cn " )
            .append( "\nfrom expat_document xpd" )
            .append( "\njoin document_type dt on xpd.ref_type = dt.id   " )
            .append( "\njoin expat xp on xpd.ref_expat = xp.id and xpd.ref_expat= ?" )
            .append( "\njoin expat_status st on xp.ref_expat_status = st.id" );
        getDocumentFromSqlQuery( ticket, list, sql, expatId, 0 );
        return list;
    }

    private static boolean empty( Collection<?> collection ) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Validates input for the file-writing methods. A null or empty file name throws
     * IllegalArgumentException, which is unchecked and not converted to ItemStoreException.
     */
    private void checkExpatConstraints( String fileName, String remarks ) throws ItemStoreException {

        if( fileName == null || fileName.isEmpty() ) {
            throw new IllegalArgumentException( "empty file name" );
        }
        if( remarks != null && remarks.isEmpty() ) {
        }
    }
}
