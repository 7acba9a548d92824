/*
 * Exposes the navigation target string attached to a status entry.
 */
package fr.alnetix.com.sofime.reloc.api.status;

public interface IStatusNavigation {
    public String getTarget();
}
