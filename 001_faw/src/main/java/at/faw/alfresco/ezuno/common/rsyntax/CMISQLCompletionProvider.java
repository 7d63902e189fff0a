/*
 * Builds an autocompletion provider for CMIS query text, filled once in the constructor. It holds
 * query keywords and functions, the value of each public static field of OpenCMIS PropertyIds, the
 * value of each BaseTypeId, and shorthand templates that expand to whole SELECT statements.
 * isValidChar counts ':' as a word character, so a typed prefix such as cmis:obj is matched
 * against entries as one token.
 */
package at.faw.alfresco.ezuno.common.rsyntax;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMISQLCompletionProvider extends DefaultCompletionProvider {

	private static final Logger logger = LoggerFactory.getLogger(CMISQLCompletionProvider.class);
	
	public CMISQLCompletionProvider() {
		super();
	
		addCompletion(new BasicCompletion(this, "SELECT"));
		addCompletion(new BasicCompletion(this, "FROM"));
		addCompletion(new BasicCompletion(this, "WHERE"));
		addCompletion(new BasicCompletion(this, "JOIN"));
		addCompletion(new BasicCompletion(this, "AS"));
		addCompletion(new BasicCompletion(this, "ON"));
		addCompletion(new BasicCompletion(this, "IN"));
		addCompletion(new BasicCompletion(this, "LIKE"));
		addCompletion(new BasicCompletion(this, "LEFT JOIN"));
		addCompletion(new BasicCompletion(this, "ORDER BY"));
		addCompletion(new BasicCompletion(this, "CONTAINS("));
		addCompletion(new BasicCompletion(this, "SCORE()"));
		addCompletion(new BasicCompletion(this, "IN_TREE("));
		addCompletion(new BasicCompletion(this, "IN_FOLDER("));
		addCompletion(new BasicCompletion(this, "SEARCH_SCORE"));
		addCompletion(new BasicCompletion(this, "ASC"));
		addCompletion(new BasicCompletion(this, "DESC"));
		
		
		// Reflection picks up each property name constant without listing them; field.get(null)
		// only works for static fields, hence the check, and a failing read is logged and skipped
		// so the remaining fields are still added.
		for (Field field : PropertyIds.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				try {
					addCompletion(new BasicCompletion(this, String.valueOf(field.get(null))));
				} catch (Exception e) {
					logger.warn("Error adding cmis property to code completion provider", e);
				}
			}
		}
		
		// value() gives the query name, e.g. cmis:document for CMIS_DOCUMENT, not the enum
		// constant name.
		for (BaseTypeId typeId : BaseTypeId.values()) {
			addCompletion(new BasicCompletion(this, typeId.value()));
		}
		
		addCompletion(new ShorthandCompletion(this, "documents", 
				"SELECT d.cmis:objectId, d.cmis:name, d.cmis:creationDate, d.cmis:lastModificationDate, d.cmis:contentStreamLength FROM cmis:document AS d", 
				"select documents"));
		addCompletion(new ShorthandCompletion(this, "folders", 
				"SELECT f.cmis:objectId, f.cmis:name, f.cmis:creationDate, f.cmis:lastModificationDate, f.cmis:path FROM cmis:folder AS f",
				"select folders"));
		
		addCompletion(new ShorthandCompletion(this, "alldocuments", 
				"SELECT * FROM cmis:document AS d", 
				"select documents with all properties"));
		addCompletion(new ShorthandCompletion(this, "allfolders", 
				"SELECT * FROM cmis:folder AS f",
				"select folders with all properties"));
		
		// CONTAINS searches full text; SEARCH_SCORE is the column name CMIS gives SCORE() when it
		// has no alias, so best matches come first, then by name.
		addCompletion(new ShorthandCompletion(this, "contains", 
				"SELECT SCORE(), d.cmis:name FROM cmis:document AS d WHERE CONTAINS('TEXT') ORDER BY SEARCH_SCORE DESC, d.cmis:name ASC", 
				"select documents that contain a specific text"));

		// NODE_ID is to be replaced by a folder's object id; IN_TREE matches documents at any
		// depth below it, whereas IN_FOLDER matches direct children only.
		addCompletion(new ShorthandCompletion(this, "intree", 
				"SELECT d.cmis:name FROM cmis:document AS d WHERE IN_TREE('NODE_ID')",
				"select document in a sub tree"));
		
	}
	
	/**
	 * Without this, the word being completed would stop at the colon: for cmis:na only "na" would
	 * be the prefix and no prefixed entry would match.
	 */
	@Override
	protected boolean isValidChar(char ch) {
		if (ch == ':') 
			return true;
		
		return super.isValidChar(ch);
	}
	
	
	
}
