/*
 * Static helpers that build Lucene-style PATH and TAG query terms for Alfresco, chiefly category
 * paths under generalclassifiable. These can optionally be narrowed to the folder tree of a site.
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.common.support.ISO9075;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;

/**
 * Some support methods for searching in Alfresco.
 */
public class SearchSupport {

	/**
	 * The name is inserted as is, between double quotes.
	 */
	public static String buildTagName(String name) {
		final StringBuilder sb = new StringBuilder();
		sb.append("TAG:\"");
		sb.append(name);
		sb.append("\"");
		return sb.toString();
	}

	public static String buildCategoryQuery(FolderReference context, ObjectPath path, boolean tree) {
		final StringBuilder query = new StringBuilder();

		// [1] restrict to category
		query.append(SearchSupport.buildCategoryPath(path, tree));

		// [2] restrict to site
		if (context instanceof SiteReference) {
			query.append(" AND ");
			query.append("PATH:\"//app:company_home/st:sites/cm:");
			query.append(ISO9075.encode(context.getName()));
			query.append(tree ? "//*" : "/*");
			query.append("\"");
		}

		return query.toString();
	}

	public static String buildCategoryPath(ObjectPath path, boolean tree) {
		ObjectPath root = new ObjectPath("generalclassifiable");
		if (path != null) {
			root = root.append(path);
		}
		return buildLucenePath(root, "cm:", tree ? "/*" : "*");
	}

	public static String buildLucenePath(ObjectPath path, String prefix, String pattern) {
		final StringBuilder sb = new StringBuilder();
		sb.append("PATH:\"/");
		// A null path gives PATH:"/" plus the pattern. Otherwise each segment gets the prefix,
		// ISO9075 encoding and a trailing slash.
		if (path != null) {
			for (String segment : path.getSegments()) {
				sb.append(prefix);
				sb.append(ISO9075.encode(segment));
				sb.append("/");
			}
		}
		sb.append(pattern);
		sb.append("\"");
		return sb.toString();
	}

}
