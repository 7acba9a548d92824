/*
 * Generates random passwords and computes their stored hash. createCompliantPassword builds a
 * 12-character mix of letters and digits from a SecureRandom and then shuffles it. encode hashes a
 * password with SHA-256, renders the digest as hex and passes that to BCrypt with a fresh salt.
 */
package fr.alnetix.com.sofime.reloc.app.staff;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mindrot.jbcrypt.BCrypt;

public final class Password
{
	/**
	 * Twenty lower-case letters, leaving out a, e, i, l, o and u.
	 */
	private static final String COMPLIANT_LETTERS = "bcdfghjkmnpqrstvwxyz";
	private static final String COMPLIANT_NUMBERS = "0123456789";

	private static final int DEFAULT_LENGTH = 12;

	private static final SecureRandom RANDOM = new SecureRandom();

	private
	Password()
	{
		super();
	}

	public static String
	createCompliantPassword()
	{
		return createCompliantPassword(DEFAULT_LENGTH);
	}

	/**
	 * The stored form that the expatriate directory verifies at sign-on: BCrypt over the SHA-256
	 * of the password in hex, each byte's high digit upper case and its low digit lower case.
	 */
	public static String
	encode(final String pass)
	{
		try {
			final StringBuilder hex = new StringBuilder(64);
			for (final byte b : MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8))) {
				// The & 0xf masks undo sign extension of negative bytes: 0xAB gives A then b, so
				// 32 digest bytes become 64 characters.
				hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16))).append(Character.forDigit(b & 0xf, 16));
			}
			// gensalt picks a new random salt on each call, so encoding one password twice gives
			// different strings; compare with BCrypt.checkpw rather than equals.
			return BCrypt.hashpw(hex.toString(), BCrypt.gensalt());
		} catch (final NoSuchAlgorithmException ex) {
			throw new IllegalStateException("Algorithm not supported: SHA-256", ex);
		}
	}

	private static String
	createCompliantPassword(final int length)
	{
		final StringBuilder builder;
		builder = new StringBuilder(length);
		builder.append(pick(COMPLIANT_LETTERS)).append(pick(COMPLIANT_NUMBERS));

		// For length 12 the loop fills positions 2 to 9 with letters and 10 to 11 with digits,
		// giving 9 letters and 3 digits in all.
		for (int i = builder.length(); i < length; ++i) {
			builder.append(pick(i >= length - 2 ? COMPLIANT_NUMBERS : COMPLIANT_LETTERS));
		}

		// Shuffling moves the guaranteed first letter and digit, and the trailing digits, off
		// their fixed positions.
		return shuffle(builder.toString());
	}

	private static char
	pick(final String pickSource)
	{
		final int at;
		at = RANDOM.nextInt(pickSource.length());
		return pickSource.charAt(at);
	}

	private static String
	shuffle(final String s)
	{
		final List<Character> chars;
		chars = new ArrayList<>(s.length());

		for (final char c : s.toCharArray()) {
			chars.add(Character.valueOf(c));
		}

		Collections.shuffle(chars, RANDOM);

		final StringBuilder builder;
		builder = new StringBuilder(s.length());

		for (final Character c : chars) {
			builder.append(c.charValue());
		}

		return builder.toString();
	}
}
