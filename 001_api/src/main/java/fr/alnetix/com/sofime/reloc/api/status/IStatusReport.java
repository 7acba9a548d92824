package fr.alnetix.com.sofime.reloc.api.status;

import java.util.List;

/**
 * Getters take no ticket or locale; those are supplied to IStatus.getStatusReport.
 */
public interface IStatusReport {
    public String getTitle();

    public String getNavMessage();

    public String getCode();

    public List<IStatusMessage> getMessages();

    public IStatusNavigation getNavigation();

    /**
     * @return the phone number for this service if recorded or null
     */
    public String getContact();
}
