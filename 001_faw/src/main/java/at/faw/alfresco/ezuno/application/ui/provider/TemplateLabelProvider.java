/*
 * Renders templates as multi-line HTML labels and picks their icons from the application's file
 * view. A label holds the bold name, an optional description, and a line of optional version
 * badge, modification time and size. The badge is colored by scope.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.model.template.TemplateScope;
import at.faw.application.FileView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateLabelProvider extends AbstractConfigurableLabelProvider<Template> {

	private FileView fileView;

	private DateFormat dateFormat;

	public TemplateLabelProvider() {
		this.fileView = BaseApplication.getInstance().getFileView();
		// Short date and time style in the default locale, fixed when the provider is built.
		this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
	}

	@Override
	public String getLabel(Template value, LabelType type) {

		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");

		sb.append("<p><b>");
		sb.append(value.getName());
		sb.append("</b></p>");

		String description = StringUtils.trimToNull(value.getDescription());
		if (description != null) {
			sb.append("<p>");
			sb.append(description);
			sb.append("</p>");
		}

		// Version/Modified.

		sb.append("<p>");

		// Version and template type.

		String version = value.getVersion();
		if (version != null) {

			// Private templates get a blue badge; any other scope, including null, gets grey.
			String color = value.getScope() == TemplateScope.PRIVATE ? "#76ABDF" : "#C8C8C8";
			sb.append("<span style='background-color: " + color + "; color: white'>");
			sb.append("&nbsp;");
			sb.append(version);
			sb.append("&nbsp;");
			sb.append("</span>");
			// This separator is written only after a version, so without a version the line starts
			// directly with the date.
			sb.append("&nbsp;|&nbsp;");
		}

		// Modified

		Date modified = value.getModified();
		if (modified != null) {
			sb.append("<span>");
			sb.append(dateFormat.format(modified));
			sb.append("</span>");
		}

		// Size.

		long size = value.getSize();

		// Zero or negative sizes are omitted. A positive size is shown rounded down to whole
		// units, e.g. 1536 bytes becomes "1 KB".
		if (size > 0) {
			sb.append("&nbsp;|&nbsp;");
			sb.append("<span>");
			sb.append(FileUtils.byteCountToDisplaySize(size));
			sb.append("</span>");
		}

		sb.append("</p>");

		sb.append("</body></html>");

		return sb.toString();
	}

	@Override
	public Icon getIcon(Template value, IconType type, int iconSize) {
		// Folders use the generic folder icon; files are looked up by name, so the extension
		// decides the icon.
		if (value.isFolder()) {
			return fileView.getFolderIcon();
		} else {
			return fileView.getFileIcon(value.getName());
		}
	}
}
