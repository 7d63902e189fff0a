package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.application.ComponentProvider;

import javax.swing.JComponent;

/**
 * <p>
 * Base class for all {@link JComponent}-based graphical user interface components.
 * @see AbstractViewComponent
 * @see ViewComponent
 */
public abstract class BaseViewComponent extends AbstractViewComponent implements ComponentProvider {

    /**
     * {@inheritDoc}
     * @see AbstractViewComponent#createControl()
     */
    @Override
    protected abstract JComponent createControl();

    /**
     * {@inheritDoc}
     * @see AbstractViewComponent#getControl()
     */
    @Override
    public final JComponent getControl() {
        // createControl is narrowed to return a JComponent here, and this cast relies on that.
        return (JComponent) super.getControl();
    }

    @Override
    protected void onControlCreated() {
        // Stores this view under the client property "view", so code holding only the Swing
        // component can reach its view. It is set before the superclass hook runs.
        getControl().putClientProperty("view", this);
        super.onControlCreated();
    }

    @Override
    public JComponent getComponent() {
        return getControl();
    }

    /**
     * <p>
     * Do nothing.
     * @see AbstractViewComponent#onCreate()
     */
    @Override
    protected void onCreate() {
        // do nothing
    }
}
