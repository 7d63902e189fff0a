/*
 * Wraps a CMIS folder or query row as a site reference. It adds a visibility value and derives the
 * site's document library path and a display name. Visitors reach their site-specific overload
 * through accept.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.commons.lang3.StringUtils;

public class SiteReference extends FolderReference {

	public static final String SITES_DOCLIB_NAME = "documentLibrary";
	
	private SiteVisibility visibility;

	public SiteReference(Folder object) {
		super(object);
	}

	public SiteReference(QueryResult result, Set<String> aspects) {
		super(result, aspects);
	}

	public SiteVisibility getVisibility() {
		return visibility;
	}

	public void setVisibility(SiteVisibility visibility) {
		this.visibility = visibility;
	}

	@Override
	public void accept(ElementReferenceVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Appends the fixed document library folder name to a fresh ObjectPath built from the site's
	 * path.
	 */
	public ObjectPath getDocumentLibraryPath() {
		ObjectPath docLibPath = new ObjectPath(getPath());
		docLibPath.append(SITES_DOCLIB_NAME);
		return docLibPath;
	}
	
	/**
	 * Uses the internal display name when it is non-null, then a non-empty title, and only then
	 * the folder's inherited display name.
	 */
	@Override
	public String getDisplayName() {
		String name = getInternalDisplayName();
		if (name != null) {
			return name;
		}
		String title = getTitle();
		if (StringUtils.isNotEmpty(title)) {
			return title;
		}
		return super.getDisplayName();
	}
	
	/**
	 * Returns false while visibility is unset, since null never equals PUBLIC.
	 */
	public boolean isPublic() {
		return SiteVisibility.PUBLIC == getVisibility();
	}
}
