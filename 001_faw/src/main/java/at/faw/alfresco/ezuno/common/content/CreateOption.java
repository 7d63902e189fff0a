/*
 * Marker type for the options that store copy and move calls accept.
 */
package at.faw.alfresco.ezuno.common.content;

public interface CreateOption {

}
