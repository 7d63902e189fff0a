package at.faw.alfresco.ezuno.application.ui.pages;

/* Interface that specifies the input-format for Pages*/
public interface PageInput<T> {

	String getSourcePageId();

	T getInput();

}
