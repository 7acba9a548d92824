package fr.alnetix.com.sofime.reloc.tracking;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.staff.IHomeSettle;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class TrackingService implements ITrackingService {

	private final TrackingActivator _activator;

	public TrackingService(TrackingActivator activator) {
		_activator = activator;
	}

	private void updateLog (ITicket ticket, int target, String tableName, TrackingAction action) {

		if (!"expat_document".equals(tableName)) { 
			return;
		}
	
		final IUser user = ticket != null ? ticket.getAuthenticatedUser() : null;
		String sql;

		if (user instanceof IStaffUser) {	
			sql = String.format(
					"insert into expat_document_tracking(ref_staff, ref_document, action_type) values (%d,%d,%d)",
					((IStaffUser) user).getId(), target, action.getValue()
					);
		}
		else {
			if (user instanceof IExpatUser) {	
				sql = String.format(
						"insert into expat_document_tracking(ref_document, action_type) values (%d,%d)",
						target, action.getValue()
						);
			}
			else {
				sql = String.format("insert into expat_document_tracking(ref_document, action_type) values (%d,%d)", target, action.getValue());
			}
		}		
		
		try (final Connection conn = _activator.getDataSource().getConnection()) {

			try (final PreparedStatement bstmt = conn.prepareStatement(sql)) {
				bstmt.executeUpdate();
			}
		}  catch (SQLException e) {
			_activator.getLogger().error(String.format("fail to track expat_document due to %s", e.getMessage()));
		}
	}
	
	private void updateLog (ITicket ticket, TIntSet targets, TrackingAction action) {

		IUser user = ticket.getAuthenticatedUser();
		String sql;


		if (user instanceof IStaffUser) {	
			sql = String.format(
					"insert into expat_document_tracking(ref_staff, ref_document, action_type) values (%d,?,%d)",
					((IStaffUser) user).getId(), action.getValue()
					);
		}
		else {

			if (user instanceof IExpatUser) {	
				sql = String.format(
						"insert into expat_document_tracking(ref_document, action_type) values (?,%d)",
						action.getValue()
						);
			}
			else {
				sql = String.format("insert into expat_document_tracking(ref_document, action_type) values (?,%d)", action.getValue());
			}
		}
		
		try (final Connection conn = _activator.getDataSource().getConnection()) {

			try (final PreparedStatement bstmt = conn.prepareStatement(sql)) {
				for (TIntIterator it = targets.iterator(); it.hasNext();) {
					final int id = it.next();
					bstmt.setInt(1, id);
					bstmt.addBatch();
	
				}

				bstmt.executeBatch();
			}


		}  catch (SQLException e) {
			_activator.getLogger().error(String.format("fail to track expat_document due to %s", e.getMessage()));
		}
	}

	@Override
	public void trackCreateDocument(ITicket ticket, final int target, String tableName) {	
		updateLog(ticket, target, tableName, TrackingAction.CREATE);
	}

	@Override
	public void trackUpdateDocument(ITicket ticket, int target, String tableName) {
		updateLog(ticket, target, tableName, TrackingAction.UPDATE);
	}

	@Override
	public void trackDeleteDocument(ITicket ticket, int target, String tableName) {
		updateLog(ticket, target, tableName, TrackingAction.DELETE);
	}

	@Override
	public void trackReadBinaryDocument(ITicket ticket, String tableName, int target) {
		updateLog(ticket, target, tableName, TrackingAction.READ_BINARY);

	}

	@Override
	public void trackReadDocument(ITicket ticket, TIntSet targets) {
		updateLog(ticket, targets, TrackingAction.READ);
	}

	@Override
	public int notifyExpatWithNewDocument(IStaffUser sessionUser) {
		final TIntIntMap map = getUncheckedDocumentFor(sessionUser);
		return map.keySet().size();
	}

	public TIntIntMap getUncheckedDocumentFor(IStaffUser sessionUser) {
		final TIntIntHashMap map = new TIntIntHashMap();

		String sql;
		
		if (sessionUser.getProfile() == IStaffUser.Profile.SF) {
			sql = new StringBuilder()
					.append("SELECT\n")
					.append("	xpd.ref_expat,\n")
					.append("	COUNT(*) AS n_docs\n")
					.append("FROM\n")
					.append("	expat_document xpd\n")
					.append("JOIN expat xp ON xpd.ref_expat = xp.id\n")
					.append("JOIN expat_status st ON xp.ref_expat_status = st.id\n")
					.append("JOIN document_type dt ON xpd.ref_type = dt.id\n")
					.append("WHERE xpd.mtime > get_sf_unchecked_document_limit_date()::TIMESTAMP and xp.is_archived IS DISTINCT FROM 1 AND st.is_finished_status IS DISTINCT FROM 1 AND st.is_abandonned_status IS DISTINCT FROM 1\n")
					.append("AND xpd.file_data IS NOT NULL\n")
					.append("AND xpd.mtime >\n")
					.append("	(\n")
					.append("		SELECT\n")
					.append("			COALESCE(MAX(ctime),get_sf_unchecked_document_limit_date()::TIMESTAMP)\n")
					.append("		FROM\n")
					.append("			expat_document_tracking xpdt\n")
					.append("		WHERE\n")
					.append("			xpdt.ref_document = xpd.id AND xpdt.action_type = ?)\n")
					.append("GROUP BY\n")
					.append("	xpd.ref_expat;")
					.toString();
		}
		else {
			sql = new StringBuilder()
					.append("SELECT\n")
					.append("	xpd.ref_expat,\n")
					.append("	COUNT(*) AS n_docs\n")
					.append("FROM\n")
					.append("	expat_document xpd\n")
					.append("JOIN expat xp ON xpd.ref_expat = xp.id\n")
					.append("JOIN expat_status st ON xp.ref_expat_status = st.id\n")
					.append("JOIN document_type dt ON xpd.ref_type = dt.id\n")
					.append("WHERE xpd.mtime > get_sf_unchecked_document_limit_date()::TIMESTAMP and xp.is_archived IS DISTINCT FROM 1 AND st.is_finished_status IS DISTINCT FROM 1 AND st.is_abandonned_status IS DISTINCT FROM 1\n")
					.append("AND xpd.file_data IS NOT NULL\n")
					.append("AND xpd.mtime >\n")
					.append("	(\n")
					.append("		SELECT\n")
					.append("			COALESCE(MAX(ctime),get_sf_unchecked_document_limit_date()::TIMESTAMP)\n")
					.append("		FROM\n")
					.append("			expat_document_tracking xpdt\n")
					.append("		WHERE\n")
					.append("			xpdt.ref_document = xpd.id AND xpdt.ref_staff = ? AND xpdt.action_type = ?)\n")
					.append("AND xp.ref_assignee = ?\n")
					.append("GROUP BY\n")
					.append("	xpd.ref_expat;")
					.toString();
		}
		
		try (final Connection conn = _activator.getDataSource().getConnection()) {

			try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				int idx = 0;
				
				if (sessionUser.getProfile() != IStaffUser.Profile.SF) {
					stmt.setInt(++idx, sessionUser.getId());
				}
				stmt.setInt(++idx, TrackingAction.READ.getValue());
				if (sessionUser.getProfile() != IStaffUser.Profile.SF) {
					stmt.setInt(++idx, sessionUser.getId());
				}

				try (final ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						map.put(rset.getInt("ref_expat"), rset.getInt("n_docs"));
					}
				}

			}

		}  catch (SQLException e) {
			_activator.getLogger().error(String.format("can't fetch uncheck document for staff due to %s", e.getMessage()));
		}

		return map.isEmpty() ? DataAccess.EMPTY_INT_INT_MAP : map;
	}

	@Override
	public void trackUpdateExpat(IUser user, int target, final String field, final IHomeSettle previousValue) {
		String sql;
		final TrackingAction action = TrackingAction.UPDATE;

		if (user instanceof IStaffUser) {	
			sql = String.format(
					"insert into expat_tracking(ref_staff, target_expat, action_type, new_value, old_value) values (%d,?,%d,?,?)",
					((IStaffUser) user).getId(), action.getValue()
					);
		}
		else {

			if (user instanceof IExpatUser) {	
				sql = String.format(
						"insert into expat_tracking(ref_expat, target_expat, action_type, new_value, old_value) values (%d,?,%d,?,?)",
						((IExpatUser) user).getId(), action.getValue()
						);
			}
			else {
				sql = String.format("insert into expat_tracking(target_expat, action_type, new_value, old_value) values (?,%d,?,?)", action.getValue());
			}
		}

		try (final Connection conn = _activator.getDataSource().getConnection()) {

			try (final PreparedStatement bstmt = conn.prepareStatement(sql)) {
				bstmt.setInt(1, target);
				bstmt.setString(2, field);
				bstmt.setString(3, previousValue.toString());
				bstmt.addBatch();
				bstmt.executeBatch();
			}

		}  catch (SQLException e) {
			_activator.getLogger().error(String.format("fail to track expat_document due to %s", e.getMessage()));
		}

	}


}
