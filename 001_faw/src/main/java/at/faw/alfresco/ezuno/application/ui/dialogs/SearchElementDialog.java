/*
 * Edits a saved search element given as a property map: its name, query text, query language and
 * an optional root folder. The constructor reads the properties and resolves the stored root
 * identity to a folder path through the remote service. createContent builds the form, wires
 * listeners that keep the fields in sync with the UI, and then primes the UI from those fields. On
 * ok, onFinish writes the current values back under the same keys and converts the root path back
 * to a folder identity; any other option yields an empty map. The root can also be pasted from the
 * clipboard when it holds a tree-path or element reference.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.components.BreadCrumbComponent;
import at.faw.alfresco.ezuno.application.ui.dnd.AbstractReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.dnd.ElementReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.dnd.TreePathReferenceTransfer;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.EnumLabelProvider;
import at.faw.alfresco.ezuno.common.rsyntax.AlfrescoCMISQLCompletionProvider;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Identity;
import at.faw.alfresco.ezuno.model.remote.QueryLanguage;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XBreadCrumb;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class SearchElementDialog extends AbstractDialog<Map<String, Object>> {

  private String name;

  private String query;

  private ObjectPath rootPath;

  private BreadCrumbComponent rootComponent;

  private QueryLanguage language;

  private XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter;

  private RemoteService remoteService;

  /**
   * Constructor to create the dialog.
   *
   * @param properties the properties of the search element
   * @param formatter the formatter of the bread crumb component
   */
  public SearchElementDialog(Map<String, Object> properties, XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter) {
    // onFinish looks for the ok option to decide whether to fill the result map.
    this.setOptions(new String[] {"ok", "cancel"});
    // trimToNull turns a blank name or query into null, which keeps OK disabled until text is
    // entered.
    this.name = StringUtils.trimToNull((String) properties.get("cmis:name"));
    this.query = StringUtils.trimToNull((String) properties.get("faw:query"));
    // The remote service is not set yet at this point; convert gets it lazily from the application
    // through getRemoteService.
    this.rootPath = convert((String) properties.get("faw:queryRoot"));
    // FTS is passed as the default language for lookup.
    this.language = QueryLanguage.lookup((String) properties.get("faw:queryLanguage"), QueryLanguage.FTS);
    this.formatter = formatter;
  }

  @Override
  protected String getTitle() {
    return getResourceMap().getString("searchElementDialog.title");
  }

  @Override
  protected Result<Map<String, Object>> onFinish() {
    String option = getOption();
    Map<String, Object> properties = new HashMap<>();
    // For cancel the map stays empty, but a result is still returned with the option.
    if ("ok".equals(option)) {
      properties.put("cmis:name", name);
      properties.put("faw:query", query);
      properties.put("faw:queryLanguage", language.name());
      // The path is converted back to a folder identity string, or null if it does not resolve to
      // a folder.
      properties.put("faw:queryRoot", convert(rootPath));
    }

    return new SingleResult<Map<String, Object>>(option, properties);
  }

  @Override
  protected JComponent createContent() {
    final ResourceMap resourceMap = getResourceMap();
    ActionMap actionMap = getActionMap();

    ComponentFactory factory = ComponentFactory.getInstance();
    JPanel container = factory.createDialogPanel();
    container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
    container.add(factory.createLabel(resourceMap.getString("searchElementDialog.name.text")));
    final JTextField nameField = factory.createTextField(true);
    nameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, nameField.getPreferredSize().height));
    nameField.setAlignmentX(Component.LEFT_ALIGNMENT);
    container.add(nameField);
    container.add(Box.createVerticalStrut(10));
    container.add(factory.createLabel(resourceMap.getString("searchElementDialog.queryLanguage.text")));
    final JComboBox<QueryLanguage> languageBox = factory.createComboBox();
    languageBox.setModel(new DefaultComboBoxModel<QueryLanguage>(QueryLanguage.values()));
    languageBox.setRenderer(new LabelProviderListCellRenderer<QueryLanguage>(
                                                                             new EnumLabelProvider(getResourceMap())));
    languageBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    container.add(languageBox);
    container.add(Box.createVerticalStrut(10));
    container.add(factory.createLabel(resourceMap.getString("searchElementDialog.queryRoot.text")));
    BreadCrumbComponent.BreadCrumbConfig config = new BreadCrumbComponent.BreadCrumbConfig();
    this.rootComponent = new BreadCrumbComponent(config);
    this.rootComponent.setFormatter(formatter);
    JComponent rootControl = this.rootComponent.getControl();
    factory.setControlBorder(rootControl, 1);
    rootControl.setMaximumSize(new Dimension(Integer.MAX_VALUE, rootControl.getPreferredSize().height));
    // The root control gets a preferred width of at least 400 pixels, or the name field's
    // preferred width if that is larger.
    int width = Math.max(400, nameField.getPreferredSize().width);
    int height = rootControl.getPreferredSize().height;
    rootControl.setPreferredSize(new Dimension(width, height));
    rootControl.setAlignmentX(Component.LEFT_ALIGNMENT);
    container.add(rootControl);
    container.add(Box.createVerticalStrut(10));
    JToolBar rootTools = this.rootComponent.getTrailingTools();
    // The paste button sits in the breadcrumb's trailing toolbar and runs pasteRoot.
    rootTools.add(actionMap.get("pasteRoot"));
    container.add(factory.createLabel(resourceMap.getString("searchElementDialog.query.text"), 10));
    JPanel queryPanel = factory.createPanel(new BorderLayout());
    queryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    RTextScrollPane scrollPane = factory.createEditor();
    final RSyntaxTextArea queryArea = (RSyntaxTextArea) scrollPane.getTextArea();
    queryArea.setColumns(70);
    ActionSupport.putAll(actionMap, queryArea.getActionMap());
    factory.setControlBorder(scrollPane, 1);
    queryPanel.add(scrollPane, BorderLayout.CENTER);
    container.add(queryPanel);

    // add the listener to the text fields and combo boxes
    KeyListener keyListener = new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // One listener serves both fields and re-reads both texts on each key release, so name and
        // query stay current whichever field changed.
        query = queryArea.getText();
        name = nameField.getText();

        // update the actions
        ActionSupport.fireActionsChanged(SearchElementDialog.this);
      }
    };
    queryArea.addKeyListener(keyListener);
    nameField.addKeyListener(keyListener);
    // When the breadcrumb reports _rootSelected, the chosen path becomes the root with the
    // breadcrumb enabled, history off and notify off.
    this.rootComponent.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt != null) {
          String property = evt.getPropertyName();
          if ("_rootSelected".equals(property)) {
            ObjectPath path = (ObjectPath) evt.getNewValue();
            updateRootPath(path, true, false, false);
          }
        }
      }
    });

    // A single completion instance is created once and installed or uninstalled as the language
    // changes.
    final AutoCompletion cmisCompletion = new AutoCompletion(new AlfrescoCMISQLCompletionProvider());
    languageBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // CMIS passes a null path and disables the breadcrumb, while other languages re-apply the
        // current rootPath. Because updateRootPath stores null for CMIS, switching to CMIS and
        // back leaves the root empty.
        ObjectPath path = null;
        language = (QueryLanguage) languageBox.getSelectedItem();
        if (language == QueryLanguage.CMIS) {
          queryArea.setSyntaxEditingStyle("text/sql");
          cmisCompletion.install(queryArea);
          updateRootPath(path, false, false, true);
        } else {
          cmisCompletion.uninstall();
          queryArea.setSyntaxEditingStyle("text/plain");
          path = rootPath;
          updateRootPath(path, true, false, true);
        }
      }
    });

    // initialize the ui
    nameField.setText(name);
    queryArea.setText(query);
    languageBox.setSelectedItem(language);
    // Initial load enables the breadcrumb only for non-CMIS languages and refreshes with history
    // and notify on.
    updateRootPath(rootPath, language != QueryLanguage.CMIS, true, true);

    return container;
  }

  /**
   * Stores root after the refresh, so onFinish and later language switches read the path that is
   * currently shown.
   */
  protected void updateRootPath(ObjectPath root, boolean enabled, boolean history, boolean notify) {
    rootComponent.setEnabled(enabled);
    rootComponent.refresh(root, history, notify);
    rootPath = root;
  }

  protected String convert(ObjectPath root) {
    // SearchContext.getRoot resolves the path to a folder, and that folder's identity string is
    // what gets stored under faw:queryRoot.
    FolderReference folder = SearchContext.getRoot(root, getRemoteService());
    return folder == null ? null : folder.getIdentity().getIdentity();
  }

  protected ObjectPath convert(String root) {
    // A blank stored root becomes a null identity before the lookup.
    Identity identity = StringUtils.isBlank(root) ? null : Identity.create(root);
    FolderReference folder = SearchContext.getRoot(identity, getRemoteService());
    return folder == null ? null : folder.getPath();
  }

  protected RemoteService getRemoteService() {
    if (remoteService == null) {
      // No constructor sets the service, so it is fetched from the application on first use and
      // cached.
      this.remoteService = BaseApplication.getInstance().getBean(RemoteService.class);
    }
    return remoteService;
  }

  protected AbstractReferenceTransfer getTransfer() {
    // A tree-path transfer takes precedence over an element transfer when both flavors are
    // present.
    if (ClipboardSupport.isSupported(TreePathReferenceTransfer.flavor)) {
      return (AbstractReferenceTransfer) ClipboardSupport.getData(TreePathReferenceTransfer.flavor);
    } else if (ClipboardSupport.isSupported(ElementReferenceTransfer.flavor)) {
      return (AbstractReferenceTransfer) ClipboardSupport.getData(ElementReferenceTransfer.flavor);
    }

    return null;
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "pasteRootEnabled")
  public void pasteRoot() {
    AbstractReferenceTransfer transfer = getTransfer();
    if (transfer != null) {
      // A null folder reference leaves the root unchanged.
      FolderReference reference = transfer.getReference(FolderReference.class);
      if (reference != null) {
        updateRootPath(reference.getPath(), true, true, true);
      }
    }
  }

  /**
   * Uses the same flavor checks as getTransfer, so the action is enabled whenever a transfer can
   * be read, even if it holds no folder.
   */
  public boolean isPasteRootEnabled() {
    if (ClipboardSupport.isSupported(TreePathReferenceTransfer.flavor)) {
      return true;
    } else if (ClipboardSupport.isSupported(ElementReferenceTransfer.flavor)) {
      return true;
    }

    return false;
  }

  @Override
  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "okEnabled")
  public void ok() {
    super.ok();
  }

  @Override
  public boolean isOkEnabled() {
    // Depends on name and query as kept current by the key listener; the root and language are not
    // required.
    return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(query);
  }

}
