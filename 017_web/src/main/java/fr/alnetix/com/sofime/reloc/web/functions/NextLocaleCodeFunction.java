/*
 * Template function "nextLocaleCode" that gives the code of the locale the user passed as first
 * argument would switch to, following SetLocale's cycle.
 */
package fr.alnetix.com.sofime.reloc.web.functions;

import fr.alnetix.com.sofime.reloc.web.l20n.SetLocale;
import fr.alnetix.viewshell.api.auth.IUser;

import java.util.List;

/**
 * Next locale code by locale switching.
 */
public final class NextLocaleCodeFunction extends AbstractUserFunction {

    // PUBLIC
    // =====================================================================================================================================================================================================================================================================================

    @Override
    public String getName (final String forTemplateSystemName) {
        return "nextLocaleCode";
    }

    @Override
    public Object execute (final List<?> arguments) {
        final IUser user = toUser(arguments);
        if (user != null) {
            // Locale.toString gives e.g. "fr_FR" for a user on Locale.UK, which is the form
            // SetLocale's PUT route accepts.
            return SetLocale.nextLocale(user.getLocale()).toString();
        }
        // A missing or non-user first argument yields this marker text instead of an exception.
        return "#ERROR";
    }

}
