/*
 * Three-valued condition: UNDEFINED covers the case where neither TRUE nor FALSE applies.
 */
package at.faw.alfresco.ezuno.model.remote;

public enum Condition {
    
    TRUE,
    FALSE,
    UNDEFINED
    
}
