package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Objects;

import org.slf4j.Logger;

public final class ExpatriateService implements IExpatriateService {

    @Override
    public void markWelcomeStageDone(final IExpatriate expatriate, final IWelcomeStage.Stage stageDone) throws ItemStoreException {
        Objects.requireNonNull(expatriate, "expatriate");
        Objects.requireNonNull(stageDone, "stage");
        try (final Connection conn = getDataSource().getConnection()) {
            // The existence check and the following write run in one transaction, committed only
            // after both succeed.
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                // An id of 0 means no stage row exists yet for this expatriate. Only existence
                // matters, hence limit 1.
                int id = 0;
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn,
                        "select id from expat_welcome_stage where ref_expat=? limit 1")) {
                    stmt.setInt(1, expatriate.getId());
                    try (final ResultSet rset = stmt.executeQuery()) {
                        if (rset.next()) {
                            id = rset.getInt("id");
                        }
                    }
                }
                // each stage has its own show_<stage> column
                boolean insert = false;
                int updateCount;
                if (id > 0) {
                    // The column name comes from the Stage constant's name(), so renaming a
                    // constant changes which show_ column is written. The "is distinct from 1"
                    // guard also matches a null column, and makes a repeated call update zero
                    // rows.
                    try (final PreparedStatement updateStmt = DataAccess.prepareStatement(conn,
                            "update expat_welcome_stage set show_" + stageDone.name() + " = 1"
                            + " where show_" + stageDone.name() + " is distinct from 1 and ref_expat = ?")) {
                        updateStmt.setInt(1, expatriate.getId());
                        updateCount = updateStmt.executeUpdate();
                        if (updateCount > 1) {
                            insert = true;
                        }
                    }
                } else {
                    // The new row sets only this stage's column; the other columns take their
                    // defaults.
                    try (final PreparedStatement insertStmt = DataAccess.prepareStatement(conn,
                            "insert into expat_welcome_stage (ref_expat, show_" + stageDone.name() + ")"
                            + " values (?, 1)")) {
                        insertStmt.setInt(1, expatriate.getId());
                        updateCount = insertStmt.executeUpdate();
                    }
                }
                getLogger().info("[{}/{}] {} stage done; {} {}.", expatriate.getId(), expatriate.getCommonName(),
                        stageDone.name(), insert ? "inserted" : "updated", updateCount);
                tx.commit();
            }
        } catch (final SQLException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    @Override
    public void resetWelcomeStages(final IExpatriate expatriate) throws ItemStoreException {
        try (final Connection conn = getDataSource().getConnection()) {
            // A single delete without a transaction removes every stage row for this expatriate,
            // so the next markWelcomeStageDone inserts a fresh row.
            try (final PreparedStatement stmt = conn.prepareStatement(
                    "delete\n"
                    + "from expat_welcome_stage\n"
                    + "where ref_expat = ?")) {
                stmt.setInt(1, expatriate.getId());
                final int deleted = stmt.executeUpdate();
                getLogger().warn("Deleted {} record(s) from expat_welcome_stage (ref_expat:={}).", deleted,
                        expatriate.getId());
            }
        } catch (final SQLException | RuntimeException ex) {
            // Runtime exceptions, such as from a null expatriate, are wrapped too.
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    @Override
    public int getExpatMailId(String mail) throws FetchException {
        // Null or blank input returns 0 without a query. Surrounding whitespace is trimmed before
        // the case-insensitive match.
        if (mail != null && !(mail = mail.trim()).isEmpty()) {
            try (final Connection conn = getDataSource().getConnection()) {
                try (final PreparedStatement stmt = conn.prepareStatement(
                        "select\n"
                        + "id from expat where lower(mail) = lower(?)\n"
                        + "limit 1")) {
                    stmt.setString(1, mail);
                    try (final ResultSet rset = stmt.executeQuery()) {
                        if (rset.next()) {
                            // With no ordering, if several addresses match ignoring case, any one
                            // of their ids may be returned.
                            return rset.getInt(1);
                        }
                    }
                }
            } catch (final SQLException | RuntimeException ex) {
                throw new FetchException(ex.getMessage(), ex);
            }
        }
        // 0 means no usable address was given or no expatriate has it.
        return 0;
    }

    @Override
    public String getExpatCommunication(final IExpatriate expat) throws FetchException {
        try (final Connection conn = getDataSource().getConnection()) {
            try (final PreparedStatement stmt = conn.prepareStatement(
                    "select\n"
                    + "clean_text(front_communication, null) from expat where id = ?")) {
                stmt.setInt(1, expat.getId());
                try (final ResultSet rset = stmt.executeQuery()) {
                    if (rset.next()) {
                        return rset.getString(1);
                    }
                }
            }
        } catch (final SQLException | RuntimeException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }
        // Null when no expatriate has this id.
        return null;
    }

    @Override
    public void updateArrivalDate(final IExpatUser user, final LocalDate arrivalDate) throws ItemStoreException {
        final Logger log = getLogger();
        try (final Connection conn = getDataSource().getConnection()) {
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                try (final PreparedStatement stmt = conn.prepareStatement(
                        "update expat\n"
                        + "set dt_arrival = ?\n"
                        + "where id = ? and dt_arrival is distinct from ?")) {
                    // p numbers the parameters 1 to 3: new date, id, then the comparison date.
                    int p = 0;
                    DataAccess.setDate(stmt, ++p, arrivalDate);
                    stmt.setInt(++p, user.getId());
                    DataAccess.setDate(stmt, ++p, arrivalDate);
                    final int updateCount = stmt.executeUpdate();
                    if (updateCount > 0) {
                        log.debug("expat({}): updated {}.", user.getId(), updateCount);
                    }
                }
                tx.commit();
            }
        } catch (final SQLException | RuntimeException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }
}
