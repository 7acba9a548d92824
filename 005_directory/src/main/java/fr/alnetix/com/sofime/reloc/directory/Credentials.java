/*
 * Hashes and checks passwords with bcrypt after a SHA-256 pre-hash, and generates random
 * passwords. encode and verify both pass the password through prehash, which digests its UTF-8
 * bytes and turns them into hex text, so a stored hash only matches when the same pre-hash is
 * applied on both sides. Password generation draws characters from two fixed alphabets and then
 * shuffles them, all with one shared SecureRandom.
 */
package fr.alnetix.com.sofime.reloc.directory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mindrot.jbcrypt.BCrypt;

public final class Credentials {

    // Lower-case consonants except the easily confused l, and the ten digits
    private static final String COMPLIANT_LETTERS = "bcdfghjkmnpqrstvwxyz"; //$NON-NLS-1$
    private static final String COMPLIANT_NUMBERS = "0123456789"; //$NON-NLS-1$
    private static final int DEFAULT_LENGTH = 12;

    /**
     * verify refuses any stored value that lacks this prefix before bcrypt is ever called.
     */
    public static final String BC_PREFIX = "$2a$";
    public static final String BC_PREHASH_ALGO = "SHA-256";

    private static final SecureRandom RANDOM = new SecureRandom();

    private Credentials() {
        // Only static methods
    }

    public static boolean isEncoded(String text) {
        return text != null && text.startsWith(BC_PREFIX);
    }

    public static String encode(String pass) {
        if (pass == null) {
            throw new NullPointerException("pass"); //$NON-NLS-1$
        }
        return BCrypt.hashpw(prehash(pass), BCrypt.gensalt());
    }

    /**
     * Check that an unencrypted password matches one that has previously been hashed.
     *
     * @param provided The plain-text password.
     * @param stored An encoded password.
     * @return true if the password matches the encoded one.
     */
    public static boolean verify(char[] provided, String stored) {
        // Rejecting here means a value that is not a bcrypt hash is never handed to
        // BCrypt.checkpw, and an empty password never matches.
        if (provided == null || provided.length == 0 || !isEncoded(stored)) {
            return false;
        }
        return BCrypt.checkpw(prehash(new String(provided)), stored);
    }

    private static String prehash(String pass) {
        if (pass == null) {
            throw new NullPointerException("pass"); //$NON-NLS-1$
        }
        try {
            final MessageDigest algorithm = MessageDigest.getInstance(BC_PREHASH_ALGO);
            // The 32-byte SHA-256 digest becomes 64 hex characters, which stays under bcrypt's
            // 72-byte input limit, so no part of a long password is cut off.
            final byte[] digest = algorithm.digest(pass.getBytes(StandardCharsets.UTF_8));
            return toHexString(digest);
        } catch (final NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Algorithm not supported: " + BC_PREHASH_ALGO, ex);
        }
    }

    private static String toHexString(byte[] data) {
        final StringBuilder buf = new StringBuilder(256);
        int c;
        for (final byte b : data) {
            // Masking with 0xff turns a negative byte such as -1 into 255 before it is split into
            // two nibbles, high nibble first.
            final int bi = b & 0xff;
            c = '0' + bi / 16 % 16;
            if (c > '9') {
                c = 'A' + (c - '0' - 10);
            }
            buf.append((char) c);
            c = '0' + bi % 16;
            if (c > '9') {
                c = 'a' + (c - '0' - 10);
            }
            buf.append((char) c);
        }
        return buf.toString();
    }

    /**
     * Create a new password
     *
     * @return The password created
     */
    public static String createCompliantPassword() {
        return createCompliantPassword(DEFAULT_LENGTH);
    }

    private static String createCompliantPassword(int length) {
        final StringBuilder builder = new StringBuilder(length);
        // Seeding one letter and one digit guarantees at least one of each. With the default
        // length 12, the loop adds letters for indexes 2 to 9 and digits for 10 and 11, giving 9
        // letters and 3 digits before the shuffle.
        builder.append(pick(COMPLIANT_LETTERS)).append(pick(COMPLIANT_NUMBERS));
        for (int i = builder.length(); i < length; ++i) {
            builder.append(pick(i >= (length - 2) ? COMPLIANT_NUMBERS : COMPLIANT_LETTERS));
        }
        return shuffle(builder.toString());
    }

    private static char pick(String pickSource) {
        final int at = RANDOM.nextInt(pickSource.length());
        return pickSource.charAt(at);
    }

    private static String shuffle(String s) {
        final List<Character> chars = new ArrayList<>(s.length());
        for (final char c : s.toCharArray()) {
            chars.add(c);
        }
        // Shuffling with the same SecureRandom moves the digits, which were appended at the end,
        // to random positions.
        Collections.shuffle(chars, RANDOM);
        final StringBuilder builder = new StringBuilder(s.length());
        for (final Character c : chars) {
            builder.append(c.charValue());
        }
        return builder.toString();
    }
}
