package at.faw.alfresco.ezuno.plugin;

import at.faw.alfresco.ezuno.application.ui.list.Identifiable;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A plug-in file: installed in the local plug-in folder, or available in the repository's plug-in
 * folder. Plug-ins are identified by their file name, so a remote plug-in that is installed shows
 * once.
 */
public class Plugin implements Identifiable<String> {

	private final String fileName;
	private final String location;
	private final boolean remote;
	private final String name;
	private final String description;
	private final Date installationDate;
	private boolean installed;

	/**
	 * A local plug-in file; the description is the {@code <description>} of its context.
	 */
	public Plugin(File file) {
		this.fileName = file.getName();
		this.location = file.getAbsolutePath();
		this.remote = false;
		this.name = FilenameUtils.getBaseName(fileName);
		this.description = readDescription(file);
		this.installationDate = new Date(file.lastModified());
	}

	/**
	 * A plug-in file in the repository; its location is the element's id.
	 */
	public Plugin(ElementReference reference) {
		this.fileName = reference.getName();
		this.location = reference.getIdentity().getIdentity();
		this.remote = true;
		this.name = StringUtils.defaultIfBlank(reference.getTitle(), FilenameUtils.getBaseName(fileName));
		this.description = StringUtils.defaultString(reference.getDescription());
		Calendar date = reference.getModifiedOrCreateDate();
		this.installationDate = date == null ? new Date(0) : date.getTime();
	}

	protected static String readDescription(File file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(file);
			for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && "description".equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
					return StringUtils.trimToEmpty(node.getTextContent());
				}
			}
		} catch (Exception e) {
			// a file that is no readable context has no description
		}
		return "";
	}

	@Override
	public String getId() {
		return fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the path of a local plug-in file, the element id of a remote one.
	 */
	public String getLocation() {
		return location;
	}

	public boolean isRemote() {
		return remote;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the date of the local file, for a remote plug-in the date it was last changed.
	 */
	public Date getInstallationDate() {
		return installationDate;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	@Override
	public String toString() {
		return location;
	}
}
