/*
 * Assembles a CMIS SQL query string from a list of joins and a list of where clauses, each clause
 * tagged with the operator that links it to the one before. Callers set the FROM type and any
 * joins, then add property conditions, IN_TREE restrictions or full-text contains clauses, and
 * finally call createQuery. Property values become literals through toQueryValue, which quotes and
 * escapes text and formats dates in UTC.
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.alfresco.ezuno.model.remote.type.PropertyValueType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Query builder
 */
public class SearchQueryBuilder {

	/**
	 * Index 0 is the FROM type; later entries become JOIN clauses linked to it.
	 */
	private List<SearchJoin> joins;
	/**
	 * Each pair holds the operator written before its clause.
	 */
	private List<Pair<SearchOperator, String>> wheres;

	public SearchQueryBuilder() {
		joins = new ArrayList<SearchJoin>();
		wheres = new ArrayList<Pair<SearchOperator, String>>();
	}

	public void setFrom(String alias, ElementType type) {
		// Inserted at index 0 so it becomes the FROM type even when joins were added earlier;
		// createQuery never reads the on column of this first entry.
		joins.add(0, new SearchJoin(alias, type.getQueryName(), "cmis:objectId"));
	}

	public void addJoin(String alias, ElementType type, String on) {
		joins.add(new SearchJoin(alias, type.getQueryName(), on));
	}

	public void addWhere(SearchOperator operator, String alias, PropertyType type, Object value) {
		Pair<SearchOperator, String> where = createWhere(operator, alias, type, value);
		// Only an empty collection value yields null, and then nothing is added.
		if (where != null) {
			wheres.add(where);
		}
	}

	@SuppressWarnings("rawtypes")
	protected Pair<SearchOperator, String> createWhere(SearchOperator operator, String alias, PropertyType type, Object value) {
		PropertyValueType valueType = type.getValueType();
		// Each element becomes its own condition, and the results are joined with OR inside
		// parentheses. For example, values [1, 2] on an integer property q with alias o give
		// (o.q=1 OR o.q=2).
		if (value instanceof Collection<?>) {
			final StringBuilder sb = new StringBuilder();
			((Collection<?>) value).forEach(v -> {
				Pair<SearchOperator, String> where = createWhere(operator, alias, type, v);
				if (where != null) {
					if (sb.length() > 0) {
						sb.append(" ");
						sb.append(SearchOperator.OR);
						sb.append(" ");
					}
					sb.append(where.getRight());
				}
			});
			if (sb.length() > 0) {
				sb.insert(0, "(");
				sb.append(")");	
				return Pair.of(operator, sb.toString());
			} else {
				return null;
			}

		} else if (value instanceof org.apache.commons.lang.math.Range) {
			// Ranges from either commons-lang version become an inclusive min/max pair.
			return createWhere(operator, alias, type, ((org.apache.commons.lang.math.Range) value).getMinimumNumber(), ((org.apache.commons.lang.math.Range) value).getMaximumNumber());
		} else if (value instanceof org.apache.commons.lang3.Range) {
			return createWhere(operator, alias, type, ((org.apache.commons.lang3.Range) value).getMinimum(), ((org.apache.commons.lang3.Range) value).getMaximum());
		} else if (valueType == PropertyValueType.STRING || valueType == PropertyValueType.HTML || valueType == PropertyValueType.URI || valueType == PropertyValueType.ID) {
			final StringBuilder sb = new StringBuilder();
			sb.append(alias);
			sb.append(".");
			sb.append(type.getQueryName());

			// A * in the value becomes the % wildcard, and any % switches the comparison from = to
			// like; for example abc* gives o.q like "abc%".
			String text = StringUtils.replace(toQueryValue(value), "*", "%");
			if (StringUtils.contains(text, "%")) {
				sb.append(" ");
				sb.append("like");
				sb.append(" ");
			} else {
				sb.append(" ");
				sb.append("=");
				sb.append(" ");
			}
			sb.append(text);
			return Pair.of(operator, sb.toString());

		} else {
			// Other value types use = without spaces, e.g. o.q=5 or o.q=true.
			final StringBuilder sb = new StringBuilder();
			sb.append(alias);
			sb.append(".");
			sb.append(type.getQueryName());
			sb.append("=");
			sb.append(toQueryValue(value));
			return Pair.of(operator, sb.toString());
		}
	}

	/**
	 * Bounds are inclusive: min 1 and max 9 give (o.q>=1 AND o.q<=9).
	 */
	protected Pair<SearchOperator, String> createWhere(SearchOperator operator, String alias, PropertyType type, Object min, Object max) {
		final StringBuilder sb = new StringBuilder();
		sb.append("(");
		sb.append(alias);
		sb.append(".");
		sb.append(type.getQueryName());
		sb.append(">=");
		sb.append(toQueryValue(min));
		sb.append(" AND ");
		sb.append(alias);
		sb.append(".");
		sb.append(type.getQueryName());
		sb.append("<=");
		sb.append(toQueryValue(max));
		sb.append(")");
		return Pair.of(operator, sb.toString());
	}

	public void inTree(SearchOperator operator, String alias, Identity root) {
		// A null root adds nothing; a null alias leaves only the quoted id inside IN_TREE.
		if (root != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("IN_TREE(");
			if (alias != null) {
				sb.append(alias);
				sb.append(",");
			}
			sb.append("'");
			sb.append(escapeQueryText(root.getIdPart()));
			sb.append("')");
			wheres.add(Pair.of(operator, sb.toString()));
		}
	}

	protected String toQueryValue(Object value) {
		// Dates are written in UTC as yyyy-MM-ddTHH:mm:ssZ inside double quotes, and Booleans and
		// Numbers stay unquoted. Anything else, including null, which Objects.toString turns into
		// the text null, is escaped and double-quoted.
		if (value instanceof Date) {
			return "\"" + DateFormatUtils.formatUTC((Date) value, "yyyy-MM-dd'T'HH:mm:ss'Z'") + "\"";
		} else if (value instanceof Calendar) {
			return toQueryValue(((Calendar) value).getTime());
		} else if (value instanceof Boolean) {
			return Boolean.toString((Boolean) value);
		} else if (value instanceof Number) {
			return Objects.toString(value);
		} else {
			return "\"" + escapeQueryText(Objects.toString(value)) + "\"";
		}
	}

	private static String escapeQueryText(String text) {
		// replaceEach works in a single pass, so the backslashes it adds are not escaped again;
		// for example a'b becomes a\'b.
		return StringUtils.replaceEach(text, new String[] { "\\", "'", "\"" }, new String[] { "\\\\", "\\'", "\\\"" });
	}

	// AFTS syntax

	public void addContainsQuery(SearchOperator operator, String alias, Map<PropertyType, Object> properties) {
		// StringUtils.join with these arguments just concatenates them, giving " AND " for AND.
		// Terms for null values are dropped before joining.
		String separator = StringUtils.join(" ", operator.name(), " ");
		String query = properties.entrySet().stream().map(e -> createContainsTerm(e.getKey(), e.getValue())).filter(Objects::nonNull).collect(Collectors.joining(separator));
		addContainsQuery(operator, alias, query);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected String createContainsTerm(PropertyType type, Object value) {
		// Collection elements are OR-ed inside parentheses; an empty collection gives null, which
		// the map version then drops.
		if (value instanceof Collection<?>) {
			String separator = StringUtils.join(" ", SearchOperator.OR.name(), " ");
			String query = (String) ((Collection) value).stream().map(v -> createContainsTerm(type, v)).collect(Collectors.joining(separator));
			return query.isEmpty() ? null : StringUtils.join("(", query, ")");

		} else if (value instanceof org.apache.commons.lang.math.Range) {
			return createContainsTerm(type, ((org.apache.commons.lang.math.Range) value).getMinimumNumber(), ((org.apache.commons.lang.math.Range) value).getMaximumNumber());
		} else if (value instanceof org.apache.commons.lang3.Range) {
			return createContainsTerm(type, ((org.apache.commons.lang3.Range) value).getMinimum(), ((org.apache.commons.lang3.Range) value).getMaximum());
		} else if (value != null) {
			// Any other non-null value becomes name:literal, e.g. q:"abc".
			final StringBuilder sb = new StringBuilder();
			sb.append(type.getQueryName());
			sb.append(":");
			sb.append(toQueryValue(value));
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Produces range syntax, e.g. q:[1 TO 9].
	 */
	protected String createContainsTerm(PropertyType type, Object min, Object max) {
		final StringBuilder sb = new StringBuilder();
		sb.append(type.getQueryName());
		sb.append(":");
		sb.append("[");
		sb.append(toQueryValue(min));
		sb.append(" TO ");
		sb.append(toQueryValue(max));
		sb.append("]");
		return sb.toString();
	}

	public void addContainsQuery(SearchOperator operator, String alias, String query) {
		// A blank query or alias adds nothing; otherwise the query goes inside single quotes in
		// contains(alias,'...').
		if (StringUtils.isBlank(query) || StringUtils.isBlank(alias)) {
			return;
		}
		if (StringUtils.isNotBlank(query)) {
			final StringBuilder where = new StringBuilder();
			where.append("contains(");
			where.append(alias);
			where.append(",'");
			where.append(query);
			where.append("')");
			wheres.add(Pair.of(operator, where.toString()));
		}
	}

	public String createQuery() {
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		SearchJoin join;
		// Every join adds alias.* to the select list, and SCORE() follows them.
		for( int i = 0; i < joins.size(); i++){
			join = joins.get(i);
			if(i > 0) {
				query.append(", ");					
			}
			query.append(join.getAlias());
			query.append(".*");					
		}
		query.append(", SCORE()");

		String alias = null;
		// The first join's alias is kept so each later JOIN compares the on column of the first
		// with that of the join. For example, setFrom("d", ...) then addJoin("a", ...,
		// "cmis:objectId") gives ... AS d JOIN ... AS a ON d.cmis:objectId = a.cmis:objectId.
		for( int i = 0; i < joins.size(); i++){
			join = joins.get(i);
			if(i == 0) {
				query.append(" FROM ");
				query.append(join.getType());
				query.append(" AS ");
				alias = join.getAlias();
				query.append(alias);					
			} else {
				query.append(" JOIN ");
				query.append(join.getType());
				query.append(" AS ");
				query.append(join.getAlias());
				query.append(" ON ");
				query.append(alias);
				query.append(".");
				query.append(join.getOn());
				query.append(" = ");
				query.append(join.getAlias());
				query.append(".");
				query.append(join.getOn());					
			}
		}

		if (!wheres.isEmpty()) {
			query.append(" WHERE ");
			Pair<SearchOperator, String> where;
			// A clause's operator is written before it, so the operator of the first clause is
			// never used.
			for( int i = 0; i < wheres.size(); i++){
				where = wheres.get(i);
				if (i > 0) {
					query.append(" ");
					query.append(where.getLeft().name());
					query.append(" ");
				}
				query.append(where.getRight());
			}
		}

		return query.toString();
	}

}
