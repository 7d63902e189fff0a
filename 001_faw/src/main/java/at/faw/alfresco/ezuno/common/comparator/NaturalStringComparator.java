package at.faw.alfresco.ezuno.common.comparator;

import java.util.Comparator;

/**
 * Compares strings in natural order: runs of digits are compared by their numeric value, the other
 * parts alphabetically without regard to case, so "item2" sorts before "item10" and "1.9.2" before
 * "1.10.0". Null sorts before any string.
 */
public class NaturalStringComparator implements Comparator<String> {

	private static final NaturalStringComparator INSTANCE = new NaturalStringComparator();

	public static Comparator<String> getNaturalComparator() {
		return INSTANCE;
	}

	public static int compareNatural(String s1, String s2) {
		return INSTANCE.compare(s1, s2);
	}

	@Override
	public int compare(String s1, String s2) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		int i1 = 0;
		int i2 = 0;
		// Ties without regard to case (e.g. "a" and "A") are decided case-sensitively at the end,
		// leading zeros ("07" and "7") by the length of the digit run.
		int tie = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = endOfDigits(s1, i1);
				int e2 = endOfDigits(s2, i2);
				int z1 = skipZeros(s1, i1, e1);
				int z2 = skipZeros(s2, i2, e2);
				// Without leading zeros the longer run is the bigger number; equal lengths compare
				// digit by digit.
				int result = Integer.compare(e1 - z1, e2 - z2);
				if (result == 0) {
					result = s1.substring(z1, e1).compareTo(s2.substring(z2, e2));
				}
				if (result != 0) {
					return result;
				}
				if (tie == 0) {
					tie = Integer.compare(e1 - i1, e2 - i2);
				}
				i1 = e1;
				i2 = e2;
			} else {
				if (c1 != c2) {
					int result = Character.compare(Character.toLowerCase(Character.toUpperCase(c1)),
							Character.toLowerCase(Character.toUpperCase(c2)));
					if (result != 0) {
						return result;
					}
					if (tie == 0) {
						tie = Character.compare(c1, c2);
					}
				}
				i1++;
				i2++;
			}
		}
		int result = Integer.compare(s1.length() - i1, s2.length() - i2);
		return result != 0 ? result : tie;
	}

	private static int endOfDigits(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	private static int skipZeros(String s, int start, int end) {
		while (start < end - 1 && s.charAt(start) == '0') {
			start++;
		}
		return start;
	}
}
