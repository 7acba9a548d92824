/*
 * Registers a /status HTTP handler with the service context when constructed, and gives that
 * handler a database probe. The probe looks up the optional DataSource and reports whether a
 * trivial query returns a row. Closing releases nothing.
 */
package fr.alnetix.com.sofime.reloc.monitoring;

import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.http.IAddressableService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public final class MonitoringActivator implements IServiceActivator
{
	MonitoringActivator(IServiceContext context)
	{
		super();
		_context = context;
		context.register(IAddressableService.class, new StatusService(this));
		return;
	}

	boolean isDatabaseConnectorUp()
	{
		// Looked up on every probe; when no DataSource is provided, the probe returns false.
		DataSource ds = (DataSource) this._context.getService(DataSource.class);
		if (null == ds)
		{
			return false;
		}

		try (Connection conn = ds.getConnection();)
		{
			try (Statement stmt = conn.createStatement();)
			{
				try (ResultSet rset = stmt.executeQuery("select 1");)
				{
					if (rset.next())
					{
						return true;
					}
				}
			}
		}
		catch (SQLException | RuntimeException ex)
		{
			// impossible de vérifier la connectivité.
		}
		// Reached when the query returns no row or an SQL or runtime error is swallowed, so
		// callers only see DOWN.
		return false;
	}

	@Override
	public void close()
	{
		return;
	}

	private final IServiceContext _context;
}
