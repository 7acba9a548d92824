/*
 * Storage indicator, meaning a file count and byte usage, tied to a client reference.
 */
package fr.alnetix.com.sofime.reloc.api.statistics;

import fr.alnetix.com.sofime.reloc.api.identity.IClientReference;

public interface IClientStorage extends IStorageIndicator, IClientReference {}
