/*
 * Empty abstract base class with only a public no-argument constructor.
 */
package at.faw.alfresco.ezuno.model.remote;

public abstract class Model {

    public Model() {
    }

}
