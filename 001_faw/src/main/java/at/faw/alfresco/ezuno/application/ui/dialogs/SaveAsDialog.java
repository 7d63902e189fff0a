/*
 * Extends path selection with a name field, so the user picks a target folder and a file name.
 * Each selection change runs a background task that asks the remote service, when online, whether
 * the path exists as a folder. Only a folder result is stored in folderReference and passed on to
 * the parent's selection handling. Typing in the name field updates name and refreshes the action
 * state, so OK depends on the parent's check, a non-blank name and a folder that allows creating
 * children. On finish the parent's result is wrapped in a SaveAsResult that carries the name and
 * the folder reference.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XBreadCrumb;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class SaveAsDialog extends PathSelectionDialog {

  private JTextField nameField;

  private String name;

  private RemoteService remoteService;

  private FolderReference folderReference;

  /**
   * The given name prefills the name field when the content is built; remoteService is used only
   * to resolve selected paths.
   */
  public SaveAsDialog(RemoteService remoteService, ObjectPath context, String name, XBreadCrumb.BreadCrumbFormatter<ObjectPath> formatter) {
    super(context, formatter);

    this.remoteService = remoteService;
    this.name = name;
  }

  @Override
  public SaveAsResult show(Component parentComponent) {
    return (SaveAsResult) super.show(parentComponent);
  }

  @Override
  protected SaveAsResult onFinish() {
    // Copies the option and value from the parent's result; folderReference may still be null if
    // no selected path has resolved to a folder.
    SaveAsResult result = new SaveAsResult(super.onFinish());
    result.setName(name);
    result.setReference(folderReference);

    return result;
  }

  @Override
  protected JComponent createContent() {
    ResourceMap resourceMap = getResourceMap();
    ComponentFactory factory = ComponentFactory.getInstance();
    JPanel container = factory.createDialogPanel();

    container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
    container.add(super.createContent());
    container.add(Box.createVerticalStrut(5));
    JLabel nameLabel = factory.createLabel(resourceMap.getString("dialog.name.text"));
    Box box = Box.createHorizontalBox();
    box.add(nameLabel);
    box.add(Box.createHorizontalGlue());
    container.add(box);
    nameField = factory.createTextField(true);
    // Capping the maximum height at the preferred height lets BoxLayout stretch the field
    // horizontally only.
    nameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, nameField.getPreferredSize().height));
    container.add(nameField);
    container.add(Box.createVerticalStrut(5));

    // Reading the text on key release means the field already contains the typed character when
    // name is updated.
    nameField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        name = nameField.getText();

        // update actions
        ActionSupport.fireActionsChanged(SaveAsDialog.this);
      }
    });
    // setText does not raise key events, so name keeps its constructor value until the user types.
    nameField.setText(name);

    return container;
  }

  @Override
  protected void onSelectionChanged(ObjectPath path) {
    // The lookup runs without blocking, so the dialog stays usable. When the service is offline or
    // the path is not a folder, the previous folderReference is kept and the parent is not
    // notified.
    getApplication()
        .executeTask(new FileMetricsProgressTask<FolderReference>() {

                       @Override
                       protected FolderReference doInBackground() throws Exception {
                         if (remoteService.isOnline()) {
                           ElementReference reference = remoteService.exists(path);
                           if (reference instanceof FolderReference) {
                             return (FolderReference) reference;
                           }
                         }

                         return null;
                       }

                       @Override
                       protected void succeeded(FolderReference result) {
                         if (result != null) {
                           folderReference = result;
                           // Forwards the resolved folder's path rather than the raw selected
                           // path.
                           SaveAsDialog.super.onSelectionChanged(result.getPath());
                         }
                       }
                     },
                     Task.BlockingScope.NONE,
                     getControl());
  }

  @Override
  public boolean isOkEnabled() {
    // For example, a blank name or a read-only folder keeps OK disabled even if the parent would
    // allow it.
    return super.isOkEnabled() && isValidName() && isValidFolder();
  }

  protected boolean isValidFolder() {
    // Null until some selected path has resolved to a folder.
    return folderReference != null && folderReference.isChildrenCreatable();
  }

  protected boolean isValidName() {
    return StringUtils.isNotBlank(name);
  }

  /**
   * Adds the entered name and the resolved folder to the parent's path result; onFinish sets both
   * after construction.
   */
  public static class SaveAsResult extends SingleResult<ObjectPath> {

    private String name;

    private FolderReference reference;

    public SaveAsResult(Result<ObjectPath> result) {
      super(result.getOption(), result.getValue());
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setReference(FolderReference reference) {
      this.reference = reference;
    }

    public FolderReference getReference() {
      return reference;
    }

  }

}
