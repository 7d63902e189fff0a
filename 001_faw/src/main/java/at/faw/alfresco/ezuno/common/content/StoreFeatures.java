/*
 * Reports optional Store abilities, here only whether it supports modification listeners.
 */
package at.faw.alfresco.ezuno.common.content;

public interface StoreFeatures {

	boolean isModificationListener();
}
