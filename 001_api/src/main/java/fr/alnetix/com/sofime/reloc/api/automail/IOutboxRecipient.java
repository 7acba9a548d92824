/*
 * One mail recipient with address and position text, Comparable so a message can keep recipients
 * in a SortedSet.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

/**
 * Automail outbox recipient.
 * <br>
 */
public interface IOutboxRecipient extends Comparable<IOutboxRecipient>, IUpdatable
{
    String getAddress();
    
    String getPosition();
    
} // interface
