package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IAgencyPayer;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IImmigrationStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.ILeaseType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IPaperlessStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationServiceCategory;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentMode;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentTerminationSender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reference lists are served from in-memory caches. Paperless and immigration statuses are read
 * from the database on each call.
 */
public final class ExpatriateService implements IExpatriateService {
	private final AppActivator _activator;
	private final RelocationService.Cache _relocationServiceCache;
	private final RelocationServiceCategory.Cache _relocationServiceCategoryCache;
	private final RelocationTask.Cache _relocationTaskCache;
	private final RelocationReason.Cache _relocationReasonCache;
	private final AgencyPayer.Cache _agencyPayerCache;
	private final LeaseType.Cache _leaseTypeCache;
	private final VisitType.Cache _visitTypeCache;
	private final RentMode.Cache _rentModeCache;
	private final RentTerminationSender.Cache _rentTerminationSenderCache;
	private final RelocationStatus.Cache _relocationStatusCache;

	@Override
	public List<IPaperlessStatus> listPaperLessStatus() {
		List<IPaperlessStatus> paperlessStatuses = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("\n select id,label from paperless_status");
		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql);
					ResultSet row = stmt.executeQuery()) {
				while (row.next()) {
					paperlessStatuses.add(
							new PaperlessStatus(row.getInt("id"), row.getString("label")));
				}
				return paperlessStatuses;
			}
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
	}

	@Override
	public List<IImmigrationStatus> listImmigrationStatus() {
		List<IImmigrationStatus> immigrationStatuses = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("\n select id,label from immigration_status");
		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql);
					ResultSet row = stmt.executeQuery()) {
				while (row.next()) {
					immigrationStatuses.add(
							new ImmigrationStatus(row.getInt("id"), row.getString("label")));
				}
				return immigrationStatuses;
			}
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
	}

	@Override
	public IRelocationStatus getRelocationStatus(int id) {
		return _relocationStatusCache.get(id);
	}

	@Override
	public IRelocationService getService(int id) {
		return _relocationServiceCache.get(id);
	}

	@Override
	public List<IRelocationService> listServices(Predicate<IRelocationService> predicate) {
		return _relocationServiceCache.list(predicate);
	}

	@Override
	public IRelocationTask getTask(int id) {
		return _relocationTaskCache.get(id);
	}

	@Override
	public List<IRelocationTask> listTasks(Predicate<IRelocationTask> predicate) {
		return _relocationTaskCache.list(predicate);
	}

	@Override
	public long getServiceCategoriesLastModified() {
		return _relocationServiceCategoryCache.getLastModified();
	}

	@Override
	public IRelocationServiceCategory getServiceCategory(int id) {
		return _relocationServiceCategoryCache.get(id);
	}

	@Override
	public List<IRelocationServiceCategory> listServiceCategories(Predicate<IRelocationServiceCategory> predicate) {
		return _relocationServiceCategoryCache.list(predicate);
	}

	@Override
	public long getReasonsLastModified() {
		return _relocationReasonCache.getLastModified();
	}

	@Override
	public long getAgencyPayersLastModified() {
		return _agencyPayerCache.getLastModified();
	}

	@Override
	public IRelocationReason getReason(int id) {
		return _relocationReasonCache.get(id);
	}

	@Override
	public List<IRelocationReason> listReasons(Predicate<IRelocationReason> predicate) {
		return _relocationReasonCache.list(predicate);
	}

	@Override
	public IAgencyPayer getAgencyPayer(int id) {
		return _agencyPayerCache.get(id);
	}

	@Override
	public List<IAgencyPayer> listAgencyPayers(Predicate<IAgencyPayer> predicate) {
		return _agencyPayerCache.list(predicate);
	}

	@Override
	public ILeaseType getLeaseType(int id) {
		return _leaseTypeCache.get(id);
	}

	@Override
	public ILeaseType findLeaseType(Predicate<ILeaseType> predicate) {
		return _leaseTypeCache.find(predicate);
	}

	@Override
	public List<ILeaseType> listLeaseTypes(Predicate<ILeaseType> predicate) {
		return _leaseTypeCache.list(predicate);
	}

	@Override
	public long getRentModesLastModified() {
		return _rentModeCache.getLastModified();
	}

	@Override
	public IRentMode getRentMode(int id) {
		return _rentModeCache.get(id);
	}

	@Override
	public IRentMode findRentMode(Predicate<IRentMode> predicate) {
		return _rentModeCache.find(predicate);
	}

	@Override
	public List<IRentMode> listRentModes(Predicate<IRentMode> predicate) {
		return _rentModeCache.list(predicate);
	}

	@Override
	public IRentTerminationSender getRentTerminationSender(int id) {
		return _rentTerminationSenderCache.get(id);
	}

	@Override
	public IRentTerminationSender findRentTerminationSender(Predicate<IRentTerminationSender> predicate) {
		return _rentTerminationSenderCache.find(predicate);
	}

	@Override
	public List<IRentTerminationSender> listRentTerminationSenders(
			Predicate<IRentTerminationSender> predicate) {
		return _rentTerminationSenderCache.list(predicate);
	}

	@Override
	public IVisitType getVisitType(int id) {
		return _visitTypeCache.get(id);
	}

	@Override
	public IVisitType findVisitType(Predicate<IVisitType> predicate) {
		return _visitTypeCache.find(predicate);
	}

	@Override
	public List<IVisitType> listVisitTypes(Predicate<IVisitType> predicate) {
		return _visitTypeCache.list(predicate);
	}

	@Override
	public List<IRelocationStatus> listRelocationStatus(Predicate<IRelocationStatus> predicate) {
		return _relocationStatusCache.list(predicate);
	}

	@Override
	public void updateVisitPlaceRemarks(int expatId, int visitId, int placeId, String remarks) throws ItemStoreException, StatusException {
		try (Connection conn = _activator.getDataSource().getConnection()) {
			boolean found = false;
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, "select\n" + "xvp.id\n" + "from expat_visit_place xvp\n"
					+ "join expat_visit xv on xvp.ref_expat_visit = xv.id\n" + "where xv.ref_expat = ? and xv.id = ? and xvp.id = ?\n" + "limit 1")) {
				stmt.setInt(1, expatId);
				stmt.setInt(2, visitId);
				stmt.setInt(3, placeId);
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						found = true;
					}
				}
			}
			// The place must belong to both the given visit and the given expatriate before any
			// write. Otherwise the call fails as not found.
			if (!found) {
				throw StatusException.notFound();
			}

			// "is distinct from" treats two nulls as equal, so rewriting the same remark,
			// including null, updates no row.
			try (PreparedStatement stmt = conn.prepareStatement("update expat_visit_place set remarks = ? where remarks is distinct from ? and id = ?")) {
				stmt.setString(1, remarks);
				stmt.setString(2, remarks);
				stmt.setInt(3, placeId);
				stmt.executeUpdate();
			}
		} catch (SQLException | RuntimeException err) {
			throw new ItemStoreException(null, err.getMessage(), err);
		}
	}

	/**
	 * Reorders the expatriate's ranked place choices in one transaction and returns the ranked
	 * place ids as stored after the change.
	 */
	@Override
	public TIntList updateVisitPlaceChoice(IExpatriate expatriate, int placeId, int choice) throws ItemStoreException, StatusException {
		// 0 removes the place from the ranking. 1 to 3 are the ranks to assign.
		if (choice < 0 || choice > 3) {
			throw new IllegalArgumentException("choice: " + choice);
		}

		final TIntList choices = new TIntArrayList(4);
		try (final Connection conn = getDataSource().getConnection(); final DataTransaction tx = new DataTransaction(conn, 4)) {
			int visitId = -1;
			boolean allow = false;
			boolean isCurrentChoice = false;

			try (PreparedStatement stmt = conn.prepareStatement("select xvp.id as place_id, xv.id as visit_id, xvp.choice_1=1 as c1, xvp.choice_2=1 as c2, xvp.choice_3=1 as c3 \n"
					+ "from expat_visit_place xvp\n"
					+ "join expat_visit xv on xvp.ref_expat_visit = xv.id\n"
					+ "where xv.ref_expat = ? and xvp.id = ?")) {
				stmt.setInt(1, expatriate.getId());
				stmt.setInt(2, placeId);
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						allow = rset.getInt("place_id") == placeId;
						visitId = allow ? rset.getInt("visit_id") : -1;
						isCurrentChoice = allow && (choice == 1 && rset.getBoolean("c1") || choice == 2 && rset.getBoolean("c2") || choice == 3
								&& rset.getBoolean("c3") != false);
					}
				}
			}

			// A place that does not belong to this expatriate is rejected as forbidden, not as not
			// found.
			if (!allow || visitId <= 0) {
				throw StatusException.forbidden();
			}

			// Reads the ranked places across all visits of the expatriate. The order is rank 1
			// first, then 2, then 3, with ties broken by id.
			final String selectOrderedChoices = "select\n" + "xvp.id, case when xvp.choice_1=1 then 1 " + "when xvp.choice_2=1 then 2 " + "when xvp.choice_3=1 then 3 "
					+ "end as choice\n" + "from expat_visit_place xvp\n"
					+ "join expat_visit xv on xvp.ref_expat_visit = xv.id\n"
					+ "where xv.ref_expat = ? and (xvp.choice_1=1 or xvp.choice_2=1 or xvp.choice_3=1)\n"
					+ "order by xvp.choice_1 desc, xvp.choice_2 desc, xvp.choice_3 desc, xvp.id";

			// When the place already holds the requested rank, the rewrite is skipped, but the
			// stored ranking is still read back and returned.
			if (!isCurrentChoice) {
				choices.clear();

				try (PreparedStatement stmt = DataAccess.prepareStatement(conn, selectOrderedChoices)) {
					stmt.setInt(1, expatriate.getId());
					try (ResultSet rset = stmt.executeQuery()) {
						while (rset.next()) {
							choices.add(rset.getInt("id"));
						}
					}
				}

				// Move the place to the requested rank (0 removes it) and keep at most three choices
				choices.remove(placeId);
				if (choice > 0) {
					// A rank past the end is appended, so ranks stay contiguous. With [10] and
					// choice 3, place 40 ends up second: [10,40].
					if (choice > choices.size()) {
						choices.add(placeId);
					}
					else {
						choices.insert(choice - 1, placeId);
					}
				}

				// Inserting into a full list pushes the old third place out. With [10,20,30],
				// choice 3 for place 40 gives [10,20,40,30], which is trimmed to [10,20,40].
				while (choices.size() > 3) {
					choices.removeAt(3);
				}

				final StringBuilder sql = new StringBuilder(256);
				sql.append("update expat_visit_place");
				sql.append("\nset choice_1 = 0, choice_2 = 0, choice_3 = 0");
				// Clears the flags on every place of this visit except those kept. Only int ids
				// are concatenated into the SQL, so no text input reaches it.
				sql.append("\nwhere ref_expat_visit = ").append(visitId);
				if (!choices.isEmpty()) {
					sql.append(" and id not in (");
					for (TIntIterator it = choices.iterator(); it.hasNext();) {
						sql.append(it.next());
						if (it.hasNext()) {
							sql.append(',');
						}
					}
					sql.append(')');
				}
				try (Statement stmt = conn.createStatement()) {
					stmt.executeUpdate(sql.toString());
				}

				// Writes one row per kept place, with exactly one flag set, matching its position
				// in the list.
				try (PreparedStatement stmt = conn.prepareStatement("update expat_visit_place\n" + "set choice_1 = ?, choice_2 = ?, choice_3 = ?\n" + "where ref_expat_visit = ? and id = ?")) {
					stmt.setInt(4, visitId);
					for (int i = 0; i < choices.size(); i++) {
						stmt.setInt(5, choices.get(i));
						stmt.setInt(1, i == 0 ? 1 : 0);
						stmt.setInt(2, i == 1 ? 1 : 0);
						stmt.setInt(3, i == 2 ? 1 : 0);
						stmt.addBatch();
					}
					stmt.executeBatch();
				}
			}

			// Re-reads so the result reflects what the database holds, whether or not the rewrite
			// ran.
			choices.clear();
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, selectOrderedChoices)) {
				stmt.setInt(1, expatriate.getId());
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						choices.add(rset.getInt("id"));
					}
				}
			}

			// Nothing is committed unless every step above succeeded.
			tx.commit();
			return choices;
		} catch (SQLException exc) {
			throw new ItemStoreException(null, exc.getMessage(), exc);
		}
	}
}
