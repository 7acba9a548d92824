package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Each method borrows its own connection from the activator's data source and closes it before
 * returning. No connection is held between calls.
 */
public final class ExpatriateService implements IExpatriateService {
    private static final Pattern ACCEPTABLE_MAIL = Pattern.compile("^[^@]+@[^@]+$");

    private final AppActivator _activator;

    @Override
    public boolean isAcceptableMail(final String mail) {
        // The null check must come first, because matcher(null) would throw instead of returning
        // false.
        return mail != null && !mail.isEmpty() && ACCEPTABLE_MAIL.matcher(mail).matches();
    }

    @Override
    public long getPlanningReport(final IUpdatableUser forUser, final IExpatriate expat) throws FetchException {
        final boolean filterByStaffProfile = forUser instanceof IStaffUser && IStaffUser.Profile.SF != ((IStaffUser) forUser).getProfile();

        // The inner select takes the highest document_type id labelled 'PlanningReport'. The outer
        // select then takes this expat's highest document id of that type.
        final StringBuilder sb = new StringBuilder(128).append("select max(id) as id from expat_document ").append("\nwhere ref_expat = ? and ref_type = (select max(id) from document_type where techlabel = 'PlanningReport')");

        try (final Connection conn = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sb, false)) {
                stmt.setInt(1, expat.getId());
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id");
                    }
                    return -1;
                }
            }
        } catch (final SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int getUncheckedVisitCount(final IExpatriate expat) throws FetchException {
        try (final Connection conn = this._activator.getDataSource().getConnection()) {
            // Counts upcoming visit places for the expat changed since the newest
            // expat_visit_checked row. If there is no such row, the fixed 2020 floor is the
            // cutoff. Places dated before the current UTC day are left out.
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "select\n"
                    + "count(*)\n"
                    + "from expat_visit_place xpvp\n"
                    + "join expat_visit xpv on xpvp.ref_expat_visit = xpv.id\n"
                    + "where xpv.ref_expat = ?\n"
                    + "and xpvp.mtime > (select coalesce(max(ck.ctime),'2020-01-01'::timestamp) from expat_visit_checked ck where ck.ref_expat = xpv.ref_expat)\n"
                    + "and xpvp.place_date >= (now() at time zone 'utc')::date")) {
                // A null expat throws a NullPointerException naming "expat". It is not an
                // SQLException, so it passes the catch unchanged.
                stmt.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                return 0;
            }
        } catch (final SQLException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }
    }

    @Override
    public int getUncheckedAppointmentCount(final IExpatriate expat) throws FetchException {
        try (final Connection conn = this._activator.getDataSource().getConnection()) {
            // Same cutoff rule as the visit-place count, but here it reads expat_visit rows
            // against the expat_appointment_checked log.
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "select\n"
                    + "count(*)\n"
                    + "from expat_visit xpv\n"
                    + "where xpv.ref_expat = ?\n"
                    + "and xpv.mtime > (select coalesce(max(ck.ctime),'2020-01-01'::timestamp) from expat_appointment_checked ck where ck.ref_expat = xpv.ref_expat)\n"
                    + "and xpv.visit_date >= (now() at time zone 'utc')::date")) {
                stmt.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                return 0;
            }
        } catch (final SQLException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }
    }

    @Override
    public void visitsChecked(final IExpatriate expat) throws ItemStoreException {
        try (final Connection connection = this._activator.getDataSource().getConnection()) {
            // Each call inserts a new row rather than updating one. The count queries use only the
            // newest ctime per expat, so older rows no longer move the cutoff.
            try (final PreparedStatement ps = connection.prepareStatement("insert into expat_visit_checked (ref_expat) values (?)")) {
                ps.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                ps.executeUpdate();
            }
        } catch (final SQLException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    @Override
    public void appointmentsChecked(final IExpatriate expat) throws ItemStoreException {
        try (final Connection connection = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement ps = connection.prepareStatement("insert into expat_appointment_checked (ref_expat) values (?)")) {
                ps.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                ps.executeUpdate();
            }
        } catch (final SQLException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    @Override
    public IWelcomeStage getWelcomeStage(final IExpatriate expatriate) throws ItemFetchException {
        try (final Connection connection = getDataSource().getConnection()) {
            // Each "show_x=1" turns an integer flag column into a boolean, so any value other than
            // 1 reads as false.
            try (final PreparedStatement ps = connection.prepareStatement("select\n"
                    + "id, ctime, mtime, show_welcome=1 as welcome, show_profile=1 as profile, show_survey=1 as survey, show_document=1 as document, show_appointment=1 as appointment, show_thankyou=1 as thankyou\n"
                    + "from expat_welcome_stage\n"
                    + "where ref_expat = ?")) {
                ps.setInt(1, expatriate.getId());
                try (final ResultSet rset = ps.executeQuery()) {
                    if (rset.next()) {
                        return new WelcomeStage(rset.getInt("id"), rset.getTimestamp("ctime"), rset.getTimestamp("mtime"), rset.getBoolean("welcome"), rset.getBoolean("profile"),
                                rset.getBoolean("survey"), rset.getBoolean("document"), rset.getBoolean("appointment"), rset.getBoolean("thankyou"));
                    } else {
                        // An expat with no stage row gets null, not an exception.
                        return null;
                    }
                }
            }
        } catch (SQLException | RuntimeException ex) {
            // RuntimeException is caught as well, so a null expatriate also surfaces as
            // ItemFetchException.
            throw new ItemFetchException(null, ex.getMessage(), ex);
        }
    }

}
