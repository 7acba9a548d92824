package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Implémenation de l'annuaire entreprise.
 *
 * <ul>
 * <li>L'authentification des entreprises n'est pas gérée par la classe avec
 * l'annuaire, aucune donnée établissant une identité ne lui est associée</li>
 * </ul>
 */
public final class ClientDirectory implements IClientDirectory {

    /**
     * UUID du service (UUID de l'attache).
     */
    private static final UUID ATTACH_ID = new UUID(423968420354346958L, -9003181269013724178L);

    private final DirectoryActivator _activator;

    private final Client.Cache _clientCache;
    
    public ClientDirectory(final DirectoryActivator activator) {
        this._activator = activator;
        this._clientCache = new Client.Cache(this);
    }

    DataSource getDataSource() {
        return _activator.getDataSource();
    }

    Logger getLogger() {
        return _activator.getUserLogger();
    }

    public IClient getClient(int id) {
        return this._clientCache.get(id);
    }

    @Override
    public SortedSet<IClient> getClients() {
        return new TreeSet<>(this._clientCache.list(null));
    }

    @Override
    public SortedSet<IClient> getAccessibleClients(final IStaffUser staffUser) throws FetchException {
        final IStaffUser.Profile profile = Objects.requireNonNull(staffUser, "user").getProfile();
        if (profile == IStaffUser.Profile.SF
                || profile == IStaffUser.Profile.CT) {
            /**
             * Les profils SF et CT ont accès à tous les clients...
             */
            return this.getClients();
        } /**
         * ...et à l'opposé, les autres ne peuvent voir que les clients
         * auxquels ils ont accès : le client de référence, et les autres
         * rendus disponibles par l'administration dans staff_customer
         */
        else {
            final TIntSet customerIds = new TIntHashSet();
            final IClient client = staffUser.getClient();
            if (client != null) {
                customerIds.add(client.getId());
            }
            try (final Connection conn = this.getDataSource().getConnection();
                    final PreparedStatement stmt = DataAccess.prepareStatement(conn, "select ref_customer from staff_customer where ref_staff = ?")) {
                stmt.setInt(1, staffUser.getId());
                try (final ResultSet rset = stmt.executeQuery()) {
                    while (rset.next()) {
                        customerIds.add(rset.getInt(1));
                    }
                }
            } catch (SQLException | RuntimeException e) {
                throw new FetchException(e.getMessage(), e);
            }
            return new TreeSet<>(this._clientCache.list(it -> customerIds.contains(it.getId())));
        }
    }

    /**
     * Instant de la dernière mise à jour du cache relativement à cet annuaire
     *
     * @return Instant de la dernière mise à jour du cache des clients
     */
    @Override
    public long getLastModified() {
        return this._clientCache.getLastModified();
    }
}
