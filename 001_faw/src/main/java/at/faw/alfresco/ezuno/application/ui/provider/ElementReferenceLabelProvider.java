/*
 * Supplies display names, tooltips, icons and thumbnails for remote element references, marks
 * folder references as hidden, frozen or closed to new children, and formats breadcrumb labels for
 * object paths. Tooltips are built as an ordered map of localized property rows and rendered
 * through a Velocity template. Icons are chosen from a custom icon, then a configured icon, then
 * the application file view, then the Swing tree defaults. Two Guava caches hold fetched
 * thumbnails and path-to-element lookups; both go through the remote service, so the remote
 * service, Velocity engine and template name must be set before tooltips, thumbnails or site
 * labels are requested. Hidden paths are compared in lowercase against a set filled by
 * setHiddenPath or setHiddenPaths.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.common.support.ReferencePathData;
import at.faw.alfresco.ezuno.model.remote.Category;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.LinkType;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.ReferenceDecorator;
import at.faw.alfresco.ezuno.model.remote.SearchReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;
import at.faw.alfresco.ezuno.model.remote.SiteVisibility;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.FileView;
import at.faw.application.ResourceMap;
import at.faw.swing.XBreadCrumb;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.awt.Cursor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class ElementReferenceLabelProvider extends AbstractConfigurableLabelProvider<ElementReference> implements ReferenceDecorator {

	private static final String DOCLIB_PATH_SEG = "documentLibrary";
	private static final String SITES_PATH_SEG = "Sites";
	private static final String EMPTY_STRING = "";
	private static final String EMAIL_FILE = "void.eml";

	private String documentLibraryDisplayName;

	private Set<String> hiddenPaths;
	private RemoteService remoteService;
	private VelocityEngine velocityEngine;
	private Icon siteIcon;
	private Icon searchIcon;
	private Icon folderIcon;
	private Icon fileIcon;
	private String toolTipTemplateName;
	private boolean toolTipsEnabled;
	private ResourceMap resourceMap;
	private FileView fileView;

	/**
	 * Values are wrapped in Optional so that a path with no element, where the remote call returns
	 * null, is cached as well, because a Guava loading cache cannot hold null values.
	 */
	private LoadingCache<ObjectPath, Optional<ElementReference>> nodeCache;
	/**
	 * Keyed by the reference itself; only icons that actually loaded are put here, so a failed
	 * thumbnail is fetched again on the next request.
	 */
	private Cache<ElementReference, Icon> thumbnailCache;

	public ElementReferenceLabelProvider() {
		this(BaseApplication.getInstance().getResourceMap(), BaseApplication.getInstance().getFileView());
		// Only this constructor creates the two caches; getThumbnail and the site lookup in
		// getLabelForPath read them.
		thumbnailCache =
				CacheBuilder.newBuilder().maximumSize(5000)
				.expireAfterWrite(2, TimeUnit.HOURS).build();
		nodeCache =
				CacheBuilder.newBuilder().maximumSize(100000)
				.expireAfterWrite(4, TimeUnit.HOURS).build(
						new CacheLoader<ObjectPath, Optional<ElementReference>>() {
							@Override
							public Optional<ElementReference> load(ObjectPath key) throws Exception {
								// Runs on a cache miss, so the remote service must already be set
								// when the first site label is resolved.
								ElementReference reference = remoteService.getElementAtPath(key);
								return Optional.ofNullable(reference);
							}
						});
	}

	protected ElementReferenceLabelProvider(ResourceMap resourceMap, FileView fileView) {
		this.resourceMap = resourceMap;
		this.fileView = fileView;
		siteIcon = resourceMap.getIcon("siteReference.icon");
		// A height of -1 is treated as an image that did not load, and the file view's folder icon
		// is used in its place.
		if (siteIcon == null || siteIcon.getIconHeight() == -1) {
			siteIcon = fileView.getFolderIcon();
		}
		searchIcon = resourceMap.getIcon("searchReference.icon");
		UIDefaults defaults = UIManager.getDefaults();
		folderIcon = defaults.getIcon("Tree.closedIcon");
		fileIcon = defaults.getIcon("Tree.leafIcon");
		// Replaces the raw documentLibrary segment in names, display paths and breadcrumb labels.
		documentLibraryDisplayName = resourceMap.getString("elementReference.displayName.documentLibrary");
		// Starts empty, so nothing is hidden until hidden paths are configured.
		hiddenPaths = new HashSet<>();
		toolTipsEnabled = true;
	}

	public void setToolTipsEnabled(boolean toolTipsEnabled) {
		this.toolTipsEnabled = toolTipsEnabled;
	}

	public boolean isToolTipsEnabled() {
		return toolTipsEnabled;
	}

	public ResourceMap getResourceMap() {
		return resourceMap;
	}

	public FileView getFileView() {
		return fileView;
	}

	public String getToolTipTemplateName() {
		return toolTipTemplateName;
	}

	@Required
	public void setToolTipTemplateName(String toolTipTemplateName) {
		this.toolTipTemplateName = toolTipTemplateName;
	}

	@Required
	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	protected VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService() {
		return remoteService;
	}

	public void setSiteIcon(Icon siteIcon) {
		this.siteIcon = siteIcon;
	}

	public Icon getSiteIcon() {
		return siteIcon;
	}

	public Icon getSearchIcon() {
		return searchIcon;
	}

	public void setSearchIcon(Icon searchIcon) {
		this.searchIcon = searchIcon;
	}

	public void setFolderIcon(Icon folderIcon) {
		this.folderIcon = folderIcon;
	}

	public Icon getFolderIcon() {
		return folderIcon;
	}

	public void setFileIcon(Icon fileIcon) {
		this.fileIcon = fileIcon;
	}

	public Icon getFileIcon() {
		return fileIcon;
	}

	/**
	 * Returns null for a null reference or while the remote service is offline. Otherwise it fills
	 * a LinkedHashMap so that the template receives rows in insertion order: name, modified,
	 * modifier, created, creator, path, visibility, size, version, tags, categories, markings.
	 * Optional rows are left out when their value is missing. Documents also add a thumbnail URL
	 * and, when checked out, a lockedBy line to the model.
	 */
	public String getToolTip(ElementReference reference) {
		if (reference == null) {
			return null;
		}
		RemoteService remoteService = getRemoteService();
		if (remoteService.isOffline()) {
			return null;
		}
		Map<String, Object> model = new HashMap<>();
		Map<String, String> properties = new LinkedHashMap<>();
		String name = resourceMap.getString("elementReference.name");
		// The name row is always present, as an empty string when there is no name.
		String value = StringUtils.trimToEmpty(getName(reference));
		properties.put(name, value);
		Calendar modified = reference.getModifiedDate();
		if (modified != null) {
			name = resourceMap.getString("elementReference.modifiedDate");
			value = DateFormatUtils.format(modified, "dd.MM.yyyy HH:mm");
			properties.put(name, value);
		}
		String modifier = reference.getModifier();
		if (modifier != null) {
			name = resourceMap.getString("elementReference.modifier");
			value = getPerson(modifier);
			properties.put(name, value);
		}
		Calendar created = reference.getCreateDate();
		if (created != null) {
			name = resourceMap.getString("elementReference.createDate");
			value = DateFormatUtils.format(created, "dd.MM.yyyy HH:mm");
			properties.put(name, value);
		}
		String creator = reference.getCreator();
		if (creator != null) {
			name = resourceMap.getString("elementReference.creator");
			value = getPerson(creator);
			properties.put(name, value);
		}
		name = resourceMap.getString("elementReference.path");
		// getDisplayPath yields null for non-folder references, so the path row appears only for
		// folders with a non-blank path.
		value = StringUtils.trimToNull(getDisplayPath(reference));
		if (value != null) {
			properties.put(name, value);
		}
		if (reference instanceof SiteReference) {
			SiteReference siteReference = (SiteReference) reference;
			SiteVisibility visibility = siteReference.getVisibility();
			if (visibility != null) {
				name = resourceMap.getString("siteReference.visibility");
				value = resourceMap.getString(MessageSupport.toKey(visibility, MessageSupport.Type.TEXT));
				properties.put(name, value);
			}
		}
		if (reference instanceof DocumentReference) {
			DocumentReference documentReference = (DocumentReference) reference;
			name = resourceMap.getString("elementReference.size");
			long size = documentReference.getSize();
			// A negative size shows as an empty value; 2048 bytes, for example, becomes "2 KB".
			value = size >= 0 ? FileUtils.byteCountToDisplaySize(size) : EMPTY_STRING;
			properties.put(name, value);
			name =  resourceMap.getString("elementReference.version");
			value = reference.getVersion();
			properties.put(name, value);
			model.put("thumbnail", remoteService.getThumbnailURL(documentReference, "doclib", false, true));
			if (documentReference.isCheckedOut()) {
				StringBuilder builder = new StringBuilder();
				builder.append(resourceMap.getString("elementReference.lockedBy"));
				builder.append(" ");
				// Produces "<lockedBy label> <person label>", which the template receives outside
				// the property rows.
				builder.append(getPerson(((DocumentReference) reference).getCheckedOutBy()));
				value = builder.toString();
				model.put("lockedBy", value);
			}
		}
		List<String> tags = new ArrayList<>();
		// Tag ids are resolved to category names through the remote service; ids with no category
		// are dropped, and the remaining names are joined with ", ".
		for (String tagId : reference.getTags()) {
			Category category = remoteService.getCategory(tagId);
			if (category != null) {
				tags.add(category.getName());
			}
		}
		if (!tags.isEmpty()) {
			name = resourceMap.getString("elementReference.tags");
			value = StringUtils.join(tags, ", ");
			properties.put(name, value);
		}
		List<String> categories = new ArrayList<>();
		for (String categoryId : reference.getCategories()) {
			Category category = remoteService.getCategory(categoryId);
			if (category != null) {
				categories.add(category.getName());
			}
		}
		if (!categories.isEmpty()) {
			name = resourceMap.getString("elementReference.categories");
			value = StringUtils.join(categories, ", ");
			properties.put(name, value);
		}
		List<String> markings = new ArrayList<>();
		for (Marking marking : reference.getMarkings()) {
			markings.add(marking.getDisplayName());
		}
		if (!markings.isEmpty()) {
			name = resourceMap.getString("elementReference.markings");
			value = StringUtils.join(markings, ", ");
			properties.put(name, value);
		}
		model.put("properties", properties);
		return VelocityEngineUtils.mergeTemplateIntoString(getVelocityEngine(),
				getToolTipTemplateName(), "UTF-8", model);
	}

	/**
	 * Person names are resolved through the remote service's person label provider.
	 */
	protected String getPerson(String userName) {
		return getRemoteService().getPersonLabelProvider().getLabel(userName);
	}

	/**
	 * Falls back to the title when there is no description, so the result can still be null.
	 */
	protected String getDescription(ElementReference value) {
		if (value == null) {
			return null;
		}
		String description = value.getDescription();
		if (description == null) {
			description = value.getTitle();
		}
		return description;
	}

	/**
	 * Checks run in order: null gives an empty string, a folder named documentLibrary gives the
	 * configured display name, a link gives its name without the extension (for example
	 * "Report.url" becomes "Report"), and anything else gives its display name.
	 */
	protected String getName(ElementReference value) {
		if (value == null) {
			return EMPTY_STRING;
		}
		if (value instanceof FolderReference && DOCLIB_PATH_SEG.equals(value.getName())) {
			return documentLibraryDisplayName;
		}
		if (value.isLink()) {
			return FilenameUtils.removeExtension(value.getName());
		}
		return value.getDisplayName();
	}

	/**
	 * LABEL and NAME share one result, and TOOLTIP respects the enabled flag; any other type
	 * yields null.
	 */
	@Override
	public String getLabel(ElementReference value, LabelType type) {
		switch (type) {
		case DESCRIPTION:
			return  getDescription(value);
		case LABEL:
		case NAME:
			return getName(value);
		case TOOLTIP:
			return isToolTipsEnabled() ? getToolTip(value) : null;
		}
		return null;
	}

	/**
	 * A cache hit returns at once. On a miss the icon is loaded from the remote thumbnail URL; a
	 * height of -1 or any exception leaves it null, and null icons are never cached.
	 */
	public Icon getThumbnail(ElementReference value, int size) {
		Icon icon = thumbnailCache.getIfPresent(value);
		if (icon == null) {
			String url = remoteService.getThumbnailURL(value, "doclib", false, true);
			if (url != null) {
				try {
					icon = new ImageIcon(new URL(url));
					if (icon.getIconHeight() == -1) {
						icon = null;
					}
				} catch(Exception e) {
					// ignore
				}
			}
			if (icon != null) {
				thumbnailCache.put(value, icon);
			}
		}
		return icon;
	}

	/**
	 * Precedence: custom icon, site icon (skipped if null), search icon (returned even if null),
	 * folder icon for folders and folder links, then a file icon by name. Each file view lookup
	 * falls back to the Swing tree icons.
	 */
	public Icon getIcon(ElementReference value, int size) {
		Icon icon = getCustomIcon(value, size);
		if (icon != null) {
			return icon;
		}
		if (value instanceof SiteReference) {
			icon = getSiteIcon();
			if (icon != null) {
				return icon;
			}
		}
		if (value instanceof SearchReference) {
			return getSearchIcon();
		}
		if (value instanceof FolderReference) {
			icon = getFileView().getFolderIcon();
			return icon == null ? getFolderIcon() : icon;
		}
		if (value.getLinkType() == LinkType.FOLDER) {
			icon = getFileView().getFolderIcon();
			return icon == null ? getFolderIcon() : icon;
		}
		String fileName = value.getName();
		if (value.getLinkType() == LinkType.FILE) {
			// File links drop a trailing ".url", so for example "a.pdf.url" is looked up as
			// "a.pdf" and gets the PDF icon.
			fileName = StringUtils.removeEnd(fileName, ".url");
		}
		icon = getFileView().getFileIcon(fileName);
		return icon == null ? getFileIcon() : icon;
	}

	/**
	 * Folders with the emailed aspect get whatever icon the file view shows for an .eml file,
	 * looked up by a placeholder name; subclasses can add further cases.
	 */
	protected Icon getCustomIcon(ElementReference value, int size) {
		if (value == null) {
			return null;
		}
		if (value instanceof FolderReference && value.hasAspect("P:cm:emailed")) {
			return getFileView().getFileIcon(EMAIL_FILE);
		}
		return null;
	}

	@Override
	public Icon getIcon(ElementReference value, IconType type, int size) {
		switch (type) {
		case ICON:
			return getIcon(value, size);
		case THUMBNAIL:
			return getThumbnail(value, size);
		}
		return null;
	}

	public void setDocumentLibraryDisplayName(String documentLibraryDisplayName) {
		this.documentLibraryDisplayName = documentLibraryDisplayName;
	}

	/**
	 * Hidden paths make the folder invisible and end the checks. Under Sites, paths with up to
	 * three segments are frozen, paths with up to two cannot take new children, and a third
	 * segment other than documentLibrary hides the folder. For example, Sites/x is frozen and
	 * closed to new children, Sites/x/documentLibrary is frozen but visible, Sites/x/wiki is
	 * frozen and hidden, and Sites/x/documentLibrary/a is left unchanged. Flags are only ever set,
	 * never reset.
	 */
	@Override
	public <T extends ElementReference> T decorate(T reference) {
		if (reference == null) {
			return null;
		}
		if (reference instanceof FolderReference) {
			FolderReference folderReference = (FolderReference) reference;
			ObjectPath path = folderReference.getPath();
			if (path != null) {
				if (isHidden(path)) {
					reference.setVisible(false);
					return reference; // no further checks required
				}
				String[] segments = path.getSegments();
				if (segments.length > 0) {
					String firstSeg = segments[0];
					if (StringUtils.equals(firstSeg, SITES_PATH_SEG)) {
						// Sites/<siteName>
						if (segments.length <= 3) {
							// Sites/<siteName>/documentLibrary -> /Sites/<siteName>
							folderReference.setFrozen(true);
						}
						if (segments.length <= 2) {
							folderReference.setChildrenCreatable(false);
						}
						if (segments.length == 3) {
							String lastSeg = segments[2];
							if (!StringUtils.equals(lastSeg, DOCLIB_PATH_SEG)) {
								folderReference.setVisible(false);
							}
						}
					}
				}
			}
		}
		return reference;
	}

	/**
	 * Only folders have a display path; for other references the replace below receives null and
	 * returns null. Every occurrence of the documentLibrary text in the path is replaced, not only
	 * whole segments.
	 */
	@Override
	public String getDisplayPath(ElementReference reference) {
		if (reference == null) {
			return EMPTY_STRING;
		}
		String path = null;
		if (reference instanceof FolderReference) {
			path = ObjectPath.trimToRoot(((FolderReference) reference).getPath());
		}
		path = StringUtils.replace(path, DOCLIB_PATH_SEG, documentLibraryDisplayName);
		return path;
	}

	@Override
	public void format(XBreadCrumb<ObjectPath> container, JLabel label, ObjectPath pathNode, int index, boolean enabled) {
		label.setIcon(getIconForPath(pathNode));
		label.setText(getLabelForPath(pathNode));
		label.setToolTipText(getTooltipForPath(pathNode));
		// A null node, or one flagged readonly, gets no hand cursor even when it is enabled.
		boolean readonly = pathNode == null || pathNode.isTrue("readonly");
		if (enabled && !readonly) {
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			label.setCursor(null);
		}
		label.setEnabled(enabled);
	}

	protected String getTooltipForPath(ObjectPath path) {
		// Breadcrumb items get no tooltip here; subclasses can override this.
		return null;
	}

	/**
	 * A reference stored on the path is used when it is real or a link. A single-segment relative
	 * path has no label. A two-segment path under Sites is resolved to its site through nodeCache,
	 * so repeated breadcrumb rendering avoids new remote calls; lookup failures fall through.
	 * Otherwise the last segment is used, for example "alpha" for Sites/alpha when no site is
	 * found.
	 */
	protected String getLabelForPath(ObjectPath path) {
		ElementReference reference = ReferencePathData.getReference(path);
		if (reference != null && (!reference.isVirtual() || reference.isLink())) {
			return getLabel(reference);
		}
		if (path.isRelative() && path.getSegmentCount() == 1) {
			return null;
		}
		if (path.getSegmentCount() == 2) {
			String segment = path.getFirstSegment();
			if (SITES_PATH_SEG.equals(segment)) {
				try {
					Optional<ElementReference> site = nodeCache.get(path);
					if (site.isPresent()) {
						return getLabel(site.get());
					}
				} catch (ExecutionException e) {
					// ignore
				}
			}
		}
		String segment = path.getLastSegment();
		if (DOCLIB_PATH_SEG.equals(segment)) {
			segment = documentLibraryDisplayName;
		}
		return segment;
	}

	/**
	 * Without a stored reference, empty paths and single-segment relative paths get no icon, and
	 * Sites/<name> gets the site icon.
	 */
	protected Icon getIconForPath(ObjectPath path) {
		ElementReference reference = ReferencePathData.getReference(path);
		if (reference != null) {
			return getIcon(reference);
		}
		if (path.getSegmentCount() == 0) {
			return null;
		}
		if (path.isRelative() && path.getSegmentCount() == 1) {
			return null;
		}
		if (path.getSegmentCount() == 2) {
			String segment = path.getFirstSegment();
			if (SITES_PATH_SEG.equals(segment)) {
				return getSiteIcon();
			}
		}
		String seg = path.getLastSegment();
		String ext = FilenameUtils.getExtension(seg);
		// A last segment counts as a file when its extension has 2 to 9 characters and no
		// whitespace; "report.pdf" gets a file icon, while "v1.2" and names with no dot get a
		// folder icon.
		if (ext != null && ext.length() > 1 && ext.length() < 10 && !StringUtils.containsWhitespace(ext)) {
			return getFileView().getFileIcon(seg);
		}
		Icon icon = getFileView().getFolderIcon();
		return icon == null ? getFolderIcon() : icon;
	}

	/**
	 * A folder whose path is hidden counts as hidden whatever its visible flag says.
	 */
	@Override
	public boolean isHidden(ElementReference reference) {
		if (reference == null) {
			return false;
		}
		if (reference instanceof FolderReference) {
			ObjectPath path = ((FolderReference) reference).getPath();
			if (isHidden(path)) {
				return true;
			}
		}
		return !reference.isVisible();
	}

	@Override
	public boolean isHidden(ObjectPath path) {
		return isHiddenPath(path);
	}

	/**
	 * The path string is lowercased before matching, so set entries only match if they are
	 * lowercase too.
	 */
	protected boolean isHiddenPath(ObjectPath path) {
		if (path != null && hiddenPaths != null) {
			return hiddenPaths.contains(path.toPathString().toLowerCase());
		}
		return false;
	}

	/**
	 * The set is stored as given, so its entries must already be lowercase to match.
	 */
	public void setHiddenPaths(Set<String> hiddenPaths) {
		this.hiddenPaths = hiddenPaths;
	}

	public boolean isHiddenPath(String path) {
		if (path != null && !CollectionUtils.isEmpty(hiddenPaths)) {
			return hiddenPaths.contains(path.toLowerCase());
		}
		return false;
	}

	/**
	 * Takes a comma-separated list and trims and lowercases each entry; for example " /Sites/A ,
	 * /Shared" becomes {"/sites/a", "/shared"}. A blank argument clears all hidden paths.
	 */
	public void setHiddenPath(String hiddenPath) {
		Set<String> result = new HashSet<>();
		if (StringUtils.isNotBlank(hiddenPath)) {
			String[] paths = StringUtils.split(hiddenPath, ",");
			for (String path : paths) {
				result.add(path.trim().toLowerCase());
			}
		}
		setHiddenPaths(result);
	}

}
