/*
 * Holds the criteria of a template search: scopes, free text, whether files and folders are
 * included, whether to search recursively, and a cache flag. A new query includes both files and
 * folders from every scope, is not recursive, and has caching on.
 */
package at.faw.alfresco.ezuno.model.template;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TemplateQuery {

	private TemplateScope[] scopes;
	private String text;
	private boolean files;
	private boolean folders;
	private boolean recursive;

	private boolean cache;

	public TemplateQuery() {
		super();
		this.files = true;
		this.folders = true;
		this.recursive = false;
		this.cache = true;
		// values() returns a new array each time, so each query gets its own scope array.
		this.scopes = TemplateScope.values();
	}

	public TemplateScope[] getScopes() {
		return this.scopes;
	}

	public void setScopes(TemplateScope[] scopes) {
		this.scopes = scopes;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isFiles() {
		return this.files;
	}

	public void setFiles(boolean files) {
		this.files = files;
	}

	public boolean isFolders() {
		return this.folders;
	}

	public void setFolders(boolean folders) {
		this.folders = folders;
	}

	public boolean isRecursive() {
		return this.recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isCache() {
		return this.cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	/**
	 * Compares every field by reflection except cache, and the scopes array element by element.
	 * Two queries that differ only in the cache flag are therefore equal and hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj, "cache");
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, "cache");
	}
}
