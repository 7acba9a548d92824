/*
 * Manages staff accounts stored in a SQL database. Lookups go through a shared in-memory user
 * cache. Login checks a principal's stored credentials and returns an expiring token. A password
 * reset runs in two steps: request by email, then validate by email and nonce. Each database
 * method opens its own connection from the inherited data source. Methods that write staff rows
 * invalidate the cache afterwards.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.directory.selfcare.IPasswordReset;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.data.ItemStoreException;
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

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * The data source, logger, ticket lifetime and audit helpers used below are not defined here and
 * come from the base class.
 */
public final class StaffDirectory extends AbstractDirectory implements IStaffDirectory, IPasswordReset {
	/* Cache for users. */
	private final StaffUser.Cache _userCache;
	
	public StaffDirectory(final DirectoryActivator activator, final ClientDirectory clientDirectory) {
		// The fixed identifier and the ticket token key are handed to the base class as they are.
		super(activator, new UUID(-9016688715752193741L, -6044890166844432935L), "ticket:token:staff");
		_userCache = new StaffUser.Cache(this, clientDirectory);
	}
	
	@Override
	public IStaffUser getUser(final String principal) {
		// A null or empty principal returns null without touching the cache; otherwise the match
		// is an exact, case-sensitive equals on the principal.
		return (principal != null && !principal.isEmpty()) ? _userCache.find((final IStaffUser it) -> it.getPrincipal().equals(principal)) : null;
	}
	
	public IStaffUser getUser(final int id) {
		return _userCache.get(id);
	}
	
	public long getLastModified() {
		return _userCache.getLastModified();
	}
	
	/**
	 * A null profile or a null client acts as a wildcard. For example, profile HR with client null
	 * lists HR staff of every client.
	 */
	public List<IStaffUser> getStaffUsers(final IStaffUser.Profile profile, final IClient client) {
		return _userCache.list((final IStaffUser it) -> {
			if (profile != null && !profile.equals(it.getProfile())) {
				return false;
			}
			return client == null || client.equals(it.getClient());
		});
	}
	
	public void invalidate() {
		_userCache.invalidateCache();
	}

	/**
	 * Returns null when no row matches, when the stored value is empty, when the password does not
	 * match, or on SQL failure. The finally block overwrites the caller's password array with '*',
	 * so the caller cannot reuse it after this call.
	 */
	public ITicket authenticate(final String userPrincipal, final char[] userPassword) {
		final DataSource ds = getDataSource();
		final Logger log = getLogger();
		int userId = 0;
		String dbCredentials = null;
		try (final Connection conn = ds.getConnection();) {
			// The left join keeps staff with no customer: c.is_archived is then null, and null is
			// distinct from 1. Archived staff and staff of archived customers are excluded.
			try (final PreparedStatement stmt = conn.prepareStatement(
					"select\n"
					+ "s.id, s.credentials\n"
					+ "from staff s\n"
					+ "left join customer c on s.ref_customer = c.id\n"
					+ "where s.uid = ? and s.credentials is not null\n"
					+ "and s.is_archived is distinct from 1\n"
					+ "and c.is_archived is distinct from 1\n"
					+ "limit 1",
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
				stmt.setString(1, userPrincipal);
				try (final ResultSet rset = stmt.executeQuery();) {
					if (rset.next()) {
						userId = rset.getInt(1);
						dbCredentials = rset.getString(2);
						// The query already excludes null credentials, so this only catches an
						// empty string.
						if (dbCredentials == null || dbCredentials.isEmpty()) {
							log.warn("Cannot authenticate \"{}\", no password in database.", userPrincipal);
							return null;
						}
					}
				}
			}
			
			boolean match = false;
			// userId stays 0 when no row came back, so verification is skipped and match stays
			// false.
			if (userId > 0) {
				boolean requiresEncryption = false;
				// An encoded stored value is checked with Credentials.verify. A plain-text value
				// is compared directly, and a match also flags the row for re-encoding.
				if (Credentials.isEncoded(dbCredentials)) {
					match = Credentials.verify(userPassword, dbCredentials);
				} else {
					/* Compare plain text. */
					match = requiresEncryption = dbCredentials.equals(new String(userPassword));
				}
				// After a successful plain-text match, the stored value is replaced by its encoded
				// form. An update count other than 1 is only logged; the login still succeeds.
				if (requiresEncryption) {
					try (final PreparedStatement stmt = conn.prepareStatement(
							"update staff set credentials = ? where id = ?"
					);) {
						stmt.setString(1, Credentials.encode(dbCredentials));
						stmt.setInt(2, userId);
						final int updateCount = stmt.executeUpdate();
						if (updateCount == 1) {
							log.debug("Encrypted password for \"{}\".", userPrincipal);
						} else {
							log.warn("Unexpected update count when encrypting password for \"{}\": {}.", userPrincipal, updateCount);
						}
					}
				}
			}
			
			if (match) {
				final long time /* ms */ = System.currentTimeMillis();
				// Expiry is an absolute time in milliseconds, for example now 1,000,000 plus a TTL
				// of 3,600,000 gives 4,600,000.
				return new AuthToken(this, userPrincipal, getTicketTtl() + time);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Cannot authenticate \"{}\".", userPrincipal);
				}
			}
		} catch (final SQLException e) {
			log.error("Failed to authenticate \"{}\", due to {}", userPrincipal, e, e);
		} finally {
			/* Erase password in memory. */
			Arrays.fill(userPassword, '*');
		}
		return null;
	}
	
	/**
	 * Any RuntimeException from auditing is swallowed, including a ClassCastException when the
	 * ticket's user is not an IStaffUser.
	 */
	public void auditAuthentication(final ITicket ticket, final IHttpServiceCall call) {
		try {
			this.auditAuthentication((IStaffUser) ticket.getAuthenticatedUser(), call,
				"staff_connection", "ref_staff");
		} catch (final RuntimeException e) {
			/* Ignore. */
		}
	}
	
	public void auditAccess(final IHttpServiceCall call, final IStaffUser user) {
		super.auditAccess(call, user);
	}
	
	static String sanitizeEmail(final String email) {
		if (email != null && email.indexOf('@') >= 0) {
			return email.toLowerCase();
		} else {
			throw new IllegalArgumentException("email: " + email);
		}
	}
	
	/**
	 * A nonce must be 36 characters and match the shared UUID pattern; it is lowercased so it
	 * compares the same way as the stored uuid.
	 */
	static String sanitizeNonce(final String nonce) {
		if (nonce != null && nonce.length() == 36 && CommonIO.UUID_STRING_PATTERN.matcher(nonce).matches()) {
			return nonce.toLowerCase();
		} else {
			throw new IllegalArgumentException("nonce: " + nonce);
		}
	}

	/**
	 * Uses the lowest-id non-archived staff row with this exact mail. If that user has a request
	 * from the last 24 hours that is not yet validated, the latest one is reused; otherwise a new
	 * request row is inserted. Returns false for an unknown mail or on failure.
	 */
	@Override
	public boolean initiatePasswordReset(String email) {
		email = sanitizeEmail(email);
		final DataSource ds = getDataSource();
		final Logger log = getLogger();
		try (final Connection conn = ds.getConnection();) {
			int resetUserId = 0, resetRequestId = 0;
			try (final PreparedStatement stmt = conn.prepareStatement(
					"with\n"
					+ "u as (\n"
					+ " select id from staff\n"
					+ " where mail = ? and is_archived is distinct from 1\n"
					+ " order by id limit 1\n"
					+ ")\n"
					+ "select u.id as user_id, f.id as rq_id, f.nonce\n"
					+ "from u\n"
					+ "left join staff_forgot f on f.ref_staff = u.id\n"
					+ "and f.ctime >= (now() at time zone 'utc')-'24 hours'::interval\n"
					+ "and f.nonce_validated is distinct from 1\n"
					+ "order by f.id desc limit 1");) {
				stmt.setString(1, email);
				try (final ResultSet rset = stmt.executeQuery();) {
					if (rset.next()) {
						resetUserId = rset.getInt("user_id");
						resetRequestId = rset.getInt("rq_id");
					}
				}
			}
			// No row means the mail matched no active staff.
			if (resetUserId < 1) {
				/* User not found. */
				return false;
			} else {
				// rq_id is null when the left join found no recent request, and getInt turns that
				// into 0.
				if (resetRequestId > 0) {
					try (final PreparedStatement stmt = conn.prepareStatement(
							"update\n"
							+ "staff_forgot set nonce_notified = 0\n"
							+ "where id = ? and nonce_notified is distinct from 0 and nonce_validated is distinct from 1");) {
						stmt.setInt(1, resetRequestId);
						// The update count is ignored, so true is returned even when the request
						// was already marked 0.
						stmt.executeUpdate();
					}
					return true;
				} else {
					// Only ref_staff is supplied; the other columns of the new request take their
					// database defaults.
					try (final PreparedStatement stmt = conn.prepareStatement(
							"insert into\n"
							+ "staff_forgot (ref_staff) values (?)");) {
						stmt.setInt(1, resetUserId);
						final int count = stmt.executeUpdate();
						// Any count other than 1 falls through to return false.
						if (count == 1) {
							log.info("Initiated password reset for {}", email);
							return true;
						}
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			log.error("Failed to initiate password reset for {}", email, e);
		}
		return false;
	}

	/**
	 * Runs in a repeatable-read transaction. It finds the latest request for this mail and nonce
	 * that is under 24 hours old and not yet validated. It marks that request validated, then
	 * gives the staff row a freshly generated password and sets credentials_notified to 0. Returns
	 * true only when the staff row was updated.
	 */
	@Override
	public boolean validatePasswordReset(String email, String nonce) {
		email = sanitizeEmail(email);
		nonce = sanitizeNonce(nonce);
		boolean validated = false;
		final DataSource ds = getDataSource();
		final Logger log = getLogger();
		try (final Connection conn = ds.getConnection();) {
			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ);) {
				/* Search reset nonce. */
				int forgotId = 0, staffId = 0;
				try (final PreparedStatement stmt = conn.prepareStatement(
						"select\n"
						+ "f.id, f.ref_staff\n"
						+ "from staff_forgot f\n"
						+ "join staff s on f.ref_staff = s.id\n"
						+ "where s.mail = ? and f.nonce = ?::uuid\n"
						+ "and f.ctime >= (now() at time zone 'utc')-'24 hours'::interval\n"
						+ "and f.nonce_validated is distinct from 1\n"
						+ "order by f.id desc limit 1");) {
					stmt.setString(1, email);
					stmt.setString(2, nonce);
					try (final ResultSet rset = stmt.executeQuery();) {
						if (rset.next()) {
							forgotId = rset.getInt("id");
							staffId = rset.getInt("ref_staff");
						}
					}
				}
				/* Has request been found? */
				if (staffId > 0) {
					try (final PreparedStatement stmt = conn.prepareStatement(
							"update\n"
							+ "staff_forgot set nonce_validated = 1\n"
							+ "where id = ?");) {
						stmt.setInt(1, forgotId);
						final int count = stmt.executeUpdate();
						// Throwing here skips the password change and the commit. The exception is
						// caught below and the method returns false.
						if (count != 1) {
							throw new SQLException("failed to invalidate nonce: "+count);
						}
					}
					try (final PreparedStatement stmt = conn.prepareStatement(
							"update\n"
							+ "staff set credentials = ?, credentials_notified = 0\n"
							+ "where id = ? and is_archived is distinct from 1");) {
						stmt.setString(1, Credentials.createCompliantPassword());
						stmt.setInt(2, staffId);
						// An archived staff row updates 0 rows, so validated stays false even
						// though the request was marked validated and is committed.
						validated = (stmt.executeUpdate() == 1);
					}
				}
				tx.commit();
			}
		} catch (SQLException | RuntimeException e) {
			log.error("Failed to validate password reset for {}", email, e);
		}
		if (validated) {
			log.info("Password reset for {}", email);
		}
		return validated;
	}
	
	/**
	 * A null user fails at once, and a null locale fails at toString. The locale is stored in its
	 * toString form, for example fr_FR. An SQL failure becomes an unchecked exception, and the
	 * cache is then left as it was.
	 */
	public void setLocale(final IStaffUser user, final Locale locale) {
		Objects.requireNonNull(user, "user");
		final DataSource ds = getDataSource();
		final Logger log = getLogger();
		try (final Connection conn = ds.getConnection();) {
			try (final PreparedStatement stmt = conn.prepareStatement(
					"update staff set locale = ? where id = ?");) {
				stmt.setString(1, locale.toString());
				stmt.setInt(2, user.getId());
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("Failed to set locale to {} for {}", locale, user.getPrincipal(), e);
			throw new RuntimeException("setLocale: "+locale);
		}
		_userCache.invalidateCache();
	}
	
	/**
	 * Only a StaffUser with the HR profile may call this, and it rewrites that same user's own
	 * row; anyone else gets AuthzException. Values are trimmed, and nulls stay null and are
	 * written as null.
	 */
	public void updateAccountHR(final IStaffUser user, String sn, String gn, String workMail, String workTel)
			throws AuthzException, ItemStoreException {
		if ((user instanceof StaffUser) && user.getProfile() == IStaffUser.Profile.HR) {
			if (sn != null) sn = sn.trim();
			if (gn != null) gn = gn.trim();
			if (workMail != null) workMail = workMail.trim();
			if (workTel != null) workTel = workTel.trim();
			final DataSource ds = getDataSource();
			final Logger log = getLogger();
			try (final Connection conn = ds.getConnection();) {
				// The distinct-from checks skip the write when nothing changed, so the update
				// count is 0 or 1.
				try (final PreparedStatement stmt = conn.prepareStatement(
						"update staff\n"
						+ "set sn = ?, gn = ?, mail = ?, tel = ?\n"
						+ "where id = ?\n"
						+ "and (sn is distinct from ? or gn is distinct from ? or mail is distinct from ? or tel is distinct from ?)");) {
					// Placeholders 1 to 4 take the new values, 5 takes the id, and 6 to 9 repeat
					// the values for the change check.
					int p = 0;
					stmt.setString(++p, sn);
					stmt.setString(++p, gn);
					stmt.setString(++p, workMail);
					stmt.setString(++p, workTel);
					stmt.setInt(++p, user.getId());
					stmt.setString(++p, sn);
					stmt.setString(++p, gn);
					stmt.setString(++p, workMail);
					stmt.setString(++p, workTel);
					final int updated = stmt.executeUpdate();
					log.error("[{}] Updating account, modified: {}", user.getPrincipal(), updated);
				}
			} catch (SQLException e) {
				log.error("[{}] Failed to update account", user.getPrincipal(), e);
				// SQL failures are wrapped in ItemStoreException, and the cache is then left as it
				// was.
				throw new ItemStoreException(null, e.getMessage(), e);
			}
			// The cache is invalidated even when no row changed.
			_userCache.invalidateCache();
		} else {
			throw new AuthzException(user, "forbidden");
		}
	}
}
