/*
 * Reads and writes automatic mails held in a database outbox: the outbox headers, their
 * recipients, their attached documents and the signatures offered for them. Every public method
 * takes its own connection from the data source. Most of them run their SQL inside a
 * repeatable-read DataTransaction and turn SQLException or RuntimeException into the service's
 * fetch or store exceptions. The fetch methods only show outbox rows whose expat appears in
 * get_staff_expats for the calling staff user. The last-modified methods combine the latest mtime
 * values with the last_deleted table. updateMail and upsertMail first change the outbox row, then
 * pass recipient and attachment changes to updateRecipient and updateAttachement on the same
 * connection. sendNotification and requestChangedPasswordNotification write the mail text
 * themselves and insert an outbox row plus one 'to' recipient.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxDocumentLink;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxEntry;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxMessage;
import fr.alnetix.com.sofime.reloc.api.automail.IOutboxRecipient;
import fr.alnetix.com.sofime.reloc.api.automail.IRequestRemarksExample;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * JDBC implementation of IAutoMailService. It has no mutable state of its own beyond the remarks
 * cache, so calls only share the data source and configuration service.
 */
public final class AutoMailService implements IAutoMailService {

	/**
	 * Connection pool. Each method borrows a new connection and closes it through
	 * try-with-resources, so no connection outlives a call.
	 */
	final private DataSource _ds;
	/**
	 * Supplies the user logger and maps the stored file_type strings to media types when
	 * attachment lists are built.
	 */
	final private IConfigService _cs;

	
	/**
	 * Built with this service as argument. Its last-modified value is folded into
	 * getRequestsLastModified, so changing the cache also changes that timestamp.
	 */
	final private RequestRemarksExample.Cache _requestRemarksExampleCache;

	/**
	 * The constant's name() is the automailtype value that createAutoMailRequest looks up in
	 * automail_parameters.
	 */
	enum AutoMailType {
		expat_housingsearch
	}

	/**
	 * Takes the data source and configuration service from the activator, so both must be ready
	 * before the service is built.
	 */
	public AutoMailService(AutoMailActivator activator) {
		_ds = activator.getDataSource();
		_cs = activator.getConfigService();
		_requestRemarksExampleCache = new RequestRemarksExample.Cache(this);
	}

	/**
	 * Package-private, so classes in this package that receive this service can reach the pool,
	 * for example the remarks cache and the OutboxDocument instances built in fetchOutboxItem.
	 */
	DataSource getDataSource() {
		return _ds;
	}

	/**
	 * Returns a new pooled connection. The caller owns it and must close it.
	 */
	Connection connect() throws SQLException {
		return _ds.getConnection();
	}

	Logger getLogger() {
		return _cs.getUserLogger();
	}

	/**
	 * Builds one query as a union of "select max(mtime)" per table plus "select max(deleted)" from
	 * last_deleted for the same names. It returns the largest timestamp found, or the floor value
	 * if that is larger. For tables {a, b} the SQL reads: select max(mtime) from a union select
	 * max(mtime) from b union select max(deleted) from last_deleted where table_name in
	 * ($$a$$,$$b$$).
	 */
	private static long lastModifiedOf(Connection conn, String... tableNames) throws SQLException {
		// With no names there would be no select before the union and an empty in-list, so the
		// query could not run.
		if (tableNames == null || tableNames.length == 0) {
			throw new IllegalArgumentException("tableNames");
		}

		// Floor of the result. Empty tables, whose max is null, or timestamps older than this
		// still return at least this value.
		long lastModified = 1569888000000L;

		// build query & execute.
		//
		final StringBuilder sql = new StringBuilder(tableNames.length * 32);
		for (String tableName : tableNames) {
			if (sql.length() > 0) {
				sql.append("\nunion\n");
			}
			sql.append("select max(mtime) from ").append(tableName);
		}

		//
		// fecth last deleted.
		//

		sql //
				.append("\nunion select max(deleted) from last_deleted where table_name in (");

		// Each name is written as a PostgreSQL dollar-quoted literal ($$name$$), so it becomes a
		// string constant for the in-list without quote escaping.
		for (int i = 0, len = tableNames.length; i < len; i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql//
					.append('$').append('$')
					.append(tableNames[i])
					.append('$').append('$');
		}

		sql.append(')');

		try (final Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				final ResultSet rset = stmt.executeQuery(sql.toString())) {

			// A union returns one row per distinct value, so every row is scanned to keep the
			// maximum.
			while (rset.next()) {
				final ZonedDateTime ts = DataAccess.getZonedDateTime(rset, 1);
				// max over an empty table yields SQL null, which is skipped instead of lowering or
				// breaking the result.
				if (ts != null) {
					lastModified = Math.max(lastModified, DataAccess.msec(ts));
				}
			}
		}
		return lastModified;
	}

	@Override
	public long getOutboxLastModified() {
		try (final Connection conn = connect()) {
			return lastModifiedOf(conn, "automail_outbox");
		} catch (SQLException | RuntimeException t) {
			getLogger().error("outbox.mtime", t);
		}
		return 0;
	}

	@Override
	public long getRequestsLastModified() {
		long lm = 1569888000000L;

		try (final Connection conn = connect()) {

			lm = lastModifiedOf(conn, "automail_request");

		} catch (SQLException | RuntimeException t) {
			getLogger().error("request.mtime", t);
		}
		return Math.max(lm, _requestRemarksExampleCache.getLastModified());
	}

	@Override
	public long getDocumentsLastModified() {
		final String[] tableNames = new String[IOutboxDocumentLink.Source.values().length * 2];
		int i = 0;
		for (final IOutboxDocumentLink.Source source : IOutboxDocumentLink.Source.values()) {
			tableNames[i++] = source.tableName();
			tableNames[i++] = source.foreignTable();
		}

		try (final Connection conn = connect()) {
			return lastModifiedOf(conn, tableNames);
		} catch (SQLException | RuntimeException t) {
			getLogger().error("attachments.mtime", t);
		}
		return 0;
	}

	@Override
	public List<IOutboxEntry> fetchOutboxPending(IStaffUser forStaffUser, IExpatUser expat, int staffServiceManagerId)
			throws FetchException {
		return fetchOutboxEntries(forStaffUser, /*sent*/ false, expat, staffServiceManagerId);
	}

	/**
	 * forStaffUser must not be null, since its profile is read at once. A null expat means all
	 * expats. A staffServiceManagerId of -1 means no manager filter. Rows come back newest id
	 * first.
	 */
	private List<IOutboxEntry> fetchOutboxEntries(IStaffUser forStaffUser, boolean sent, IExpatUser expat,
			int staffServiceManagerId) throws FetchException {

		final List<IOutboxEntry> list = new ArrayList<>();

		// The expat id and manager id are ints formatted with %d, so these filters add text but no
		// placeholders.
		String expatFilter = expat != null ? String.format("\nand ref_expat=%d", expat.getId()) : "";
		String staffFilter = staffServiceManagerId != -1
				? String.format("\nand ref_staff_service_manager=%d", staffServiceManagerId) : "";

		// An SF profile sees every outbox row of its expats. Any other profile only sees rows
		// where it is the staff service manager. Together with staffFilter, both conditions on the
		// same column must hold.
		boolean isNotSf = IStaffUser.Profile.SF != forStaffUser.getProfile();

		String notSfFilter = isNotSf //
				? ("\nand o.ref_staff_service_manager = ?") //
				: ("");

		// sendrequested=1 and missing_tag=1 are selected as boolean expressions so they can be
		// read with getBoolean.
		final String sql = new StringBuilder()//
				.append("select\n")//
				.append("o.id, o.ctime, o.mtime, o.dt_sent, o.sendrequested=1 as send_rq, o.missing_tag=1 as missing_tag, o.ref_expat as expat_id, o.sender, o.subject, o.ref_staff_service_manager,\n")
				.append("x.cn as expat_cn, x.sn as expat_sn, x.gn as expat_gn, x.ref_customer, c.label as customer_label, \n")//
				.append("ap.id as automailtypeId, ap.automailtype as automailtypeName\n")//
				.append("\n")//
				.append("from automail_outbox o\n")
				.append("join expat x on o.ref_expat = x.id\n")
				.append("join customer c on x.ref_customer = c.id\n")//
				.append("join automail_parameters ap on o.automailtype = ap.id\n")//
				.append("where o.dt_sent ")
				.append(sent ? "is not" : "is")//
				.append(" null and o.ref_expat is not null\n")//
				.append("and o.ref_expat in (select expat_id from get_staff_expats(?))")//
				.append(notSfFilter)//
				.append(expatFilter)//
				.append(staffFilter)//
				.append("\norder by o.id desc")//
				.toString();

		try (final Connection conn = connect()) { //
			try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

				// Placeholder 1 is the get_staff_expats argument. It precedes the optional
				// notSfFilter placeholder in the SQL, so the order of the setKey calls must match
				// the order of the appended text.
				DataAccess.setKey(stmt, 1, forStaffUser);

				if (isNotSf) {
					DataAccess.setKey(stmt, 2, forStaffUser);
				}
				try (final ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						list.add(
								new OutboxEntry(
										rset.getInt("id"),
										rset.getTimestamp("ctime"),
										rset.getTimestamp("mtime"),
										rset.getBoolean("send_rq"),
										rset.getBoolean("missing_tag"),
										DataAccess.getLocalDate(rset, "dt_sent"),
										rset.getInt("expat_id"),
										rset.getString("expat_cn"),
										rset.getString("expat_sn"),
										rset.getString("expat_gn"),
										rset.getInt("ref_customer"),
										rset.getString("customer_label"),
										rset.getInt("automailtypeId"),
										rset.getString("automailtypeName"),
										rset.getString("sender"),
										rset.getString("subject"),
										rset.getInt("ref_staff_service_manager")));
					}
				}
			}
		} catch (SQLException | RuntimeException t) {
			// Both SQL and runtime errors reach callers only as FetchException, with the original
			// as cause.
			throw new FetchException(t.getMessage(), t);
		}

		// With no match the shared immutable empty list is returned, so callers must not add to
		// the result.
		return !list.isEmpty() ? list : Collections.emptyList();
	}

	@Override
	public List<IOutboxEntry> fetchOutboxSent(IStaffUser forStaffUser, IExpatUser expat, int staffServiceManagerId)
			throws FetchException {
		// Sent means dt_sent is set.
		return fetchOutboxEntries(forStaffUser, /*sent*/ true, expat, staffServiceManagerId);
	}

	@Override
	public IOutboxMessage fetchOutboxItem(IStaffUser forStaffUser, int outboxId)
			throws ItemFetchException {
		// The user's key is bound into the visibility query, so a missing user is rejected before
		// any connection is taken.
		Objects.requireNonNull(forStaffUser, "user");

		OutboxMessage m = null;

		try (final Connection conn = connect()) { //
			//
			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				try (final PreparedStatement stmt = DataAccess.prepareStatement(conn,
						new StringBuilder()//
								.append("select\n")//
								.append("o.id, o.ctime, o.mtime, o.dt_sent, o.sendrequested=1 as send_rq, o.missing_tag=1 as missing_tag, o.ref_expat as expat_id, o.sender, o.subject, o.mailbody, o.signature_technical_name, o.ref_staff_service_manager,o.ref_mountpoint,\n")
								.append("x.cn as expat_cn, x.sn as expat_sn, x.gn as expat_gn, x.ref_customer, c.label as customer_label, \n")//
								.append("ap.id as automailtypeId, ap.automailtype as automailtypeName\n")//
								.append("\n")//
								.append("from automail_outbox o\n")
								.append("join expat x on o.ref_expat = x.id\n")
								.append("join customer c on x.ref_customer = c.id\n")//
								.append("join automail_parameters ap on o.automailtype = ap.id\n")
								.append("where o.ref_expat in (select expat_id from get_staff_expats(?))\n")//
								.append("and o.id = ? limit 1") //
								.toString())) {

					DataAccess.setKey(stmt, 1, forStaffUser);
					DataAccess.setKey(stmt, 2, outboxId);

					try (final ResultSet rset = stmt.executeQuery()) {
						if (rset.next()) {

							m = new OutboxMessage(
									rset.getInt("id"),
									rset.getTimestamp("ctime"),
									rset.getTimestamp("mtime"),
									rset.getBoolean("send_rq"),
									rset.getBoolean("missing_tag"),
									DataAccess.getLocalDate(rset, "dt_sent"),
									rset.getInt("expat_id"),
									rset.getString("expat_cn"),
									rset.getString("expat_sn"),
									rset.getString("expat_gn"),
									rset.getInt("ref_customer"),
									rset.getString("customer_label"),
									rset.getInt("automailtypeId"),
									rset.getString("automailtypeName"),
									rset.getString("sender"),
									rset.getString("subject"),
									rset.getString("mailbody"),
									rset.getString("signature_technical_name"),
									rset.getInt("ref_staff_service_manager"),
									rset.getInt("ref_mountpoint"));

						}
					}
				}

				// Without a header row every child query is skipped and null is returned after the
				// commit.
				if (m != null) {

					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn,
							new StringBuilder()//
									.append("select\n")//
									.append("r.id, r.ctime, r.mtime, r.recipient, r.position\n")//
									.append("from automail_outbox_recipient r\n")//
									.append("where r.ref_automail_outbox = ?") //
									.toString())) {

						DataAccess.setKey(stmt, 1, outboxId);

						try (final ResultSet rset = stmt.executeQuery()) {
							while (rset.next()) {

								m.addRecipient(new OutboxRecipient(
										rset.getInt("id"),
										rset.getTimestamp("ctime"),
										rset.getTimestamp("mtime"),
										rset.getString("position"),
										rset.getString("recipient")));
							}
						}

					}

					//
					// Attachments
					//

					// - those from automail_outbox_*
					for (IOutboxDocumentLink.Source source : IOutboxDocumentLink.Source.values()) {
						try (final PreparedStatement stmt = DataAccess.prepareStatement(conn,
								new StringBuilder()//
										.append("select\n")//
										.append("j.id, j.ctime, j.mtime, j.").append(source.foreignKey())
										.append(", t.file_name, t.file_type, dt.label as doctype\n")//
										.append("from ").append(source.tableName()).append(" j\n")//
										.append("join ").append(source.foreignTable())
										.append(" t on j.").append(source.foreignKey()).append(" = t.id\n")//
										.append("join application.document_type dt on t.ref_type=dt.id\n")//
										.append("where j.ref_automail_outbox = ? and t.file_data is not null and t.file_name is not null and t.file_type is not null").toString())) {

							DataAccess.setKey(stmt, 1, outboxId);

							try (final ResultSet rset = stmt.executeQuery()) {
								while (rset.next()) {
									m.addAttachment(new OutboxDocument(
											this, //aservice
											/*id*/ rset.getInt("id"),
											/*ctime*/ rset.getTimestamp("ctime"),
											/*mtime*/ rset.getTimestamp("mtime"),
											/*source*/ source,
											/*sourceId*/ rset.getInt(source.foreignKey()),
											/*ctype*/ _cs.getMediaType(rset.getString("file_type")),
											/*name*/ rset.getString("file_name"),
											/*prefix*/ rset.getString("doctype")
									));

								}
							}

						}
					}

					//
					// Available attachments.
					//

					String refExpat = "select\n"//
							+ "ed.id, ed.ctime, ed.mtime, ed.file_name, ed.file_type, dt.label as doctype\n"//
							+ "from expat_document ed\n"//
							+ "join application.document_type dt on ed.ref_type=dt.id\n"//
							+ "where ed.ref_expat = ? and ed.file_data is not null and ed.file_name is not null and ed.file_type is not null";

					// Candidate attachments are built with id 0 and the document id as sourceId.
					// updateAttachement and the new-mail path of upsertMail treat such ids as
					// links still to be inserted.
					IOutboxDocumentLink.Source srcExpat = IOutboxDocumentLink.Source.expat;
					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, refExpat)) {

						// Candidates from expat_document are limited to the expat of the loaded
						// message.
						DataAccess.setKey(stmt, 1, m.getExpatId());

						try (final ResultSet rset = stmt.executeQuery()) {
							while (rset.next()) {
								m.addAvailableAttachment(new OutboxDocument(
										this, //aservice
										/*id*/ 0,
										/*ctime*/ rset.getTimestamp("ctime"),
										/*mtime*/ rset.getTimestamp("mtime"),
										/*source*/ srcExpat,
										/*sourceId*/ rset.getInt("id"),
										/*ctype*/ _cs.getMediaType(rset.getString("file_type")),
										/*name*/ rset.getString("file_name"),
										/*prefix*/ rset.getString("doctype")
								));
							}
						}
					}

					//
					// - those customer_document
					//

					String refCustomer = "select\n"//
							+ "cd.id, cd.ctime, cd.mtime, cd.file_name, cd.file_type, dt.label as doctype\n"//
							+ "from customer_document cd\n"//
							+ "join application.document_type dt on cd.ref_type=dt.id\n"//
							+ "where cd.ref_customer = ? and cd.file_data is not null and cd.file_name is not null and cd.file_type is not null";

					IOutboxDocumentLink.Source srcCustomer = IOutboxDocumentLink.Source.customer;
					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, refCustomer)) {

						// Candidates from customer_document are limited to the customer joined
						// through that expat.
						DataAccess.setKey(stmt, 1, m.getCustomerId());

						try (final ResultSet rset = stmt.executeQuery()) {
							while (rset.next()) {
								m.addAvailableAttachment(new OutboxDocument(
										this, //aservice
										/*id*/ 0,
										/*ctime*/ rset.getTimestamp("ctime"),
										/*mtime*/ rset.getTimestamp("mtime"),
										/*source*/ srcCustomer,
										/*sourceId*/ rset.getInt("id"),
										/*ctype*/ _cs.getMediaType(rset.getString("file_type")),
										/*name*/ rset.getString("file_name"),
										/*prefix*/ rset.getString("doctype")
								));
							}
						}
					}

					//
					// - those generic_document
					//

					String refGeneric = "select\n"//
							+ "gd.id, gd.ctime, gd.mtime, gd.file_name, gd.file_type, dt.label as doctype\n"//
							+ "from generic_document gd\n"//
							+ "join application.document_type dt on gd.ref_type=dt.id\n"//
							+ "where gd.file_data is not null and gd.file_name is not null and gd.file_type is not null";

					IOutboxDocumentLink.Source srcGeneric = IOutboxDocumentLink.Source.generic;
					// Generic documents have no owner filter, so every generic document with data,
					// name and type is offered.
					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, refGeneric)) {

						try (final ResultSet rset = stmt.executeQuery()) {
							while (rset.next()) {
								m.addAvailableAttachment(new OutboxDocument(
										this, //aservice
										/*id*/ 0,
										/*ctime*/ rset.getTimestamp("ctime"),
										/*mtime*/ rset.getTimestamp("mtime"),
										/*source*/ srcGeneric,
										/*sourceId*/ rset.getInt("id"),
										/*ctype*/ _cs.getMediaType(rset.getString("file_type")),
										/*name*/ rset.getString("file_name"),
										/*prefix*/ rset.getString("doctype")
								));
							}
						}
					}

					//
					// Signature.
					//

					String s_signature = "select sig.id, sig.ctime, sig.mtime, sig.label, sig.is_available, sig.is_sofime, sig.filename, sig.is_staff_default, sig.ref_staff,  sta.profile as staff_profile\n"
							+ " from application.automail_signature sig\n"
							+ " left join application.staff sta on sig.ref_staff=sta.id\n"
							+ " where sig.is_available=1 and sig.is_file_on_disk=1\n";

					// Non-SF users only get their own signatures. The staff id is an int appended
					// with %d, so no placeholder is added.
					if (!IStaffUser.Profile.SF.equals(forStaffUser.getProfile())) {

						s_signature = String.format("%s and sig.ref_staff=%d", s_signature, forStaffUser.getId()/*staffId*/);

					}
					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, s_signature)) {

						try (final ResultSet rset = stmt.executeQuery()) {
							while (rset.next()) {
								m.addAvailableSignature(new OutboxSignature(
										rset.getInt("id"),
										rset.getTimestamp("ctime"),
										rset.getTimestamp("mtime"),
										/*label*/ rset.getString("label"),
										/*filename*/ rset.getString("filename"),
										/*isSofime*/ rset.getBoolean("is_sofime"),
										/*isAvailable*/ rset.getBoolean("is_available"),
										/*isStaffDefault*/ rset.getBoolean("is_staff_default"),
										/*refStaff*/ rset.getInt("ref_staff"))

								);
							}
						}
					}

				}

				// Ends the read transaction. Nothing was written, so this only releases the
				// snapshot.
				tx.commit();
			}

		} catch (SQLException | RuntimeException t) {
			// Every failure, including errors while building the attachment objects, becomes
			// ItemFetchException with no item reference.
			throw new ItemFetchException(/*ref*/null, t.getMessage(), t);
		}

		return m;
	}

	@Override
	public int createAutoMailRequest(IStaffUser user, IExpatriate expat, String comments)
			throws StoreException, AuthzException {
		Objects.requireNonNull(user, "user");
		Objects.requireNonNull(expat, "expat");

		int generatedId = -1;

		try (final Connection conn = connect()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
				int parameterId = -1;

				// Takes the lowest automail_parameters id whose automailtype equals the enum name,
				// so duplicate rows resolve to the oldest one.
				try (final PreparedStatement stmt = conn.prepareStatement(new StringBuilder()//
						.append("select\n")//
						.append("id\n")//
						.append("from automail_parameters\n")//
						.append("where automailtype = ? order by id limit 1")
						.toString())) {

					stmt.setString(1, AutoMailType.expat_housingsearch.name());

					try (final ResultSet rset = stmt.executeQuery()) {
						if (rset.next()) {
							parameterId = rset.getInt("id");
						}
					}
				}

				// parameterId stays -1 when no row matched, and that aborts before anything is
				// inserted.
				if (parameterId < 1) {
					throw new StoreException(
							"Cannot get ref_parameter value for automailtype \"" + AutoMailType.expat_housingsearch
									+ "\".");
				}

				try (final PreparedStatement stmt = conn.prepareStatement(//
						"insert into automail_request (ref_parameter, mount_point_id) values (?,?)",
						Statement.RETURN_GENERATED_KEYS)) {

					int p = 0;
					DataAccess.setKey(stmt, ++p, parameterId);
					// The expat is bound as the second value, which fills mount_point_id.
					DataAccess.setKey(stmt, ++p, expat);

					//
					if (stmt.executeUpdate() > 0) {
						generatedId = DataAccess.getGeneratedId(stmt);
					}

					// An insert that returns no usable key is treated as a failure, which prevents
					// the commit.
					if (generatedId < 1) {
						throw new SQLException("Cannot fetch generated ID.");
					}
				}

				try (final PreparedStatement stmt = conn.prepareStatement(//
						"update expat set housingsearch_mailremarks = ? where id = ?",
						Statement.RETURN_GENERATED_KEYS)) {
					int p = 0;
					stmt.setString(++p, comments);
					stmt.setInt(++p, expat.getId());

					int updateCount = stmt.executeUpdate();
					// Exactly one expat row must change. A count of 0 means the expat id does not
					// exist.
					if (updateCount != 1) {
						throw new SQLException("Failed to store comments: " + updateCount);
					}
				}

				tx.commit();
			}

		} catch (SQLException | RuntimeException t) {
			// Any failure is rethrown as StoreException, and the commit below it is never reached.
			throw new StoreException(t.getMessage(), t);
		}

		return generatedId;
	}

	@Override
	public IRequestRemarksExample getDefaultRequestExample() {

		// The predicate accepts any entry, so the result is the cache's first match.
		return _requestRemarksExampleCache.find(it -> true);

	}

	@Override
	public void updateMail(IStaffUser user, int id, String sender, String subject, String body, String signature,
			List<IOutboxRecipient> recipientList,
			TIntSet removedIds,
			List<IOutboxDocumentLink> attachmentList, List<IOutboxDocumentLink> removedAttachement)

			throws ItemStoreException {
		final Logger log = getLogger();

		try (final Connection conn = getDataSource().getConnection()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				try (final PreparedStatement stmt = conn.prepareStatement("update automail_outbox\n" +
						"set sender = ?, subject = ?, mailbody = ?, missing_tag = 0, manual_mode = 1, signature_technical_name = ?\n" + "where id = ?")) {

					int p = 0;
					stmt.setString(++p, sender);
					stmt.setString(++p, subject);
					stmt.setString(++p, body);
					stmt.setString(++p, signature);
					stmt.setInt(++p, id);

					int updateCount = stmt.executeUpdate();
					// Exactly one row must match the id. The RuntimeException thrown otherwise is
					// caught below and becomes ItemStoreException.
					if (updateCount != 1) {
						throw new RuntimeException(
								"Failed to update mail with Id " + id + "updateCount " + updateCount);
					}
					tx.commit();

					// RECIPIENTS updates...

					updateRecipient(id, recipientList, removedIds, log, conn);
					tx.commit();

					// ATTACHEMENTS updates

					updateAttachement(id, attachmentList, removedAttachement, log, conn);
					tx.commit();
				}
			}

		} catch (SQLException | RuntimeException t) {
			// The failing body is logged separately, so the text the user submitted can be found
			// in the logs.
			log.error(String.format("fail to update mail due to %s", t.getMessage()));
			log.error("mail body of failed update is {}", body);
			throw new ItemStoreException(/*ref*/null, t.getMessage(), t);
		}

	}

	/**
	 * Deletes the recipients listed in removedIds, updates list entries that have a positive id
	 * and inserts the rest. A null or empty list or set skips its part. The position must not be
	 * null, because it is lower-cased.
	 */
	private void updateRecipient(int id, List<IOutboxRecipient> recipientList, TIntSet removedIds, final Logger log,
			final Connection conn)
			throws SQLException {

		// DELETE & UPDATE: recipients

		if (removedIds != null && !removedIds.isEmpty()) {
			// Delete.
			StringBuilder sql = new StringBuilder(128) //
					.append("delete from automail_outbox_recipient where ref_automail_outbox=").append(id)
					.append("\n and id in (");

			for (final TIntIterator it = removedIds.iterator(); it.hasNext();) {
				sql.append(it.next());
				if (it.hasNext()) {
					sql.append(',');
				}
			}
			sql.append(')');

			try (final Statement stmt = conn.createStatement()) {

				final int deleteCount = stmt.executeUpdate(sql.toString());
				log.debug("outbox mail({}): deleted {} recipients(s).", id, deleteCount);
			}
		}

		if (recipientList != null && !recipientList.isEmpty()) {

			final List<IOutboxRecipient> create = new ArrayList<>(recipientList.size());
			final List<IOutboxRecipient> update = new ArrayList<>(recipientList.size());
			for (final IOutboxRecipient recipient : recipientList) {
				// A positive id marks an existing row. An id of 0 or below marks a recipient to
				// insert.
				if (recipient.getId() > 0) {
					update.add(recipient);
				} else {
					create.add(recipient);
				}
			}

			// UPDATE...
			if (!update.isEmpty()) {

				// The "is distinct from" guard skips rows whose address and position already equal
				// the new values, treating nulls as comparable. The batch count therefore reflects
				// real changes only; a recipient already set to the same address and "to" counts
				// 0.
				try (final PreparedStatement stmt = conn.prepareStatement(new StringBuilder() //
						.append("update automail_outbox_recipient\n")//
						.append("set recipient=?, position=? \n") //
						.append("where id = ? \n") //
						.append(" and (recipient is distinct from ? or position is distinct from ?)") //
						.toString())) {

					for (final IOutboxRecipient recipient : update) {
						stmt.setString(1, recipient.getAddress());
						stmt.setString(2, recipient.getPosition().toLowerCase());
						stmt.setInt(3, recipient.getId());

						stmt.setString(4, recipient.getAddress());// null safe.
						stmt.setString(5, recipient.getPosition().toLowerCase());// null safe.

						stmt.addBatch();
					}

					// Logs only when DataAccess.sum over the batch counts is non-zero.
					final long updated = DataAccess.sum(stmt.executeBatch());
					if (updated != 0) {
						log.debug("outbox mail({}): updated {} recipients(s).", id, updated);
					}
				}
			}

			// CREATE...

			if (!create.isEmpty()) {
				// Every new recipient is linked to this outbox id. The position is stored in lower
				// case, the same as for updates.
				try (final PreparedStatement stmt = conn.prepareStatement("insert into automail_outbox_recipient\n" +
						"(ref_automail_outbox, recipient, position) values (?,?,?)")) {

					for (final IOutboxRecipient fm : create) {
						stmt.setInt(1, id);
						stmt.setString(2, fm.getAddress());
						stmt.setString(3, fm.getPosition().toLowerCase());
						stmt.addBatch();
					}
					final long added = DataAccess.sum(stmt.executeBatch());
					if (added != 0) {
						log.debug("outbox mail ({}): added {} recipients(s).", id, added);
					}
				}
			}
		}
	}

	/**
	 * Both lists must be non-null, since they are iterated directly. Removed links are deleted
	 * from their source's link table by id. New links (id 0 or below) are inserted. Each statement
	 * failure is logged and rethrown as ItemStoreException.
	 */
	private void updateAttachement(int id, List<IOutboxDocumentLink> attachementList,
			List<IOutboxDocumentLink> removedAttachement,
			final Logger log, final Connection conn) throws SQLException, ItemStoreException {

		// Remove...
		for (IOutboxDocumentLink outboxDocumentLink : removedAttachement) {
			// Entries whose sourceId is 0 are not deleted.
			if (outboxDocumentLink.getSourceId() != 0) {
				try (final PreparedStatement stmt = DataAccess.prepareStatement(conn,
						"delete\n" //
								+ "from " + outboxDocumentLink.getSource().tableName() + "\n" //
								+ "where id=?")) {
					// The link object itself is bound as the id of the row to delete.
					DataAccess.setKey(stmt, 1, outboxDocumentLink);

					stmt.executeUpdate();
				} catch (SQLException | RuntimeException t) {
					log.error(String.format("fail to remove mail attachment due to %s", t.getMessage()));
					throw new ItemStoreException(/*ref*/null, t.getMessage(), t);

				}
			}
		}

		// Add...
		if (!attachementList.isEmpty()) {
			final List<IOutboxDocumentLink> create = new ArrayList<>(attachementList.size());

			for (final IOutboxDocumentLink recipient : attachementList) {
				// Only links not yet stored are kept. Those are the candidates from
				// fetchOutboxItem, which carry id 0. Links already present are left untouched.
				if (recipient.getId() <= 0) {
					create.add(recipient);
				}
			}

			// CREATE...
			if (!create.isEmpty()) {

				for (final IOutboxDocumentLink link : create) {
					final IOutboxDocumentLink.Source source = link.getSource();
					// The table and column names come from the Source enum and are concatenated
					// into the SQL. Only the document id and outbox id are bound as values.
					try (final PreparedStatement stmt = conn.prepareStatement(//
							"insert into " + source.tableName() + "\n" //
									+ '(' + source.foreignKey() + ", ref_automail_outbox) values (?,?)")) {

						stmt.setInt(1, link.getSourceId());
						stmt.setInt(2, id);

						stmt.executeUpdate();
					} catch (SQLException | RuntimeException t) {
						log.error(String.format("fail to update mail attachement due to %s", t.getMessage()));
						throw new ItemStoreException(/*ref*/null, t.getMessage(), t);
					}
				}

			}
		}

	}

	@Override
	public void sendMail(IStaffUser user, int id, final boolean sendMail) throws ItemStoreException {
		final Logger log = getLogger();
		try (final Connection conn = getDataSource().getConnection()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				try (final PreparedStatement stmt = conn.prepareStatement("update automail_outbox\n" +
						"set sendrequested = ?, missing_tag = 0\n" + "where id = ?")) {

					int p = 0;
					stmt.setInt(++p, sendMail ? 1 : 0);
					stmt.setInt(++p, id);

					stmt.executeUpdate();
					tx.commit();
				}
			}

		} catch (SQLException | RuntimeException t) {
			log.error(String.format("fail to update mail due to %s", t.getMessage()));
			throw new ItemStoreException(/*ref*/null, t.getMessage(), t);
		}

	}

	// Notification mail
	//==================

	@Override
	public void sendNotification(int refExpat, String hrName, int refType) {
		final Logger log = getLogger();

		// automail_outbox

		int generatedId = -1;
		int destId = -1;
		String expatName = "Nom de l'expat";
		String customerName = "Nom du client";

		String destMail = null;
		String documentType = "";

		try (final Connection conn = connect()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
				// SELECT: get document type label used in the subject
				if (refType != 0) {
					try (PreparedStatement stmt = conn.prepareStatement(
							"select ref_document_type, locale_code,locale_text \n"

									+ " from application.document_type_text where ref_document_type = ?" + " AND locale_code = 'fr_FR' ")) {

						stmt.setInt(1, refType);

						try (ResultSet rset = stmt.executeQuery()) {
							if (rset.next()) {
								documentType = rset.getString("locale_text");
							}
						}
					}
				}

				// SELECT: get staff to
				try (PreparedStatement stmt = conn
						.prepareStatement("select id, mail from application.staff where id = (select ref_assignee from application.expat where id = ?)")) {

					stmt.setInt(1, refExpat);

					try (ResultSet rset = stmt.executeQuery()) {
						if (rset.next()) {
							destId = rset.getInt("id");
							destMail = rset.getString("mail");
						}
					}

					// Without an assignee id and mail there is no recipient, so the whole
					// notification is aborted before any insert.
					if (destId == -1 || destMail == null) {
						throw new SQLException("automail_outbox: failed to retrieve recipient id and mail.");
					}
				}

				// SELECT : get Expat name to whom Doc corresponds and customer name

				try (PreparedStatement stmt = conn
						.prepareStatement("select e.cn, c.label from application.expat e join application.customer c on (e.ref_customer=c.id) where e.id = ?")) {

					stmt.setInt(1, refExpat);

					try (ResultSet rset = stmt.executeQuery()) {
						if (rset.next()) {
							expatName = rset.getString("cn");
							customerName = rset.getString("label");
						}
					}

					if (destId == -1 || destMail == null) {
						throw new SQLException("automail_outbox: failed to retrieve recipient id and mail.");
					}
				}

				try (final PreparedStatement stmt = conn.prepareStatement(//
						"insert into application.automail_outbox\n" +
								"(automailtype, sender, subject, mailbody, dt_sent, sendrequested, ref_expat, ref_staff_service_manager)"
								+ " values (?,?,?,?,?,?,?,?)",
						Statement.RETURN_GENERATED_KEYS)) {

					int p = 0;
					stmt.setInt(++p, 1);
					stmt.setString(++p, "contact@vendor.example"); //email de l'expéditeur en question
					// With expatName "E", documentType "D" and hrName "H", the subject is "E/D/H".
					// An empty type gives "E//H".
					stmt.setString(++p, expatName + "/" + documentType + "/" + hrName);
					stmt.setString(++p, "L'utilisateur " + hrName + " (" + customerName + ")a ajouté un(e)" + documentType + " pour le dossier de "
							+ expatName);
					// dt_sent stays null, so the row shows up in fetchOutboxPending.
					stmt.setDate(++p, null);
					stmt.setInt(++p, 1);
					stmt.setInt(++p, refExpat);
					// The assignee becomes the staff service manager, so a non-SF assignee passes
					// that filter when listing pending mail.
					stmt.setInt(++p, destId);

					final int updateCount = stmt.executeUpdate();
					if (updateCount > 0) {
						// The generated key is needed to link the recipient row. Failing to get
						// one aborts before the recipient insert.
						generatedId = DataAccess.getGeneratedId(stmt);
					}

					if (generatedId < 1) {
						throw new SQLException("automail_outbox: insert " + updateCount + ", failed to retrieve generated ID.");
					}
				}

				// automail_outbox_recipient
				try (final PreparedStatement stmt = conn.prepareStatement(//
						"insert into application.automail_outbox_recipient\n" + "(ref_automail_outbox, recipient, position) values (?,?,?)")) {
					int p = 0;
					stmt.setInt(++p, generatedId);
					stmt.setString(++p, destMail);
					stmt.setString(++p, "to");

					stmt.executeUpdate();
				}

				tx.commit();
			}

		} catch (SQLException | RuntimeException t) {
			log.error(String.format("fail to send notification mail due to %s", t.getMessage()));
		}
	}

	//=================
	//=================

	@Override
	public IOutboxDocumentLink getMailAttachmentLink(int attachmentId, final String source, final int sourceId) {
		return new OutboxDocumentLink(attachmentId, //
				/*ctime*/ null, /*mtime*/ null,
				/*source*/ IOutboxDocumentLink.Source.valueOf(source), sourceId);
	}

	@Override
	public void deleteMail(IStaffUser user, int id) throws ItemStoreException {
		final Logger log = getLogger();
		try (final Connection conn = getDataSource().getConnection()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				try (final PreparedStatement stmt = conn.prepareStatement("delete from automail_outbox where id = ?")) {

					int p = 0;
					stmt.setInt(++p, id);

					stmt.executeUpdate();
					tx.commit();
				}
			}

		} catch (SQLException | RuntimeException t) {
			log.error(String.format("fail to delete mail due to %s", t.getMessage()));
			throw new ItemStoreException(/*ref*/null, t.getMessage(), t);
		}
	}

	@Override
	public IOutboxRecipient getMailRecipient(int id, Timestamp ctime, Timestamp mtime, String mail, String position) {
		return new OutboxRecipient(id, ctime, mtime, position, mail);
	}

	@Override
	public int upsertMail(IStaffUser user, int id, int refExpat, int autoMailType, int refStaffServiceManager,
			String sender,
			String subject,
			String body,
			String signature,
			List<IOutboxRecipient> recipientList,
			TIntSet removedIds,
			List<IOutboxDocumentLink> attachmentList, List<IOutboxDocumentLink> removedAttachement, int refMountPoint)
			throws ItemStoreException {
		boolean newMail = (id == 0);
		final Logger log = getLogger();
		try (final Connection conn = getDataSource().getConnection()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				if (newMail) {
					try (final PreparedStatement stmt = conn.prepareStatement("" +
							"insert into automail_outbox (\n ref_expat, sender, subject, mailbody, missing_tag, manual_mode, signature_technical_name, \n" +
							" automailtype, ref_staff_service_manager, ref_mountpoint) \n" +
							"values\n(?,?,?, ?,?,?, ?,?,?,?)",
							Statement.RETURN_GENERATED_KEYS)) {

						int p = 0;
						stmt.setInt(++p, refExpat);
						stmt.setString(++p, sender);
						stmt.setString(++p, subject);
						stmt.setString(++p, body);
						// missing_tag 0 and manual_mode 1, the same flags that updateMail sets.
						stmt.setInt(++p, 0);
						stmt.setInt(++p, 1);
						stmt.setString(++p, signature);
						stmt.setInt(++p, autoMailType);
						stmt.setInt(++p, refStaffServiceManager);
						stmt.setInt(++p, refMountPoint);

						@SuppressWarnings("unused")
						int updateCount = stmt.executeUpdate();
						conn.commit();

						// The generated key replaces id, and the child inserts and the return
						// value use it.
						final ResultSet keys = stmt.getGeneratedKeys();
						if (keys.next()) {
							id = keys.getInt(1);
						}
						
						
					}

				}
				else {

					// The row is read with an updatable result set and edited in place. If no row
					// has this id, nothing is changed and the method goes on with the given id.
					try (final PreparedStatement stmt = conn.prepareStatement("select \n" +
							" id, ref_expat, sender, subject, mailbody, missing_tag, manual_mode, signature_technical_name, \n"
							+
							" automailtype, ref_staff_service_manager \n" +
							"from automail_outbox\n" +
							"where id = ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)) {

						int p = 0;
						stmt.setInt(++p, id);

						final ResultSet resultSet = stmt.executeQuery();

						if (resultSet.next()) {
							resultSet.updateString("sender", sender);
							resultSet.updateString("subject", subject);
							resultSet.updateString("mailbody", body);
							resultSet.updateString("signature_technical_name", signature);

							resultSet.updateRow();
							conn.commit();
						}
					}
				}

				// RECIPIENTS inserts...
				if (newMail) {
					// For a new mail every recipient is inserted whatever its id, and removedIds
					// is ignored.
					if (recipientList != null && !recipientList.isEmpty()) {

						final List<IOutboxRecipient> create = new ArrayList<>(recipientList.size());

						for (final IOutboxRecipient recipient : recipientList) {
							create.add(recipient);
						}

						// CREATE...
						if (!create.isEmpty()) {
							try (final PreparedStatement stmt = conn.prepareStatement("insert into automail_outbox_recipient\n" +
									"(ref_automail_outbox, recipient, position) values (?,?,?)")) {

								for (final IOutboxRecipient fm : create) {
									stmt.setInt(1, id);
									stmt.setString(2, fm.getAddress());
									// The position must be non-null, because it is lower-cased
									// before storing.
									stmt.setString(3, fm.getPosition().toLowerCase());
									stmt.addBatch();
								}
								final long added = DataAccess.sum(stmt.executeBatch());
								if (added != 0) {
									log.debug("outbox mail ({}): added {} recipients(s).", id, added);
								}
							}
						}
					}
				} else {
					updateRecipient(id, recipientList, removedIds, log, conn);
				}

				// ATTACHEMENTS inserts
				if (newMail) {
					// CREATE...
					final List<IOutboxDocumentLink> create = new ArrayList<>(attachmentList.size());

					// For a new mail every attachment link is inserted whatever its id, and
					// removedAttachement is ignored.
					for (final IOutboxDocumentLink recipient : attachmentList) {
						create.add(recipient);
					}

					if (!create.isEmpty()) {

						for (final IOutboxDocumentLink link : create) {
							final IOutboxDocumentLink.Source source = link.getSource();
							try (final PreparedStatement stmt = conn.prepareStatement(//
									"insert into " + source.tableName() + "\n" //
											+ '(' + source.foreignKey() + ", ref_automail_outbox) values (?,?)")) {

								stmt.setInt(1, link.getSourceId());
								stmt.setInt(2, id);

								stmt.executeUpdate();
							} catch (SQLException | RuntimeException t) {
								log.error(String.format("fail to update mail attachement due to %s", t.getMessage()));
								throw new ItemStoreException(/*ref*/null, t.getMessage(), t);
							}
						}

					}
				} else {
					updateAttachement(id, attachmentList, removedAttachement, log, conn);
				}
				tx.commit();
			}
		} catch (SQLException | RuntimeException t) {
			log.error(String.format("fail to update mail due to %s", t.getMessage()));
			throw new ItemStoreException(/*ref*/null, t.getMessage(), t);
		}
		return id;
	}

	@Override
	public void requestChangedPasswordNotification(IStaffUser user, final int expatId, final String credentials) {
		final Logger log = getLogger();

		String urlSofime = "https://portal.example/frontoffice/";

		try (final Connection conn = getDataSource().getConnection()) {

			try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				// get client url
				try (PreparedStatement stmtURL = conn
						.prepareStatement("select max(property_value)  from openage.sys_config " +
								"where property_name like 'frontoffice.client.url'")) {

					try (ResultSet rsetURL = stmtURL.executeQuery()) {
						if (rsetURL.next()) {
							final String url = rsetURL.getString(1);
							// max over no matching rows gives null, which keeps the default URL.
							if (url != null) {
								urlSofime = url;
							}
						}
					}
				}

				// get signature

				try (final PreparedStatement stmt = conn.prepareStatement(
						"select ex.gn, max(ams.filename) as filename, ex.mail, ex.ref_assignee, ex.locale from expat ex left join automail_signature ams" +
								" on ams.ref_staff = ex.ref_assignee where ex.id = ? group by ex.gn, ex.ref_assignee,ex.locale, ex.mail")) {

					int p = 0;
					stmt.setInt(++p, expatId);

					try (final ResultSet rset = stmt.executeQuery()) {

						if (rset.next()) {

							// build mail body
							String expatCN = rset.getString("gn");
							String signature = rset.getString("filename");
							// getInt returns 0 for a null assignee, so refStaff is then 0.
							Integer refStaff = rset.getInt("ref_assignee");
							@SuppressWarnings("unused")
							String locale = rset.getString("locale");
							String mail = rset.getString("mail");
							String body = "";
							String subject = "";
							subject = "EASYRELO - login";

							body = "Bonjour " + expatCN
									+ ",\n\n"
									+ " \nDans le cadre de votre relocation, retrouvez l’avancement sur notre plateforme Easyrelo ! "
									+ "\n\n Lien de connexion : "
									+ urlSofime
									+ "\n Login: " + mail
									+ "\n Votre mot de passe: " + credentials
									+ "\n\n ---- "
									+ "\n\nHello " + expatCN
									+ ",\n\n"
									+ " \nIn order to follow each step of your relocation, please find below the details to connect to our platform Easyrelo ! "
									+ "\n\n Link : "
									+ urlSofime
									+ "\n Login: " + mail
									+ "\n Your password: " + credentials
									+ "\n\n Demo Expat Services";

							// insert mail
							try (final PreparedStatement stmtAutomailOutbox = conn.prepareStatement("insert into automail_outbox (\n"
									+ " ref_expat, sender, subject, mailbody, missing_tag, manual_mode,"
									+ " signature_technical_name, \n automailtype, ref_staff_service_manager, sendrequested) \n"
									+ "values\n" + "(?,?,?,?,?,?,?,-1,?,?)", Statement.RETURN_GENERATED_KEYS)) {

								p = 0;
								stmtAutomailOutbox.setInt(++p, expatId);
								stmtAutomailOutbox.setString(++p, "contact@agency.example");
								stmtAutomailOutbox.setString(++p, subject);
								stmtAutomailOutbox.setString(++p, body);
								stmtAutomailOutbox.setInt(++p, 0);
								stmtAutomailOutbox.setInt(++p, 1);
								stmtAutomailOutbox.setString(++p, signature);
								stmtAutomailOutbox.setInt(++p, refStaff);
								stmtAutomailOutbox.setInt(++p, 1);

								stmtAutomailOutbox.executeUpdate();

								// idNewMail stays 0 if the driver returns no key, and that value
								// is bound into the recipient row.
								final ResultSet keys = stmtAutomailOutbox.getGeneratedKeys();
								int idNewMail = 0;
								if (keys.next()) {
									idNewMail = keys.getInt(1);
								}

								// inset recipient
								try (final PreparedStatement stmtRecipient = conn.prepareStatement(
										"insert into automail_outbox_recipient (ref_automail_outbox, recipient, position) values(?,?,'to')")) {

									p = 0;
									stmtRecipient.setInt(++p, idNewMail);
									stmtRecipient.setString(++p, mail);

									stmtRecipient.executeUpdate();
								}

								conn.commit();
							}

						} else {
							// No expat row matched expatId, so nothing is inserted.
							log.error(String.format("failed to send new password notification"));
						}
					}
				} catch (SQLException e) {
					// SQL errors from the lookups and inserts are rethrown unchecked instead of
					// being logged.
					throw new RuntimeException(e);
				}

			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

}
