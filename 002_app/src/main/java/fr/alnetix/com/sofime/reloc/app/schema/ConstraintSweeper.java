/*
 * Finds constraints in the PostgreSQL schema application whose names end in _check or _fkey plus
 * digits, and writes a script that drops them into the configured home directory; it never runs
 * the drops itself. asyncSweep hands sweep to a daemon thread. That thread reads the catalog,
 * groups constraint names by table and writes one alter table statement per table. The activator
 * is held weakly, and a sweep that finds it collected or closed does nothing.
 */
package fr.alnetix.com.sofime.reloc.app.schema;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.config.IConfigService;

import gnu.trove.map.hash.THashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class ConstraintSweeper
{
	public static final String FILENAME = "cleanup-constraints.sql";

	/**
	 * Shared by all instances to number thread names, e.g. ConstraintSweeper1 then
	 * ConstraintSweeper2.
	 */
	private static final AtomicInteger _id = new AtomicInteger();

	private final WeakReference<AppActivator> _activator;

	public
	ConstraintSweeper(final AppActivator activator)
	{
		super();

		_activator = new WeakReference<>(activator);
	}

	/**
	 * Each call starts its own daemon thread and returns at once, without waiting for an earlier
	 * sweep to finish.
	 */
	public synchronized void
	asyncSweep()
	{
		final Thread thread;
		thread = new Thread(this::sweep, this.getClass().getSimpleName() + _id.incrementAndGet());
		thread.setDaemon(true);
		thread.start();
	}

	private void
	sweep()
	{
		final AppActivator activator;
		activator = _activator.get();
		if (activator == null || activator.isClosed()) {
			return;
		}

		final Logger log;
		log = activator.getLogger();

		Map<String, List<String>> tables;
		tables = new THashMap<>();
		try (Connection conn = activator.getDataSource().getConnection()) {
			try (final Statement stmt = DataAccess.createStatement(conn)) {
				// The ~ operator is a regular expression match: orders_fkey1 and
				// orders_status_check12 match, but orders_fkey does not, because at least one
				// digit must end the name. Rows arrive sorted, so each table's list keeps
				// constraint-name order.
				try (final ResultSet rset = stmt.executeQuery("select\n"
						+ "rel.relname, con.conname\n"
						+ "from pg_catalog.pg_constraint con\n"
						+ "join pg_catalog.pg_class rel on rel.oid = con.conrelid\n"
						+ "join pg_catalog.pg_namespace nsp on nsp.oid = con.connamespace\n"
						+ "where nsp.nspname = 'application' and con.conname ~ '_(check|fkey)[0-9]+$'\n"
						+ "order by rel.relname, con.conname")) {

					while (rset.next()) {
						final String relName;
						relName = rset.getString("relname");

						final String conName;
						conName = rset.getString("conname");

						tables.computeIfAbsent(relName, k -> new ArrayList<>(8)).add(conName);
					}
				}
			}
		} catch (final SQLException | RuntimeException exc) {
			log.error("Schema introspection fault", exc);
			return;
		}

		// The hash map loses the query's table order. A single table needs no sorting, and with no
		// tables there is nothing to write.
		switch (tables.size()) {
			case 0:
				return;

			case 1:
				break;

			default:
				// Sort the tables by name for the output file.
				tables = new TreeMap<>(tables);
				break;
		}

		final IConfigService configService;
		configService = activator.getConfigService();

		final Path file;
		file = Paths.get(configService.getHomePath(), FILENAME);

		// An existing file is left as it is, so the script is written at most once per home
		// directory until that file is removed.
		if (Files.exists(file)) {
			log.warn("File exists, not overwriting: {}", file.getFileName());
			return;
		}

		log.info("Creating file: {}", file.getFileName());
		try (final BufferedWriter writer = Files.newBufferedWriter(
				file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {

			for (final String tableName : tables.keySet()) {
				writer.write("alter table application.");
				writer.write(tableName);
				writer.newLine();

				final Iterator<String> constraintIt;
				constraintIt = tables.get(tableName).iterator();

				while (constraintIt.hasNext()) {
					final String constraintName;
					constraintName = constraintIt.next();

					writer.write(" drop constraint if exists ");
					writer.write(constraintName);
					// The last constraint of a table ends the statement with a semicolon and the
					// others with commas, e.g. drop constraint if exists a, then drop constraint
					// if exists b;
					writer.write(constraintIt.hasNext() ? ',' : ';');
					writer.newLine();
				}

				writer.newLine();
			}
		} catch (final IOException | RuntimeException exc) {
			log.error("File I/O fault", exc);
		}
	}
}
