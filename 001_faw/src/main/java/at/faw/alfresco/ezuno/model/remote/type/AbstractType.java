package at.faw.alfresco.ezuno.model.remote.type;

/**
 * The common descriptors of a repository type or property definition.
 */
public abstract class AbstractType {

	private String id;
	private String localName;
	private String localNamespace;
	private String queryName;
	private String displayName;
	private String description;

	public AbstractType() {
	}

	/**
	 * @return the id, e.g. "cm:content" or "cmis:name".
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getLocalNamespace() {
		return localNamespace;
	}

	public void setLocalNamespace(String localNamespace) {
		this.localNamespace = localNamespace;
	}

	/**
	 * @return the name to use in CMIS queries.
	 */
	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
