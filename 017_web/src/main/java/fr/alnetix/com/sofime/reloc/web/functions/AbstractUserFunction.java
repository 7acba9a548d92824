/*
 * Base for template functions whose first argument must be a user: subclasses call toUser to pull
 * the IUser out of the argument list and supply their own name and execute logic, while toString
 * labels the function as a small signature.
 */
package fr.alnetix.com.sofime.reloc.web.functions;

import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.themes.ITemplateFunction;

import java.util.List;

/**
 * An abstract function that requires an {@linkplain IUser user} as first argument.
 */
public abstract class AbstractUserFunction implements ITemplateFunction {

    // PUBLIC
    // =====================================================================================================================================================================================================================================================================================

    @Override
    public String toString () {
        // Passes null as the template system name, so with the subclasses here, which ignore that
        // argument, this gives e.g. "userName(IUser)".
        return String.format("%s(%s)", getName(null), IUser.class.getSimpleName());
    }

    // PROTECTED
    // =====================================================================================================================================================================================================================================================================================

    protected IUser toUser (final List<?> arguments) {
        // Returns null for a null or empty list or when the first element is not an IUser; later
        // elements are ignored, and callers turn null into their error marker.
        if (arguments != null && !arguments.isEmpty()) {
            final Object arg = arguments.get(0);
            if (arg instanceof IUser) {
                return (IUser)arg;
            }
        }
        return null;
    }

}
