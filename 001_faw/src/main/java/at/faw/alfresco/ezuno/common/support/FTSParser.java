/*
 * Turns free-text search input into a tree of Query nodes that renders as a field:value query
 * string. build rewrites the text in three passes: V{name} placeholders are filled from the
 * variables map, E{expression} is evaluated as arithmetic, and C{value,TARGET} is converted to or
 * from dates. That order lets a variable feed an expression and a computed value feed a
 * conversion. The result is split into tokens. An operator token sets how the next term joins; a
 * field:value term gets its field mapped to a CMIS name; a bare term is searched in every default
 * field through its own sub-query. Query.create renders the tree, and QueryVisitor walks it.
 */
package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.model.remote.search.SearchOperator;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class FTSParser {

	private static final char CHAR_LEFT_PARENTHESIS = '(';
	private static final char CHAR_RIGHT_PARENTHESIS = ')';
	private static final char CHAR_QUOTE = '"';
	private static final String STRING_COLON = ":";
	private static final String STRING_DOT = ".";
	private static final String STRING_SPACE = " ";

	/**
	 * Each placeholder body is matched lazily and may not contain a slash, so V{user} captures
	 * user and stops at the first closing brace.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("V\\{([^/]+?)\\}");
	private static final Pattern EVAL_PATTERN = Pattern.compile("E\\{([^/]+?)\\}");
	private static final Pattern CONV_PATTERN = Pattern.compile("C\\{([^/]+?)\\}");

	/**
	 * The insertion order matters, because map takes the first key that prefixes the field
	 * case-insensitively and appends the rest of the field unchanged. For example, cm:modified
	 * becomes cmis:lastModificationDate.
	 */
	private static final Map<String, String> FIELD_CMIS_MAP = new LinkedHashMap<String, String>();

	static {

		FIELD_CMIS_MAP.put("cm:name", "cmis:name");
		FIELD_CMIS_MAP.put("ID", "cmis:objectId");
		FIELD_CMIS_MAP.put("BASETYPE", "cmis:baseTypeId");
		FIELD_CMIS_MAP.put("TYPE", "cmis:objectTypeId");
		// TYPE and ASPECT both map to the same CMIS field.
		FIELD_CMIS_MAP.put("ASPECT", "cmis:objectTypeId");

		FIELD_CMIS_MAP.put("cm:creator", "cmis:createdBy");
		FIELD_CMIS_MAP.put("cm:created", "cmis:creationDate");
		FIELD_CMIS_MAP.put("cm:modifier", "cmis:lastModifiedBy");
		FIELD_CMIS_MAP.put("cm:modified", "cmis:lastModificationDate");
		FIELD_CMIS_MAP.put("content.size", "cmis:contentStreamLength");
		FIELD_CMIS_MAP.put("content.mimetype", "cmis:contentStreamMimeType");
	}

	/**
	 * Without variables, V{...} placeholders stay in the text literally.
	 */
	public static Query build(String text, SearchOperator op, String[] fields) {
		return build(text, op, fields, Collections.<String, Object> emptyMap());
	}

	public static Query build(String text, SearchOperator op, String[] fields, Map<String, Object> variables) {

		// A null fields array is treated as empty, so a bare term then yields a sub-query with no
		// children.
		fields = (fields == null) ? new String[0] : fields;

		// The root has no operator and no token, so an empty root renders as an empty string; this
		// is what blank input and a lone asterisk return.
		Query query = new Query(null, op);

		if (StringUtils.isBlank(text)) {
			return query;
		}

		if (StringUtils.equals("*", text)) {
			return query;
		}

		// expand
		text = conv(eval(expand(text, variables)));

		// build
		String[] tokens = parse(text);

		// When SearchOperator.getOperator recognises a token, it sets the operator for only the
		// following term, because operator is reset to op after every term.
		SearchOperator operator = op;

		for (int i = 0; i < tokens.length; i++) {

			String token = tokens[i];

			// search operator
			SearchOperator next = SearchOperator.getOperator(token);
			if (next != null) {
				operator = next;
				continue;
			}

			// cmis:name:something
			String field = getField(token);

			if (field != null) {
				// For the token cm:name:report, getField returns cm:name, the value is report, and
				// the token is stored as cmis:name with the value report.
				String value = StringUtils.substring(token, field.length() + 1);
				new Query(query, operator).setToken(new Token(map(field), value));
			}

			else if (fields != null) {

				// http://xxx.xxx.xxx/
				if (token.contains(STRING_DOT)) {
					// Tokens containing a dot are wrapped in double quotes unless they are already
					// quoted.
					token = quote(token);
				}

				// The sub-query joins the root with the current operator, while each per-field
				// child uses the default op. Fields a and b with the token report render as
				// (a:report op b:report).
				Query subQuery = new Query(query, operator);

				for (int j = 0; j < fields.length; j++) {
					new Query(subQuery, op).setToken(new Token(fields[j], token));
				}
			}

			operator = op;
		}

		return query;
	}

	private static String quote(String token) {

		if (token == null) {
			return null;
		}

		String quote = String.valueOf(CHAR_QUOTE);

		// An already quoted token is returned as is, so quoting twice is harmless.
		if ((token.startsWith(quote) && token.endsWith(quote))) {
			return token;
		}

		return new StringBuilder().append(quote).append(token).append(quote).toString();
	}

	/**
	 * When no key prefixes the token, the token is returned unchanged.
	 */
	private static String map(String token) {
		for (Map.Entry<String, String> entry : FIELD_CMIS_MAP.entrySet()) {
			String mapped = map(token, entry.getKey(), entry.getValue());
			if (mapped != null) {
				return mapped;
			}
		}
		return token;
	}

	private static String map(String token, String field, String mappedField) {

		if (StringUtils.startsWithIgnoreCase(token, field)) {
			return new StringBuilder(mappedField).append(StringUtils.substring(token, field.length())).toString();
		}
		else {
			return null;
		}
	}

	/**
	 * The last colon before any "://" after a {namespace} is used so that prefixed names keep their
	 * own colon. A token without such a colon has no field.
	 */
	private static String getField(String token) {
		token = StringUtils.trimToEmpty(token);
		int scheme = token.indexOf("://", token.lastIndexOf('}') + 1);
		int pos = (scheme == -1) ? token.lastIndexOf(STRING_COLON) : token.lastIndexOf(STRING_COLON, scheme - 1);
		if (pos == -1) {
			return null;
		}
		return token.substring(0, pos);
	}

	private static String eval(String query) {

		if (query == null) {
			return null;
		}

		Matcher matcher = EVAL_PATTERN.matcher(query);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String exp = matcher.group(1);
			// EvalEx evaluates each E{...} body with unlimited precision, and the number's plain
			// digits replace the placeholder, so E{today - 7*day} becomes a millisecond count.
			Expression e = new ExpressionExt(exp, MathContext.UNLIMITED);
			BigDecimal d = e.eval();
			matcher.appendReplacement(sb, d.toPlainString());
		}

		matcher.appendTail(sb);

		return sb.toString();
	}

	private static String conv(String query) {

		if (query == null) {
			return null;
		}

		Matcher matcher = CONV_PATTERN.matcher(query);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String exp = matcher.group(1);
			// The body must split into exactly two comma-separated parts, a value and a target;
			// anything else throws IllegalArgumentException.
			String[] f = StringUtils.split(exp, ",");

			if (f.length != 2) {
				throw new IllegalArgumentException("CONV pattern invalid: " + exp);
			}

			String x = f[0].trim();
			String y = f[1].trim();

			if ("MILLIS".equals(y)) {
				// MILLIS parses the value as a date-time or a date and substitutes its epoch
				// milliseconds.
				String value = String.valueOf(FTSQuerySupport.parse(x).getTime());
				matcher.appendReplacement(sb, value);
				continue;
			}

			if ("DATE".equals(y)) {
				// DATE and TIME read the value as epoch milliseconds and substitute it as a quoted
				// formatted string.
				String value = FTSQuerySupport.param(FTSQuerySupport.DF_DATE, Long.valueOf(x));
				matcher.appendReplacement(sb, value);
				continue;
			}

			if ("TIME".equals(y)) {
				String value = FTSQuerySupport.param(FTSQuerySupport.DF_TIME, Long.valueOf(x));
				matcher.appendReplacement(sb, value);
				continue;
			}

			// Any target other than MILLIS, DATE or TIME throws IllegalArgumentException.
			throw new IllegalArgumentException("CONV target invalid: " + exp);
		}

		matcher.appendTail(sb);

		return sb.toString();
	}

	private static String expand(String query, Map<String, Object> variables) {

		if (query == null) {
			return null;
		}

		if ((variables == null) || variables.isEmpty()) {
			return query;
		}

		Matcher matcher = VAR_PATTERN.matcher(query);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String variable = matcher.group(1);

			// A placeholder with no matching key is not replaced, so it stays in the text as
			// written.
			if (variables.containsKey(variable)) {
				String value = getVariableValue(variables.get(variable));
				// The value is quoted for use as a replacement, so dollar signs and backslashes in
				// it are inserted literally.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
		}

		matcher.appendTail(sb);

		return sb.toString();
	}

	private static String getVariableValue(Object value) {
		// A null variable value becomes the text null.
		return Objects.toString(value);
	}

	/**
	 * Whitespace separates tokens, except inside double quotes, square brackets or parentheses.
	 * Quoted and bracketed runs and whole parenthesised groups, counted to allow nesting, stay in
	 * one token with their delimiters. For example, cm:name:"my report" OR (a b) yields three
	 * tokens: cm:name:"my report", OR and (a b).
	 */
	private static String[] parse(String query) {

		boolean splitWhitespace = true; // split whitespace
		boolean inBlock = false; // in quotes or brackets
		boolean inParenthesis = false; // in parentheses
		int parenthesisCounter = 0; // number of open parentheses

		if (StringUtils.isBlank(query)) {
			return new String[0];
		}

		char[] characters = query.trim().toCharArray();
		List<String> keywords = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();

		for (int pos = 0; pos < characters.length; pos++) {

			// outside parentheses
			if (!inParenthesis && !isLeftParenthesis(characters[pos])) {

				// outside quotes or brackets
				if (!inBlock && !isBlockBound(characters[pos])) {

					// whitespace is the delimiter, if enabled
					boolean isWhitespace = isWhitespace(characters[pos]);
					if (!splitWhitespace || isWhitespace) {

						// finish keyword
						if (sb.length() > 0) {
							keywords.add(sb.toString().trim());
							sb = new StringBuilder();
						}
					}
					else {
						sb.append(characters[pos]);
					}
				}
				else {

					// start or end of block
					boolean isBlock = isBlockBound(characters[pos]);
					if (isBlock) {
						// Quotes and both square brackets toggle the same flag, so [a TO b] stays
						// one token.
						inBlock = !inBlock;
						splitWhitespace = !inBlock;
					}

					// text in blocks
					if (inBlock || isBlock) {
						sb.append(characters[pos]);
					}
					else {
						keywords.add(sb.toString().trim());
						sb = new StringBuilder();
					}
				}
			}
			else {

				// in parentheses
				if (isLeftParenthesis(characters[pos])) {
					parenthesisCounter++;
					inParenthesis = true;
				}
				if (isRightParenthesis(characters[pos])) {
					// The group ends only when the counter falls back to zero, so (a (b c)) stays
					// one token.
					inParenthesis = --parenthesisCounter > 0;
				}

				// collect characters
				sb.append(characters[pos]);
			}
		}

		// Flushes the last token, which has no trailing whitespace to end it.
		if (sb.length() > 0) {
			keywords.add(sb.toString().trim());
		}

		return keywords.toArray(new String[keywords.size()]);
	}

	private static boolean isLeftParenthesis(char c) {
		return c == CHAR_LEFT_PARENTHESIS;
	}

	private static boolean isRightParenthesis(char c) {
		return c == CHAR_RIGHT_PARENTHESIS;
	}

	private static boolean isBlockBound(char c) {
		return c == CHAR_QUOTE || c == '[' || c == ']';
	}

	private static boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}

	/**
	 * Adds time variables in milliseconds to expressions: second is 1000, minute 60000, hour
	 * 3600000 and day 86400000. today is the start of the current day in the default time zone,
	 * and now is the current instant.
	 */
	protected static class ExpressionExt extends Expression {

		public ExpressionExt(String expression, MathContext defaultMathContext) {
			super(expression, defaultMathContext);
			setVariable("second", new BigDecimal(TimeUnit.SECONDS.toMillis(1)));
			setVariable("minute", new BigDecimal(TimeUnit.MINUTES.toMillis(1)));
			setVariable("hour", new BigDecimal(TimeUnit.HOURS.toMillis(1)));
			setVariable("day", new BigDecimal(TimeUnit.DAYS.toMillis(1)));
			setVariable("today", new BigDecimal(DateUtils.truncate(new Date(), Calendar.DATE).getTime()));
			setVariable("now", new BigDecimal(System.currentTimeMillis()));
		}

		/**
		 * This constructor defines none of the time variables.
		 */
		public ExpressionExt(String expression) {
			super(expression);
		}
	}

	private interface Element {

		public void accept(QueryVisitor visitor);
	}

	/**
	 * A node joins its earlier siblings through its operator and may hold a token, child queries
	 * or both. The constructor adds the node to its parent's list, so creation order is rendering
	 * order.
	 */
	public static class Query implements Element {

		private SearchOperator operator;

		private Token token;

		private List<Query> queries = new ArrayList<FTSParser.Query>();

		/**
		 * An ignored node, with its whole subtree, is left out of create and counts as empty.
		 */
		private boolean ignore;

		public Query(Query parent, SearchOperator operator) {
			this.operator = operator;
			if (parent != null) {
				parent.getQueries().add(this);
			}
		}

		public SearchOperator getOperator() {
			return operator;
		}

		public void setOperator(SearchOperator operator) {
			this.operator = operator;
		}

		public void setToken(Token token) {
			this.token = token;
		}

		public Token getToken() {
			return token;
		}

		public List<Query> getQueries() {
			return queries;
		}

		public void setIgnore(boolean ignore) {
			this.ignore = ignore;
		}

		public boolean isIgnore() {
			return ignore;
		}

		public String create() {
			StringBuilder builder = new StringBuilder();
			append(builder, this, false);
			return builder.toString();
		}

		/**
		 * The append flag means an earlier sibling was written, so the node's operator is written
		 * first, padded with spaces. Children are rendered inside parentheses, and when the node
		 * also has a token, that token follows the group joined by the node's own operator. The
		 * root is never prefixed, so its null operator is never printed.
		 */
		protected void append(StringBuilder builder, Query query, boolean append) {

			if (query.isIgnore()) {
				return;
			}

			List<Query> children = query.getQueries();

			if (!children.isEmpty()) {

				if (append) {
					builder.append(STRING_SPACE);
					builder.append(query.getOperator());
					builder.append(STRING_SPACE);
				}

				builder.append(CHAR_LEFT_PARENTHESIS);
				for (int i = 0; i < children.size(); i++) {
					append(builder, children.get(i), i > 0);
				}
				builder.append(CHAR_RIGHT_PARENTHESIS);

				append = true;
			}

			Token token = query.getToken();

			if (token != null) {

				if (append) {
					builder.append(STRING_SPACE);
					builder.append(query.getOperator());
					builder.append(STRING_SPACE);
				}

				builder.append(token.getField());
				builder.append(STRING_COLON);
				builder.append(token.getValue());
			}
		}

		public boolean isEmpty() {
			return isEmpty(this);
		}

		/**
		 * A node is empty when it is ignored, or when none of its children is non-empty and it has
		 * no token.
		 */
		protected boolean isEmpty(Query query) {

			if (query.isIgnore()) {
				return true;
			}

			List<Query> children = query.getQueries();
			for (Query child : children) {
				if (!isEmpty(child)) {
					return false;
				}
			}

			return query.getToken() == null;
		}

		@Override
		public void accept(QueryVisitor visitor) {

			visitor.visit(this);

			Token token = getToken();
			if (token != null) {
				token.accept(visitor);
			}

			for (Query query : getQueries()) {
				query.accept(visitor);
			}
		}

		@Override
		public String toString() {
			return create();
		}
	}

	public static class Token implements Element {

		private String field;

		private String value;

		public Token(String field, String value) {
			this.field = field;
			this.value = value;
		}

		public String getField() {
			return field;
		}

		public String getValue() {
			return value;
		}

		@Override
		public void accept(QueryVisitor visitor) {
			visitor.visit(this);
		}
	}

	public interface QueryVisitor {

		public void visit(Query query);

		public void visit(Token token);
	}

	/**
	 * A no-op base, so subclasses override only the visit methods they need.
	 */
	public static abstract class AbstractQueryVisitor implements QueryVisitor {

		@Override
		public void visit(Query query) {
			// void
		}

		@Override
		public void visit(Token token) {
			// void
		}
	}
}
