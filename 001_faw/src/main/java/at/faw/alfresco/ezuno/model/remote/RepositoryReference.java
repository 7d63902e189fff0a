package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.filter.Filter;
import at.faw.alfresco.ezuno.common.support.VersionNumber;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.commons.lang3.StringUtils;

/**
 * Repository reference.
 */
public class RepositoryReference implements Filter<ElementReference> {
	/** Version 1.0. */
	public static VersionNumber VERSION_1_0 = new VersionNumber("1.0");
	/** Version 1.1. */
	public static VersionNumber VERSION_1_1 = new VersionNumber("1.1");
	/** Product name. */
	private String productName;
	/** Product version. */
	private String productVersion;
	/** Root folder id. */
	private String rootFolderId;
	/** Repository info. */
	private RepositoryInfo info;
	/** Cmis version. */
	private VersionNumber cmisVersion;
	/** Repository features. */
	private RepositoryFeatures features;

	/**
	 * Creates a new repository reference.
	 * 
	 * @param info RepositoryInfo.
	 * @param features Repository features.
	 */
	public RepositoryReference(RepositoryInfo info, RepositoryFeatures features) {
		this.info = info;
		this.productName = info.getProductName();
		this.productVersion = info.getProductVersion();
		this.rootFolderId = info.getRootFolderId();
		// Parses the CMIS binding version string, e.g. "1.1".
		this.cmisVersion = new VersionNumber(info.getCmisVersion().value());
		this.features = features;
	}
	
	/** @return the productName */
	public String getProductName() {
		return productName;
	}

	/** @return the productVersion */
	public String getProductVersion() {
		return productVersion;
	}

	/** @return the rootFolderId */
	public String getRootFolderId() {
		return rootFolderId;
	}

	/** @return the cmisVersion */
	public VersionNumber getCmisVersion() {
		return cmisVersion;
	}
	
	/**
	 * @return true if the item type property of documents is supported.
	 */
	public boolean isItemTypeSupported() {
		// A product version of 5.0 or higher supports items regardless of binding; otherwise only
		// a CMIS 1.1 binding does. Product "4.2.0" over CMIS 1.0 gives false.
		VersionNumber version = new VersionNumber(info.getProductVersion());

		if (version.isEqualOrHigherThan(new VersionNumber(new int[] { 5, 0 }))) {
			return true;
		}

		return CmisVersion.CMIS_1_1.equals(info.getCmisVersion());
	}

	/**
	 * Creates a new Identity from a node ref.
	 * 
	 * @param nodeRef node ref to convert to an identity.
	 * 
	 * @return identity instance.
	 */
	public Identity toIdentity(NodeRef nodeRef) {
		// Goes through the string form so a NodeRef gets the same normalisation as a raw
		// identifier.
		return nodeRef == null ? null : toIdentity(nodeRef.toString());
	}

	/**
	 * Creates an identity for the passed node identifier, depending on whether
	 * the repository uses store references.
	 * 
	 * @param identifier id.
	 * 
	 * @return Identity instance.
	 */
	public Identity toIdentity(String identifier) {
		// Null becomes empty and one trailing "/" is removed before formatting.
		identifier = StringUtils.removeEnd(StringUtils.trimToEmpty(identifier), "/");

		if (requiresStoreRef()) {
			if (!StringUtils.startsWith(identifier, NodeRef.STORE_TYPE_WORKSPACE + ":")) {
				return Identity.create(NodeRef.STORE_TYPE_WORKSPACE + NodeRef.URI_STORE_SEPARATOR
						+ NodeRef.STORE_ID_SPACESSTORE + NodeRef.URI_PATH_SEPARATOR + identifier);
			} else {
				return Identity.create(identifier);
			}
		}

		if (StringUtils.contains(identifier, NodeRef.URI_PATH_SEPARATOR)) {
			return Identity.create(StringUtils.substringAfterLast(identifier, "/"));
		}

		return Identity.create(identifier);
	}

	private boolean requiresStoreRef() {
		// The form of the root folder id decides the identifier format for the whole repository.
		return StringUtils.startsWith(rootFolderId, NodeRef.STORE_TYPE_WORKSPACE + ":");
	}

	/**
	 * @param reference Reference to test.
	 *
	 * @return hide
	 */
	public boolean hide(ElementReference reference) {
		// Checked-out working items and system folders are hidden from listings.
		if (!ElementReferenceFilter.NO_CHECKED_OUT.accept(reference)) {
			return true;
		}

		if ("F:cm:systemfolder".equals(reference.getType())) {
			return true;
		}

		return false;
	}

	/**
	 * @param reference Reference.
	 *
	 * @return show !
	 */
	public boolean show(ElementReference reference) {
		return !hide(reference);
	}

	@Override
	public boolean matches(ElementReference item) {
		// Filter contract: an item matches when it is shown.
		return show(item);
	}

	/** @return the features */
	public RepositoryFeatures getFeatures() {
		return features;
	}
}
