/*
 * Implements the supplier service over a JDBC data source: reads of supplier types, suppliers and
 * supplier contacts are answered from three caches, while the create and update methods write
 * straight to the database. Each write opens its own connection and repeatable-read transaction,
 * binds parameters in placeholder order, commits, then invalidates the matching cache. SQL and
 * runtime failures are rethrown as ItemStoreException. Each cache is handed this service; the
 * supplier type cache reaches the database and logger through the package-private accessors below.
 */
package fr.alnetix.com.sofime.reloc.app.supplier;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplier;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierContact;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Predicate;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class SupplierService implements ISupplierService {

	/**
	 * Source of the logger and data source, and of the service instance used to re-read newly
	 * created rows.
	 */
	private final AppActivator _activator;

	private final SupplierType.Cache _supplierTypeCache;

	private final Supplier.Cache _supplierCache;

	private final SupplierContact.Cache _supplierContactCache;

	public SupplierService(final AppActivator activator) {
		// _activator is assigned before the caches are built, so any accessor a cache calls during
		// its construction already finds it set.
		_activator = activator;

		_supplierTypeCache = new SupplierType.Cache(this);
		_supplierCache = new Supplier.Cache(this);
		_supplierContactCache = new SupplierContact.Cache(this);
	}

	/**
	 * Package-private accessors the caches use, through method references, to reach the
	 * activator's logger and data source.
	 */
	Logger getLogger() {
		return _activator.getLogger();
	}

	DataSource getDataSource() {
		return _activator.getDataSource();
	}

	/**
	 * Reports only the supplier cache's last-modified value; the contact and type caches are not
	 * consulted.
	 */
	@Override
	public long getSuppliersLastModified() {
		return _supplierCache.getLastModified();
	}

	/**
	 * Overwrites every column of one supplier_contact row, keyed by supplierContactId. An unknown
	 * id updates zero rows, which is only logged at debug level and not reported as an error.
	 */
	@Override
	public void updateSupplierContact(final IStaffUser user, final int supplierContactId, final ISupplier supplier, final String name,
		final String remarks, final String email, final String tel, final int flagElementary, final int flagMiddleSchool,
		final int flagHighSchool, final int flagBilingualProgram, final int flagIntlCourse, final int flagKindergarden,
		final int flagIntlLevelA, final int flagIbDiploma, final int flagMailing) throws ItemStoreException {

		final Logger log = getLogger();
		try (Connection conn = getDataSource().getConnection()) {
			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
				// Fifteen placeholders: supplier key, four text fields, nine flags, then the row
				// id; the p counter binds them in exactly this order, so a new column needs its
				// bind inserted at the matching position.
				final String sql = "update supplier_contact\n" +
					"set ref_supplier = ?, cn = ?, remarks = ?, email = ?, tel = ?, \n" +
					"flag_elementary= ?, flag_middle_school= ?, flag_high_school= ?,\n" +
					"flag_bilingual_program= ?, flag_intl_course= ?, flag_kindergarden= ?, flag_intl_level_a= ?, flag_ib_diploma= ?, flag_mailing= ? \n"
					+
					"where id = ?";

				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					int p = 0;
					DataAccess.setKey(stmt, ++p, supplier);
					stmt.setString(++p, name);
					stmt.setString(++p, remarks);
					stmt.setString(++p, email);
					stmt.setString(++p, tel);

					stmt.setInt(++p, flagElementary);
					stmt.setInt(++p, flagMiddleSchool);
					stmt.setInt(++p, flagHighSchool);

					stmt.setInt(++p, flagBilingualProgram);
					stmt.setInt(++p, flagIntlCourse);
					stmt.setInt(++p, flagKindergarden);
					stmt.setInt(++p, flagIntlLevelA);
					stmt.setInt(++p, flagIbDiploma);
					stmt.setInt(++p, flagMailing);

					stmt.setInt(++p, supplierContactId);

					final int updateCount = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updateCount);
				}

				// Invalidation runs only after a successful commit; if the update or commit
				// throws, it is skipped and the cache keeps its previous contents.
				tx.commit();
				_supplierContactCache.invalidateCache();
			}
		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}

	}

	/**
	 * Inserts a supplier contact and returns it as re-read through the service's contact lookup;
	 * returns null when the driver yields no generated key.
	 */
	@Override
	public ISupplierContact createSupplierContact(final IStaffUser user, final ISupplier supplier, final String name, final String remarks,
		final String email, final String tel, final int flagElementary, final int flagMiddleSchool, final int flagHighSchool,
		final int flagBilingualProgram, final int flagIntlCourse, final int flagKindergarden, final int flagIntlLevelA,
		final int flagIbDiploma, final int flagMailing) throws ItemStoreException {

		final Logger log = getLogger();
		try (Connection conn = getDataSource().getConnection()) {
			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
				// Fourteen placeholders, in the same order as the update minus the trailing id.
				final String sql = "insert into supplier_contact \n" +
					"(ref_supplier , cn, remarks , email , tel , \n" +
					"flag_elementary, flag_middle_school, flag_high_school,\n" +
					"flag_bilingual_program, flag_intl_course, flag_kindergarden, flag_intl_level_a, flag_ib_diploma, flag_mailing)\n" +
					"values (?, ?, ?,  ?,  ?, ?,  ?,  ?,  ?,  ?,  ?, ?,  ?, ?);";

				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
					int p = 0;
					DataAccess.setKey(stmt, ++p, supplier);
					stmt.setString(++p, name);
					stmt.setString(++p, remarks);
					stmt.setString(++p, email);
					stmt.setString(++p, tel);

					stmt.setInt(++p, flagElementary);
					stmt.setInt(++p, flagMiddleSchool);
					stmt.setInt(++p, flagHighSchool);

					stmt.setInt(++p, flagBilingualProgram);
					stmt.setInt(++p, flagIntlCourse);
					stmt.setInt(++p, flagKindergarden);
					stmt.setInt(++p, flagIntlLevelA);
					stmt.setInt(++p, flagIbDiploma);
					stmt.setInt(++p, flagMailing);

					stmt.executeUpdate();
					// Commit and invalidation come before the generated key is read, so the lookup
					// below runs against the contact cache only after it has been invalidated.
					tx.commit();
					_supplierContactCache.invalidateCache();

					final ResultSet rs = stmt.getGeneratedKeys();
					if (rs.next()) {
						// Takes the new id from column 1 of the generated keys and fetches the
						// contact through the activator's supplier service.
						final ISupplierContact supplierContact = _activator.getSupplierService().getSupplierContact(rs.getInt(1));

						log.debug("supplier contact({}): created by user {}.", supplierContact.getId(), user.getId());
						return supplierContact;
					}
				}
			}

		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Inserts a supplier with the given type and label and returns it re-read by its generated id,
	 * or null if no key comes back; the same commit, invalidate, then look-up order as for
	 * contacts applies, here on the supplier cache.
	 */
	@Override
	public ISupplier addSupplier(final IStaffUser user, final String supplierName, final int supplierType) throws ItemStoreException {

		final Logger log = getLogger();
		try (Connection conn = getDataSource().getConnection()) {
			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
				final String sql = "insert into supplier \n" +
					"(ref_type, label) \n" +
					"values (?,  ?);";

				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
					int p = 0;
					// The int type id goes through DataAccess.setKey, the same helper that binds
					// ISupplier keys above.
					DataAccess.setKey(stmt, ++p, supplierType);
					stmt.setString(++p, supplierName);

					stmt.executeUpdate();
					tx.commit();
					_supplierCache.invalidateCache();

					final ResultSet rs = stmt.getGeneratedKeys();
					if (rs.next()) {
						final ISupplier supplier = _activator.getSupplierService().getSupplier(rs.getInt(1));

						log.debug("supplier({}): created by user {}.", supplier.getId(), user.getId());
						return supplier;
					}
				}
			}

		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * The lookup and list methods below only delegate to the caches and open no connection
	 * themselves.
	 */
	@Override
	public ISupplierType getSupplierType(final int id) {
		return _supplierTypeCache.get(id);
	}

	@Override
	public ISupplierType findSupplierType(final Predicate<ISupplierType> predicate) {
		return _supplierTypeCache.find(predicate);
	}

	@Override
	public List<ISupplierType> listSupplierTypes(final Predicate<ISupplierType> predicate) {
		return _supplierTypeCache.list(predicate);
	}

	@Override
	public ISupplier getSupplier(final int id) {
		return _supplierCache.get(id);
	}

	@Override
	public ISupplierContact getSupplierContact(final int id) {
		return _supplierContactCache.get(id);
	}

	@Override
	public ISupplier findSupplier(final Predicate<ISupplier> predicate) {
		return _supplierCache.find(predicate);
	}

	@Override
	public List<ISupplier> listSuppliers(final Predicate<ISupplier> predicate) {
		return _supplierCache.list(predicate);
	}

	@Override
	public List<ISupplierContact> listSuppliersContacts(final Predicate<ISupplierContact> predicate) {
		return _supplierContactCache.list(predicate);
	}

}
