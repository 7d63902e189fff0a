/*
 * Empty abstract base for Applyable implementations, adding no state or behaviour.
 */
package at.faw.alfresco.ezuno.application.config.apply;

public abstract class AbstractApplyable implements Applyable {

}
