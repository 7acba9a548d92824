/*
 * Navigation target built from path segments, e.g. ("expatDocs", "browse", "isAdmin") gives
 * "expatDocs/browse/isAdmin".
 */
package fr.alnetix.com.sofime.reloc.status;

import fr.alnetix.com.sofime.reloc.api.status.IStatusNavigation;

public class StatusNavigation implements IStatusNavigation {

    private final String _target;

    public StatusNavigation(final String... target) {

        _target = String.join("/", target);
    }

    public String getTarget() {

        return _target;
    }
}
