package at.faw.alfresco.ezuno.common.support;

/**
 * Encodes and decodes names as ISO 9075 (SQL/XML) does, so that any name can stand as a segment of
 * a PATH query: every character that is not allowed in an XML name (NCName) at its position, such as
 * a space, a colon or a leading digit, is written as {@code _xHHHH_} with its code in upper case
 * hexadecimal (8 digits beyond the basic plane), and an underscore that starts an {@code _x} sequence
 * is written as {@code _x005F_} so that decoding gives the original name back. For example
 * "My Documents" becomes "My_x0020_Documents" and "2019" becomes "_x0032_019".
 */
public class ISO9075
{
	private ISO9075()
	{

	}

	/**
	 * @param name the name, null or empty names are returned as they are
	 * @return the encoded name
	 */
	public static String encode(String name)
	{
		if(name == null || name.isEmpty())
		{
			return name;
		}
		StringBuilder sb = new StringBuilder(name.length() + 16);
		int i = 0;
		while(i < name.length())
		{
			int c = name.codePointAt(i);
			boolean valid = (i == 0) ? isNameStartChar(c) : isNameChar(c);
			if(!valid || (c == '_' && name.startsWith("_x", i)))
			{
				appendEncoded(sb, c);
			}
			else
			{
				sb.appendCodePoint(c);
			}
			i += Character.charCount(c);
		}
		return sb.toString();
	}

	/**
	 * Replaces every {@code _xHHHH_} (or {@code _xHHHHHHHH_}) by its character; any other text is
	 * kept.
	 *
	 * @param name the encoded name
	 * @return the decoded name
	 */
	public static String decode(String name)
	{
		if(name == null || name.indexOf("_x") < 0)
		{
			return name;
		}
		StringBuilder sb = new StringBuilder(name.length());
		int i = 0;
		while(i < name.length())
		{
			int length = name.startsWith("_x", i) ? encodedLength(name, i) : 0;
			if(length > 0)
			{
				sb.appendCodePoint(Integer.parseInt(name.substring(i + 2, i + length - 1), 16));
				i += length;
			}
			else
			{
				sb.append(name.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * @return the length of the escape sequence at the index (7 or 11) or 0 if there is none
	 */
	private static int encodedLength(String name, int index)
	{
		for(int digits : new int[] { 4, 8 })
		{
			int end = index + 2 + digits;
			if(end < name.length() && name.charAt(end) == '_' && isHex(name, index + 2, end)
					&& Long.parseLong(name.substring(index + 2, end), 16) <= Character.MAX_CODE_POINT)
			{
				return digits + 3;
			}
		}
		return 0;
	}

	private static boolean isHex(String s, int start, int end)
	{
		for(int i = start; i < end; i++)
		{
			if(Character.digit(s.charAt(i), 16) < 0)
			{
				return false;
			}
		}
		return true;
	}

	private static void appendEncoded(StringBuilder sb, int c)
	{
		String hex = Integer.toHexString(c).toUpperCase();
		int digits = c > 0xFFFF ? 8 : 4;
		sb.append("_x");
		for(int i = hex.length(); i < digits; i++)
		{
			sb.append('0');
		}
		sb.append(hex).append('_');
	}

	/**
	 * XML 1.0 NameStartChar without the colon (NCName).
	 */
	static boolean isNameStartChar(int c)
	{
		return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	/**
	 * XML 1.0 NameChar without the colon (NCName).
	 */
	static boolean isNameChar(int c)
	{
		return isNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}
}
