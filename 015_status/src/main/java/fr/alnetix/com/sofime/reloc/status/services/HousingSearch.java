/*
 * Reports housing search details for one expat and picks the fields to show from the viewer's
 * profile. getStatus builds one query that covers every field. Users who are not HR staff get the
 * full set. HR staff get a set chosen by getMode, which reads the expat's rent mode label in a
 * separate query and maps it to an Action.
 */
package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.StatusNavigation;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusDateField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusStringField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HousingSearch extends AbstractStatus {

	public static final String SERVICE_CODE = "housing";

	/**
	 * Rent modes that drive the HR field choice; PERSONAL is the fallback when the label or the
	 * row is missing.
	 */
	private static enum Action {

		COMPANY, GRANT, PERSONAL;

		/**
		 * Upper-cases the label before valueOf, so "grant" maps to GRANT; a label that matches no
		 * constant throws IllegalArgumentException.
		 */
		public static Action parse(String action) {

			if (action == null) {
				return PERSONAL;
			}

			return Action.valueOf(action.toUpperCase());
		}
	}

	/**
	 * Full field set, used for non-HR users and for HR users under the company rent mode; it omits
	 * housingsearch_grant even though the query selects it.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusStringField(
			"rent_label"), new StatusStringField("address_final"),
			new StatusStringField("digicode1"),
			new StatusStringField("digicode2"), new StatusStringField("surface"),
			new StatusStringField("stair"), new StatusDateField("dt_moving"),
			new StatusDateField("dt_tour"), new StatusDateField("dt_arrival"),
			new StatusStringField("rent_price"),
			new StatusStringField("housingsearch_company_budget"),
			new StatusStringField("electricity"),
			new StatusStringField("internet"),
			new StatusStringField("gas_contract"),
			new StatusStringField("insurance"),
			new StatusStringField("housing_mgr"),
			new StatusStringField("place_remarks"));

	/**
	 * Reduced HR set for the personal or default mode: tour and moving dates, rent label and final
	 * address.
	 */
	List<IStatusField> _hrFieldsList = Arrays.asList(new StatusDateField(
			"dt_tour"), new StatusDateField("dt_moving"), new StatusStringField(
			"rent_label"), new StatusStringField("address_final"));

	/**
	 * HR set for the grant mode, and the only set that shows housingsearch_grant.
	 */
	List<IStatusField> _hrFieldsListWithGrant = Arrays.asList(
			new StatusStringField("rent_label"), new StatusStringField(
					"housingsearch_grant"), new StatusStringField(
					"address_final"), new StatusDateField("dt_moving"),
			new StatusDateField("dt_tour"));

	public HousingSearch(StatusActivator activator) {
		super(activator, SERVICE_CODE, new StatusNavigation("expatDocs",
				"browse", "isHousing"));
		_activator = activator;
	}

	private final StatusActivator _activator;

	@Override
	public String getCode() {
		return SERVICE_CODE;
	}

	@Override
	public List<IStatusMessage> getStatus(final ITicket ticket,
			final Locale locale, final Integer expat) throws FetchException {
		final IUser user = ticket.getAuthenticatedUser();

		final StringBuilder sql = new StringBuilder(512);

		sql.append("SELECT")
				.append(" ex.id, ex.address_final, ex.digicode1, ex.digicode2, ex.surface, erm.label as rent_label, ")
				.append(" evp.stair, ex.housingsearch_company_budget, ex.housingsearch_grant, ")
				.append(" ex.dt_moving, ex.rent_price, ex.electricity, ex.internet, ex.gas_contract, ")
				.append(" ex.dt_arrival, ex.dt_tour, ")
				.append(" ex.insurance, ex.housing_mgr, ex.place_remarks")
				.append(" FROM expat ex ")
				.append(" left JOIN expat_rent_mode erm on ex.ref_expat_rent_mode=erm.id")
				.append(" left JOIN expat_visit ev on ex.id=ev.ref_expat")
				.append(" LEFT JOIN expat_visit_place evp on ev.id=evp.ref_expat_visit and is_selected=1");
		// The visit joins can match several visits per expat, so limit 1 keeps a single row for
		// the status.
		sql.append(" WHERE  ex.id=? limit 1");

		// Anyone who is not a staff user, or a staff user with a profile other than HR, skips the
		// rent-mode lookup entirely.
		if (!(user instanceof IStaffUser)
				|| ((IStaffUser) user).getProfile() != IStaffUser.Profile.HR) {
			return fetchData(locale, user, sql, _activator, _fieldsList, expat);
		}

		// HR users see a field set that depends on the expat's rent mode
		Action action = getMode(expat);

		// Example: the label "grant" parses to GRANT and picks the grant set; a null label, no
		// row, or PERSONAL falls to default.
		switch (action) {

		case COMPANY:
			return fetchData(locale, user, sql, _activator, _fieldsList, expat);

		case GRANT:
			return fetchData(locale, user, sql, _activator,
					_hrFieldsListWithGrant, expat);

		default:
			return fetchData(locale, user, sql, _activator, _hrFieldsList,
					expat);
		}
	}

	/**
	 * Uses an inner join, so an expat without a rent mode returns no row and yields PERSONAL.
	 * expat must be non-null because setInt unboxes it.
	 */
	private Action getMode(final Integer expat) throws FetchException {

		final String sql = "select ex.id, erm.technicallabel as code from expat ex "
				+ "join expat_rent_mode erm on ex.ref_expat_rent_mode=erm.id  where  ex.id=?;";

		try (final Connection conn = _activator.getDataSource().getConnection()) {
			try (final PreparedStatement stmt = DataAccess.prepareStatement(
					conn, sql)) {

				stmt.setInt(1, expat);

				try (final ResultSet rset = stmt.executeQuery()) {

					if (rset.next()) {
						Action code = Action.parse(rset.getString("code"));
						return code;
					}
				}

				return Action.PERSONAL;
			}

		} catch (final SQLException e) {
			throw new FetchException("Cannot check bail status, due to " + e, e);
		}

	}
}
