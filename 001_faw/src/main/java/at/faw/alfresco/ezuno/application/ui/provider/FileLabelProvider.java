/*
 * Labels a file by its name and takes its icon from the application's file view, ignoring label
 * type, icon type and size.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.application.FileView;

import java.io.File;

import javax.swing.Icon;

public class FileLabelProvider extends AbstractConfigurableLabelProvider<File> {

	private FileView fileView;

	public FileLabelProvider() {
		fileView = BaseApplication.getInstance().getFileView();
	}

	@Override
	public String getLabel(File value, LabelType type) {
		return value.getName();
	}

	@Override
	public Icon getIcon(File value, IconType type, int size) {
		return fileView.getIcon(value);
	}

}
