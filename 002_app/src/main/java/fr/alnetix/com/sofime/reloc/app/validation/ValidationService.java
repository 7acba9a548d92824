/*
 * Checks and normalizes payment card numbers, BICs and IBANs. Each read method trims its input,
 * returns null for null or blank input, returns the normalized form when the input is valid and
 * throws IllegalArgumentException otherwise. isValidBIC and isValidIBAN call the matching read
 * method and turn its exceptions into false. isValidCardNumber computes the Luhn checksum, and
 * readCardNumber calls it only after reducing the input to digits.
 */
package fr.alnetix.com.sofime.reloc.app.validation;

import fr.alnetix.com.sofime.reloc.api.validation.IValidationService;

import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ValidationService
        implements IValidationService
{
    /**
     * Four letters, two letters, two letters or digits, then an optional three letters or digits,
     * so 8 or 11 characters in all.
     */
    private static final Pattern BIC_PATTERN = Pattern.compile(
            "^([A-Z]{4})([A-Z]{2})([0-9A-Z]{2})([0-9A-Z]{3})?$");

    /**
     * An IBAN is valid when its rearranged numeric form leaves a remainder of 1 modulo 97.
     */
    private static final BigInteger IBAN_CHECK_MODULUS = new BigInteger("97");
    private static final BigInteger IBAN_CHECK_RESULT = new BigInteger("1");

    /**
     * Two country letters, two check digits, then 10 to 34 letters or digits.
     */
    private static final Pattern IBAN_PATTERN = Pattern.compile(
            "^[A-Z]{2}[0-9]{2}[A-Z0-9]{10,34}$");

    @Override
    public boolean isValidCardNumber (String cardNumber)
    {
        // Luhn sum from the rightmost digit, doubling every second digit and subtracting 9 from
        // results above 9, which (n % 10) + 1 does for 10 to 18. For 79927398713 the sum is 70, so
        // it passes. The input must hold only digits, since any other character makes parseInt
        // throw.
        int sum = 0;
        boolean alternate = false;
        for(int i = cardNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(cardNumber.substring(i, i + 1));
            if(alternate) {
                n *= 2;
                if(n > 9) {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0);
    }

    @Override
    public String readCardNumber (String cardNumber)
            throws IllegalArgumentException
    {
        if(cardNumber != null) {
            cardNumber = cardNumber.trim();
            if(cardNumber.isEmpty())
                cardNumber = null;
            else {
                final StringBuilder normalizer = new StringBuilder(cardNumber.length());
                for(int i = 0, len = cardNumber.length(); i < len; i++) {
                    final char c = cardNumber.charAt(i);
                    if(Character.isWhitespace(c) || '-' == c)
                        continue;
                    if(c < '0' || c > '9')
                        throw new IllegalArgumentException(
                                "Invalid card number: " + cardNumber);
                    normalizer.append(c);
                }
                // Characters are only ever dropped, so a length difference is enough to tell
                // whether any separator was removed.
                if(cardNumber.length() != normalizer.length())
                    cardNumber = normalizer.toString();
                if(!isValidCardNumber(cardNumber))
                    throw new IllegalArgumentException("Invalid card number: " + cardNumber);
            }
        }
        return cardNumber;
    }

    @Override
    public boolean isValidBIC (String bic)
    {
        // readBIC would return null for blank input, so blank input is reported as invalid here;
        // the catch turns its IllegalArgumentException into false.
        if(bic == null || (bic = bic.trim()).isEmpty())
            return false;
        try {
            return readBIC(bic) != null;
        }
        catch(RuntimeException e) {
            return false;
        }
    }

    @Override
    public String readBIC (String bic)
            throws IllegalArgumentException
    {
        if(bic != null) {
            bic = bic.trim();
            if(bic.isEmpty())
                bic = null;
            else {
                // Root-locale upper-casing lets lowercase input match without locale-specific case
                // rules.
                bic = bic.toUpperCase(Locale.ROOT);
                if(!BIC_PATTERN.matcher(bic).matches()) {
                    throw new IllegalArgumentException("Invalid BIC: " + bic);
                }
            }
        }
        return bic;
    }

    @Override
    public boolean isValidIBAN (String iban)
    {
        if(iban == null || (iban = iban.trim()).isEmpty())
            return false;
        try {
            return readIBAN(iban) != null;
        }
        catch(RuntimeException e) {
            return false;
        }
    }

    @Override
    public String readIBAN (String iban)
            throws IllegalArgumentException
    {
        if(iban != null && !(iban = iban.trim()).isEmpty()) {
            // Whitespace anywhere is dropped, lowercase letters are upper-cased and any other
            // character is rejected.
            final StringBuilder normalizer = new StringBuilder(34);
            for(int i = 0, len = iban.length(); i < len; i++) {
                final char c = iban.charAt(i);
                if(Character.isWhitespace(c))
                    continue;
                if((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))
                    normalizer.append(c);
                else if(c >= 'a' && c <= 'z')
                    normalizer.append(Character.toUpperCase(c));
                else
                    throw new IllegalArgumentException("Invalid IBAN: " + iban);
            }
            final String normalized = normalizer.toString();
            if(!IBAN_PATTERN.matcher(normalized).matches()) {
                throw new IllegalArgumentException("Invalid IBAN: " + iban);
            }
            // Moves the country code and check digits to the end; each letter then becomes two
            // digits from A=10 to Z=35, so a trailing GB82 becomes 161182.
            final String verifiableString = normalized.substring(4) + normalized.substring(0, 4);
            final StringBuilder digitBuilder = new StringBuilder(2 * 24); // 48
            for(int i = 0, len = verifiableString.length(); i < len; i++) {
                final char c = verifiableString.charAt(i);
                if(Character.isDigit(c))
                    digitBuilder.append(c);
                else
                    digitBuilder.append(c - 'A' + 10);
            }
            // BigInteger is needed because the digit string can far exceed the range of a long.
            final BigInteger verifiableNumber = new BigInteger(digitBuilder.toString(), 10);
            final BigInteger checkResult = verifiableNumber.mod(IBAN_CHECK_MODULUS);
            if(IBAN_CHECK_RESULT.equals(checkResult)) {
                // The normalized form is returned, without spaces and in upper case, not the
                // caller's text.
                return normalized;
            }
            throw new IllegalArgumentException("Invalid IBAN: " + iban);
        }
        return null;
    }
}
