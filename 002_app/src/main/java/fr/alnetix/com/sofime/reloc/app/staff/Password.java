package fr.alnetix.com.sofime.reloc.app.staff;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Password
{
	/**
	 * Lowercase consonants only, with no vowels and no 'l'.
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
	 * The result is never shorter than 2 characters, because one letter and one digit are always
	 * added first.
	 */
	private static String
	createCompliantPassword(final int length)
	{
		final StringBuilder builder;
		builder = new StringBuilder(length);
		// Seeding one letter and one digit guarantees both kinds appear.
		builder.append(pick(COMPLIANT_LETTERS)).append(pick(COMPLIANT_NUMBERS));

		for (int i = builder.length(); i < length; ++i) {
			// The last two slots are digits. For length 12 that gives 9 letters and 3 digits, and
			// the shuffle then hides their positions.
			builder.append(pick(i >= length - 2 ? COMPLIANT_NUMBERS : COMPLIANT_LETTERS));
		}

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
