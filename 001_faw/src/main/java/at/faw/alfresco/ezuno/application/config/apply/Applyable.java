/*
 * Single-method contract for putting one Setting into effect when apply is called.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;

public interface Applyable {

	void apply(Setting setting);
}
