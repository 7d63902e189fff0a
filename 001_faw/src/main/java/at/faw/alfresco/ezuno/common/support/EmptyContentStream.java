/*
 * A CMIS content stream with the given file name, MIME type text/plain and empty text content.
 */
package at.faw.alfresco.ezuno.common.support;

import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

public class EmptyContentStream extends ContentStreamImpl {

	private static final long serialVersionUID = 1L;

	public EmptyContentStream(String filename) {
		super(filename, "text/plain", "");
	}
}
