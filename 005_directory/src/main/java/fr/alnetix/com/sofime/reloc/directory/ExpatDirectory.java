/*
 * Backs the expatriate user directory with a SQL database: lookups are served from an
 * ExpatUser.Cache loaded from the expat table, while authentication, password reset and locale
 * changes query or update the database directly over connections from the directory's data source.
 * Password reset is a two-step flow sharing the expat_forgot table: initiatePasswordReset records
 * or reuses a request row, and validatePasswordReset later consumes the matching nonce and
 * replaces the stored credentials. setLocale writes to the database and then invalidates the
 * cache, so later lookups reload the change.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.directory.selfcare.IPasswordReset;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Implementation of the expat directory.
 *
 */
public final class ExpatDirectory extends AbstractDirectory
implements IExpatDirectory, IPasswordReset {

    /**
     * Associative data to avoid retrieving the whole expat list
     * from the database, for every single request.
     */
    private final ExpatUser.Cache _userCache;

    /**
     * Constructor.
     *
     * @param activator the bundle activator to which
     *                  this directory instance belongs.
     * @param clientDirectory the client directory
     *                        against which data will be resolved.
     */
    public ExpatDirectory (
         final DirectoryActivator activator,
         final ClientDirectory clientDirectory) {
        super(activator, new UUID(-4830930537136176187L, -7614677979648927730L), "ticket:token:expat");
        // The cache is handed this directory so that each ExpatUser it builds is attached to it
        // and to the client directory.
        _userCache = new ExpatUser.Cache(this, clientDirectory);
    }

    /** {@inheritDoc} */
    @Override
    public IExpatUser getUser(final String uid) {
        // Null or empty identifiers are rejected here, without searching the cache.
        if (uid == null || uid.isEmpty()) {
            return null;
        } else {
            // The cache builds the principal from coalesce(uid, mail), so a record without a uid
            // is found by its mail address; only rows with a non-null mail are cached.
            return _userCache.find(item -> item.getPrincipal().equals(uid));
        }
    }
    /** {@inheritDoc} */
    @Override
    public IExpatUser getUser(final int id) {
        // Lookup by database id goes straight to the cache, with no check on the value.
        return _userCache.get(id);
    }
    /** {@inheritDoc} */
    @Override
    public List<IExpatUser> getUsers(final Predicate<IExpatUser> filter) {
        return _userCache.list(filter);
    }
    @Override
    public long getLastModified() {
        // Reports the cache's modification time, not a value read from the database.
        return _userCache.getLastModified();
    }
    /** {@inheritDoc} */
    @Override
    public void invalidate() {
        _userCache.invalidateCache();
    }

    /** {@inheritDoc} */
    @Override
    public ITicket authenticate(final String principal, final char[] password) {
        // The query below only matches rows joined to active_expat with non-null credentials, so
        // inactive or password-less accounts fall through with dbid left at 0.
        final DataSource ds = getDataSource();
        final Logger log = getLogger();
        int dbid = 0;
        String dbPwd = null;
        try (final Connection conn = ds.getConnection();) {
            // get the password according to the login
            try (final PreparedStatement stmt = conn.prepareStatement("select"
                + "\ne.id, e.credentials"
                + "\nfrom expat e"
                + "\njoin active_expat ae on ae.id = e.id"
                + "\nwhere e.uid = ? and e.credentials is not null"
                + "\nlimit 1",
                ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY)) {
                stmt.setString(1, principal);
                try (final ResultSet rset = stmt.executeQuery();) {
                    if (rset.next()) {
                        dbid = rset.getInt(1);
                        dbPwd = rset.getString(2);
                        // An empty stored password returns null at once; the finally block still
                        // blanks the caller's array.
                        if (dbPwd == null || dbPwd.isEmpty()) {
                            // no database password for this account.
                            log.warn("Cannot authenticate \"{}\", no password in database.", principal);
                            return null;
                        }
                    }
                }//try
            }//try
            // verify the password:
            boolean authentication = false;
            // dbid is still 0 when no row matched, so authentication stays false and the method
            // reaches the debug log and returns null.
            if (dbid > 0) {
                final boolean rehash;
                // Encoded values are checked with Credentials.verify; any other stored value is
                // treated as a cleartext password and compared as a plain string.
                if(Credentials.isEncoded(dbPwd)) {
                    rehash = false;
                    authentication = Credentials.verify(password, dbPwd);
                }else {
                    // this is a compatibility branch for migrating passwords
                    // from unencrypted data to encrypted data.
                    authentication = dbPwd.equals(new String(password));
                    // Only a successful cleartext match triggers the rewrite, so a wrong password
                    // never changes the stored value.
                    rehash = authentication; // rehash if it passes the authentication
                }
                if (rehash) {
                    // earlier password version was "cleartext", we will store
                    // the credentials in database, in encoded form.
                    try(final PreparedStatement stmt = conn.prepareStatement(
                        "update expat set credentials = ? where id = ?")
                    ) {
                        // dbPwd equals the submitted password at this point, so encoding it stores
                        // the same secret in encoded form.
                        stmt.setString(1, Credentials.encode(dbPwd));
                        stmt.setInt(2, dbid);
                        final int rc = stmt.executeUpdate();
                        // An update count other than 1 is only logged; authentication still
                        // succeeds for this call.
                        if (rc == 1)
                            log.debug("Encrypted password for \"{}\".", principal);
                        else
                            log.warn("Unexpected update count when encrypting password for \"{}\": {}.", principal, rc);
                    }//try
                }//if
            }//if
            if (authentication) {
                // The ticket expires getTicketTtl() milliseconds from now; for a TTL of 3600000 it
                // expires one hour after login.
                return new AuthToken(this, principal, System.currentTimeMillis() + getTicketTtl());
            }
            if (log.isDebugEnabled()) {
                log.debug("Cannot authenticate \"{}\".", principal);
            }
            return null;
        }catch(final SQLException e) {
            // A database failure is logged and falls through to the final return null, so errors
            // never yield a ticket.
            log.error("Failed to authenticate \"{}\", due to {}", principal, e, e);
        }finally {
            // blank the password from memory
            Arrays.fill(password, '*');
        }
        // unexpected behavior, reject the authentication.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void auditAuthentication(final ITicket ticket, final IHttpServiceCall call) {
        try {
            // Any runtime failure, such as the cast when the ticket's user is not an expat, is
            // swallowed so auditing never breaks the login.
            auditAuthentication(
                (IExpatUser) ticket.getAuthenticatedUser(), // may throw an exception => skip the audit action
                call, "expat_connection", "ref_expat");
        }catch(final RuntimeException x) {
            // ignore
        }
    }

    /** {@inheritDoc} */
    @Override
    public void auditAccess(final IHttpServiceCall call, final IExpatUser user) {
        // note: auditAccess cannot run in the case of a IClientUser.
        super.auditAccess(call, user);
    }

    @Override
    public boolean initiatePasswordReset(String email) {
        // The address is normalised with the staff directory's helper before being used in the
        // query and in log messages.
        email = StaffDirectory.sanitizeEmail(email);
        final DataSource ds = getDataSource();
        final Logger log = getLogger();
        try (final Connection conn = ds.getConnection()) {
            int resetUserId = 0;
            int resetRequestId = 0;

            // The CTE picks the lowest-id active expat with this mail; the left join keeps that
            // user row even with no request, so rq_id comes back null, read as 0. Only requests
            // from the last 24 hours that are not yet validated are joined, the newest first.
            try (final PreparedStatement stmt = conn.prepareStatement("with"
                    + "\nu as ("
                    + "\n select id from expat"
                    + "\n where mail = ? and id in (select id from active_expat)"
                    + "\n order by id limit 1"
                    + "\n)"
                    + "\nselect u.id as user_id, f.id as rq_id, f.nonce"
                    + "\nfrom u"
                    + "\nleft join expat_forgot f on f.ref_expat = u.id"
                    + "\nand f.ctime >= (now() at time zone 'utc')-'24 hours'::interval"
                    + "\nand f.nonce_validated is distinct from 1"
                    + "\norder by f.id desc limit 1"
            )) {
                stmt.setString(1, email);
                try (final ResultSet rset = stmt.executeQuery()) {
                    if (rset.next()) {
                        resetUserId = rset.getInt("user_id");
                        resetRequestId = rset.getInt("rq_id");
                    }
                }//try
            }//try

            // No row, or a user id of 0, means the address matches no active expat.
            if (resetUserId < 1) {
                // the email address matches no active user.
                return false; // no user to reset password for
            }

            // Example: user 42 with a request 7 made two hours ago gives rq_id 7 and takes this
            // branch; the same user with none gives 0 and gets a new row below.
            if (resetRequestId > 0) {
                // a recent, unvalidated password reset request exists for
                // that user, so we write 0 to its notify column.
                try (final PreparedStatement stmt = conn.prepareStatement(
                    "update"
                    + "\nexpat_forgot set nonce_notified = 0"
                    + "\nwhere id = ?"
                    + " and nonce_notified is distinct from 0"
                    + " and nonce_validated is distinct from 1"
                )) {
                    stmt.setInt(1, resetRequestId);
                    stmt.executeUpdate();
                    // Returns true whatever the update count, since the request row already
                    // exists.
                    return true;
                }
            }
            // no password reset request exists for that user contact.
            int count = 0;
            // Only ref_expat is supplied; the nonce and ctime the queries above rely on come from
            // the table's own defaults.
            try (final PreparedStatement stmt = conn.prepareStatement("insert into"
                    + "\nexpat_forgot (ref_expat) values (?)"
            )) {
                stmt.setInt(1, resetUserId);
                count = stmt.executeUpdate();
            }
            if (count == 1) {
                // a new line was created into
                // the password recovery data.
                log.info("Initiated password reset for {}", email);
                return true;
            }
            // An insert count other than 1 reports failure without logging.
            return false;
        }catch(final SQLException | RuntimeException e) {
            log.error("Failed to initiate password reset for {}", email, e);
        }
        return false;
    }//initiatePasswordReset

    @Override
    public boolean validatePasswordReset(String email, String nonce) {
        email = StaffDirectory.sanitizeEmail(email);
        // Email and nonce are normalised before being used; the nonce is cast to uuid in SQL, so a
        // malformed value fails there and is caught below.
        nonce = StaffDirectory.sanitizeNonce(nonce);

        boolean validated = false;

        final DataSource ds = getDataSource();
        final Logger log = getLogger();
        try (final Connection conn = ds.getConnection()) {
            // Repeatable read keeps the lookup, the nonce invalidation and the password change in
            // one transaction.
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                int id = 0;
                // Stays 0 when no live request matches this address and nonce, which skips both
                // updates.
                int refExpat = 0;
                // get the password reset data for nonce validation.
                try (final PreparedStatement stmt = conn.prepareStatement("select"
                    + "\nf.id, f.ref_expat"
                    + "\nfrom expat_forgot f"
                    + "\njoin expat e on f.ref_expat = e.id"
                    + "\nwhere e.mail = ? and f.nonce = ?::uuid"
                    + "\nand f.ctime >= (now() at time zone 'utc')-'24 hours'::interval"
                    + "\nand f.nonce_validated is distinct from 1"
                    + "\norder by f.id desc limit 1"
                )) {
                    stmt.setString(1, email);
                    stmt.setString(2, nonce);
                    try (final ResultSet rset = stmt.executeQuery()) {
                        if (rset.next()) {
                            id = rset.getInt("id");
                            refExpat = rset.getInt("ref_expat");
                        }
                    }
                }//try

                // The nonce is marked validated before the password changes, so the request cannot
                // match the lookup again after commit.
                if (refExpat > 0) {
                    // nonce is valid, nevertheless, invalidate it now.
                    try (final PreparedStatement stmt = conn.prepareStatement(
                        "update"
                        + "\nexpat_forgot set nonce_validated = 1"
                        + "\nwhere id = ?"
                    )) {
                        stmt.setInt(1, id);
                        final int count = stmt.executeUpdate();
                        // Throwing here skips the credential update and the commit; the exception
                        // is caught and logged below.
                        if (count != 1)
                            throw new SQLException("failed to invalidate nonce: "+count);
                    }//try

                    // The active_expat check means an account that became inactive gets no new
                    // password, though its nonce is still consumed by the commit.
                    try (final PreparedStatement stmt = conn.prepareStatement(
                         "update"
                        + "\nexpat set credentials = ?, credentials_notified = 0"
                        + "\nwhere id = ? and id in (select id from active_expat)"
                    )) {
                        // The stored value is a freshly generated password, not one chosen by the
                        // user, and credentials_notified is reset to 0 alongside it.
                        stmt.setString(1, Credentials.createCompliantPassword());
                        stmt.setInt(2, refExpat);
                        validated = stmt.executeUpdate() == 1;
                    }//try
                }//if refExpat
                // Commits even when nothing matched, in which case no rows were changed.
                tx.commit();
            }//try
        }catch(final SQLException | RuntimeException e) {
            log.error("Failed to validate password reset for {}", email, e);
        }
        // Success is logged only after the transaction block has completed.
        if (validated) {
            log.info("Password reset for {}", email);
        }
        return validated;
    }

    @Override
    public void setLocale(final IExpatUser user, final Locale locale) {
        Objects.requireNonNull(user, "user");
        final DataSource ds = getDataSource();
        final Logger log = getLogger();
        try (final Connection conn = ds.getConnection()) {
            try (final PreparedStatement stmt = conn.prepareStatement(
                         "update expat set locale = ? where id = ?"
                    )) {
                // The locale is stored through its toString form, for example "fr_FR".
                stmt.setString(1, locale.toString());
                stmt.setInt(2, user.getId());
                stmt.executeUpdate();
            }//try
        }catch(final SQLException x) {
            log.error("Failed to set locale to {} for {}", locale, user.getPrincipal(), x);
            // A database failure is rethrown unchecked, so the cache is left as it was.
            throw new RuntimeException("setLocale: "+locale);
        }
        // Cached users hold their locale, so the cache is reloaded for the change to appear in
        // later lookups.
        _userCache.invalidateCache();
    }

}//class ExpatDirectory
