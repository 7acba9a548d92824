package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ILocomotionType;
import fr.alnetix.com.sofime.reloc.app.staff.Password;
import fr.alnetix.viewshell.api.auth.AuthzException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class ExpatriateService implements IExpatriateService {

    @Override
    public int duplicateRelocation(final IStaffUser user, final int id) throws AuthzException {

        final Logger log = this.getLogger();
        String sn = null, cn = null, gn = null, mail = null;
        int newId = 0;
        LocalDate dtArrival = null;

        if (user.getProfile() == IStaffUser.Profile.SF) {

            try (final Connection conn = this.getDataSource().getConnection()) {

                // open transaction
                try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

                    // SELECT
                    final StringBuilder selectExpat = new StringBuilder()
                            .append("select ")
                            .append("\n sn, gn, cn, mail, uid, pro_email_adress, begins")
                            .append("\n from expat where id = ?");

                    try (final PreparedStatement stmtSelectExpat = DataAccess.prepareStatement(conn, selectExpat)) {

                        int index = 0;
                        stmtSelectExpat.setInt(++index, id);

                        try (final ResultSet rset = stmtSelectExpat.executeQuery()) {

                            if (rset.next()) {
                                sn = rset.getString("sn");
                                gn = rset.getString("gn");
                                cn = rset.getString("cn");
                                mail = rset.getString("mail");
                                dtArrival = DataAccess.getLocalDate(rset, "begins");

                                if (mail == null || dtArrival == null) {
                                    throw new RuntimeException("mail et date d'arrivée obligatoires");
                                }
                            }
                        }

                    } catch (SQLException exception) {
                        throw new RuntimeException(exception);
                    }

                    //MODIF ANCIEN EXPAT
                    //chaine d'append à l'email pr la relo
                    String oldRelocationMark = "_" + dtArrival.getYear();

                    //traitement mois 01 au lieu de 1 etc
                    String mois = dtArrival.getMonth().getValue() < 10
                            ? "0" + dtArrival.getMonth().getValue()
                            : dtArrival.getMonth().getValue() + "";
                    oldRelocationMark += mois;

                    //composition de 'appendage' ds l'email
                    String markMail = "@";
                    int indexMarkMail = mail.indexOf(markMail);
                    String oldMail = mail.substring(0, indexMarkMail) + oldRelocationMark + mail.substring(indexMarkMail);

                    //UPDATE sn, cn, mail, uid, pro_email_adress of the existing expat
                    final StringBuilder updateExpat = new StringBuilder()
                            .append("update expat")
                            .append("\n set sn = ?, cn = ?, mail = ?, uid = ?, pro_email_adress = ? ")
                            .append("\n where id = ? ");

                    try (final PreparedStatement stmtUpdateExpat = DataAccess.prepareStatement(conn, updateExpat)) {

                        int index = 0;
                        stmtUpdateExpat.setString(++index, sn + oldRelocationMark);
                        stmtUpdateExpat.setString(++index, cn + oldRelocationMark);
                        stmtUpdateExpat.setString(++index, oldMail);
                        stmtUpdateExpat.setString(++index, oldMail);
                        stmtUpdateExpat.setString(++index, oldMail);
                        stmtUpdateExpat.setInt(++index, id);
                        stmtUpdateExpat.executeUpdate();

                    }

                    // insert new expat
                    final StringBuilder insertExpat = new StringBuilder()
                            .append("insert into expat ")
                            .append("\n (sn, gn, cn, mail, uid, pro_email_adress, ref_customer, ref_assignee, credentials, credentials_notified, begins, birth_date, birth_place, address_start, address_temp, remarks, job_address, ")
                            .append("\n locale, ref_gender, perso_email_adress, ref_expat_status, tel_main, tel_secondary, sin_id, iban, resident_id, ref_tel_zone, ref_alt_tel_zone, ref_country_birth, job_postcode, ")
                            .append("\n job_city, ref_relo_cause, foreign_number, spouse_foreign_number, immig_tel_expat, immig_tel_spouse, immig_id_expat, immig_id_spouse, immig_pwd_expat, immig_pwd_spouse, ameli_auth) ")
                            .append("\n (select ?, ?, ?, ?, ?, ?, ref_customer, ref_assignee, credentials, credentials_notified, now(), birth_date, birth_place, ")
                            .append("\n address_start, address_final, remarks, job_address, locale, ref_gender, perso_email_adress, ")
                            .append("\n (select max(id) from expat_status where is_starting_status=1), tel_main, tel_secondary, sin_id, iban, resident_id, ref_tel_zone, ref_alt_tel_zone, ref_country_birth, ")
                            .append("\n job_postcode, job_city, ref_relo_cause, foreign_number, spouse_foreign_number, immig_tel_expat, immig_tel_spouse, immig_id_expat, immig_id_spouse, immig_pwd_expat, immig_pwd_spouse, ameli_auth ")
                            .append("\n from application.expat where id= ?) ");

                    try (final PreparedStatement stmtInsertExpat = conn.prepareStatement(insertExpat.toString(), PreparedStatement.RETURN_GENERATED_KEYS)) {

                        // execute SQL statement
                        int index = 0;
                        stmtInsertExpat.setString(++index, sn);
                        stmtInsertExpat.setString(++index, gn);
                        stmtInsertExpat.setString(++index, cn);
                        stmtInsertExpat.setString(++index, mail);
                        stmtInsertExpat.setString(++index, mail);
                        stmtInsertExpat.setString(++index, mail);
                        stmtInsertExpat.setInt(++index, id);
                        stmtInsertExpat.executeUpdate();

                        final ResultSet rset = stmtInsertExpat.getGeneratedKeys();
                        if (rset.next()) {
                            newId = rset.getInt("id");
                        }


                    }


                    // insert copies of the expat documents that hold file data
                    final StringBuilder insertExpatDocument = new StringBuilder()
                            .append("insert into expat_document (ref_expat, ref_type, file_data, file_hash, file_size, file_type, file_name, remarks, required) ")
                            .append("\n (select ?, ref_type, file_data, file_hash, file_size, file_type, file_name, remarks, required from expat_document where ref_expat= ? and file_data is not null) ");

                    try (final PreparedStatement stmtInsertExpatDocument = DataAccess.prepareStatement(conn, insertExpatDocument)) {

                        int index = 0;
                        stmtInsertExpatDocument.setInt(++index, newId);
                        stmtInsertExpatDocument.setInt(++index, id);
                        stmtInsertExpatDocument.executeUpdate();
                    }


                    // insert all new expat_family with copy data
                    final StringBuilder insertExpatFamily = new StringBuilder()
                            .append("insert into expat_family (ref_expat, ref_expat_family_relation, sn, gn, birth_date, work_in_france, remarks)")
                            .append("\n (select ?, ref_expat_family_relation, sn, gn, birth_date, work_in_france, remarks from expat_family where ref_expat= ?)");

                    try (final PreparedStatement stmtInsertExpatFamily = DataAccess.prepareStatement(conn, insertExpatFamily)) {


                        int index = 0;
                        stmtInsertExpatFamily.setInt(++index, newId);
                        stmtInsertExpatFamily.setInt(++index, id);
                        stmtInsertExpatFamily.executeUpdate();

                    }


                    //ADD SERVICE AUTO to new expat_service

                    final StringBuilder insertExpatService = new StringBuilder()
                            .append("insert into expat_service (ref_expat, ref_service) ")
                            .append("\n values (?,(select max(id) from service where auto_add_at_start = 1))");
                    try (final PreparedStatement stmtInsertExpatService = DataAccess.prepareStatement(conn, insertExpatService)) {
                        int index = 0;
                        stmtInsertExpatService.setInt(++index, newId);
                        stmtInsertExpatService.executeUpdate();
                    }

                    tx.commit();
                }


            } catch (SQLException sqle) {
                throw new RuntimeException(sqle);
            }


        } else {
            throw new IllegalStateException("Operation only allowed to Sofime users");
        }


        return newId;
    }

    @Override
    public void addServiceToExpat(final IStaffUser user, final int expatId, final int serviceId) {

        final Logger log = this.getLogger();

        try (final Connection conn = this.getDataSource().getConnection()) {

            // open transaction
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

                // SQL query for insert
                StringBuilder sql = new StringBuilder(256)
                        .append("insert into expat_service")
                        .append("\n(ref_service, ref_expat) values (?,?)");

                // execute request
                try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

                    // apply new values
                    int index = 0;
                    stmt.setInt(++index, serviceId);
                    stmt.setInt(++index, expatId);

                    // execute SQL statement
                    int updateCount = stmt.executeUpdate();

                    // log
                    log.debug("expat({}): updated {}.", user.getId(), updateCount);
                }

                // commit
                tx.commit();
            }

        } catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }

    @Override
    public List<ILocomotionType> getLocomotionTypeList() {

        List<ILocomotionType> locomotionsType = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql
                .append("\n select id,label from transportation");

        try (final Connection conn = this.getDataSource().getConnection()) {

            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

                try (final ResultSet row = stmt.executeQuery()) {
                    while (row.next()) {
                        locomotionsType.add(new locomotionType(row.getInt("id"), row.getString("label")));
                    }

                }

            }

        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }

        // result
        return locomotionsType;
    }


    @Override
    public String changePassword(final IStaffUser user, final int id) {

        // trace
        final Logger log = this.getLogger();

        String pw = null;
        int changed = 0;

        if (user.getProfile() == IStaffUser.Profile.SF) {

            try (final Connection conn = this.getDataSource().getConnection()) {

                // SELECT
                String uid = null;
                try (final PreparedStatement uidStmt = conn.prepareStatement("select uid from expat where id = ? limit 1")) {

                    uidStmt.setInt(1, id);

                    try (final ResultSet rset = uidStmt.executeQuery()) {
                        if (rset.next()) {
                            uid = rset.getString(1);
                        }

                    }
                }

                // VERIF and UPDATE
                if (uid != null && uid.isEmpty() == false) {

                    pw = Password.createCompliantPassword();

                    // UPDATE
                    try (final PreparedStatement updateStmt = conn.prepareStatement("update expat set credentials = ?, credentials_notified = ? where id = ?")) {
                        updateStmt.setString(1, pw);
                        updateStmt.setInt(2, 1);
                        updateStmt.setInt(3, id);
                        changed = updateStmt.executeUpdate();

                        //trace
                        log.info(String.format(Locale.ROOT, "%s(%d): (%s) changed credentials; %d record(s) updated.", "expat", id, uid, changed));
                    }


                }

            } catch (SQLException | AssertionError | RuntimeException ex) {
                log.error("Failed to change expat password: " + id, ex);
                pw = "Failed to change expat password: " + id;
            }
        } else {
            throw new IllegalStateException("Operation only allowed to Sofime users");
        }

        // result
        return pw;
    }

    @Override
    public void requestGDPRClean(final IStaffUser user, final int id) {

        final Logger log = this.getLogger();

        if (user.getProfile() == IStaffUser.Profile.SF) {

            try (final Connection conn = this.getDataSource().getConnection()) {

                // open transaction
                try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

                    // SQL query for update
                    String sql = "update expat set gdpr_do_clear = 1, gdpr_dt_clear_request = NOW() where id = ?";

                    // execute request
                    try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

                        // apply new values
                        int index = 0;
                        stmt.setInt(++index, id);

                        // execute SQL statement
                        int updateCount = stmt.executeUpdate();

                        // log
                        log.debug("expat({}): updated {}.", user.getId(), updateCount);
                    }

                    // make the changes effective on the repository
                    tx.commit();
                }

            } catch (SQLException sqle) {
                throw new RuntimeException(sqle);
            }
        } else {
            throw new IllegalStateException("Operation only allowed to Sofime users");
        }
    }
}
