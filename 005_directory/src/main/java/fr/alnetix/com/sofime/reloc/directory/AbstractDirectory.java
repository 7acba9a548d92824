/*
 * Base class for directory services that turn a session token into an AuthToken ticket and record
 * login and access audit rows. getTicketFor reads the token string stored in the session under the
 * ticket key. It rebuilds the ticket through authenticate and writes the refreshed token back, or
 * drops the token when it fails. auditAuthentication inserts a connection row and keeps its
 * generated id in the session under KEY_AUDIT_AUTHENTICATION_ID. auditAccess later uses that id to
 * touch the same row, so it does nothing for a session until a login has been audited. The data
 * source, loggers, config and version all come from the shared DirectoryActivator.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IAuthnAuditor;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.viewshell.api.auth.IDirectoryService;
import fr.alnetix.viewshell.api.auth.IPasswordAuthnService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.TicketTokenException;
import fr.alnetix.viewshell.api.http.IHttpAttributes;
import fr.alnetix.viewshell.api.http.IHttpServiceCall;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.osgi.framework.Version;
import org.slf4j.Logger;

public abstract class AbstractDirectory implements IDirectoryService, IPasswordAuthnService, IAuthnAuditor {
	/**
	 * Clé utilisée pour conserver l'identifiant d'une connexion client/personnel
	 * dans la session du serveur pour l'audit
	 */
	public static final String KEY_AUDIT_AUTHENTICATION_ID = "audit.connection.id";
	/**
	 * Shared source of the data source, user and HTTP loggers, session timeout and bundle version.
	 */
	private final DirectoryActivator _activator;
	/**
	 * Session attribute name under which the ticket token string is kept between requests.
	 */
	private final String _ticketKey;
	private final UUID _attachId;

	AbstractDirectory(DirectoryActivator activator, UUID attachId, String ticketKey) {
		_activator = activator;
		_ticketKey = ticketKey;
		_attachId = attachId;
	}

	final DataSource getDataSource() {
		return _activator.getDataSource();
	}

	final Logger getLogger() {
		return _activator.getUserLogger();
	}

	@Override
	public ITicket authenticate(String token) throws TicketTokenException {
		// The AuthToken constructor parses "principal:expiry" and rejects expired tokens. It
		// pushes the expiry forward by getTicketTtl and looks the user up at once, so an unknown
		// principal fails here.
		return new AuthToken(this, token);
	}

	final long getTicketTtl() {
		// The server session timeout is given in seconds and the ticket expiry works in
		// milliseconds; for example 1800 gives 1800000.
		return TimeUnit.SECONDS.toMillis(this._activator.getConfigService().getServerSessionTimeout());
	}

	@Override
	public final ITicket getTicketFor(IHttpServiceCall call) {
		if (call == null) {
			return (null);
		}

		final String ticketKey = this.getTicketKey();
		final IHttpAttributes attributes = call.getAttributes();
		// Without a session there is no stored token, so the call falls through to null.
		if (attributes.hasSession()) {
			final String token = attributes.getSessionAttributeAs(ticketKey, String.class);
			if (token != null) {
				try {
					final ITicket ticket = this.authenticate(token);
					// authenticate has moved the expiry forward, so the new token is written back;
					// keeping the old one would let an active session reach its original expiry.
					attributes.putSessionAttribute(ticketKey, ticket.getTicketToken());
					return (ticket);
				} catch (IOException | TicketTokenException e) {
					final Logger log = this._activator.getHttpLogger();
					if (log.isInfoEnabled()) {
						log.info("Discarding ticket stored in session, due to {}", Objects.toString(e));
					}
					// A token that failed to parse, expired or names an unknown user is removed so
					// later requests do not retry it.
					attributes.removeSessionAttribute(ticketKey);
					return (null);
				}
			}
		}

		return (null);
	}

	public final String getTicketKey() {
		return _ticketKey;
	}

	@Override
	public final UUID getAttachId() {
		return _attachId;
	}

	@Override
	public final Version getAttachVersion() {
		return this._activator.getVersion();
	}

	/**
	 * Any runtime error or assertion while reading REMOTE_ADDR yields null, which the audit
	 * methods treat as an unknown address.
	 */
	static InetAddress getInetAddress(IHttpServiceCall call) {
		try {
			return call.getAttributes().getCallAttributeAs("REMOTE_ADDR", InetAddress.class);
		} catch (AssertionError | RuntimeException e) {
			return (null);
		}
	}

	/**
	 *
	 * @param user             Spécifie le user pour lequel l'enregistrement d'audit
	 *                         doit être fait
	 * @param call
	 * @param userAuditTableName
	 * @param userIdAuditColumnName
	 */
	final void auditAuthentication(IUpdatableUser user, IHttpServiceCall call, String userAuditTableName, String userIdAuditColumnName) {
		try {
			final InetAddress remoteAddr = getInetAddress(call);
			final DataSource ds = this.getDataSource();
			final org.slf4j.Logger log = this.getLogger();

			/**
			 * Enregistre la connexion, sauf si l'adresse distante figure dans
			 * remote_addr_ignore
			 */
			final StringBuilder sql = new StringBuilder(256).append("insert into ").append(userAuditTableName)
					.append(" (").append(userIdAuditColumnName)
					.append(", remote_addr)")
					.append("\nselect ?, ?::inet");
			// With a known address, the where clause makes the select return no row when the
			// address is listed in remote_addr_ignore, so nothing is inserted; without an address
			// the row is stored with a null address.
			if (remoteAddr != null) {
				sql.append("\nwhere not exists(select id from remote_addr_ignore where remote_addr = ?::inet)");
			}
			// The select yields at most one row, so the insert adds at most one audit record.
			sql.append("\nlimit 1");

			try (	final Connection conn = ds.getConnection();
					final PreparedStatement stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
				// Parameter 1 is the user id and 2 the address text cast to inet; 3 repeats the
				// address for the ignore check and exists only when that clause was appended.
				stmt.setInt(1, user.getId());
				final String sRemoteAddress = (remoteAddr != null)
						? remoteAddr.getHostAddress()
						: null;
				stmt.setString(2, sRemoteAddress);
				if (remoteAddr != null) {
					stmt.setString(3, sRemoteAddress);
				}
				// A count of 0 means the address was ignored, so no id is stored and auditAccess
				// will skip this session.
				if (stmt.executeUpdate() == 1) {
					/**
					 * Stocke l'identifiant de la connection dans la session du
					 * call
					 */
					final int generatedId = DataAccess.getGeneratedId(stmt);
					// Only a positive id is stored, matching the id > 0 test in auditAccess.
					if (generatedId > 0) {
						call.getAttributes().putSessionAttribute(KEY_AUDIT_AUTHENTICATION_ID, generatedId);
					}
				}
			} catch (SQLException | IOException | RuntimeException e) {
				/**
				 * Doit passer inaperçu...
				 */
				log.error("Authentication audit fault.", e);
			}
		} catch (RuntimeException e) {
            /**
             * Doit passer inaperçu...
             */
		}
	}

	/**
	 * Notifie l'usage d'une referance/session
	 *
	 * @param call
	 * @param user
	 */
	void auditAccess(IHttpServiceCall call, IUpdatableUser user) {
		/**
		 * Recherche du nom de la table associée de connexion selon le type
		 * d'utilisateur authentifié
		 */
		String dataId;
		// The table prefix follows the user type, giving staff_connection with ref_staff or
		// expat_connection with ref_expat; a user that is both counts as staff, and other types
		// are not audited.
		if (user instanceof IStaffUser) {
			dataId = "staff";
		} else if (user instanceof IExpatUser) {
			dataId = "expat";
		} else {
			return;
		}

		try {
			final InetAddress remoteAddr = getInetAddress(call);
			final IHttpAttributes attributes = call.getAttributes();
			final Integer id = attributes.getSessionAttributeAs(KEY_AUDIT_AUTHENTICATION_ID, Integer.class);
			// The id is absent when no login was audited for this session, for example when the
			// address was ignored.
			if (id != null && id > 0) {
				final StringBuilder sql = new StringBuilder(256).append("update")
						.append('\n')
						.append(dataId)
						.append("_connection set atime = (now() at time zone 'utc')")
						.append("\nwhere id = ? and ref_").append(dataId).append(" = ?");
				// The row is only touched when the current address equals the one recorded at
				// login; a null address matches only rows stored without one.
				if (remoteAddr != null) {
					sql.append(" and remote_addr = ?::inet");
				} else {
					sql.append(" and remote_addr is null");
				}

				try (	final Connection conn = this._activator.getDataSource().getConnection();
						final PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
					stmt.setInt(1, id);
					stmt.setInt(2, user.getId());
					if (remoteAddr != null) {
						stmt.setString(3, remoteAddr.getHostAddress());
					}
					// The update count is not checked; a mismatch simply updates zero rows.
					stmt.executeUpdate();
				} catch (SQLException e) {
					this.getLogger().warn("Audit (access event) failed", e);
				}
			}
		} catch (AssertionError | RuntimeException e) {
			// Runtime faults are logged and swallowed so auditing never interrupts the request.
			this.getLogger().warn("Audit fault", e);
		}
	}
}
