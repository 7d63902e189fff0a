package at.faw.alfresco.ezuno.model.remote.search;

/**
 * A type joined into a CMIS query: {@code JOIN type AS alias ON first.on = alias.on}, e.g. an
 * aspect joined on "cmis:objectId".
 */
public class SearchJoin {

	private final String alias;
	private final String type;
	private final String on;

	/**
	 * @param alias the alias of the joined type, e.g. "geo"
	 * @param type the query name of the joined type, e.g. "cm:geographic"
	 * @param on the property both sides are joined on, e.g. "cmis:objectId"
	 */
	public SearchJoin(String alias, String type, String on) {
		this.alias = alias;
		this.type = type;
		this.on = on;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	public String getOn() {
		return on;
	}
}
