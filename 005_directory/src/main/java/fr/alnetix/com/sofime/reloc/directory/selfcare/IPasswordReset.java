/*
 * Contract to start a mail-based password reset and validate its code; declares a 24-hour timeout.
 */
package fr.alnetix.com.sofime.reloc.directory.selfcare;

public interface IPasswordReset
{
    int RESET_TIMEOUT_HOURS = 24 ;
    
    boolean initiatePasswordReset(String mail) ;
    
    boolean validatePasswordReset(String mail, String code) ;
}
