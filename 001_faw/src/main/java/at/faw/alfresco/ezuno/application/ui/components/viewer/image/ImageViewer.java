/*
 * Shows paged images from a DataSource in a scrollable Swing view and lets the user page, zoom,
 * rotate, change the render resolution and select regions. Each page comes from an image reader
 * built by the factory. Opening runs on the Swing event thread: view() swaps in a new reader,
 * optionally resets selection, scale and resolution, then showPage renders the requested page. The
 * reader, currentPage and resolution fields are shared state that the paging and resolution
 * actions pass back into showPage. Changes to the view's properties refresh the status bar and
 * action states. A selection is first decoded as a barcode with ZXing, then as OCR text through
 * the Tesseract transformer, and otherwise returned as a plain image.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.image;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.exceptions.OperationException;
import at.faw.alfresco.ezuno.application.ui.components.viewer.AbstractViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.BarcodeSelection;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.ImageSelection;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.TextSelection;
import at.faw.alfresco.ezuno.application.ui.dnd.ClipboardSupport;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.common.io.reader.image.AbstractImageReader;
import at.faw.alfresco.ezuno.common.io.reader.image.ImageReader;
import at.faw.alfresco.ezuno.common.io.reader.image.ImageReaderFactory;
import at.faw.alfresco.ezuno.common.transformer.tesseract.TesseractTransformer;
import at.faw.alfresco.ezuno.common.transformer.tesseract.TesseractTransformerSettings;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataSource;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.painter.MattePainter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Viewer for images
 */
public class ImageViewer extends AbstractViewer {
  private static final Logger logger = LoggerFactory.getLogger(ImageViewer.class);

  /**
   * Render resolution in dots per inch. It is restored on a resetting open and by
   * defaultResolution and fittingResolution; increaseResolution and decreaseResolution step from
   * the current value.
   */
  private static final int DEFAULT_DPI = 112;

  private ImageView view;
  /**
   * One-based page number. showPage changes it only after its range check passes, and doClose sets
   * it back to 1.
   */
  private int currentPage = 1;

  /**
   * Null until the first open. After that, closing, or a factory that returns null, replaces it
   * with a NoImageReader rather than null; getNumberOfPages and isResolutionEnabled still guard
   * against null.
   */
  private ImageReader reader;
  private int resolution = DEFAULT_DPI;
  private ImageReaderFactory readerFactory;
  private boolean scaleEnabled = true;
  /**
   * Read only by isZoomInEnabled, to predict whether the next step stays within maxScale; zoomIn
   * itself always multiplies by 2.0.
   */
  private double scaleFactor = 2.0;
  /**
   * Upper bound applied by scale(). A step that would pass it is dropped, not clamped: at scale
   * 3.0, zooming by 2.0 gives 6.0, which is above 5.0, so the scale stays 3.0.
   */
  private double maxScale = 5.0;
  /**
   * When true, every resize of the view refits the image, capped at 1.0 so a small image is never
   * enlarged.
   */
  private boolean autoScale = true;
  /**
   * Pixels taken off both the view width and the view height before computing a fitting scale.
   */
  private int scaleMargin = 10;
  /**
   * DPI step for increaseResolution and decreaseResolution, e.g. 112 + 18 = 130.
   */
  private int resolutionFactor = 18;
  /**
   * Exclusive ceiling: from 382 DPI, 382 + 18 = 400 is not below 400, so the step is refused.
   */
  private int maxResolution = 400;
  /**
   * When true, each open clears the selection, sets the resolution back to the default, sets the
   * scale to 1.0 and turns editing on.
   */
  private boolean resetOnOpen = true;
  private TesseractTransformer transformer;

  /**
   * OCR language copied into the Tesseract settings by transform(). It is set from the toolbar
   * combo box, where a null first entry stands for no language.
   */
  private String language;

  public ImageViewer(ImageReaderFactory readerFactory) {
    this.readerFactory = readerFactory;
  }

  public void setScaleEnabled(boolean scaleEnabled) {
    this.scaleEnabled = scaleEnabled;
  }

  public void setMaxScale(double maxScale) {
    this.maxScale = maxScale;
  }

  public void setMaxResolution(int maxResolution) {
    this.maxResolution = maxResolution;
  }

  public void setResolutionFactor(int resolutionFactor) {
    this.resolutionFactor = resolutionFactor;
  }

  public void setScaleFactor(double scaleFactor) {
    this.scaleFactor = scaleFactor;
  }

  @Override
  public void setMode(Mode mode) {
    super.setMode(mode);
  }

  public void setAutoScale(boolean autoScale) {
    this.autoScale = autoScale;
  }

  public boolean isAutoScale() {
    return autoScale;
  }

  public void setScaleMargin(int scaleMargin) {
    this.scaleMargin = scaleMargin;
  }

  public void setResetOnOpen(boolean resetOnOpen) {
    this.resetOnOpen = resetOnOpen;
  }

  protected boolean isResetOnOpen() {
    return resetOnOpen;
  }

  public void setTransformer(TesseractTransformer transformer) {
    this.transformer = transformer;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  @Override
  public boolean isSupported(DataSource source) {
    // The null check comes before the factory call, so the factory is never asked about a null
    // source.
    if (source != null && readerFactory.isSupported(source)) {
      return true;
    }
    return false;
  }


  @Override
  protected JComponent createViewer() {
    ComponentFactory factory = ComponentFactory.getInstance();

    JPanel component = factory.createPanel(new BorderLayout());
    component.setOpaque(true);
    component.setBackground(getViewerBackground(component));

    view = new ImageView();
    // In minimal mode the view paints its background in the panel's colour, so the image sits on a
    // matching background.
    if (getMode() == AbstractViewer.Mode.MINIMAL) {
      view.setBackgroundPainter(new MattePainter(component.getBackground()));
    }
    JScrollPane documentScroller = factory.createScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    component.add(documentScroller, BorderLayout.CENTER);

    view.addMouseWheelListener(new MouseWheelListener() {

      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        // The wheel either zooms or turns pages; scaling() below makes that choice.
        boolean scaling = scaling(e);
        if (scaling) {
          rescale(e);
        } else {
          boolean up = e.getWheelRotation() < 0;

          // Wheel down moves forward and wheel up moves back. At the first or last page the event
          // is ignored.
          if (!up && isNextPageEnabled()) {
            nextPage();
          } else if (up && isPreviousPageEnabled()) {
            previousPage();
          }
        }
      }

      protected void rescale(MouseWheelEvent e) {
        if (isZoomEnabled()) {
          boolean up = e.getWheelRotation() < 0;
          // If the reader supports resolution, the wheel re-renders the page at another DPI
          // instead of scaling pixels. Otherwise a unit scroll changes the scale by ten percent, a
          // block scroll doubles or halves it, and both pass through scale(), which applies
          // maxScale.
          if (isResolutionEnabled()) {
            if (up) {
              increaseResolution();
            } else {
              decreaseResolution();
            }
          } else {
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
              scale(up ? 1.1 : 0.9);
            } else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
              scale(up ? 2.0 : 0.5);
            }
          }
        }

      }

      public boolean scaling(MouseWheelEvent e) {
        // getNumberOfPages reports 1 when no reader exists, so before any open the wheel also
        // zooms.
        if (getNumberOfPages() <= 1) {
          // If there is only one page, the page is always scaled.
          return true;
        }

        // The page is scaled when the CTRL key is pressed.
        return (e.getModifiersEx() & MouseWheelEvent.CTRL_DOWN_MASK) != 0;
      }
    });
    view.addPropertyChangeListener("scale", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        viewChanged();
      }
    });
    view.addPropertyChangeListener("image", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        viewChanged();
      }
    });
    view.addPropertyChangeListener("editable", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        viewChanged();
      }
    });
    view.addPropertyChangeListener("selection", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Each non-null selection change tells listeners that a selection may now be available.
        if (evt != null) {
          fireSelectionAvailable();
        }
      }
    });

    view.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Example: an image 2000 pixels wide in a view 1010 wide with a margin of 10 gives
        // 1000/2000 = 0.5, provided the height does not need less. A tiny image fits at 1.0
        // instead of being enlarged.
        if (isAutoScale()) {
          double scale = Math.min(getScaleToFit(), 1.0);
          view.setScale(scale);
        }
      }
    });
    return component;
  }

  @Override
  protected JComponent createToolBar() {
    JComponent toolBar = super.createToolBar();
    Mode mode = getMode();
    ActionMap map = getActionMap();
    ComponentFactory factory = ComponentFactory.getInstance();

    JToolBar toolsToolBar = factory.createToolBar();
    // Minimal mode keeps only the paging and rotation buttons; the move, zoom, resolution, preview
    // and OCR groups are added only in the other modes.
    if (mode != Mode.MINIMAL) {
      toolsToolBar.add(factory.createToggleButton(map.get("moveMode")));
      toolsToolBar.addSeparator();
      toolBar.add(toolsToolBar);
    }

    JToolBar pageToolBar = factory.createToolBar();
    pageToolBar.add(map.get("firstPage"));
    pageToolBar.add(map.get("previousPage"));
    pageToolBar.add(map.get("nextPage"));
    pageToolBar.add(map.get("lastPage"));
    toolBar.add(pageToolBar);

    if (mode != Mode.MINIMAL) {
      JToolBar zoomToolBar = factory.createToolBar();
      zoomToolBar.addSeparator();

      zoomToolBar.add(map.get("zoomToDefault"));
      zoomToolBar.add(map.get("zoomToFit"));
      zoomToolBar.add(map.get("zoomIn"));
      zoomToolBar.add(map.get("zoomOut"));

      toolBar.add(zoomToolBar);

      // Checked once, while the toolbar is built, against whatever reader is current at that
      // moment.
      if (isResolutionEnabled()) {
        JToolBar resolutionToolBar = factory.createToolBar();
        resolutionToolBar.addSeparator();

        resolutionToolBar.add(map.get("defaultResolution"));
        resolutionToolBar.add(map.get("fittingResolution"));
        resolutionToolBar.add(map.get("increaseResolution"));
        resolutionToolBar.add(map.get("decreaseResolution"));

        toolBar.add(resolutionToolBar);
      }
    }

    JToolBar rotateToolBar = factory.createToolBar();
    rotateToolBar.addSeparator();

    rotateToolBar.add(map.get("rotateCounterClockwise"));
    rotateToolBar.add(map.get("rotateClockwise"));

    toolBar.add(rotateToolBar);

    if (mode != Mode.MINIMAL) {
      JToolBar previewToolBar = factory.createToolBar();
      previewToolBar.addSeparator();

      previewToolBar.add(map.get("previewSelection"));
      previewToolBar.add(map.get("previewBarcode"));

      toolBar.add(previewToolBar);

      // The language box appears only when a transformer exists and is enabled, matching the
      // conditions transform() checks before running OCR.
      if (transformer != null && transformer.isEnabled()) {
        JToolBar transformerToolBar = factory.createToolBar();
        transformerToolBar.addSeparator();

        final JComboBox<String> languageComboBox = factory.createComboBox();
        List<String> languages = new ArrayList<>(transformer.getSupportedLanguages());
        // Inserting null at index 0 gives the list a no-language choice at the top. The supported
        // languages are copied into a new list, so the insertion does not alter the transformer's
        // own list.
        languages.add(0, null);
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(new Vector<>(languages));
        languageComboBox.setModel(model);
        languageComboBox.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent e) {
            // The selected value, possibly null, is written straight into the language field that
            // transform() reads.
            language = (String) languageComboBox.getSelectedItem();
          }
        });
        // Capping the maximum size at the preferred size keeps the toolbar layout from stretching
        // the box.
        languageComboBox.setMaximumSize(languageComboBox.getPreferredSize());
        transformerToolBar.add(languageComboBox);

        toolBar.add(transformerToolBar);
      }
    }
    return toolBar;
  }

  @Action(selectedProperty = "moveModeEnabled")
  public void moveMode() {
    view.setEditable(!view.isEditable());
  }

  public boolean isMoveModeEnabled() {
    return view.isEditable();
  }

  @Action
  public void rotateClockwise() {
    // Keep the current scale across the rotation.
    double scale = getScale();
    view.rotateClockwise();
    view.setScale(scale);
  }

  @Action
  public void rotateCounterClockwise() {
    // Keep the current scale across the rotation.
    double scale = getScale();
    view.rotateCounterClockwise();
    view.setScale(scale);
  }

  @Action(enabledProperty = "nextPageEnabled", block = Task.BlockingScope.APPLICATION)
  public void nextPage() {
    // This local variable shadows the field, but it is read through the getter.
    int currentPage = getCurrentPage();
    if (currentPage < getNumberOfPages()) {
      // The current scale and resolution are passed along, so moving between pages keeps the zoom
      // and DPI.
      showPage(currentPage + 1, getScale(), getResolution());
    }
  }

  public boolean isNextPageEnabled() {
    return getCurrentPage() < getNumberOfPages();
  }

  @Action(enabledProperty = "previousPageEnabled", block = Task.BlockingScope.APPLICATION)
  public void previousPage() {
    int currentPage = getCurrentPage();
    if (currentPage > 1) {
      showPage(currentPage - 1, getScale(), getResolution());
    }
  }

  public boolean isPreviousPageEnabled() {
    return getCurrentPage() > 1;
  }

  /**
   * firstPage shares the previousPageEnabled flag, so it is disabled on page 1; lastPage likewise
   * uses nextPageEnabled.
   */
  @Action(enabledProperty = "previousPageEnabled", block = Task.BlockingScope.APPLICATION)
  public void firstPage() {
    showPage(1, getScale(), getResolution());
  }

  @Action(enabledProperty = "nextPageEnabled", block = Task.BlockingScope.APPLICATION)
  public void lastPage() {
    showPage(getNumberOfPages(), getScale(), getResolution());
  }

  public double getScale() {
    return view.getScale();
  }

  public void scale(double factor) {
    // The factor multiplies the current scale, e.g. 0.8 × 1.1 = 0.88. Only the upper bound is
    // checked here.
    double scale = view.getScale() * factor;
    if (scale <= maxScale) {
      view.setScale(scale);
    }
  }

  @Action(enabledProperty = "zoomInEnabled")
  public void zoomIn() {
    scale(2.0);
  }

  public boolean isZoomInEnabled() {
    if (!isZoomEnabled()) {
      return false;
    }

    // This test uses scaleFactor, while zoomIn calls scale(2.0); with the default scaleFactor of
    // 2.0 both agree.
    if (getScale() * scaleFactor > maxScale) {
      return false;
    }
    return true;
  }

  @Action(enabledProperty = "zoomOutEnabled")
  public void zoomOut() {
    scale(0.5);
  }

  public boolean isZoomOutEnabled() {
    if (!isZoomEnabled()) {
      return false;
    }

    // Zooming out is disabled once the scale reaches 0.001, which keeps halving from driving it
    // toward zero.
    if (getScale() <= 0.001) {
      return false;
    }

    return true;
  }

  @Action(enabledProperty = "zoomEnabled")
  public void zoomToFit() {
    view.setScale(getScaleToFit());
  }

  protected double getScaleToFit() {
    Image image = view.getImage();
    return getScaleToFit(image, scaleMargin);
  }

  /**
   * Falls back to the current scale when there is no image or its size is unknown; AWT's getWidth
   * and getHeight return -1 while the size is not yet available.
   */
  protected double getScaleToFit(Image image, int margin) {
    if (image != null) {
      int width = image.getWidth(null);
      int height = image.getHeight(null);

      if (width > 0 && height > 0) {
        return getScaleToFit(width, height, margin);
      }
    }
    return getScale();
  }

  protected double getScaleToFit(int width, int height, int margin) {
    Dimension targetSize = view.getSize();

    // Example: a view of 810 by 610, a margin of 10 and an image of 1600 by 1200 give scaleX =
    // 800/1600 = 0.5 and scaleY = 600/1200 = 0.5, so the result is 0.5. A view smaller than the
    // margin, such as one sized 0 before layout, gives a negative value, and 1.0 is returned
    // instead.
    double scaleX = (targetSize.getWidth() - margin) / width;
    double scaleY = (targetSize.getHeight() - margin) / height;

    double scale = Math.min(scaleX, scaleY);

    return scale < 0 ? 1.0 : scale;
  }

  @Action(enabledProperty = "zoomEnabled")
  public void zoomToDefault() {
    view.setScale(1.0);
  }

  public boolean isZoomEnabled() {
    return scaleEnabled;
  }

  @Action(enabledProperty = "increaseResolutionEnabled")
  public void increaseResolution() {
    // Example: at 112 DPI the next value is 130. It is applied and the page is re-rendered only
    // while it stays below maxResolution.
    int newResolution = getResolution() + resolutionFactor;
    if (newResolution < maxResolution) {
      resolution = newResolution;
      showPage(currentPage, getScale(), resolution);
    }
  }

  public boolean isIncreaseResolutionEnabled() {
    if (!isResolutionEnabled()) {
      return false;
    }

    if ((resolutionFactor + getResolution()) >= maxResolution) {
      return false;
    }

    return true;
  }

  @Action(enabledProperty = "resolutionEnabled")
  public void decreaseResolution() {
    // The resolution stays positive: from 18 DPI, 18 − 18 = 0 is not above 0, so nothing changes.
    if (resolution - resolutionFactor > 0) {
      resolution -= resolutionFactor;
      showPage(currentPage, getScale(), resolution);
    }
  }

  @Action(enabledProperty = "resolutionEnabled")
  public void defaultResolution() {
    resolution = DEFAULT_DPI;
    showPage(currentPage, getScale(), resolution);
  }

  @Action(enabledProperty = "resolutionEnabled")
  public void fittingResolution() {
    // Sets the same DPI as defaultResolution and re-renders the current page.
    resolution = DEFAULT_DPI;
    showPage(currentPage, getScale(), resolution);
  }

  public boolean isResolutionEnabled() {
    if (reader == null) {
      return false;
    }
    return reader.isResolutionEnabled();
  }

  @Action
  public void previewSelection() {
    // Replaces the displayed image with the cropped selection. The reader and currentPage are
    // untouched, so the next showPage brings the full page back.
    BufferedImage image = view.getSelectionAsImage();
    if (image != null) {
      view.setImage(image);
      view.stopSelection();
    }
  }

  protected int getNumberOfPages() {
    if (reader == null) {
      return 1;
    }
    return reader.getNumberOfPages();
  }

  protected int getCurrentPage() {
    return currentPage;
  }

  protected String getImageName() {
    return reader.getImageName();
  }

  protected double getScaleInPercent() {
    return 1.0 * view.getScale() * 100;
  }

  protected int getResolution() {
    return resolution;
  }

  public void showPage(int pageNumber, double scale, int resolution) {
    // Expects a non-null reader; view() and doClose() make sure one is set before they call this.
    // A page out of range leaves everything unchanged.
    if (pageNumber < 1 || pageNumber > reader.getNumberOfPages()) {
      return;
    }

    currentPage = pageNumber;

    // Records the page under the same PAGE key that view() reads when a source is opened.
    getParameters().put("PAGE", currentPage);

    BufferedImage image = reader.getImageForPage(pageNumber, resolution);
    // A scale of zero or less means fit to view, capped at 1.0; view() passes -1.0 for this
    // reason. With a NoImageReader the image is null, and the fit falls back to the current scale.
    double scaling = scale <= 0 ? Math.min(getScaleToFit(image, scaleMargin), 1.0) : scale;
    view.setImage(image, scaling);
  }

  @Override
  protected void doOpen(final DataSource source, final Map<String, Object> parameters) {
    // Opening is deferred to the Swing event thread. Exceptions from view() therefore surface on
    // that thread, not to the caller of doOpen.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        view(source, parameters);
      }
    });
  }

  protected void view(DataSource source, Map<String, Object> parameters) {
    // The old reader is closed and a placeholder installed first, so if a later step throws, the
    // viewer does not keep a closed reader.
    if (reader != null) {
      reader.close();
      reader = new NoImageReader("");
    }

    if (!isSupported(source)) {
      throw new OperationException("Unsupported content");
    }

    try {
      reader = readerFactory.createImageReader(source, parameters);
    } catch (Exception e) {
      throw new OperationException("Error creating reader for file " + source.getName(), e);
    }

    if (reader == null) {
      // A null from the factory becomes a placeholder that carries the source name, so the status
      // bar can still show that name.
      reader = new NoImageReader(source.getName());
    }

    if (isResetOnOpen()) {
      view.stopSelection();

      resolution = DEFAULT_DPI;
      view.setScale(1.0d);
      view.setEditable(true);
    }

    // Without a PAGE parameter the first page is shown. An out-of-range page makes showPage return
    // without rendering.
    Integer page = getParameter(parameters, Integer.class, "PAGE");
    showPage(page == null ? 1 : page, -1.0d, getResolution());
  }

  @Override
  public void close(DataSource source) {
    doClose();
  }

  @Override
  public void closeAll() {
    doClose();
  }

  protected void doClose() {
    // Nothing happens before the first open. Otherwise page 1 of the empty placeholder is shown,
    // so the view receives a null image and the status bar is cleared.
    if (reader != null) {
      view.stopSelection();
      reader.close();
      currentPage = 1;
      reader = new NoImageReader("");
      showPage(currentPage, getScale(), getResolution());
    }
  }

  @Override
  public boolean hasSelection() {
    return view.hasSelection();
  }

  /**
   * Shared handler for the scale, image and editable property changes. It keeps the status text
   * and the enabled state of actions in step with the view.
   */
  protected void viewChanged() {
    updateStatusBar();
    ActionSupport.fireActionsChanged(this);
  }

  protected void updateStatusBar() {
    ResourceMap resourceMap = getResourceMap();

    if (view.getImage() != null) {
      // The arguments are image name, page count, current page, scale in whole percent, and the
      // resolution or "n.a." depending on isRestoreEnabled.
      String status = resourceMap.getString("status.image.html", getImageName(), getNumberOfPages(), getCurrentPage(), (int) getScaleInPercent(), isRestoreEnabled() ? getResolution() : "n.a.");
      getStatusBar().show(status);
    } else {
      getStatusBar().show(null);
    }

  }

  /**
   * Placeholder reader: getImageForPage always returns null and close does nothing, so code that
   * expects a reader keeps working after a close or a failed open.
   */
  private class NoImageReader extends AbstractImageReader {
    private String imageName;

    public NoImageReader(String imageName) {
      this.imageName = imageName;
    }

    @Override
    public String getImageName() {
      return imageName;
    }

    @Override
    public BufferedImage getImageForPage(int pageNumber, int dpi) {
      return null;
    }

    @Override
    public void close() {

    }
  }

  @Override
  public Selection getSelection() {
    BufferedImage image = view.getSelectionAsImage();
    // Order of attempts: barcode, then OCR text, then plain image. A decoded barcode or text is
    // also copied to the clipboard.
    Result result = findBarcode(image, true);

    if (result != null) {
      ClipboardSupport.copy(result.getText());
      return new BarcodeSelection(result);
    }

    String text = transform(image);
    if (text != null) {
      ClipboardSupport.copy(text);
      return new TextSelection(text);
    }

    return new ImageSelection(view.getSelectionAsImage());
  }

  protected String transform(BufferedImage image) {
    // OCR runs only with a selection image and an enabled transformer, and only when that
    // transformer accepts the image with the current language settings.
    if (image != null && transformer != null && transformer.isEnabled()) {
      TesseractTransformerSettings settings = new TesseractTransformerSettings();
      settings.setLanguage(language);

      if (transformer.isTransformable(image, settings)) {
        try {
          return transformer.transform(image, settings);
        } catch (Exception e) {
          // OCR failures are logged and treated as no text, so getSelection falls back to an image
          // selection.
          logger.error("Error transforming image to text for selection", e);
        }
      }
    }

    return null;
  }

  @Action
  public void previewBarcode() {
    BufferedImage image = view.getSelectionAsImage();
    findBarcode(image, true);
  }

  protected Result findBarcode(BufferedImage image, boolean feedback) {
    if (image != null) {
      ResourceMap resourceMap = getResourceMap();
      try {
        Result result = readBarcode(image);
        // The feedback flag gates only the success and not-found messages; checksum and format
        // errors are always shown on the status bar. Both callers pass true.
        if (feedback) {
          String text = resourceMap.getString("status.barcode.valid.html", result.getBarcodeFormat().name(), result.getText());
          getStatusBar().show(text);
        }
        return result;
      } catch (NotFoundException e) {
        if (feedback) {
          String text = resourceMap.getString("status.barcode.invalid.notfound.html");
          getStatusBar().show(text);
          logger.info("Barcode not found caused by {}", e.getMessage());
        }
      } catch (ChecksumException e) {
        String text = resourceMap.getString("status.barcode.invalid.checksum.html");
        getStatusBar().show(text);
        logger.info("Barcode checksum invalid caused by {}", e.getMessage());
      } catch (FormatException e) {
        String text = resourceMap.getString("status.barcode.invalid.format.html");
        getStatusBar().show(text);
        logger.info("Barcode format invalid caused by {}", e.getMessage());
      }
    }

    return null;
  }

  /**
   * ZXing pipeline: the image's luminance is turned into a binary bitmap by the hybrid binarizer,
   * and MultiFormatReader tries its supported formats. It throws NotFoundException when no barcode
   * is found.
   */
  protected Result readBarcode(BufferedImage image) throws NotFoundException, ChecksumException, FormatException {
    LuminanceSource source = new BufferedImageLuminanceSource(image);
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    Reader reader = new MultiFormatReader();
    return reader.decode(bitmap);
  }
}
