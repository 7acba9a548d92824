/*
 * Summary fields of one outbox mail as listed by the pending and sent fetches: send state,
 * missing-tag flag, sent date, automail type, customer and expatriate fields, sender, subject and
 * a manager id.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import java.time.LocalDate;

/**
 * Automail outbox item.
 * <br>
 */
public interface IOutboxEntry extends IUpdatable
{
    
    boolean isSendRequested();
    
    boolean isMissingTag();
    
    LocalDate getDateSent();
    
    int getAutomailTypeId();
    
    String getAutomailTypeName();
    
    int getExpatId();
    
    int getCustomerId();
    
    String getCustomerLabel();
    
    String getExpatCn();
    
    String getSender();
    
    String getSubject();
    
    String getExpatSn();
    
    String getExpatGn();
    
    int getstaffServiceManagerId();
    
} // interface
