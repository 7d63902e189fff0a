/*
 * Declares the qualified names of this module's custom aspects, types and properties, each built
 * from the single namespace URI below. It extends the Alfresco content model interface, so callers
 * reach both the standard names and the custom names through one type.
 */
package at.faw.alfresco.ezuno.model;

import org.alfresco.service.namespace.QName;

public interface ContentModel extends org.alfresco.model.ContentModel {

	/** Content Model URI */
	String EZ_MODEL_1_0_URI = "http://www.faw.at/model/synchronization/1.0";
	
	/** Content Model Namespace */
	String EZ_MODEL_PREFIX = "faw";

	/** Aspects */
	QName ASPECT_REVIEWABLE = QName.createQName(EZ_MODEL_1_0_URI, "reviewable");
	/**
	 * Properties written right after an aspect or type are grouped with it by position only. The
	 * Java code does not bind a property to its aspect.
	 */
	QName PROP_REVIEW_DATE = QName.createQName(EZ_MODEL_1_0_URI, "reviewDate");
	QName PROP_REVIEWER = QName.createQName(EZ_MODEL_1_0_URI, "reviewer");
	QName PROP_ORIGINATOR = QName.createQName(EZ_MODEL_1_0_URI, "originator");
	QName PROP_STACK = QName.createQName(EZ_MODEL_1_0_URI, "stack");
	QName PROP_REVIEW = QName.createQName(EZ_MODEL_1_0_URI, "review");
	QName PROP_REVIEWED = QName.createQName(EZ_MODEL_1_0_URI, "reviewed");
	
	QName ASPECT_FAVORITE = QName.createQName(EZ_MODEL_1_0_URI, "favorite");
	
	QName ASPECT_QUICK_CHECKED_OUT = QName.createQName(EZ_MODEL_1_0_URI, "quickCheckedOut");
	
	QName ASPECT_VERSIONED = QName.createQName(EZ_MODEL_1_0_URI, "versioned");
	QName PROP_WORKING_VERSION = QName.createQName(EZ_MODEL_1_0_URI, "workingVersion");
	
	QName ASPECT_FILED = QName.createQName(EZ_MODEL_1_0_URI, "filed");
	QName PROP_PRIMARY_PARENT = QName.createQName(EZ_MODEL_1_0_URI, "primaryParent");
	
	QName TYPE_SEARCH = QName.createQName(EZ_MODEL_1_0_URI, "search");
	QName PROP_QUERY = QName.createQName(EZ_MODEL_1_0_URI, "query");
	QName PROP_QUERY_LANGUAGE = QName.createQName(EZ_MODEL_1_0_URI, "queryLanguage");
	QName PROP_QUERY_ROOT = QName.createQName(EZ_MODEL_1_0_URI, "queryRoot");
	
	QName ASPECT_COUNTABLE = QName.createQName(EZ_MODEL_1_0_URI, "countable");
	
	QName ASPECT_COUNT = QName.createQName(EZ_MODEL_1_0_URI, "count");
	
	/**
	 * Local names are case-sensitive. They must equal those in the model definition the repository
	 * loads, or lookups by these QNames will not find the properties.
	 */
	QName PROP_FILE_COUNT = QName.createQName(EZ_MODEL_1_0_URI, "fileCount");
	QName PROP_FOLDER_COUNT = QName.createQName(EZ_MODEL_1_0_URI, "folderCount");
	
}
