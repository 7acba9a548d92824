/*
 * Pairs each check of card numbers, BIC and IBAN with a read method that returns a String and
 * declares IllegalArgumentException.
 */
package fr.alnetix.com.sofime.reloc.api.validation;

public interface IValidationService {
    boolean isValidCardNumber(String number);

    String readCardNumber(String number) throws IllegalArgumentException;

    boolean isValidBIC(String number);

    String readBIC(String number) throws IllegalArgumentException;

    boolean isValidIBAN(String number);

    String readIBAN(String number) throws IllegalArgumentException;
}
