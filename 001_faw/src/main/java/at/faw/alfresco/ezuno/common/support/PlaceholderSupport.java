/*
 * Replaces {name} placeholders in text with values from a map. Names may not contain '/', and
 * names missing from the map stay in the text unchanged.
 */
package at.faw.alfresco.ezuno.common.support;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceholderSupport
{
	private static final Pattern VAR_PATTERN = Pattern.compile("\\{([^/]+?)\\}");
	
	public static String expand(String text, 
			Map<String, Object> variables)
	{
		if (text == null) return null;
		if (variables == null || variables.isEmpty()) return text;
		
		Matcher matcher = VAR_PATTERN.matcher(text);
		
		StringBuffer sb = new StringBuffer();
		
		while (matcher.find())
		{
			String var = matcher.group(1);
			
			if (variables.containsKey(var))
			{
				// A null value becomes the text "null". quoteReplacement keeps $ and \ in values
				// literal.
				String value = getVariableValue(variables.get(var));
				
				matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
		}
		
		matcher.appendTail(sb);
		
		return sb.toString();
	}
	
	private static String getVariableValue(Object value)
	{
		return Objects.toString(value);
	}
}
