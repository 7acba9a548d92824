package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.auth.TicketExpiryException;
import fr.alnetix.viewshell.api.auth.TicketTokenException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Représente une demande transitoire d'acces à une ressource qui peut être
 * recréée de maniere souple avec une nouvelle identification. Utilisé pour le
 * service de type {@link AbstractDirectory}
 */
public final class AuthToken implements ITicket {

    private static final Pattern TICKET_TOKEN_PATTERN
            = Pattern.compile("^([^:]++):(\\d+)$");

    private final AbstractDirectory _directory;
    private final String _principal;
    private long _expiryTime;
    private IUser _user;

    AuthToken(AbstractDirectory directory, String ticketToken) throws TicketTokenException {
        this._directory = directory;

        final long time = System.currentTimeMillis();

        final Matcher matcher = (ticketToken != null)
                ? TICKET_TOKEN_PATTERN.matcher(ticketToken)
                : null;
        if (matcher == null || !matcher.matches()) {
            throw new TicketTokenException("Invalid ticket token: " + ticketToken);
        }

        try {
            this._principal = matcher.group(1);
            this._expiryTime = Long.parseLong(matcher.group(2), 10);
        } catch (RuntimeException e) {
            throw new TicketTokenException("Invalid ticket token: " + ticketToken, e);
        }

        if (this._expiryTime < time) {
            throw new TicketTokenException(String.format("Obsolete ticket token (expired %tFT%<tT).", this._expiryTime));
        }

        /**
         * Augmente l'expiration à partir de cet instant...
         */
        this._expiryTime = time + this._directory.getTicketTtl();

        /**
         * Vérifie immédiatement que l'utilisateur est connu de l'annuaire
         */
        this.getAuthenticatedUser();
    }

    /**
     * Création d'un token local qui n'est pas lié à une requête externe
     *
     * @param directory Directory associé au token nouveau
     * @param principal Identifiant du 'Principal' qui représente
     * {@link ITicket#getAuthenticatedUser()}
     * @param expiryTime Sert à spécifier une date d'expiration du nouveau token
     * (à partir de cet instant, il ne sera plus associé à aucun authentifié...)
     */
    AuthToken(AbstractDirectory directory, String principal, long expiryTime) {
        this._directory = directory;
        this._principal = principal;
        this._expiryTime = expiryTime;
        this._user = null;
    }

    @Override
    public int hashCode() {
        return this._principal.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthToken)) {
            return false;
        }
        final AuthToken x = (AuthToken) obj;
        return this._expiryTime == x._expiryTime
                && this._principal.equals(x._principal);
    }

    @Override
    public String toString() {
        return (String.format("%s:%s:%tFT%<tT", ITicket.class.getSimpleName(), this._principal, this._expiryTime));
    }

    @Override
    public IUser getAuthenticatedUser() throws TicketExpiryException, TicketTokenException {
        if (System.currentTimeMillis() > this._expiryTime) {
            throw new TicketExpiryException(this);
        }
        IUser user = this._user;
        if (user == null) {
            /**
             * Recherche l'utilisateur dans l'annuaire, puis le conserve
             */
            this._user = user = this._directory.getUser(this._principal);
        }
        if (user == null) {
            /**
             * Utilisateur inconnu : échec d'identification
             */
            throw new TicketTokenException("Denied for " + this._principal);
        }
        return user;
    }

    public IAuthnService getAuthnService() {
        return this._directory;
    }

    @Override
    public String getTicketToken() {
        return this._principal + ':' + Long.toString(this._expiryTime);
    }

    /**
     * Instant d'expiration du jeton, repoussé à chaque reconstruction du jeton
     * à partir de sa forme textuelle.
     *
     * @return Instant sur lequel pèse la validité courante de la session
     * associée à ce jeton
     */
    @Override
    public long getTicketExpiryTime() {
        return this._expiryTime;
    }

    @Override
    public void invalidate() throws TicketTokenException {
        /**
         * Expire immédiatement ce jeton
         */
        this._expiryTime = 0;
    }
}
