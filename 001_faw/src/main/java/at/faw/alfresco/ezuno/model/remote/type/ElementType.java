/*
 * Builds a description of a remote CMIS object type, either by copying names and labels from an
 * OpenCMIS ObjectType or by deriving names from a bare prefixed type id.
 */
package at.faw.alfresco.ezuno.model.remote.type;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.commons.lang3.StringUtils;

public class ElementType extends AbstractType {

	private String baseTypeId;

	public ElementType(ObjectType objectType) {
		super();
		setId(objectType.getId());
		setLocalName(objectType.getLocalName());
		setLocalNamespace(objectType.getLocalNamespace());
		setDescription(objectType.getDescription());
		setDisplayName(objectType.getDisplayName());
		setQueryName(objectType.getQueryName());
		// A missing base type stays null instead of failing on value(), and the enum is stored as
		// its string value.
		BaseTypeId baseTypeId = objectType.getBaseTypeId();
		setBaseTypeId(baseTypeId == null ? null : baseTypeId.value());
	}

	public ElementType(String typeId) {
		super();
		setId(typeId);
		// Example: for "D:cm:content" the local name is "content" (after the last colon) and the
		// query name is "cm:content" (after the first colon).
		setLocalName(StringUtils.substringAfterLast(typeId, ":"));
		setQueryName(StringUtils.substringAfter(typeId, ":"));
	}

	public void setBaseTypeId(String baseTypeId) {
		this.baseTypeId = baseTypeId;
	}

	public String getBaseTypeId() {
		return this.baseTypeId;
	}

}
