package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisit;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IHousingEnergyClass;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentGuarantee;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.com.sofime.reloc.app.location.GisPoint;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemFetchException;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * This service reads expatriate data over JDBC from the activator's data source. Lookup tables are
 * served from per-type caches.
 */
public final class ExpatriateService implements IExpatriateService {

	private final AppActivator _activator;

	private final FamilyRelation.Cache	_familyRelationCache;
	private final Gender.Cache			_genderCache;
	private final RelocationService.Cache _relocationServiceCache;
	private final RelocationTask.Cache _relocationTaskCache;
	private final LeaseType.Cache _leaseTypeCache;
	private final VisitType.Cache _visitTypeCache;
	private final RentTerminationSender.Cache _rentTerminationSenderCache;

	/*
	 * IExpatriateService
	 */

	@Override
	public IStaffUser getWelcomer(final IExpatriate expatriate) throws ItemFetchException {
		Objects.requireNonNull(expatriate, "expatriate");

		// staffId stays -1 when the expatriate row is missing.
		int staffId = -1;

		try (Connection conn = _activator.getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, "select ref_assignee from expat where id = ? limit 1")) {
				stmt.setInt(1, expatriate.getId());
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						staffId = rset.getInt(1);
					}
				}
			}
		}
		catch (SQLException | RuntimeException e) {
			// Both SQL failures and runtime failures reach the caller as ItemFetchException.
			throw new ItemFetchException(null, e.getMessage(), e);
		}

		final IStaffDirectory staffDirectory = _activator.getStaffDirectory();
		// Null is returned when no row was found, when the stored id is not positive, or when no
		// staff directory is available.
		return staffId > 0 && staffDirectory != null ? staffDirectory.getUser(staffId) : null;
	}

	/**
	 * Sets the specified {@code parameterIndex} of the given {@code stmt} with the {@code value}. If {@code value} is {@code null} or
	 * is empty once trimmed, the parameter is set to <em>null</em>; otherwise it is set to the trimmed value.
	 *
	 * @param stmt
	 *            the {@linkplain PreparedStatement} (cannot be {@code null})
	 * @param parameterIndex
	 *            the index in statement
	 * @param value
	 *            the text value (can be {@code null})
	 * @throws SQLException
	 *             if an error occurs
	 */
	private void setOptionalText(final PreparedStatement stmt, final int parameterIndex, final String value) throws SQLException {
		final String v;
		// v is assigned only when value is non-null, and short-circuit evaluation guarantees it is
		// set before it is used. For example, "  abc " is stored as "abc", and "   " is stored as
		// null.
		stmt.setString(parameterIndex, value == null || (v = value.trim()).isEmpty() ? null : v);
	}

	@Override
	public List<IExpatriateVisit> getVisits(final IExpatriate forExpatriate, final IVisitType ofType) throws FetchException {
		// The cast when building each visit depends on this check. A null argument also fails
		// instanceof, so null is rejected here with IllegalArgumentException rather than
		// NullPointerException.
		if( !(forExpatriate instanceof ExpatriateSummary) ) {
			throw new IllegalArgumentException("expatriate: " + forExpatriate);
		}

		final List<IExpatriateVisit> visits = new ArrayList<>(8);

		try (Connection conn = _activator.getDataSource().getConnection()) {
			final StringBuilder sql = new StringBuilder(1024)
					.append("select")
					.append("\nid, ctime, mtime, subject, remarks, address, city, postcode, ST_AsEWKT(geotag) as geotag, ref_type, ref_supplier, visit_date, visit_time, is_cancelled=1 as cancelled, ")
					.append("\nis_completed=1 as completed, contact_tel, ref_transportation")
					.append("\nfrom expat_visit")
					.append("\nwhere ref_expat = ?");
			// The type filter is applied only when ofType is non-null; otherwise visits of every
			// type are returned.
			if( ofType != null ) {
				sql.append("\nand ref_type = ?");
			}
			sql.append("\norder by id");
			// Visits are keyed by id so that places from the second query can be attached. The
			// list keeps the visits in id order.
			final TIntObjectMap<ExpatriateVisit> map = new TIntObjectHashMap<>(8);
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				// The index p must follow the order in which placeholders were appended: the
				// expatriate id first, then the type id only when a type filter was added.
				int p = 0;
				stmt.setInt(++p, forExpatriate.getId());
				if( ofType != null ) {
					stmt.setInt(++p, ofType.getId());
				}
				try (ResultSet rset = stmt.executeQuery()) {
					while( rset.next() ) {
						final int id = rset.getInt("id");
						final ExpatriateVisit xv = new ExpatriateVisit(
								(ExpatriateSummary) forExpatriate,
								id,
								rset.getTimestamp("ctime"),
								rset.getTimestamp("mtime"),
								rset.getString("subject"),
								rset.getString("remarks"),
								rset.getString("address"),
								rset.getString("city"),
								rset.getString("postcode"),
								GisPoint.parseEwkt(rset.getString("geotag")),
								rset.getInt("ref_type"),
								rset.getInt("ref_supplier"),
								DataAccess.getLocalDate(rset, "visit_date"),
								DataAccess.getLocalTime(rset, "visit_time"),
								rset.getBoolean("cancelled"),
								rset.getBoolean("completed"),
								rset.getString("contact_tel"),
								rset.getInt("ref_transportation"));
						map.put(id, xv);
						visits.add(xv);
					}
				}
			}

			// With no visits the place query is skipped. Its "in ()" list would otherwise be
			// empty, which is not valid SQL.
			if( !map.isEmpty() ) {
				// The builder is cleared and reused for the second query, so the first query's
				// text is gone after this point.
				sql.setLength(0);
				sql.append("select")
						.append("\nid, ctime, mtime, is_archived=1 as archived, ref_expat_visit, ref_supplier, place_date, place_time, ST_AsEWKT(geotag) as geotag, sumary, remarks, real_estate_agent, adress, city, ")
						.append("\npostcode, url_ad, surface, price, stair, has_elevator=1 as elevator, off_market = 1 as offMarket, choice_1=1 as choice1, choice_2=1 as choice2, choice_3=1 as choice3, is_selected=1 as selected, contact_tel")
						.append("\nfrom expat_visit_place")
						.append("\nwhere ref_expat_visit in (");
				// The ids are ints read back from the first query, so they are written straight
				// into the text rather than bound. For example, visit ids 3 and 7 produce "in
				// (3,7)".
				for( TIntIterator it = map.keySet().iterator(); it.hasNext(); ) {
					sql.append(it.next());
					if( it.hasNext() ) {
						sql.append(',');
					}
				}
				sql.append(')').append("\norder by id");
				// A plain Statement is used because the id list is already written into the SQL
				// and there is nothing to bind.
				try (Statement stmt = DataAccess.createStatement(conn)) {
					try (ResultSet rset = stmt.executeQuery(sql.toString())) {
						while( rset.next() ) {
							final int id = rset.getInt("id");
							final int fk = rset.getInt("ref_expat_visit");

							// Every place row matches one of the listed visit ids, so this lookup
							// finds a visit loaded above.
							final ExpatriateVisit xv = map.get(fk);
							final ExpatriateVisitPlace xvp = new ExpatriateVisitPlace(
									xv,
									id,
									rset.getTimestamp("ctime"),
									rset.getTimestamp("mtime"),
									rset.getBoolean("archived"),
									rset.getInt("ref_supplier"),
									DataAccess.getLocalDate(rset, "place_date"),
									DataAccess.getLocalTime(rset, "place_time"),
									GisPoint.parseEwkt(rset.getString("geotag")),
									rset.getString("sumary"),
									rset.getString("remarks"),
									rset.getString("real_estate_agent"),
									rset.getString("adress"),
									rset.getString("city"),
									rset.getString("postcode"),
									rset.getString("url_ad"),
									rset.getBigDecimal("surface"),
									rset.getBigDecimal("price"),
									rset.getString("stair"),
									rset.getBoolean("elevator"),
									rset.getBoolean("offMarket"),
									rset.getBoolean("choice1"),
									rset.getBoolean("choice2"),
									rset.getBoolean("choice3"),
									rset.getBoolean("selected"),
									rset.getString("contact_tel"));
							// Places are attached in ascending place id order.
							xv.addPlace(xvp);
						}
					}
				}
			}
		}
		catch (SQLException | RuntimeException e) {
			// Any SQL failure or runtime failure, including a failed cast or parse, is wrapped in
			// FetchException.
			throw new FetchException(e.getMessage(), e);
		}

		// An empty result returns the shared immutable empty list, so callers must not add to the
		// returned list.
		return !visits.isEmpty() ? visits : Collections.<IExpatriateVisit> emptyList();
	}

	@Override
	public List<IExpatriateVisitSummary> getPlannedVisitSummaries(final IExpatriate forExpatriate) throws FetchException {
		Objects.requireNonNull(forExpatriate, "expatriate");

		final List<IExpatriateVisitSummary> list = new ArrayList<>(8);

		try (Connection conn = _activator.getDataSource().getConnection()) {
			ExpatriateSummary expatriate = null;

			try (PreparedStatement stmt = DataAccess.prepareStatement(
					conn,
					"select\n" +
					"xp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.ref_expat_status, xp.ref_gender, xp.sn, xp.gn, xp.begins, xp.ends, xp.dt_arrival, xp.dt_tour,\n" +
					"array(select ref_survey from survey_hidden where ref_expat = xp.id and is_hidden = 1) as hidden_surveys,\n" +
					"array(select ref_survey from survey_locked where ref_expat = xp.id and is_locked = 1) as locked_surveys,\n" +
					"housingsearch_furnished=1 as housingsearch_furniture, housingsearch_unfurnished=1 as housingsearch_nofurniture,\n" +
					"housingsearch_pariscenter=1 as housingsearch_paris_center, housingsearch_parisnorth=1 as housingsearch_paris_north, housingsearch_parissouth=1 as housingsearch_paris_south, housingsearch_pariswest=1 as housingsearch_paris_west, " +
					"housingsearch_pariseast=1 as housingsearch_paris_east, housingsearch_suburbwest=1 as housingsearch_suburb_west,\n" +
					"housingsearch_neuillyboulogne=1 as housingsearch_neuilly_boulogne, housingsearch_suburbother=1 as housingsearch_other_suburbs \n" +
					"from expat xp\n" +
					"where xp.id = ?")) {
				stmt.setInt(1, forExpatriate.getId());

				try (ResultSet rset = stmt.executeQuery()) {
					if( rset.next() ) {
						expatriate = new ExpatriateSummary(
								this,
								rset.getInt("id"),
								rset.getTimestamp("ctime"),
								rset.getTimestamp("mtime"),
								rset.getInt("ref_customer"),
								rset.getInt("ref_expat_status"),
								rset.getString("sn"),
								rset.getString("gn"),
								DataAccess.getLocalDate(rset, "begins"),
								DataAccess.getLocalDate(rset, "ends"),
								DataAccess.getLocalDate(rset, "dt_arrival"),
								DataAccess.getLocalDate(rset, "dt_tour"),
								DataAccess.getIntArray(rset, "hidden_surveys"),
								DataAccess.getIntArray(rset, "locked_surveys"),
								rset.getBoolean("housingsearch_furniture"),
								rset.getBoolean("housingsearch_nofurniture"),
								rset.getBoolean("housingsearch_paris_center"),
								rset.getBoolean("housingsearch_paris_north"),
								rset.getBoolean("housingsearch_paris_south"),
								rset.getBoolean("housingsearch_paris_west"),
								rset.getBoolean("housingsearch_paris_east"),
								rset.getBoolean("housingsearch_suburb_west"),
								rset.getBoolean("housingsearch_neuilly_boulogne"),
								rset.getBoolean("housingsearch_other_suburbs"));
					}
				}
			}
			// With no matching row the expatriate stays null. The IllegalStateException thrown
			// here is caught below and reaches the caller as an ItemFetchException.
			if( expatriate == null ) {
				throw new IllegalStateException("expatriate type conversion failed");
			}

			// Only visits with a date are listed. They are sorted by date, then by time with
			// untimed visits first on each day, then by subject ignoring case.
			try (PreparedStatement stmt = DataAccess.prepareStatement(
					conn,
					"select\n" +
					"id, ctime, mtime, subject, remarks, address, city, postcode, ST_AsEWKT(geotag) as geotag, ref_type, visit_date, visit_time\n" +
					"from expat_visit\n" +
					"where ref_expat = ? and visit_date is not null\n" +
					"order by visit_date asc, visit_time asc nulls first, lower(subject)")) {
				stmt.setInt(1, forExpatriate.getId());
				try (ResultSet rset = stmt.executeQuery()) {
					while( rset.next() ) {
						list.add(new ExpatriateVisitSummary(
								expatriate,
								rset.getInt("id"),
								rset.getTimestamp("ctime"),
								rset.getTimestamp("mtime"),
								rset.getString("subject"),
								rset.getString("remarks"),
								rset.getString("address"),
								rset.getString("city"),
								rset.getString("postcode"),
								GisPoint.parseEwkt(rset.getString("geotag")),
								rset.getInt("ref_type"),
								DataAccess.getLocalDate(rset, "visit_date"),
								DataAccess.getLocalTime(rset, "visit_time")));
					}
				}
			}
		}
		catch (SQLException | RuntimeException e) {
			throw new ItemFetchException(null, e.getMessage(), e);
		}

		// An empty result returns the immutable empty list; otherwise the mutable list built above
		// is returned.
		return list.isEmpty() ? Collections.<IExpatriateVisitSummary> emptyList() : list;
	}

	@Override
	public long getFamilyRelationsLastModified() {
		// Each last-modified getter reports the timestamp of its own cache.
		return _familyRelationCache.getLastModified();
	}

	@Override
	public long getGendersLastModified() {
		return _genderCache.getLastModified();
	}

	@Override
	public long getServicesLastModified() {
		return _relocationServiceCache.getLastModified();
	}

	@Override
	public long getTasksLastModified() {
		return _relocationTaskCache.getLastModified();
	}

	@Override
	public long getLeaseTypesLastModified() {
		return _leaseTypeCache.getLastModified();
	}

	@Override
	public long getRentTerminationSendersLastModified() {
		return _rentTerminationSenderCache.getLastModified();
	}

	@Override
	public long getVisitTypesLastModified() {
		return _visitTypeCache.getLastModified();
	}

	@Override
	public List<IFamilyRelation> listFamilyRelations() {
		return _familyRelationCache.list(null);
	}

	@Override
	public IFamilyRelation getFamilyRelation(final int id) {
		return _familyRelationCache.get(id);
	}

	@Override
	public List<IGender> listGenders() {
		return _genderCache.list(null);
	}

	@Override
	public IGender getGender(final int id) {
		return _genderCache.get(id);
	}

	@Override
	public List<IHousingEnergyClass> listHousingEnergyClasses() {
		final List<IHousingEnergyClass> housingEnergyClasses = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
        sql.append("\n select id,label from energy_class");
        // The query has no order by clause, so the order of the returned classes is whatever the
        // database yields.
        try(Connection conn = getDataSource().getConnection()) {
            try( PreparedStatement stmt = DataAccess.prepareStatement(conn, sql) ) {
                try( ResultSet row = stmt.executeQuery() ){
                    while( row.next() ) {
                    	IHousingEnergyClass housingEnergyOne =
                    			new HousingEnergyClass(
                    					row.getInt("id"),
                    					row.getString("label"));
                    	housingEnergyClasses.add(housingEnergyOne);
                    }

                }
            }
    } catch (SQLException e) {
        // SQL failures are rethrown unchecked here, unlike the fetch methods above. An empty table
        // yields an empty mutable list.
        throw new RuntimeException(e);
    }
		return housingEnergyClasses;
	}

	@Override
	public List<IRentGuarantee> listRentGuarantees() {
		final List<IRentGuarantee> rentGuarantee = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
        sql.append("\n select id,label from rent_guarantee");
        // The query has no order by clause, so the order of the returned guarantees is whatever
        // the database yields.
        try(Connection conn = getDataSource().getConnection()) {
            try( PreparedStatement stmt = DataAccess.prepareStatement(conn, sql) ) {
                try( ResultSet row = stmt.executeQuery() ){
                    while( row.next() ) {
                    	IRentGuarantee rentGuaranteeOne =
                    			new RentGuarantee(
                    					row.getInt("id"),
                    					row.getString("label"));
                    	rentGuarantee.add(rentGuaranteeOne);
                    }

                }
            }
    } catch (SQLException e) {
        // SQL failures are rethrown as an unchecked RuntimeException. An empty table yields an
        // empty mutable list.
        throw new RuntimeException(e);
    }
		return rentGuarantee;
	}

}
