/*
 * Built-in search scopes, each producing CMIS query descriptions for documents, folders, sites or
 * name-only matches; ALL merges three of them. getId returns the constant name, which feeds
 * message keys and the "FILES:"-style prefixes parsed by SearchContext.create.
 */
package at.faw.alfresco.ezuno.model.remote.search;

import at.faw.alfresco.ezuno.model.remote.RepositoryReference;

public enum DefaultSearchOption implements SearchOption {
	/**
	 * Combines the FILE, FOLDER and SITE queries, in that order, into one container of three
	 * queries; FILENAME and FOLDERNAME are not included.
	 */
	ALL() {
		@Override
		public SearchQueries createQueries(RepositoryReference reference) {
			SearchQueries queries = new SearchQueries();
			queries.addQueries(DefaultSearchOption.FILE.createQueries(reference));
			queries.addQueries(DefaultSearchOption.FOLDER.createQueries(reference));
			queries.addQueries(DefaultSearchOption.SITE.createQueries(reference));
			return queries;
		}
	},
	FILE {
		@Override
		public SearchQueries createQueries(RepositoryReference reference) {
			SearchQuery query = new SearchQuery();
			query.setFrom("cmis:document");
			return new SearchQueries().addQuery(query);
		}
	},
	FOLDER {
		@Override
		public SearchQueries createQueries(RepositoryReference reference) {
			SearchQuery query = new SearchQuery();
			query.setFrom("cmis:folder");
			query.setAlias("f");
			// Site objects also match cmis:folder, so this condition keeps them out of folder
			// results; it relies on the alias f set just above.
			query.setWheres("f.cmis:objectTypeId <> 'F:st:site'");
			return new SearchQueries().addQuery(query);
		}
	},
	SITE {
		@Override
		public SearchQueries createQueries(RepositoryReference reference) {
			SearchQuery query = new SearchQuery();
			// Lists the site's name and title as fields.
			query.setFields("cmis:name", "cm:title");
			query.setFrom("F:st:site");
			return new SearchQueries().addQuery(query);
		}
	},
	FILENAME {
		@Override
		public SearchQueries createQueries(RepositoryReference reference) {
			SearchQuery query = new SearchQuery();
			// Lists only cmis:name as a field, whereas FILE lists none.
			query.setFields("cmis:name");
			query.setFrom("cmis:document");
			return new SearchQueries().addQuery(query);
		}
	},
	FOLDERNAME {
		@Override
		public SearchQueries createQueries(RepositoryReference reference) {
			SearchQuery query = new SearchQuery();
			query.setFields("cmis:name");
			query.setFrom("cmis:folder");
			query.setAlias("f");
			query.setWheres("f.cmis:objectTypeId <> 'F:st:site'");
			return new SearchQueries().addQuery(query);
		}
	};
	
	@Override
	public String getId() {
		return name();
	}
}
