/*
 * Immutable base for directory users, holding identity fields and a client id that is resolved
 * through ClientDirectory on each request. A client id of zero or below means the user has no
 * client. The principal is the uid and also serves as the string form.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientReference;
import fr.alnetix.viewshell.api.auth.IDirectoryService;
import fr.alnetix.viewshell.api.auth.IUser;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Objects;

/**
 * Base commune des utilisateurs de l'annuaire, rattachés éventuellement à un
 * client de {@link ClientDirectory}.
 *
 * @param <U> Interface du support de l'utilisateur
 * @param <D> Annuaire de l'utilisateur
 */
public abstract class AbstractUser<U extends IUser & IUpdatable & IClientReference, D extends IDirectoryService> extends AbstractUpdatableRecord<U> implements IUser, IUpdatable, IClientReference {

    /**
     * The directory that built this user, handed back by getDirectoryService as D.
     */
    final D _userDirectory;
    private final ClientDirectory _clientDirectory;
    private final int _clientId;
    private final String _uid;
    private final String _mail;
    private final String _surName;
    private final String _givenName;
    private final Locale _locale;

    /**
     * Returns the available Locale whose toString matches exactly; for example "fr_FR" matches,
     * while "fr-FR" matches nothing and throws IllegalArgumentException.
     */
    static Locale toCachedLocale(final String locale) {
        Objects.requireNonNull(locale, "locale");
        for (Locale it : Locale.getAvailableLocales()) {
            if (it.toString().equals(locale)) {
                return (it);
            }
        }
        throw new IllegalArgumentException("locale: " + locale);
    }

    AbstractUser(final D userDirectory, final ClientDirectory clientDirectory, final int id, final Timestamp ctime, final Timestamp mtime,
            final int clientId, final String uid, final String mail, final String surName, final String givenName, final String locale) {
        super(id, ctime, mtime);
        _userDirectory = userDirectory;
        this._clientDirectory = clientDirectory;
        this._clientId = clientId;
        this._uid = uid;
        this._mail = mail;
        this._surName = surName;
        this._givenName = givenName;
        // A null locale string stays null, while an unmatched one makes the constructor throw.
        this._locale = (locale != null) ? toCachedLocale(locale) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public D getDirectoryService() {
        return this._userDirectory;
    }

    @Override
    public Locale getLocale() {
        return _locale;
    }

    /**
     * Fuseau horaire de l'utilisateur, fixé à Paris
     */
    @Override
    public ZoneId getZoneId() {
        // Every user gets the same zone whatever its locale.
        return ZoneId.of("Europe/Paris");
    }

    @Override
    public final String getPrincipal() {
        return (this._uid);
    }

    public final String getSurName() {
        return _surName;
    }

    public final String getGivenName() {
        return _givenName;
    }

    public final String getMail() {
        return _mail;
    }

    @Override
    public final IClient getClient() {
        // Looked up in the client cache on every call, so a reloaded cache is reflected; an id of
        // 0 or less gives null.
        return (this._clientId > 0)
                ? this._clientDirectory.getClient(this._clientId)
                : null;
    }

    @Override
    public final boolean hasClientReference() {
        return (this._clientId > 0);
    }

    @Override
    public final String toString() {
        return this.getPrincipal();
    }
}
