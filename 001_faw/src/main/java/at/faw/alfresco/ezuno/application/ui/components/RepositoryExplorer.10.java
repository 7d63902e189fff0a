package at.faw.alfresco.ezuno.application.ui.components;
import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.actions.SwingActionRegistryContext;
import at.faw.alfresco.ezuno.application.events.ElementReferenceModifiedEvent;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.painter.MarkingPainter;
import at.faw.alfresco.ezuno.application.ui.provider.SelectionProvider;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.common.mail.SimpleMimeMailMessage;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.FileMetrics;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeUtils;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorImpl;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.Marking;
import at.faw.alfresco.ezuno.model.remote.MarkingComparator;
import at.faw.alfresco.ezuno.model.remote.Model;
import at.faw.alfresco.ezuno.model.remote.SimpleWorkflow;
import at.faw.alfresco.ezuno.model.remote.SimpleWorkflowStep;
import at.faw.alfresco.ezuno.model.template.Template;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.service.TargetOption;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XDynamicMenu;
import at.faw.swing.XDynamicPopupMenu;
import at.faw.swing.XLoadingMenu;
import at.faw.swing.XMenuComponent;
import at.faw.swing.XPopupMenuButton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import javax.swing.ActionMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;
import org.apache.commons.lang3.ArrayUtils;

public class RepositoryExplorer extends BaseViewComponent implements SelectionProvider<ElementReference>
{
  private RemoteService remoteService;
  private DesktopService desktopService;

  /**
   * Publishes an ElementReferenceModifiedEvent for one reference so the tree can refresh the
   * affected node.
   */
  protected class ModifyNodeRunnable extends AbstractNodeRunnable
  {
    protected ElementReference reference;
    /**
     * Stays UNDEFINED unless a caller narrows it through modification().
     */
    private ElementReferenceModifiedEvent.Modification modification = ElementReferenceModifiedEvent.Modification.UNDEFINED;

    public ModifyNodeRunnable(final ElementReference reference)
    {
      super();
      this.reference = reference;
    }

    /**
     * Returns this so the call can be chained straight into run().
     */
    public ModifyNodeRunnable modification(final ElementReferenceModifiedEvent.Modification modification)
    {
      this.modification = modification;
      return this;
    }

    /** {@inheritDoc} */
    @Override
    protected Node< ? > doRun()
    {
      // The first node returned by the event listeners is the result. It is null when no listener
      // returns one or when there is no reference.
      if (this.reference != null)
        return publishLocalEvent(new ElementReferenceModifiedEvent(RepositoryExplorer.this, this.modification, this.reference)).stream()
            .findFirst()
            .orElse(null);
      return null;
    }
  }

  protected void addCreateMenuActions(final XMenuComponent menu, final TreePath path)
  {
    // Create actions are offered only online and with a resolved target folder.
    if (!isOffline() && path != null)
    {
      final SwingActionRegistryContext<Model> actionContext = getActionContext();
      final ActionMap actionMap = getActionMap();
      javax.swing.Action action;
      action = actionMap.get("createFolder");
      // Each action is offered only when it is enabled and the action context marks it visible.
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
        menu.add(action);
      action = actionMap.get("createSearch");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
        menu.add(action);
      // This separator is added even when neither folder nor search action was added above it.
      menu.addSeparator();
      final List<Template> templates = loadTemplates(false);
      for (final Template template : templates)
        menu.add(new CreateFromTemplateAction(path, template));

      // The separator is added only together with its action, so no dangling separator appears.
      action = actionMap.get("selectTemplates");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
      {
        menu.addSeparator();
        menu.add(action);
      }
      action = actionMap.get("showMyTemplates");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
      {
        menu.addSeparator();
        menu.add(action);
      }
      action = actionMap.get("showTemplates");
      if (action.isEnabled() && actionContext.isActionVisible(action, null))
        menu.add(action);
    }
  }

  protected class MarkingsPopupButton extends XPopupMenuButton
  {
    private static final long serialVersionUID = 1L;

    public MarkingsPopupButton()
    {
      super(new XDynamicPopupMenu()
      {
        private static final long serialVersionUID = 1L;

        @Override
        protected void load()
        {
          final List<Marking> markings = RepositoryExplorer.this.remoteService.getMarkings();
          // The sort works in place on the list returned by the service, so that list must be
          // modifiable.
          markings.sort(MarkingComparator.INSTANCE);
          for (final Marking marking : markings)
            add(new MarkingItem(marking));
        }
      });
      ActionSupport.configureButton(this, getResourceMap(), "markings");
      // The label text set by configureButton is cleared here.
      setText(null);
    }
  }

  protected class MarkingsMenu extends XDynamicMenu
  {
    private static final long serialVersionUID = 1L;

    public MarkingsMenu()
    {
      ActionSupport.configureButton(this, getResourceMap(), "markings");
    }

    /** {@inheritDoc} */
    @Override
    public void load()
    {
      final List<Marking> markings = RepositoryExplorer.this.remoteService.getMarkings();
      markings.sort(MarkingComparator.INSTANCE);
      for (final Marking marking : markings)
        add(new MarkingItem(marking));
    }
  }

  /**
   * A check box for one marking. Its state and enablement are computed once, from the selection at
   * construction time.
   */
  protected class MarkingItem extends JCheckBoxMenuItem implements ActionListener
  {
    private static final long serialVersionUID = 1L;

    private transient Marking marking;

    public MarkingItem(final Marking marking)
    {
      this.marking = marking;
      setText(marking.getDisplayName());
      setIcon(MarkingPainter.createIcon(marking));
      setEnabled(calculateEnablement());
      setSelected(calculateSelection());
      addActionListener(this);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // Swing toggles the checkbox before firing the action event, so this is the requested state:
      // checked adds the marking, unchecked removes it.
      final boolean selected = isSelected();
      final TreePath[] paths = getSelectionTargetPaths();
      ElementReference[] references = NodeUtils.getReferences(paths);
      if (selected)
        references = RepositoryExplorer.this.remoteService.addMarking(this.marking, references);
      else
        references = RepositoryExplorer.this.remoteService.removeMarking(this.marking, references);
      // Each reference returned by the service is refreshed in the tree.
      for (final ElementReference reference : references)
        new ModifyNodeRunnable(reference).run();
    }

    protected boolean calculateSelection()
    {
      final TreePath[] paths = getSelectionTargetPaths();
      final ElementReference[] references = NodeUtils.getReferences(paths);
      // The item shows as checked if any selected reference has the marking, not only when all of
      // them do.
      for (final ElementReference reference : references)
        if (RepositoryExplorer.this.remoteService.hasMarking(reference, this.marking))
          return true;
      return false;
    }

    protected boolean calculateEnablement()
    {
      if (isOffline())
        return false;
      final TreePath[] paths = getSelectionTargetPaths();
      final ElementReference[] references = NodeUtils.getReferences(paths);
      // Enabled only while online and with at least one selected reference.
      return ArrayUtils.isNotEmpty(references);
    }
  }

  protected class CreatePopupMenu extends XDynamicPopupMenu
  {
    private static final long serialVersionUID = 1L;

    public CreatePopupMenu()
    {
      super("");
    }

    /** {@inheritDoc} */
    @Override
    protected void load()
    {
      final TreePath path = getAncestorFolderPath(getSelectionTargetPath(true));
      addCreateMenuActions(this, path);
    }
  }

  protected class CreateMenu extends XDynamicMenu
  {
    private static final long serialVersionUID = 1L;
    private TreePath path;

    public CreateMenu()
    {
      super("");
      final ResourceMap resourceMap = getResourceMap();
      setText(resourceMap.getString("create.Action.text"));
      setToolTipText(getText());
      setIcon(resourceMap.getIcon("create.Action.icon"));
      // The target folder is captured when the menu is built. A later load uses this path even if
      // the selection has changed since.
      this.path = getAncestorFolderPath(getSelectionTargetPath(true));
      setEnabled(isCreateMenuEnabled(this.path));
    }

    /** {@inheritDoc} */
    @Override
    protected void load()
    {
      addCreateMenuActions(this, this.path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible()
    {
      // The menu hides itself whenever it is disabled.
      if (!super.isVisible())
        return false;
      return isEnabled();
    }
  }

  protected class GoToMenu extends XLoadingMenu<FolderReference>
  {
    private static final long serialVersionUID = 1L;
    private transient ElementReference reference;

    public GoToMenu()
    {
      super(false);
      final ResourceMap resourceMap = getResourceMap();
      setText(resourceMap.getString("goToAction.Action.text"));
      final TreePath path = getSelectionTargetPath(false);
      this.reference = NodeUtils.getReference(path);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled()
    {
      // Disabled while offline or when the selection gives no reference.
      return super.isEnabled() && isOnline() && this.reference != null;
    }

    /** {@inheritDoc} */
    @Override
    protected PageIterator<FolderReference> fetch()
    {
      return new PageIteratorImpl<>(RepositoryExplorer.this.remoteService.getParents(this.reference));
    }

    /** {@inheritDoc} */
    @Override
    protected void process(final FolderReference item)
    {
      addItem(item);
    }

    protected void addItem(final FolderReference item)
    {
      final GoToAction action = new GoToAction(this.reference, item, true);
      // the primary parent goes on top, separated from the others
      if (action.isPrimary())
      {
        // The separator goes in at index 0 first, then the action at index 0 pushes it down to
        // index 1, so the primary parent ends up on top with the separator right below it. Each
        // primary item inserts its own separator.
        insertSeparator(0);
        insert(action, 0);
      }
      else
        add(action);
    }
  }

  protected class LocalCommandMenu extends XDynamicMenu
  {
    private static final long serialVersionUID = 1L;

    public LocalCommandMenu()
    {
      final ResourceMap resourceMap = getResourceMap();
      setText(resourceMap.getString("Application.title"));
    }

    /** {@inheritDoc} */
    @Override
    protected void load()
    {
      SendCommandAction action;
      // Commands are listed only when their enabled property is true. OPEN_REMOTE and SHOW share
      // the same openRemoteEnabled property.
      action = new SendCommandAction("openRemoteEnabled", "OPEN_REMOTE");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("editRemoteEnabled", "OPEN_METADATA_REMOTE");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("editEnabled", "EDIT");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("openRemoteEnabled", "SHOW");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("previewEnabled", "PREVIEW");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("quickEditEnabled", "QUICKEDIT");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("quickCheckOutEnabled", "QUICKCHECKOUT");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("quickCheckInEnabled", "QUICKCHECKIN");
      if (action.isEnabled())
        add(action);
      action = new SendCommandAction("cancelCheckOutEnabled", "CANCEL_CHECKOUT");
      if (action.isEnabled())
        add(action);
    }
  }

  protected JPopupMenu createTreeContextMenu()
  {
    return new XDynamicPopupMenu()
    {
      private static final long serialVersionUID = 1L;

      /** {@inheritDoc} */
      @Override
      protected void load()
      {
        fillContextMenu(this);
      }
    };
  }

  protected FileContainer getDndContainer()
  {
    // Drag-and-drop files are kept in their own child container of the temporary file container.
    return getRemoteService().getTempFileContainer().getChildFileContainer("dragndrop");
  }

  protected enum LinkSystem
  {
    CLIPBOARD, MAIL, FILE;
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "acceptSimpleWorkflowEnabled")
  public void acceptSimpleWorkflow()
  {
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    // The selection is read again when the action runs, and the action returns without doing
    // anything if it no longer resolves to a reference.
    if (reference == null)
      return;
    final SimpleWorkflowStep step = SimpleWorkflow.getAcceptStep(reference);
    if (step != null)
      executeSimpleWorkflowAction(reference, step);
  }

  public boolean isAcceptSimpleWorkflowEnabled(final javax.swing.Action action)
  {
    if (isOffline())
      return false;
    // Workflow steps act on a single reference, so a multi-selection disables them.
    if (isMultiSelection())
      return false;
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return false;
    final SimpleWorkflowStep step = SimpleWorkflow.getAcceptStep(reference);
    if (step != null)
    {
      // This enablement check also renames the action after the workflow step, so the menu label
      // follows the step's name.
      action.putValue(javax.swing.Action.NAME, step.getName());
      return true;
    }
    return false;
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "rejectSimpleWorkflowEnabled")
  public void rejectSimpleWorkflow()
  {
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return;
    final SimpleWorkflowStep step = SimpleWorkflow.getRejectStep(reference);
    if (step != null)
      executeSimpleWorkflowAction(reference, step);
  }

  public boolean isRejectSimpleWorkflowEnabled(final javax.swing.Action action)
  {
    if (isOffline())
      return false;
    if (isMultiSelection())
      return false;
    final TreePath path = getSelectionTargetPath(false);
    final ElementReference reference = NodeUtils.getReference(path);
    if (reference == null)
      return false;
    final SimpleWorkflowStep step = SimpleWorkflow.getRejectStep(reference);
    if (step != null)
    {
      action.putValue(javax.swing.Action.NAME, step.getName());
      return true;
    }
    return false;
  }

  protected void executeSimpleWorkflowAction(final ElementReference reference, final SimpleWorkflowStep step)
  {
    final FolderReference sourceFolder = this.remoteService.getParent(reference);
    final FolderReference targetFolder = (FolderReference) this.remoteService.getElementById(step.getTargetId(), true);
    // The workflow action runs only when both the current parent and the step's target folder
    // resolve. Otherwise nothing happens and no error is shown.
    if (targetFolder != null && sourceFolder != null)
    {
      this.remoteService.executeAction(reference, step.getAction(), null);
      // The children of both the source and the target folder are refreshed so the tree shows the
      // result of the step in both places.
      new ModifyNodeRunnable(sourceFolder).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
      new ModifyNodeRunnable(targetFolder).modification(ElementReferenceModifiedEvent.Modification.CHILDREN).run();
    }
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "extractAttachmentsEnabled")
  public ExtractAttachmentsTask extractAttachments()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    // No task is started when the selection yields no paths.
    if (paths == null)
      return null;
    return new ExtractAttachmentsTask(paths);
  }

  public boolean isExtractAttachmentsEnabled()
  {
    if (isOffline())
      return false;
    final TreePath[] paths = getSelectionTargetPaths();
    final DocumentReference[] references = NodeUtils.getDocumentReferences(paths);
    // Every selected path must resolve to a document. An empty selection, or any selected folder
    // or non-document, disables the action.
    if (references.length == 0 || paths.length != references.length)
      return false;
    for (final DocumentReference reference : references)
    {
      if (reference.isFrozen())
        return false;
      if (reference.isVirtual())
        return false;
      if (reference.isCheckedOut())
        return false;
      if (!reference.isUpdatable())
        return false;
      final String mimetype = reference.getMimeType();
      // Only Outlook message files and RFC 822 mail qualify for attachment extraction.
      if (!"application/vnd.ms-outlook".equals(mimetype) && !"message/rfc822".equals(mimetype))
        return false;
      // Documents that already carry the attachable aspect are excluded.
      if (getRemoteService().hasAspect(reference, "P:cm:attachable"))
        return false;
      if (getActionContext().isDisabled("extractAttachments", reference))
        return false;
    }
    return true;
  }

  protected String getLinkTitle(final ElementReference reference)
  {
    // Folders are titled by their display path, everything else by its name, and a null reference
    // gives a null title.
    if (reference == null)
      return null;
    if (reference instanceof FolderReference)
      return getLabelProvider().getDisplayPath(reference);
    return reference.getName();
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "copyStampEnabled")
  public void copyStamp()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    copyStamp(new DefaultStampDecorator()
    {
      /** {@inheritDoc} */
      @Override
      public String getTitle(final StampBuilder builder, final ElementReference reference)
      {
        return getLinkTitle(reference);
      }
    }, references);
  }

  protected void copyStamp(final StampBuilder.StampDecorator decorator, final ElementReference[] references)
  {
    final String stamp = getStampBuilder().build(decorator, references);
    ClipboardSupport.copyText(null, stamp);
  }

  public boolean isCopyStampEnabled()
  {
    if (isOffline())
      return false;
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    // An empty selection disables the stamp. Any single reference the action context disables
    // blocks the whole selection.
    if (ArrayUtils.isEmpty(references))
      return false;
    for (final ElementReference reference : references)
      if (getActionContext().isDisabled("copyStamp", reference))
        return false;
    return true;
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "sendMailStampEnabled")
  public FileMetricsProgressTask<File> sendMailStamp()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    return createSendMailStampTask(new DefaultStampDecorator()
    {
      /** {@inheritDoc} */
      @Override
      public String getTitle(final StampBuilder builder, final ElementReference reference)
      {
        return getLinkTitle(reference);
      }
    }, references, false);
  }

  @Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "sendMailAttachmentEnabled")
  public FileMetricsProgressTask<File> sendMailAttachment()
  {
    final TreePath[] paths = getSelectionTargetPaths();
    final ElementReference[] references = NodeUtils.getReferences(paths);
    return createSendMailStampTask(new DefaultStampDecorator()
    {
      /** {@inheritDoc} */
      @Override
      public String getTitle(final StampBuilder builder, final ElementReference reference)
      {
        return getLinkTitle(reference);
      }
    }, references, true);
  }

  protected FileMetricsProgressTask<File> createSendMailStampTask(final StampBuilder.StampDecorator decorator, final ElementReference[] references, final boolean attached)
  {
    final ResourceMap resourceMap = getResourceMap();
    return new FileMetricsProgressTask<File>()
    {
      @Override
      protected File doInBackground() throws Exception
      {
        // Metrics cover all selected references, even when nothing is attached.
        setMetrics(FileMetrics.getMetrics(references));
        final SimpleMimeMailMessage message = new SimpleMimeMailMessage();
        final String subject = resourceMap.getString("mail.stamp.subject");
        message.setSubject(subject);
        final String stamp = getStampBuilder().build(decorator, references);
        message.setText(stamp);
        // The stamp is sent as HTML mail text.
        message.setHtml(true);
        if (attached)
          for (final ElementReference reference : references)
            addAttachment(message, reference);
        return RepositoryExplorer.this.desktopService.createMail(message);
      }

      protected void addAttachment(final SimpleMimeMailMessage message, final ElementReference reference)
      {
        // Only documents are attached. Folders appear in the stamp text only.
        if (reference instanceof DocumentReference)
        {
          final long fileSize = reference.getSize();
          // A document is skipped unless its size is confirmed.
          if (isFileSizeConfirmed(fileSize))
          {
            final DocumentReference documentReference = (DocumentReference) reference;
            final String fileName = reference.getName();
            File target = RepositoryExplorer.this.remoteService.getTempFileContainer().getChildFileContainer().createFile(fileName);
            setMessage(fileName);
            // Any existing file at the target is deleted first. The task itself is passed in to
            // receive download progress. When the download returns null, the document is left out
            // of the mail.
            target = RepositoryExplorer.this.remoteService.downloadDocument(documentReference, target, TargetOption.DELETE_EXISTING, this);
            if (target != null)
              message.addAttachment(target);
          }
        }
      }

      @Override
      protected void succeeded(final File result)
      {
        // The mail file created in the background is opened on the desktop once the task succeeds.
        new FileOpener(RepositoryExplorer.this.desktopService).open(result);
      }
    };
  }

  public boolean isSendMailStampEnabled()
  {
    // The stamp mail and the attachment mail share one enablement check. The flag tells it whether
    // attachments are included.
    return isSendMailEnabled(false);
  }

  public boolean isSendMailAttachmentEnabled()
  {
    return isSendMailEnabled(true);
  }
}
