/*
 * Static string helpers: Unicode normalization, plain text to HTML and back, URL encoding, Excel
 * column letters, {name} placeholder expansion and wildcard matching.
 */
package at.faw.alfresco.ezuno.common.support;

import java.text.Normalizer;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;

public class StringUtil
{
	private static final Pattern VAR_PATTERN = Pattern.compile("\\{([^/]+?)\\}");
	
	private StringUtil() {}

	public static String normalizeToNFC(String string)
	{
		return normalize(string, Normalizer.Form.NFC);
	}
	
	public static String normalize(String string, Normalizer.Form form)
	{
		if (string == null) return null;
		// A null form leaves the text as it is. The isNormalized check avoids building a new
		// string when nothing would change.
		if (form == null) return string;
		
		if (!Normalizer.isNormalized(string, form)) {
			return Normalizer.normalize(string, form);
		}
		
		return string;
	}
	
	public static boolean isNullOrEmpty(String string)
	{
		return (string == null) || (string.trim().length() == 0);
	}

	public static String wrapString(String string, int wrapLength, String newLineStr, boolean wrapLongWords)
	{
		StringBuffer sb = new StringBuffer();
		// Each character of newLineStr is a delimiter and empty tokens are skipped, so blank lines
		// vanish. Every wrapped line, including the last, ends with newLineStr.
		StringTokenizer tokenizer = new StringTokenizer(string, newLineStr, false);

		while (tokenizer.hasMoreTokens())
		{
			String line = tokenizer.nextToken();

			sb.append(WordUtils.wrap(line, wrapLength, newLineStr, wrapLongWords));
			sb.append(newLineStr);
		}
		return sb.toString();
	}

	public static String textToHtml(String string, int wrapLength)
	{
		if (string.startsWith("<html>")) return string;
		
		// Semicolons also become line breaks. Escaping comes before wrapping, so an entity such as
		// "&amp;" counts at its full length.
		string = string.replaceAll("(\r\n|\r|\n|\n\r|;)", "\n");
		string = StringEscapeUtils.escapeHtml4(string);
		string = wrapString(string, wrapLength, "\n", true);
		string = string.replaceAll("\n", "<br>");

		return "<html><body>" + string + "</body></html>";
	}

	public static String htmlToText(String html, String lineSeparator, int lineCount)
	{
		html = StringUtils.trimToEmpty(html);

		html = StringUtils.replace(html, "</p>", lineSeparator);
		html = StringUtils.replace(html, "<br>", lineSeparator);
		
		// With lineCount n > 0, the text is cut just before the nth separator, keeping the first n
		// lines. Tags are stripped only after that.
		if (lineCount > 0)
		{
			int index = StringUtils.ordinalIndexOf(html, lineSeparator, lineCount);
			// fewer lines than requested: keep the whole text
			if (index >= 0)
			{
				html = StringUtils.substring(html, 0, index);
			}
		}

		return html.replaceAll("\\<.*?>", "");
	}

	public static String encodeURLSafe(String value)
	{
		// Uses form encoding with UTF-8; any failure gives null instead of an exception.
		try
		{
			return new URLCodec().encode(value, "utf-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String decodeURLSafe(String value)
	{
		try
		{
			return new URLCodec().decode(value, "utf-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Letters act as base-26 digits with A as 1, so "AB" is 1*26 + 2 = 28. Uppercase letters are
	 * expected.
	 */
	public static int toExcelColumnNumber(String name) {
	    int number = 0;
	    for (int i = 0; i < name.length(); i++) {
	        number = number * 26 + (name.charAt(i) - ('A' - 1));
	    }
	    return number;
	}
	
	/**
	 * Reverses toExcelColumnNumber. Decrementing before each digit makes A stand for 0: 28 gives
	 * 'B' (27 % 26 is 1) and leaves 1; that gives 'A' and leaves 0; reversing yields "AB". Zero or
	 * a negative number gives an empty string.
	 */
	public static String toExcelColumnName(int number) {
	    StringBuilder sb = new StringBuilder();
	    while (number-- > 0) {
	        sb.append((char) ('A' + (number % 26)));
	        number /= 26;
	    }
	    return sb.reverse().toString();
	}

	public static String expand(String text, 
			Map<String, Object> variables)
	{
		return expand(text, VAR_PATTERN, variables);
	}
	
	/**
	 * Here, unlike PlaceholderSupport.expand, a null value becomes an empty string. Unknown names
	 * stay in the text, and group 1 of the pattern must hold the name.
	 */
	public static String expand(String text, 
			Pattern pattern,
			Map<String, Object> variables)
	{
		if (text == null) return null;
		if (variables == null || variables.isEmpty()) return text;
		
		Matcher matcher = pattern.matcher(text);
		
		StringBuffer sb = new StringBuffer();
		
		while (matcher.find())
		{
			String variable = matcher.group(1);
			
			if (variables.containsKey(variable))
			{
				String value = Objects.toString(variables.get(variable), "");
				
				matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
		}
		
		matcher.appendTail(sb);
		
		return sb.toString();
	}

	/**
	 * Matches the whole text in glob style: ? becomes .? (zero or one character) and * becomes
	 * .*?. The ? added for * comes after the ? pass, so it is not rewritten again. Other regex
	 * characters keep their regex meaning.
	 */
	public static boolean match(String text, String pattern)
	{
		return text.matches(pattern
			.replace("?",".?")
			.replace("*",".*?"));
	}

}
