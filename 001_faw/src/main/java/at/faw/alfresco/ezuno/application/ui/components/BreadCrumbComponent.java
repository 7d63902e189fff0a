package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.history.BoundedHistory;
import at.faw.alfresco.ezuno.common.history.History;
import at.faw.alfresco.ezuno.common.history.HistoryEvent;
import at.faw.alfresco.ezuno.common.history.HistoryListener;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.application.Action;
import at.faw.swing.BreadCrumbListener;
import at.faw.swing.XBreadCrumb;
import at.faw.swing.XToolBar;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.util.Objects;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Breadcrumb component for hierarchical object paths. */
public class BreadCrumbComponent extends BaseViewComponent
{
    /** the property key when the root directory has changed */
    public static final String PROP_ROOT_CHANGED = "_rootChanged";
    /** the property key when the root directory has been selected */
    public static final String PROP_ROOT_SELECTED = "_rootSelected";

    private History<ObjectPath> history;
    private XBreadCrumb<ObjectPath> breadCrumb;
    private ObjectPath root;
    private XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter;
    private XToolBar leadingTools;
    private XToolBar trailingTools;
    private boolean enabled;
    private BreadCrumbConfig config;

    /** Create a {@link BreadCrumbComponent} with a default {@link BreadCrumbConfig}. */
    public BreadCrumbComponent()
    {
        this(new BreadCrumbConfig());
    }

    /**
     * Create a {@link BreadCrumbComponent} with a {@link BreadCrumbConfig}
     * @param config a {@link BreadCrumbConfig}
     */
    public BreadCrumbComponent(BreadCrumbConfig config)
    {
        this.enabled = true;
        // A null config falls back to the default, which turns on home, previous and next.
        this.config = config == null ? new BreadCrumbConfig() : config;
    }

    /** @return the {@link BreadCrumbConfig} */
    protected BreadCrumbConfig getConfig()
    {
        return config;
    }

    /** @return the leading tools for the bread crumb component */
    public XToolBar getLeadingTools()
    {
        return leadingTools;
    }

    /** @return the trailing tools for the bread crumb component */
    public XToolBar getTrailingTools()
    {
        return trailingTools;
    }

    /** @return the bread crumb component */
    public XBreadCrumb<ObjectPath> getBreadCrumb()
    {
        return breadCrumb;
    }

    /** @return the root object path of the bread crumb */
    public ObjectPath getRoot()
    {
        return root;
    }

    /** @param formatter the {@link XBreadCrumb.BreadCrumbFormatter} */
    public void setFormatter(XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter)
    {
        this.formatter = formatter;
    }

    /** @return the current {@link XBreadCrumb.BreadCrumbFormatter} */
    public XBreadCrumb.BreadCrumbFormatter<ObjectPath> getFormatter()
    {
        // The default formatter is created lazily and cached. The crumb bar takes the formatter
        // only in createControl, so setFormatter must be called before the control is created.
        if (formatter == null)
        {
            formatter = new XBreadCrumb.BreadCrumbFormatter<ObjectPath>()
            {
                @Override
                public void format(XBreadCrumb<ObjectPath> container,
                                   JLabel label,
                                   ObjectPath pathNode,
                                   int index,
                                   boolean enabled)
                {
                    // The root crumb gets an empty label, and every other crumb shows its last
                    // segment.
                    String text = pathNode.isRoot() ? "" : pathNode.getLastSegment();
                    label.setText(text);
                    // The hand cursor marks only crumbs that can be clicked. This uses the same
                    // enabled and readonly test as the crumb listener.
                    if (enabled && !isReadonly(pathNode))
                    {
                        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                    else
                    {
                        label.setCursor(null);
                    }
                    label.setEnabled(enabled);
                }
            };
        }
        return formatter;
    }

    /**
     * Sets a new root element for this component triggering notification
     * {@link #updateRoot(ObjectPath, boolean, boolean)} with
     * historicize = {@code true} and notify = {@code false}.
     * @param input the object path
     * @see #updateRoot(ObjectPath, boolean, boolean)
     */
    public void refresh(ObjectPath input)
    {
        updateRoot(input, true, false);
    }

    /**
     * Sets a new root element for this component.
     * @param newRoot the new root object path
     * @param historicize should be added to the history
     * @param notify event notification
     * @see #updateRoot(ObjectPath, boolean, boolean)
     */
    public void refresh(ObjectPath newRoot, boolean historicize, boolean notify)
    {
        updateRoot(newRoot, historicize, notify);
    }

    /**
     * Updates the bread crump component with the new root {@link ObjectPath}
     * @param newRoot the new root object path
     * @param historicize should be added to the history
     * @param notify event notification
     */
    protected void updateRoot(ObjectPath newRoot, boolean historicize, boolean notify)
    {
        // Before the control exists there is no crumb bar and no history, so the call is dropped
        // entirely and the root field is not updated either.
        if (!isControlCreated())
        {
            return;
        }

        // Keeps the previous root so the events below can report it after the field has been
        // replaced.
        ObjectPath root = this.root;
        // An equal root leaves the crumbs and the history untouched.
        if (!Objects.equals(root, newRoot))
        {
            this.root = newRoot;
            if (newRoot != null)
            {
                breadCrumb.setPath(newRoot.getPaths());
            }
            else
            {
                // A null root clears all crumbs and is never added to the history.
                breadCrumb.setPath(new ObjectPath[0]);
            }

            // previous() and next() pass historicize = false, so stepping through the history
            // never adds entries to it.
            if (newRoot != null && historicize == true)
            {
                history.add(newRoot);
            }
        }

        // Events fire even when the root is unchanged, for example when the current crumb is
        // selected again. A null root never fires.
        if (newRoot != null && notify == true)
        {
            firePropertyChange(PROP_ROOT_CHANGED, root, newRoot);
            // The old value is null whenever the root did not change, so this event never carries
            // two equal values. PROP_ROOT_CHANGED may carry the same value twice.
            firePropertyChange(PROP_ROOT_SELECTED, (newRoot.equals(root)) ? null : root, newRoot);
        }
    }

    @Override
    protected JComponent createControl()
    {
        // The history holds at most 10 entries. It exists only after control creation, so
        // previous, next and their enabled checks need the control to have been created.
        history = new BoundedHistory<ObjectPath>(10);

        ActionMap actionMap = getActionMap();
        ComponentFactory factory = ComponentFactory.getInstance();

        JPanel control = factory.createPanel(new BorderLayout());

        leadingTools = factory.createToolBar();
        leadingTools.setOpaque(false);

        // The config is read only here. Changing it afterwards adds or removes no buttons,
        // although the enabled checks still read it.
        if (getConfig().isHomeEnabled())
        {
            leadingTools.add(actionMap.get("home"));
            leadingTools.addSeparator();
        }

        if (getConfig().isPreviousEnabled())
        {
            leadingTools.add(actionMap.get("previous"));
        }

        if (getConfig().isNextEnabled())
        {
            leadingTools.add(actionMap.get("next"));
        }

        if (leadingTools.getComponentCount() != 0)
        {
            leadingTools.addSeparator();
        }

        control.add(leadingTools, BorderLayout.WEST);

        trailingTools = factory.createToolBar();
        trailingTools.setOpaque(false);
        control.add(trailingTools, BorderLayout.EAST);

        breadCrumb = factory.createBreadCrumb();
        breadCrumb.addCrumbListener(new BreadCrumbListener<ObjectPath>()
        {
            @Override
            public void selected(ListSelectionType type, ObjectPath crumb)
            {
                // Clicks are ignored while the component is disabled or on readonly crumbs. A
                // valid click is both recorded in the history and announced.
                if (isEnabled() && !isReadonly(crumb))
                {
                    updateRoot(crumb, true, true);
                }
            }
        });
        breadCrumb.setFormatter(getFormatter());
        control.add(breadCrumb, BorderLayout.CENTER);

        // Every history change makes the actions re-read their enabled properties, so the previous
        // and next buttons follow the history.
        history.addListener(new HistoryListener()
        {
            @Override
            public void event(HistoryEvent event)
            {
                ActionSupport.fireActionsChanged(BreadCrumbComponent.this);
            }
        });

        return control;
    }

    /**
     * Checks whether a {@link ObjectPath} is readonly.
     * @param crumb the object path
     * @return {@code true} if the object path is readonly, otherwise {@code false}
     */
    protected boolean isReadonly(ObjectPath crumb)
    {
        if (crumb == null)
        {
            // A null crumb counts as writable.
            return false;
        }

        // Readonly is a flag stored on the path itself under the key "readonly".
        return crumb.isTrue("readonly");
    }

    /** Sets the bread crumb component to the next view as stored in the {@link History} */
    @Action(enabledProperty = "nextEnabled")
    public void next()
    {
        // A null result means there is no entry in that direction, and the root stays as it is.
        ObjectPath path = history.next();
        if (path != null)
        {
            updateRoot(path, false, true);
        }
    }

    /**
     * Is the next view of the bread crumb component in the {@link History}
     * available?
     * @return {@code true} if the next view of the bread crump component is in the {@link History},
     * otherwise {@code false}
     */
    public boolean isNextEnabled()
    {
        // This returns false while the component is disabled or the button is not configured,
        // whatever the history holds.
        if (isEnabled() && getConfig().isNextEnabled())
        {
            return history.hasNext();
        }

        return false;
    }

    /** Sets the bread crumb component to the previous view as stored in the {@link History} */
    @Action(enabledProperty = "previousEnabled")
    public void previous()
    {
        ObjectPath path = history.previous();
        if (path != null)
        {
            updateRoot(path, false, true);
        }
    }

    /**
     * Is the previous view of the bread crumb component in the {@link History}
     * available?
     * @return {@code true} if the previous view of the bread crump component is in the {@link History},
     * otherwise {@code false}
     */
    public boolean isPreviousEnabled()
    {
        if (isEnabled() && getConfig().isPreviousEnabled())
        {
            return history.hasPrevious();
        }

        return false;
    }

    /**
     * Sets the bread crumb component to the home view, the root object path
     */
    @Action(enabledProperty = "homeEnabled")
    public void home()
    {
        // Home uses a freshly constructed ObjectPath and is recorded in the history like a crumb
        // selection.
        updateRoot(new ObjectPath(), true, true);
    }

    /**
     * Is the home view of the bread crumb component available?
     * @return {@code true} if this component is enabled and the home button is configured,
     * otherwise {@code false}
     */
    public boolean isHomeEnabled()
    {
        return isEnabled() && getConfig().isHomeEnabled();
    }

    /** @param enabled whether the bread crumb component is enabled */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // The crumb bar is created with the control, so this call needs the control to exist.
        getBreadCrumb().setEnabled(enabled);
        // This makes home, previous and next re-evaluate their enabled properties against the new
        // state.
        ActionSupport.fireActionsChanged(this);
    }

    /** @return {@code true} if the bread crumb component is enabled, otherwise {@code false} */
    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * The {@link BreadCrumbConfig} contains configuration data of the {@link BreadCrumbComponent}.
     */
    public static final class BreadCrumbConfig
    {
        private boolean homeEnabled;
        private boolean previousEnabled;
        private boolean nextEnabled;

        /** Creates an instance of {@link BreadCrumbConfig} */
        public BreadCrumbConfig()
        {
            // All three buttons are on by default.
            setHomeEnabled(true);
            setPreviousEnabled(true);
            setNextEnabled(true);
        }

        /** @return {@code true} if the home button is enabled, otherwise {@code false} */
        public boolean isHomeEnabled()
        {
            return homeEnabled;
        }

        /** @param homeEnabled if the home button should be enabled */
        public void setHomeEnabled(boolean homeEnabled)
        {
            this.homeEnabled = homeEnabled;
        }

        /** @return {@code true} if the previous button is enabled, otherwise {@code false} */
        public boolean isPreviousEnabled()
        {
            return previousEnabled;
        }

        /** @param previousEnabled if the previous button should be enabled */
        public void setPreviousEnabled(boolean previousEnabled)
        {
            this.previousEnabled = previousEnabled;
        }

        /** @return {@code true} if the next button is enabled, otherwise {@code false} */
        public boolean isNextEnabled()
        {
            return nextEnabled;
        }

        /** @param nextEnabled if the next button should be enabled */
        public void setNextEnabled(boolean nextEnabled)
        {
            this.nextEnabled = nextEnabled;
        }
    }
}
