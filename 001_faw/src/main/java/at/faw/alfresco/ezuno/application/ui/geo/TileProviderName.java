/*
 * Enumerates three tile source constants: OSM, GOOGLE and BING.
 */
package at.faw.alfresco.ezuno.application.ui.geo;

public enum TileProviderName {
	OSM, GOOGLE, BING;
}
