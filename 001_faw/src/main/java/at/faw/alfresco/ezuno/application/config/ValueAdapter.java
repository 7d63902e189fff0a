/*
 * Converts a setting value between stored and displayed form for a profile.
 */
package at.faw.alfresco.ezuno.application.config;

public interface ValueAdapter {

	public String internalize(String profile, String value);

	public String externalize(String profile, String value);

}
