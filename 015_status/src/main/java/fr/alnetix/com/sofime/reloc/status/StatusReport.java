/*
 * Immutable bundle of what AbstractStatus.getStatusReport gathers for one service and one expat:
 * localized title and navigation text, service code, message list, contact mail and navigation
 * target.
 */
package fr.alnetix.com.sofime.reloc.status;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.api.status.IStatusNavigation;
import fr.alnetix.com.sofime.reloc.api.status.IStatusReport;

import java.util.List;

public class StatusReport implements IStatusReport {

    private final String _title;

    private final String _code;

    private final List<IStatusMessage> _status;

    private final String _contact;

    private final IStatusNavigation _navigation;

    private final String _navMessage;

    public StatusReport(final String title, final String navMessage, final String code, final List<IStatusMessage> status,
            final String contact, final IStatusNavigation navigation) {

        _title = title;
        _navMessage = navMessage;
        _code = code;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getMessages.
        _status = status;
        _contact = contact;
        // Navigation may be null; Discovery, for example, passes no target.
        _navigation = navigation;
    }

    /**
     * @return the title
     */
    public String getTitle() {

        return _title;
    }

    public String getNavMessage() {

        return _navMessage;
    }

    public String getCode() {

        return _code;
    }

    /**
     * @return the status
     */
    public List<IStatusMessage> getMessages() {

        return _status;
    }

    /**
     * @return the navigation
     */
    public IStatusNavigation getNavigation() {

        return _navigation;
    }

    /**
     * @return the contact
     */
    public String getContact() {

        return _contact;
    }
}
