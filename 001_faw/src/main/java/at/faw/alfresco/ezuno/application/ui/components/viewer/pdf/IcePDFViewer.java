/*
 * Embeds the ICEpdf Swing viewer to show PDF sources, with a toolbar of page, zoom, rotate and
 * layout actions and an optional side pane of outline, search, thumbnail, layer and signature
 * tabs. createViewer builds the inner Controller, and every action and open call goes through it,
 * so createViewer has to run before they are used. doOpen loads the file or stream and then, on
 * the Swing event thread, applies the requested page and a tool and layout chosen by the viewer
 * mode. The Controller reports property changes back, which keeps the status bar current, copies
 * selected text to the clipboard and records the current page in the PAGE parameter.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.pdf;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.ui.components.viewer.AbstractViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.TextSelection;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.io.FileDataSource;
import at.faw.alfresco.ezuno.common.support.MimeTypeSupport;
import at.faw.application.Action;
import at.faw.application.ResourceMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.activation.DataSource;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.icepdf.core.pobjects.Catalog;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Name;
import org.icepdf.core.pobjects.NameTree;
import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.StringObject;
import org.icepdf.core.util.ColorUtil;
import org.icepdf.core.util.Library;
import org.icepdf.core.util.Utils;
import org.icepdf.ri.common.ComponentKeyBinding;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.utility.thumbs.ThumbnailsPanel;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;
import org.icepdf.ri.common.views.DocumentViewModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Mode (EDIT, VIEW or MINIMAL) decides which tools, side panes and toolbar groups are built
 * and which tool and layout an opened document starts in.
 */
public class IcePDFViewer extends AbstractViewer {

	private static final Logger logger = LoggerFactory.getLogger(IcePDFViewer.class);

	/**
	 * Created in createViewer; doOpen and doClose check it for null, but the action methods use it
	 * directly.
	 */
	private IcePDFViewer.Controller controller;

	/**
	 * Filled in the constructor with the single MIME type that MimeTypeSupport gives for PDF.
	 */
	private Set<String> supportedContentTypes;

	/**
	 * Set only by copy when non-blank text was copied; otherwise null, which makes hasSelection
	 * false.
	 */
	private TextSelection selection;

	/**
	 * Read while the side tabs are built, so it has to be set before createViewer to add the
	 * signatures tab.
	 */
	private boolean signatures;

	public IcePDFViewer() {
		this.supportedContentTypes = new HashSet<String>();
		this.supportedContentTypes.add(MimeTypeSupport.getMIMEType("PDF"));
	}

	public void setSignatures(boolean signatures) {
		this.signatures = signatures;
	}

	public boolean isSignatures() {
		return signatures;
	}

	public boolean isSupported(String contentType) {
		if (supportedContentTypes.contains(contentType)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isSupported(DataSource source) {
		if (source != null) {
			String contentType = source.getContentType();
			if (isSupported(contentType)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void doOpen(DataSource source, Map<String, Object> parameters) {
		// Unsupported sources and calls made before createViewer are ignored silently.
		if ((controller != null) && (isSupported(source))) {
			try {
				// A file-backed source is opened by path; any other source is streamed with its
				// name as the description.
				File file = getFile(source);
				if (file != null) {
					controller.openDocument(file.getAbsolutePath());
				} else {
					controller.openDocument(source.getInputStream(), source.getName(), null);
				}

				// Page, tool and layout are applied on the Swing event thread once the current
				// event finishes, after the open call has returned.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						// PAGE is one-based while showPage takes a zero-based index: PAGE 3 shows
						// index 2.
						Integer page = getParameter(parameters, Integer.class, "PAGE");
						if (page != null) {
							controller.showPage(page - 1);
						}

						// EDIT starts in text selection and VIEW in pan mode; both use a single
						// page view when a page was requested and a continuous column otherwise.
						// Any other mode always uses pan and a single page.
						if (getMode() == Mode.EDIT) {
							modeSelectText();
							if (page == null) {
								viewOneColumn();
							} else {
								viewOnePage();
							}
						} else if (getMode() == Mode.VIEW) {
							modePan();
							if (page == null) {
								viewOneColumn();
							} else {
								viewOnePage();
							}
						} else {
							modePan();
							viewOnePage();
						}
					}
				});
			} catch (IOException e) {
				logger.error("Error reading input stream", e);
			}
		}
	}

	/**
	 * Only FileDataSource yields a file; null sends doOpen down the stream path.
	 */
	protected File getFile(DataSource source) {
		if (source instanceof FileDataSource) {
			return ((FileDataSource) source).getFile();
		}

		return null;
	}

	public void close(DataSource source) {
		doClose();
	}

	public void closeAll() {
		doClose();
	}

	/**
	 * Both close variants end here, because the controller holds at most one document at a time.
	 */
	public void doClose() {
		if (controller != null) {
			controller.closeDocument();
		}
	}

	public boolean hasSelection() {
		return selection != null;
	}

	public Selection getSelection() {
		return selection;
	}

	/**
	 * Shows page, page count and zoom when a document is loaded, and clears the status bar with
	 * null when there is no page tree or view controller.
	 */
	protected void updateStatusBar() {
		if (controller != null) {
			DocumentViewController documentViewController = controller.getDocumentViewController();
			PageTree pageTree = controller.getPageTree();
			if ((pageTree != null) && (documentViewController != null)) {
				int page = documentViewController.getCurrentPageDisplayValue();
				int pages = pageTree.getNumberOfPages();
				// The zoom factor becomes a whole percentage by truncation: 1.255 gives 125.
				int zoom = (int) (documentViewController.getZoom() * 100);

				String status = getResourceMap().getString("status.message.html", Integer.valueOf(page),
						Integer.valueOf(pages), Integer.valueOf(zoom));
				getStatusBar().show(status);
				return;
			}
		}

		getStatusBar().show(null);
	}

	protected JComponent createViewer() {
		ComponentFactory factory = ComponentFactory.getInstance();

		JPanel control = factory.createPanel(new BorderLayout());

		Color backgroundColor = getViewerBackground(control);
		// These are JVM-wide system properties, so every viewer instance shares the colors set by
		// the viewer built most recently.
		System.setProperty("org.icepdf.core.views.background.color", ColorUtil.convertColorToRGB(backgroundColor));
		System.setProperty("org.icepdf.core.views.page.shadow.color", ColorUtil.convertColorToRGB(backgroundColor));
		System.setProperty("org.icepdf.core.views.page.border.color",
				ColorUtil.convertColorToRGB(backgroundColor.darker()));

		this.controller = new IcePDFViewer.Controller();

		// Overrides only the thumbnails panel so it uses the viewer background and is registered
		// with the controller when one is present.
		SwingViewBuilder builder = new SwingViewBuilder(this.controller) {

			public ThumbnailsPanel buildThumbsPanel() {
				ThumbnailsPanel thumbsPanel = new ThumbnailsPanel(this.viewerController, null);
				thumbsPanel.setBackground(backgroundColor);
				if (this.viewerController != null) {
					this.viewerController.setThumbnailsPanel(thumbsPanel);
				}
				return thumbsPanel;
			}
		};

		JPanel content = factory.createPanel(new BorderLayout());

		JComponent documentPanel = buildUtilityAndDocumentSplitPane(this.controller, builder);
		content.add(documentPanel, BorderLayout.CENTER);

		// Key bindings are installed on the content panel, so they act while focus is inside this
		// viewer.
		ComponentKeyBinding.install(this.controller, content);

		DocumentViewController documentViewController = this.controller.getDocumentViewController();
		documentViewController.setAnnotationCallback(new MyAnnotationCallback(controller.getDocumentViewController()));

		control.add(content, BorderLayout.CENTER);

		return control;
	}

	public JComponent buildUtilityAndDocumentSplitPane(SwingController controller, SwingViewBuilder builder) {
		DocumentViewController viewController = controller.getDocumentViewController();

		controller.setIsEmbeddedComponent(true);

		// Borders are removed from the view container and, for a scroll pane, from its viewport as
		// well.
		JComponent container = (JComponent) viewController.getViewContainer();
		container.setBorder(BorderFactory.createEmptyBorder());
		if ((container instanceof JScrollPane)) {
			((JScrollPane) container).setViewportBorder(BorderFactory.createEmptyBorder());
		}

		// MINIMAL mode shows the document alone: no side pane is built and no split pane is handed
		// to the controller.
		if (getMode() == Mode.MINIMAL) {
			return container;
		}

		JSplitPane splitPane = ComponentFactory.getInstance().createSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setContinuousLayout(true);

		splitPane.setLeftComponent(buildUtilityTabbedPane(controller, builder));
		splitPane.setRightComponent(container);
		// The side pane starts 200 pixels wide.
		splitPane.setDividerLocation(200);

		// The controller is given the split pane, which the showToolsArea action then toggles
		// through toggleUtilityPaneVisibility.
		controller.setUtilityAndDocumentSplitPane(splitPane);

		return splitPane;
	}

	public JTabbedPane buildUtilityTabbedPane(SwingController controller, SwingViewBuilder builder) {
		ResourceMap resourceMap = getResourceMap();

		JTabbedPane utilityTabbedPane = ComponentFactory.getInstance().createTabbedPane();

		utilityTabbedPane.add(resourceMap.getString("viewer.tools.bookmarks.text"), builder.buildOutlineComponents());

		utilityTabbedPane.add(resourceMap.getString("viewer.tools.search.text"), builder.buildSearchPanel());

		utilityTabbedPane.add(resourceMap.getString("viewer.tools.thumbnails.text"), builder.buildThumbsPanel());

		utilityTabbedPane.add(resourceMap.getString("viewer.tools.layers.text"), builder.buildLayersComponents());

		// The signatures tab is added only when setSignatures(true) was called before the view was
		// built.
		if (isSignatures()) {
			utilityTabbedPane.add(resourceMap.getString("viewer.tools.signatures.text"),
					builder.buildSignatureComponents());
		}

		// The tabbed pane is returned even without a controller, but is then not registered with
		// one.
		if (controller != null) {
			controller.setUtilityTabbedPane(utilityTabbedPane);
		}

		return utilityTabbedPane;
	}

	protected JComponent createToolBar() {
		JComponent toolBar = super.createToolBar();

		Mode mode = getMode();

		ActionMap actionMap = getActionMap();

		ComponentFactory factory = ComponentFactory.getInstance();

		if (mode != Mode.MINIMAL) {
			JToolBar toolsToolBar = factory.createToolBar();
			toolsToolBar.add(factory.createToggleButton(actionMap.get("modePan")));
			toolsToolBar.add(factory.createToggleButton(actionMap.get("modeSelectText")));
			toolsToolBar.addSeparator();
			toolBar.add(toolsToolBar);
		}

		JToolBar pageToolBar = factory.createToolBar();
		pageToolBar.add(actionMap.get("firstPage"));
		pageToolBar.add(actionMap.get("previousPage"));
		pageToolBar.add(actionMap.get("nextPage"));
		pageToolBar.add(actionMap.get("lastPage"));
		toolBar.add(pageToolBar);

		if (mode != Mode.MINIMAL) {
			JToolBar zoomToolBar = factory.createToolBar();
			zoomToolBar.addSeparator();
			zoomToolBar.add(actionMap.get("zoomToDefault"));
			zoomToolBar.add(actionMap.get("zoomToFit"));
			zoomToolBar.add(actionMap.get("zoomIn"));
			zoomToolBar.add(actionMap.get("zoomOut"));
			toolBar.add(zoomToolBar);
		}

		JToolBar rotateToolBar = factory.createToolBar();
		rotateToolBar.addSeparator();
		rotateToolBar.add(actionMap.get("rotateLeft"));
		rotateToolBar.add(actionMap.get("rotateRight"));
		toolBar.add(rotateToolBar);

		JToolBar layoutToolBar = factory.createToolBar();
		layoutToolBar.addSeparator();
		layoutToolBar.add(actionMap.get("viewOnePage"));
		layoutToolBar.add(actionMap.get("viewOneColumn"));

		if (mode != Mode.MINIMAL) {
			layoutToolBar.add(actionMap.get("viewTwoPageLeft"));
			layoutToolBar.add(actionMap.get("viewTwoColumnLeft"));
		}

		toolBar.add(layoutToolBar);

		if (mode != Mode.MINIMAL) {
			JToolBar extendedToolsToolBar = factory.createToolBar();
			extendedToolsToolBar.addSeparator();
			extendedToolsToolBar.add(actionMap.get("showToolsArea"));
			toolBar.add(extendedToolsToolBar);
		}

		return toolBar;
	}

	@Action
	protected int getNumberOfPages() {
		return controller.getPageTree().getNumberOfPages();
	}

	@Action
	public void firstPage() {
		this.controller.showPage(0);
	}

	@Action
	public void nextPage() {
		this.controller.goToDeltaPage(1);
	}

	@Action
	public void previousPage() {
		this.controller.goToDeltaPage(-1);
	}

	@Action
	public void lastPage() {
		// Page indexes are zero-based, so a 10-page document shows index 9.
		this.controller.showPage(getNumberOfPages() - 1);
	}

	@Action
	public void rotateLeft() {
		this.controller.rotateLeft();
	}

	@Action
	public void rotateRight() {
		this.controller.rotateRight();
	}

	@Action
	public void zoomIn() {
		this.controller.zoomIn();
	}

	@Action
	public void zoomOut() {
		this.controller.zoomOut();
	}

	@Action
	public void zoomToDefault() {
		// Sets the zoom factor to 1.0, which the status bar shows as 100.
		this.controller.setZoom(1.0F);
	}

	@Action
	public void zoomToFit() {
		// Picks the fit mode from the current view mode and viewport size, the same way the layout
		// actions do.
		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void showToolsArea() {
		this.controller.toggleUtilityPaneVisibility();
	}

	@Action(selectedProperty = "modeSelectText")
	public void modeSelectText() {
		// modeSelectText sets tool mode 5 and isModeSelectText tests for it; firing the actions
		// change updates the selected state of the toggle buttons.
		this.controller.setDocumentToolMode(5);

		ActionSupport.fireActionsChanged(this);
	}

	public boolean isModeSelectText() {
		return this.controller.getDocumentViewController().getToolMode() == 5;
	}

	@Action(selectedProperty = "modePan")
	public void modePan() {
		// Tool mode 1 is the value isModePan tests for.
		this.controller.setDocumentToolMode(1);

		ActionSupport.fireActionsChanged(this);
	}

	public boolean isModePan() {
		return this.controller.getDocumentViewController().getToolMode() == 1;
	}

	/**
	 * Returns 4 when the page content is wider relative to its height than the viewport, and 3
	 * otherwise or when any size is unknown or zero. Example: viewport 800x600 (1.33) and page
	 * 600x800 (0.75) give 3; in a view mode above 2 the width doubles to 1200, giving 1.5 and so
	 * 4.
	 */
	protected int calculatePageFitMode() {
		DocumentViewController viewController = this.controller.getDocumentViewController();

		int viewMode = viewController.getViewMode();
		// two-page view modes fit two pages side by side
		int x = viewMode > 2 ? 2 : 1;

		Component viewPort = viewController.getViewPort();
		Dimension area = viewPort.getSize();

		DocumentViewModel model = this.controller.getDocumentViewController().getDocumentViewModel();
		if ((model != null) && (area != null)) {
			// Uses the bounds of the current page only; other pages can differ in size.
			Rectangle page = model.getPageBounds(viewController.getCurrentPageIndex());

			double h1 = area.getHeight();
			double w1 = area.getWidth();
			double h2 = page.getHeight();
			double w2 = page.getWidth() * x;
			if ((h2 > 0.0D) && (w2 > 0.0D) && (h1 > 0.0D) && (w1 > 0.0D)) {
				double a1 = w2 / h2;
				double a2 = w1 / h1;

				return a1 > a2 ? 4 : 3;
			}
		}

		return 3;
	}

	@Action
	public void viewOnePage() {
		// Each layout action sets the view mode and then recomputes the fit mode, because
		// calculatePageFitMode depends on the view mode just set.
		this.controller.setPageViewMode(1, false);

		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void viewOneColumn() {
		this.controller.setPageViewMode(2, false);

		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void viewTwoPageRight() {
		this.controller.setPageViewMode(5, false);

		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void viewTwoColumnRight() {
		this.controller.setPageViewMode(6, false);

		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void viewTwoPageLeft() {
		this.controller.setPageViewMode(3, false);

		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void viewTwoColumnLeft() {
		this.controller.setPageViewMode(4, false);

		this.controller.setPageFitMode(calculatePageFitMode(), false);
	}

	@Action
	public void copy() {
		Document document = controller.getDocument();
		DocumentViewController viewController = controller.getDocumentViewController();

		if ((document != null) && (controller.havePermissionToExtractContent())) {
			// Text is read unless the whole document is selected and it has more than 250 pages; a
			// select-all on 300 pages copies nothing and clears the selection.
			boolean needCheck = (!viewController.getDocumentViewModel().isSelectAll())
					|| (document.getNumberOfPages() <= 250);
			if (needCheck) {
				// Whitespace-only selections count as empty and clear the selection.
				String text = StringUtils.trimToNull(viewController.getSelectedText());
				if (text != null) {
					ClipboardSupport.copy(text);
					this.selection = new TextSelection(text);
					fireSelectionAvailable();
					return;
				}
			}
		}

		// Any path that copied nothing, including a missing document or no extract permission,
		// clears the selection.
		this.selection = null;
	}

	/**
	 * Controller subclass that feeds ICEpdf events back into the outer viewer's status bar,
	 * selection and parameters.
	 */
	private class Controller extends SwingController {

		public Controller() {
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			super.propertyChange(evt);

			// Every property change, whatever its name, refreshes the status bar.
			IcePDFViewer.this.updateStatusBar();

			String property = evt.getPropertyName();
			// A text selection is copied to the clipboard at once, without an explicit copy
			// command.
			if ("textSelected".equals(property)) {
				IcePDFViewer.this.copy();
			}

			if ("documentCurrentPage".equals(property)) {
				int page = this.getCurrentPageNumber();
				// Stored one-based, which matches the page - 1 that doOpen applies when the
				// document is opened again.
				IcePDFViewer.this.getParameters().put("PAGE", page + 1);
			}
		}

		/**
		 * Zoom changes also refresh the status bar so the percentage stays current.
		 */
		public void doCommonZoomUIUpdates(boolean becauseOfValidFitMode) {
			super.doCommonZoomUIUpdates(becauseOfValidFitMode);

			IcePDFViewer.this.updateStatusBar();
		}

		public DocumentViewControllerImpl getDocumentViewController() {
			return (DocumentViewControllerImpl) super.getDocumentViewController();
		}

		/**
		 * Errors raised while handling a newly opened document are logged and swallowed, so doOpen
		 * does not see them.
		 */
		public void commonNewDocumentHandling(String fileDescription) {
			try {
				super.commonNewDocumentHandling(fileDescription);
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINER)) {
					logger.log(Level.FINER, "Error opening document", e);
				} else {
					logger.log(Level.SEVERE, "Error opening document: {}", e.getMessage());
				}
			}
		}

		@Override
		public boolean isPdfCollection() {
			// Treated as a collection only when the catalog has an embedded files tree with a
			// root, a page mode that is absent or UseAttachments, and at least one embedded name
			// ending in .pdf in any letter case.
			Catalog catalog = getDocument().getCatalog();

			if ((catalog.getNames() != null) && (catalog.getNames().getEmbeddedFilesNameTree() != null)
					&& (catalog.getNames().getEmbeddedFilesNameTree().getRoot() != null)
					&& ((catalog.getObject(Catalog.PAGEMODE_KEY) == null) || (((Name) catalog.getObject(Catalog.PAGEMODE_KEY))
							.getName().equalsIgnoreCase("UseAttachments")))) {
				NameTree embeddedFilesNameTree = catalog.getNames().getEmbeddedFilesNameTree();

				List<?> filePairs = embeddedFilesNameTree.getNamesAndValues();
				if (filePairs != null) {
					Library library = catalog.getLibrary();
					boolean found = false;

					int max = filePairs.size();
					// The list alternates names and values, so only even indexes hold file names:
					// in [a.txt, v1, b.PDF, v2], index 2 matches.
					for (int i = 0; i < max; i += 2) {
						String fileName = Utils.convertStringObject(library, (StringObject) filePairs.get(i));
						if ((fileName != null) && (fileName.toLowerCase().endsWith(".pdf"))) {
							found = true;
							break;
						}
					}

					return found;
				}
			}

			return false;
		}
	}
}
