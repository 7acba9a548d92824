/*
 * Template function "nextLocaleName" that names the language of the user's next locale in
 * SetLocale's cycle, written in that language itself.
 */
package fr.alnetix.com.sofime.reloc.web.functions;

import fr.alnetix.com.sofime.reloc.web.l20n.SetLocale;
import fr.alnetix.viewshell.api.auth.IUser;

import java.util.List;
import java.util.Locale;

/**
 * Next locale name by locale switching.
 */
public final class NextLocaleNameFunction extends AbstractUserFunction {

    // PUBLIC
    // =====================================================================================================================================================================================================================================================================================

    @Override
    public String getName (final String forTemplateSystemName) {
        return "nextLocaleName";
    }

    @Override
    public Object execute (final List<?> arguments) {
        final IUser user = toUser(arguments);
        if (user != null) {
            final Locale locale = SetLocale.nextLocale(user.getLocale());
            // Using the target locale as display locale names it in its own language, e.g. a user
            // on Locale.UK gets "français" and a user on Locale.FRANCE gets "English".
            return locale.getDisplayLanguage(locale);
        }
        // Same marker as the other user functions when no user is passed.
        return "#ERROR";
    }

}
