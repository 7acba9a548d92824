/*
 * Template function "userName" that turns the user passed as first argument into a display name,
 * or "#ERROR" when there is none.
 */
package fr.alnetix.com.sofime.reloc.web.functions;

import fr.alnetix.viewshell.api.auth.IUser;

import java.util.List;

/**
 * User name to display.
 */
public final class UserNameFunction extends AbstractUserFunction {

    // PUBLIC
    // =====================================================================================================================================================================================================================================================================================

    @Override
    public String getName (final String forTemplateSystemName) {
        return "userName";
    }

    @Override
    public Object execute (final List<?> arguments) {
        final IUser user = toUser(arguments);
        if (user != null) {
            final String name = user.getCommonName();
            // Falls back to the principal when the common name is null or empty, so a user whose
            // common name is "" still shows a value.
            return ((name != null && !name.isEmpty()) ? name : user.getPrincipal());
        }
        return "#ERROR";
    }

}
