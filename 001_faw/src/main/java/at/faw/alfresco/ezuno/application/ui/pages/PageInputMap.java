package at.faw.alfresco.ezuno.application.ui.pages;

import java.util.Map;

/*  Similar format to PageInput, but with a Map for multiple inputs */

public interface PageInputMap extends PageInput<Map<String, Object>> {

	<T> T getInput(Class<T> targetClass, String key);

}
