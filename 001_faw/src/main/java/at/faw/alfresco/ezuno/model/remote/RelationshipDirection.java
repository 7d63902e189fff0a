package at.faw.alfresco.ezuno.model.remote;

/**
 * Source or target relationship
 * 
 */
public enum RelationshipDirection
{
    /** Relationship source, indicates this relation as prefix relationship, from source to target. */
    SOURCE,
    /** Relation target, indicates a relation as suffix relationship. */
    TARGET;
}
