/*
 * Fans one setting out to an injected list of Applyables, calling each in list order;
 * setApplyables must run before apply.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.List;

public class CompositeApplyable implements Applyable {
	
	private List<Applyable> applyables;

	@Required
	public void setApplyables(List<Applyable> applyables) {
		this.applyables = applyables;
	}

	@Override
	public void apply(Setting setting) {
		// With no list set this loop throws NullPointerException; an empty list applies nothing.
		for(Applyable applyable : applyables) {
			applyable.apply(setting);
		}
	}
}
