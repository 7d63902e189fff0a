package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.QueryResult;

/**
 * Provides specific factory methods which creates {@link ElementReference} instances.
 */
public interface ReferenceFactory {

  /**
   * Creates a reference for the given object.
   *
   * @param object
   *          The object.
   * @return The reference.
   */
  public ElementReference createReference(CmisObject object);

  /**
   * Creates a reference for the given object.
   *
   * @param type
   *          The type required for the result.
   * @param object
   *          The object.
   * @return The reference or null.
   */
  public <T extends ElementReference> T createReference(Class<T> type, CmisObject object);

  /**
   * Creates a reference for the given query result.
   *
   * @param result
   *          The query result.
   * @return The reference.
   */
  public ElementReference createReference(QueryResult result);

  /**
   * Creates a reference for the given query result.
   *
   * @param type
   *          The type required for the result.
   * @param result
   *          The query result.
   * @return The reference or null.
   */
  public <T extends ElementReference> T createReference(Class<T> type, QueryResult result);
}
