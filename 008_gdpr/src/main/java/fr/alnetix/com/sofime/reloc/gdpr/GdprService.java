/*
 * Answers GDPR queries for the module. Message lookups filter the in-memory GdprMessage.Cache by
 * locale and name. Clear requests and status reads go straight to the expat table through a fresh
 * connection from the activator's data source. Status rows are wrapped in GdprStatus, which
 * formats the dates for the caller's locale. Database failures surface as ItemStoreException or
 * FetchException.
 */
package fr.alnetix.com.sofime.reloc.gdpr;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprMessage;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprStatus;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.gdpr.db.GdprMessage;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Gdpr service
 */
public final class GdprService implements IGdprService {

	private final GdprActivator _activator;
	private final GdprMessage.Cache _messageCache;

	public GdprService(final GdprActivator activator) {

		_activator = activator;
		// Each service instance has its own cache, and the activator is passed so the cache can
		// reach the data source and logger.
		_messageCache = new GdprMessage.Cache(activator);
	}

	@Override
	public long getLastModified() {
		return _messageCache.getLastModified();
	}

	/**
	 * @see fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService#getMessage(java.lang.String, java.util.Locale)
	 */
	@Override
	public String getMessage(final String id, final Locale locale) {
		// Returns the text of the first message whose name and locale both match, or null when
		// none does. Locales are compared with Locale.equals, so fr and fr_FR are different keys.
		final Optional<IGdprMessage> first = _messageCache.list(
				i -> id.equals(i.getName()) && locale.equals(i.getLocale()))
				.stream().findFirst();
		return first.map(IGdprMessage::getText).orElse(null);
	}

	/**
	 * @see fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService#getMessages(java.util.Locale)
	 */
	@Override
	public List<IGdprMessage> getMessages(final Locale locale) {
		final List<IGdprMessage> list = _messageCache.list(i -> locale.equals(i.getLocale()));
		return Collections.unmodifiableList(list);
	}

	/**
	 * @see fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService#deleteRequest(fr.alnetix.com.sofime.reloc.api.identity.IExpatUser)
	 */
	@Override
	public void deleteRequest(final IExpatUser user) throws ItemStoreException {

		// The request date is taken in UTC, so shortly after local midnight east of UTC it is
		// still the previous day.
		final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		final LocalDate today = now.toLocalDate();

		// This only stamps the request date. A user id with no expat row updates nothing and
		// raises no error.
		try (Connection conn = _activator.getDataSource().getConnection()) {
			try (final PreparedStatement stmt = conn.prepareStatement(
				"update expat set gdpr_dt_clear_request = ? where id = ?")) {

				stmt.setDate(1, Date.valueOf(today));
				stmt.setInt(2, user.getId());
				stmt.executeUpdate();
			}
		} catch (final SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}
	/**
	 * @see fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService#getStatus(fr.alnetix.com.sofime.reloc.api.identity.IExpatUser, java.util.Locale)
	 */
	@Override
	public IGdprStatus getStatus(final IExpatUser user, final Locale locale) throws FetchException {
		// The comparison yields a boolean column, which is read below with getBoolean.
		String sql = "select xp.gdpr_dt_clear_request, xp.gdpr_do_clear = 1 as gdpr_do_clear, xp.gdpr_dt_cleared from expat xp where id=?";
		try (Connection conn = _activator.getDataSource().getConnection()) {
			try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql.toString());) {

				stmt.setInt(1, user.getId());
				try (final ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						final GdprStatus status = new GdprStatus(
								_activator, 
								locale, 
								rset.getDate("gdpr_dt_clear_request"),
								rset.getBoolean("gdpr_do_clear"),
								rset.getDate("gdpr_dt_cleared"));
						return status;
					}
				}
			}
		} catch (final SQLException e) {
			throw new FetchException("Cannot fetch gdpr status data, due to " + e, e);
		}

		// A user id with no expat row gives null instead of an exception.
		return null;
	}
}
