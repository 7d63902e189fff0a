/*
 * Turns CMIS objects and query results into the matching ElementReference subclass. Query results
 * are classified by their cmis:objectTypeId and cmis:baseTypeId property strings. Full objects are
 * classified by their Java interface and, for folders, by their type id. The typed overloads run
 * the same classification and return null when the result is not of the requested class.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.ItemReference;
import at.faw.alfresco.ezuno.model.remote.RelationshipReference;
import at.faw.alfresco.ezuno.model.remote.SearchReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Item;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Provides specific factory methods which creates {@link ElementReference} instances.
 */
public class ReferenceFactoryImpl implements ReferenceFactory {

  @Override
  public ElementReference createReference(CmisObject object) {
    return doCreateReference(object);
  }

  @Override
  public <T extends ElementReference> T createReference(Class<T> type, CmisObject object) {
    ElementReference reference = doCreateReference(object);

    // isInstance is false for null, so null input also yields null, and the unchecked cast runs
    // only after this check.
    if (type.isInstance(reference)) {
      return (T) reference;
    }
    return null;
  }

  @Override
  public ElementReference createReference(QueryResult result) {
    return doCreateReference(result);
  }

  @Override
  public <T extends ElementReference> T createReference(Class<T> type, QueryResult result) {
    ElementReference reference = doCreateReference(result);

    if (type.isInstance(reference)) {
      return (T) reference;
    }
    return null;
  }

  /**
   * Does create the object reference for a query result.
   *
   * @param result The query result.
   * @return The {@link ElementReference} instance.
   */
  protected ElementReference doCreateReference(QueryResult result) {
    if (result == null) {
      return null;
    }
    // Both ids are read as plain strings, and all references built from query results get
    // NO_ASPECTS.
    String baseTypeId = (String) result.getPropertyValueById("cmis:baseTypeId");
    String objectTypeId = (String) result.getPropertyValueById("cmis:objectTypeId");

    // The two type ids are checked before any base type, so a result with the site or search type
    // id becomes that reference whatever its base type.
    if ("F:faw:search".equals(objectTypeId)) {
      return new SearchReference(result, ElementReference.NO_ASPECTS);
    } else if ("F:st:site".equals(objectTypeId)) {
      return new SiteReference(result, ElementReference.NO_ASPECTS);
    } else if (BaseTypeId.CMIS_DOCUMENT.value().equals(baseTypeId)) {
      return new DocumentReference(result, ElementReference.NO_ASPECTS);
    } else if (BaseTypeId.CMIS_FOLDER.value().equals(baseTypeId)) {
      return new FolderReference(result, ElementReference.NO_ASPECTS);
    } else if (BaseTypeId.CMIS_ITEM.value().equals(baseTypeId)) {
      return new ItemReference(result, ElementReference.NO_ASPECTS);
    }
    // A result whose ids match none of the branches, including a missing id or the relationship
    // base type, gets the generic reference.
    return new ElementReference(result, ElementReference.NO_ASPECTS);
  }

  /**
   * Does create the object reference for a object.
   *
   * @param object The object.
   * @return The {@link ElementReference} instance.
   */
  protected ElementReference doCreateReference(CmisObject object) {
    if (object == null) {
      return null;
    }

    // Document is tested first, so an object implementing several of these interfaces gets the
    // first matching reference.
    if (object instanceof Document) {
      return new DocumentReference((Document) object);
    } else if (object instanceof Folder) {
      // Only folders are checked for the site and search type ids; a folder whose type is null
      // becomes a plain FolderReference.
      ObjectType type = object.getType();

      if (type != null) {
        String typeId = type.getId();

        if ("F:st:site".equals(typeId)) {
          return new SiteReference((Folder) object);
        } else if ("F:faw:search".equals(typeId)) {
          return new SearchReference((Folder) object);
        }
      }
      return new FolderReference((Folder) object);
    } else if (object instanceof Relationship) {
      return new RelationshipReference((Relationship) object);
    } else if (object instanceof Item) {
      return new ItemReference((Item) object);
    } else {
      // Any object matching none of the tested interfaces gets the generic reference.
      return new ElementReference(object);
    }
  }
}
