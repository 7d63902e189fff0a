/*
 * Adds Alfresco names to the CMIS query completions of the superclass: aspect names in prefix:name
 * form as plain completions, and two shorthand templates that join documents with the cm:titled
 * aspect. The superclass constructor runs first, so these entries join the same provider after its
 * keywords, property ids, base types and templates. Words such as cm:titled are matched as one
 * token because the superclass treats ':' as part of a word.
 */
package at.faw.alfresco.ezuno.common.rsyntax;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.ShorthandCompletion;

public class AlfrescoCMISQLCompletionProvider extends CMISQLCompletionProvider {

	public AlfrescoCMISQLCompletionProvider() {
		super();
		
		// Each BasicCompletion inserts its text as written; these aspect names can appear in FROM
		// and JOIN like tables, as the shorthands below do with cm:titled.
		addCompletion(new BasicCompletion(this, "sys:incomplete"));
		addCompletion(new BasicCompletion(this, "cm:taggable"));
		addCompletion(new BasicCompletion(this, "cm:generalclassifiable"));
		addCompletion(new BasicCompletion(this, "cm:titled"));
		addCompletion(new BasicCompletion(this, "cm:complianceable"));
		addCompletion(new BasicCompletion(this, "cm:dublincore"));
		addCompletion(new BasicCompletion(this, "cm:effectivity"));
		addCompletion(new BasicCompletion(this, "cm:summarizable"));
		addCompletion(new BasicCompletion(this, "cm:versionable"));
		addCompletion(new BasicCompletion(this, "cm:templatable"));
		addCompletion(new BasicCompletion(this, "cm:emailed"));
		addCompletion(new BasicCompletion(this, "emailserver:aliasable"));
		addCompletion(new BasicCompletion(this, "app:inlineeditable"));
		addCompletion(new BasicCompletion(this, "cm:auditable"));
		addCompletion(new BasicCompletion(this, "cm:author"));
		addCompletion(new BasicCompletion(this, "cm:localized"));
		addCompletion(new BasicCompletion(this, "cm:localizable"));
		addCompletion(new BasicCompletion(this, "cm:transformable"));
		addCompletion(new BasicCompletion(this, "cm:webscriptable"));
		addCompletion(new BasicCompletion(this, "cm:ownable"));
		addCompletion(new BasicCompletion(this, "cm:basable"));
		addCompletion(new BasicCompletion(this, "cm:partable"));
		addCompletion(new BasicCompletion(this, "cm:referencing"));
		addCompletion(new BasicCompletion(this, "cm:replaceable"));
		addCompletion(new BasicCompletion(this, "cm:countable"));
		addCompletion(new BasicCompletion(this, "cm:copiedfrom"));
		addCompletion(new BasicCompletion(this, "cm:workingcopy"));
		addCompletion(new BasicCompletion(this, "cm:checkedOut"));
		addCompletion(new BasicCompletion(this, "cm:lockable"));
		addCompletion(new BasicCompletion(this, "cm:subscribable"));
		addCompletion(new BasicCompletion(this, "cm:classifiable"));
		addCompletion(new BasicCompletion(this, "cm:tagscope"));
		addCompletion(new BasicCompletion(this, "cm:rateable"));
		addCompletion(new BasicCompletion(this, "cm:likesRatingSchemeRollups"));
		addCompletion(new BasicCompletion(this, "cm:fiveStarRatingSchemeRollups"));
		addCompletion(new BasicCompletion(this, "cm:attachable"));
		addCompletion(new BasicCompletion(this, "cm:referencesnode"));
		addCompletion(new BasicCompletion(this, "cm:mlDocument"));
		addCompletion(new BasicCompletion(this, "cm:mlEmptyTranslation"));
		addCompletion(new BasicCompletion(this, "cm:storeSelector"));
		addCompletion(new BasicCompletion(this, "cm:preferences"));
		addCompletion(new BasicCompletion(this, "cm:syndication"));
		addCompletion(new BasicCompletion(this, "cm:geographic"));
		addCompletion(new BasicCompletion(this, "exif:exif"));
		addCompletion(new BasicCompletion(this, "audio:audio"));
		addCompletion(new BasicCompletion(this, "cm:indexControl"));
		addCompletion(new BasicCompletion(this, "cm:translatable"));
		addCompletion(new BasicCompletion(this, "cm:thumbnailed"));
	
		
		// A ShorthandCompletion takes the input text to type, the full query that replaces it and
		// a short description; the join pairs rows on cmis:objectId so each document is matched
		// with its own cm:titled properties.
		addCompletion(new ShorthandCompletion(this, "join documents", 
				"SELECT d.*, o.* FROM cmis:document AS d JOIN cm:titled AS o ON d.cmis:objectId = o.cmis:objectId", 
				"join documents"));

		// Same join with a name filter; TEXT between the % wildcards is left for the user to
		// overwrite, so LIKE '%TEXT%' matches names containing that text anywhere.
		addCompletion(new ShorthandCompletion(this, "join documents where", 
				"SELECT d.*, o.* FROM cmis:document AS d JOIN cm:titled AS o ON d.cmis:objectId = o.cmis:objectId WHERE d.cmis:name LIKE '%TEXT%'", 
				"join documents where"));	
	}	
	
	
}
