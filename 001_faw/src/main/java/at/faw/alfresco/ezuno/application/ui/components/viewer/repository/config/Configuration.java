/*
 * Holds an ordered list of viewer conditions and returns the first one that accepts a given
 * element, so list order sets priority. It returns null when none fits.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.repository.config;

import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerConfigurationImpl;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.ArrayList;
import java.util.List;

public class Configuration extends ViewerConfigurationImpl {
	private List<Condition> conditions;
	
	//========================================================================================================
	public Configuration(){
		super();
		conditions=new ArrayList<Condition>();
		
	}
	//========================================================================================================
	public void setConditions(List<Condition> conditions){
		// Appends to the existing list rather than replacing it, so a second call keeps both sets.
		this.conditions.addAll(conditions);
		
	}
	//========================================================================================================
	public Condition matches(ElementReference reference,Thumbnails thumbnails){
		for (Condition condition:this.conditions){
			if (condition.matches(reference,thumbnails)){
				return condition;
				
			}
			
		}
		// Reached when the list is empty or no condition matches.
		return null;
		
	}
	//========================================================================================================
	
}
