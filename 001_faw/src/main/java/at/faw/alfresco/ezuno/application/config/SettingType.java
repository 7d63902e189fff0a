/*
 * Kinds of setting values, used to choose a setting's editing control.
 */
package at.faw.alfresco.ezuno.application.config;

public enum SettingType {

	BOOLEAN, INTEGER, DECIMAL,

	TEXT, TEXTAREA, CMISQL, XML, HTML, URL,

	DATE,

	DURATION,

	LOCALPATH,

	LOCALE, PASSWORD,

	ENUM,

	PATTERN;

}
