/*
 * Central string ids for CMIS types, aspects, properties and relationships as used with an
 * Alfresco repository. Type and aspect ids carry the Alfresco CMIS prefixes: the plain cmis: base
 * types, F: for folder-derived types, P: for aspects exposed as secondary types, I: for item types
 * and R: for relationships. Property ids carry only their namespace prefix. The static isVisible
 * method compares a type id against a fixed set of aspect ids.
 */
package at.faw.alfresco.ezuno.model;

public interface ContentModel {

	/**
	 * Property holding the Alfresco node reference of a CMIS object.
	 */
	String PROP_ALF_NODEREF = "alfcmis:nodeRef";

	/**
	 * The CMIS base type ids, which have no Alfresco prefix.
	 */
	String TYPE_DOCUMENT = "cmis:document";
	String TYPE_FOLDER = "cmis:folder";
	String TYPE_ITEM = "cmis:item";
	String TYPE_POLICY = "cmis:policy";
	String TYPE_SECONDARY = "cmis:secondary";

	/**
	 * Folder-derived object types, which take the F: prefix.
	 */
	String TYPE_OBJECT = "F:cm:cmobject";

	String TYPE_SITE = "F:st:site";
	String PROP_SITE_PRESET = "st:sitePreset";
	String PROP_SITE_VISIBILITY = "st:siteVisibility";

	String PROP_TITLE = "cm:title";
	String ASPECT_TITLED = "P:cm:titled";

	String PROP_DESCRIPTION = "cm:description";

	/**
	 * Aspect ids use the P: form because CMIS exposes aspects as secondary types.
	 */
	String ASPECT_CHECKED_OUT = "P:cm:checkedOut";
	String ASPECT_UNMOVABLE = "P:sys:unmovable";
	String ASPECT_UNDELETEABLE = "P:sys:undeletable";

	String ASPECT_RATEABLE = "P:cm:rateable";
	String ASPECT_LIKES_RATING_SCHEME_ROLLUPS = "P:cm:likesRatingSchemeRollups";
	String ASPECT_FIVESTAR_RATING_SCHEME_ROLLUPS = "P:cm:fiveStarRatingSchemeRollups";

	String TYPE_SYSTEM_FOLDER = "F:cm:systemfolder";
	String TYPE_RULE = "F:cm:rule";

	String ASPECT_EMAILED = "P:cm:emailed";

	String ASPECT_ATTACHABLE = "P:cm:attachable";

	/**
	 * The faw: ids are application-specific types, aspects and properties.
	 */
	String ASPECT_QUICK_CHECKED_OUT = "P:faw:quickCheckedOut";
	String ASPECT_VERSIONED = "P:faw:versioned";

	String PROP_WORKING_VERSION = "faw:workingVersion";

	String ASPECT_VERSIONABLE = "P:cm:versionable";
	String PROP_AUTO_VERSION = "cm:autoVersion";

	String PROP_AUTO_VERSION_PROPS = "cm:autoVersionOnUpdateProps";
	String ASPECT_REVIEWABLE = "P:faw:reviewable";
	String PROP_REVIEW_DATE = "faw:reviewDate";

	String PROP_REVIEWER = "faw:reviewer";

	String PROP_ORIGINATOR = "faw:originator";
	String PROP_STACK = "faw:stack";

	String PROP_REVIEW = "faw:review";

	String PROP_REVIEWED = "faw:reviewed";

	String TYPE_SEARCH = "F:faw:search";

	String PROP_QUERY_LANGUAGE = "faw:queryLanguage";

	String PROP_QUERY_ROOT = "faw:queryRoot";

	String PROP_QUERY = "faw:query";

	/**
	 * Aspect marking an object as filed; PROP_PRIMARY_PARENT holds its primary parent.
	 */
	String ASPECT_FILED = "P:faw:filed";
	String PROP_PRIMARY_PARENT = "faw:primaryParent";

	String ASPECT_FAVORITE = "P:faw:favorite";
	String ASPECT_COUNT = "P:faw:count";
	String PROP_FILE_COUNT = "faw:fileCount";
	String PROP_FOLDER_COUNT = "faw:folderCount";

	String ASPECT_HIDDEN = "P:sys:hidden";
	String PROP_VISIBILITY_MASK = "sys:clientVisibilityMask";

	String ASPECT_TEMPORARY = "P:sys:temporary";
	String ASPECT_NO_CONTENT = "P:sys:noContent";

	String ASPECT_FROZEN = "P:frz:frozen";
	
	/**
	 * The simple workflow aspect and its approve and reject step, folder and move properties.
	 */
	String ASPECT_SIMPLE_WORKFLOW = "P:app:simpleworkflow";
	String PROP_APPROVE_STEP = "app:approveStep";
	String PROP_APPROVE_FOLDER = "app:approveFolder";
	String PROP_APPROVE_MOVE = "app:approveMove";
	String PROP_REJECT_STEP = "app:rejectStep";
	String PROP_REJECT_FOLDER = "app:rejectFolder";
	String PROP_REJECT_MOVE = "app:rejectMove";

	String ASPECT_TAGGABLE = "P:cm:taggable";
	String PROP_TAGGABLE = "cm:taggable";

	/**
	 * Item types take the I: prefix rather than F:.
	 */
	String TYPE_CATEGORY = "I:cm:category";

	String ASPECT_GENERAL_CLASSIFIABLE = "P:cm:generalclassifiable";
	String PROP_CATEGORIES = "cm:categories";

	/**
	 * TYPE_FILE, TYPE_FILE_LINK and TYPE_FOLDER_LINK are item ids; PROP_DESTINATION is the
	 * property they are paired with here.
	 */
	String TYPE_FILE = "I:cm:link";
	String TYPE_FILE_LINK = "I:app:filelink";
	String TYPE_FOLDER_LINK = "I:app:folderlink";
	String PROP_DESTINATION = "cm:destination";

	String ASPECT_GEOGRAPHIC = "P:cm:geographic";
	String PROP_LONGITUDE = "cm:longitude";
	String PROP_LATITUDE = "cm:latitude";

	/**
	 * Lock aspect with its owner, type and expiry properties.
	 */
	String ASPECT_LOCKABLE = "P:cm:lockable";
	String PROP_LOCK_OWNER = "cm:lockOwner";
	String PROP_LOCK_TYPE = "cm:lockType";
	String PROP_EXPIRY_DATE = "cm:expiryDate";

	/**
	 * Relationship ids take the R: prefix.
	 */
	String REL_BPM_CONTAINS = "R:bpm:packageContains";

	String ASPECT_EMAIL_CONFIGURATION = "P:aeim:configuration";

	/**
	 * Returns false for exactly fifteen aspect ids: checked out, quick checked out, count,
	 * favorite, filed, frozen, general classifiable, hidden, reviewable, simple workflow,
	 * taggable, temporary, rateable and both rating rollups. Every other id returns true. The
	 * comparison is exact and case-sensitive, so "P:cm:titled" or a null typeId returns true.
	 */
	static boolean isVisible(Mode mode, String typeId) {
		if (ContentModel.ASPECT_CHECKED_OUT.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_COUNT.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_FAVORITE.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_FILED.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_FROZEN.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_GENERAL_CLASSIFIABLE.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_HIDDEN.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_QUICK_CHECKED_OUT.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_REVIEWABLE.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_SIMPLE_WORKFLOW.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_TAGGABLE.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_TEMPORARY.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_RATEABLE.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_LIKES_RATING_SCHEME_ROLLUPS.equals(typeId)) {
			return false;
		}
		if (ContentModel.ASPECT_FIVESTAR_RATING_SCHEME_ROLLUPS.equals(typeId)) {
			return false;
		}
		return true;
	}

	/**
	 * Nested enums in an interface are implicitly public and static.
	 */
	enum Mode {
		VIEW, EDIT
	}
}
