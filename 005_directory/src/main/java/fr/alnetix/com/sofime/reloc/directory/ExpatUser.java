package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Objects;

/**
 * An implementation of an expatriate contact.
 *
 */
public final class ExpatUser
extends AbstractUser<IExpatUser, IExpatDirectory> implements IExpatUser {

    private final LocalDate _begins;
    private final LocalDate _ends;
    private final LocalDate _arrivalDate;
    private final LocalDate _visitDate;
    private final boolean _validated;
    private final boolean _archived;

    /**
     * Constructor.
     *
     * @param userDirectory the user directory to attach this user to.
     * @param clientDirectory the client directory.
     * @param id the identifier of this user in the expat directory.
     * @param ctime The creation time.
     * @param mtime The modification time.
     * @param clientId the identifier of the customer of this expat.
     * @param uid the UID for the contact.
     *            if set, it is prefered over the mail address.
     * @param mail an electronic mail address.
     * @param surName the surname.
     * @param givenName the given name.
     * @param localeCode if not <code>null</code>, this is the preferred locale of the user.
     * @param begins mandatory: the deployement begin date.
     * @param ends if set and different from <code>null</code>,
     *             the end of the deployment or of the mandate.
     * @param arrivalDate The arrival, or starting date.
     * @param visitDate The visit date.
     * @param validated whether the expat relocaton has been validated.
     * @param archived whether the expat record has been archived.
     */
    private ExpatUser(
            final ExpatDirectory userDirectory,
            final ClientDirectory clientDirectory,
            final int id,
            final Timestamp ctime, final Timestamp mtime,
            final int clientId,
            final String uid, final String mail,
            final String surName, final String givenName,
            final String localeCode, final LocalDate begins, final LocalDate ends,
            final LocalDate arrivalDate, final LocalDate visitDate,
            final boolean validated, final boolean archived) {
        super(userDirectory, clientDirectory, id, ctime, mtime, clientId, uid, mail, surName, givenName, localeCode);
        // begins is required and must not fall after ends. compareTo < 1 means "at most 0", so
        // equal dates are allowed. This is checked only when assertions are enabled.
        assert begins != null && (ends == null || begins.compareTo(ends) < 1);
        _begins = begins;
        _ends = ends;
        _arrivalDate = arrivalDate;
        _visitDate = visitDate;
        _validated = validated;
        _archived = archived;
    }

    @Override
    public int compareTo(final IExpatUser o) {
        // Identical or equal instances short-circuit to 0 before any name comparison.
        if (this == o || this.equals(o)) {
            // optimize for equality
            return 0;
        } else {
            int x = DirectoryActivator.COMPARATOR.compare(
                    getCommonName(), o.getCommonName());
            // A tie on common name falls back to the principal; a null principal here throws
            // NullPointerException.
            if (x == 0) {
                x = Objects.requireNonNull(getPrincipal(), "principal")
                        .compareTo(o.getPrincipal());
            }
            return x;
        }
    }

    @Override
    public LocalDate getRelocationBegins() { return _begins; }
    @Override
    public LocalDate getRelocationEnds() { return _ends; }

    @Override
    public LocalDate getArrivalDate() { return _arrivalDate; }
    @Override
    public LocalDate getVisitDate() { return _visitDate; }

    @Override
    public boolean isActive() {
        // Unvalidated or archived records are inactive regardless of their dates.
        if (_validated == false || _archived == true)
            return false;

        // Dates compare in the user's zone with both bounds inclusive: a user whose end date is
        // today is still active, and one whose begin date is tomorrow is not.
        final LocalDate today = LocalDate.now(getZoneId());
        return
                (_begins == null || today.compareTo(_begins) >= 0) &&
                (_ends == null || today.compareTo(_ends) <= 0);
    }//isActive

    /**
     * Manages the cached expat contacts.
     *
     */
    public static final class Cache extends AbstractUpdatableCache<IExpatUser> {
        /** The expat directory. */
        private final ExpatDirectory _expatDirectory;
        /** The client directory. */
        private final ClientDirectory _clientDirectory;
        /** Constructor. */
        Cache(final ExpatDirectory expatDirectory,
                final ClientDirectory clientDirectory) {
            // Method references are passed, so the data source and logger are fetched from the
            // directory at each use.
            super(expatDirectory::getDataSource, expatDirectory::getLogger, "expat");
            _expatDirectory = expatDirectory;
            _clientDirectory = clientDirectory;
        }
        @Override
        protected String loadCacheSql() {
            // uid falls back to mail when null, and rows without mail never load. is_validated=1
            // yields NULL for a NULL column, and getBoolean maps NULL to false.
            return "select"
                    + "\nid, ctime, mtime, sn, gn, mail,"
                    + " coalesce(uid,mail) as uid,"
                    + " begins, ends, dt_arrival, dt_tour,"
                    + " ref_customer, locale,"
                    + " is_validated=1 as validated,"
                    + " is_archived=1 as archived"
                    + "\nfrom " + _tableName
                    + "\nwhere mail is not null";
        }
        @Override
        protected IExpatUser createRecord(final ResultSet row) throws SQLException {
            // Column names must match the aliases in loadCacheSql; dt_tour feeds the visit date.
            return new ExpatUser(_expatDirectory, _clientDirectory,
                    row.getInt("id"),
                    row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                    row.getInt("ref_customer"),
                    row.getString("uid"),
                    row.getString("mail"),
                    row.getString("sn"),
                    row.getString("gn"),
                    row.getString("locale"),
                    DataAccess.getLocalDate(row, "begins"),
                    DataAccess.getLocalDate(row, "ends"),
                    DataAccess.getLocalDate(row, "dt_arrival"),
                    DataAccess.getLocalDate(row, "dt_tour"),
                    row.getBoolean("validated"),
                    row.getBoolean("archived"));
        }
    }//class Cache

}//class ExpatUser
