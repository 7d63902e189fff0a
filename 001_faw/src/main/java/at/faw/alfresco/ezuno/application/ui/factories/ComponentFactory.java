/*
 * Builds the Swing, SwingX and RSyntaxTextArea widgets the application uses and gives each a
 * common setup, such as transparent panels and buttons, borderless scroll panes, taller tree and
 * table rows, and matte borders in one shared control color. When the class loads, a static block
 * picks one subclass by operating system, and getInstance hands out that single object. The
 * constructor reads the component background and control border color once through init, and later
 * methods such as createSplitPane, createBalloon and createControlBorder use those stored values.
 * Many overloads fill in defaults and delegate to one full variant, so a subclass that overrides
 * the full variant changes all of its overloads.
 */
package at.faw.alfresco.ezuno.application.ui.factories;

import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.alfresco.ezuno.application.ui.support.MouseSupport;
import at.faw.alfresco.ezuno.application.ui.table.DateCellRenderer;
import at.faw.alfresco.ezuno.application.ui.table.XTableColumnControlButton;
import at.faw.application.support.Platform;
import at.faw.swing.DynamicComboBoxModel;
import at.faw.swing.SortableTreeTableModel;
import at.faw.swing.XBigDecimalTextField;
import at.faw.swing.XBreadCrumb;
import at.faw.swing.XDatePicker;
import at.faw.swing.XDateTimePicker;
import at.faw.swing.XFrame;
import at.faw.swing.XHyperlinkField;
import at.faw.swing.XList;
import at.faw.swing.XSearchField;
import at.faw.swing.XSwitch;
import at.faw.swing.XTable;
import at.faw.swing.XToolBar;
import at.faw.swing.XTree;
import at.faw.swing.XTreeTable;
import at.faw.swing.XVetoableComboBox;
import at.faw.swing.plaf.XTreeUI;

import com.google.common.base.Objects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableModel;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;
import net.java.balloontip.styles.EdgedBalloonStyle;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.JXEditorPane;
import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.JXTextArea;
import org.jdesktop.swingx.JXTextField;
import org.jdesktop.swingx.MultiSplitLayout;
import org.jdesktop.swingx.decorator.BorderHighlighter;
import org.jdesktop.swingx.search.NativeSearchFieldSupport;
import org.jdesktop.swingx.table.ColumnFactory;

public abstract class ComponentFactory {

   /**
    * Assigned only in the static block below, so getInstance returns the same object for as long
    * as this class stays loaded.
    */
   private static ComponentFactory factory;

	static {
		// The checks run in order: Windows first, then Mac OS X, and every other platform gets the
		// generic factory.
		if (Platform.isWindows()) {
			factory = new WindowsComponentFactory();
		} else if (Platform.isMacOSX()) {
			factory = new MacComponentFactory();
		} else {
			factory = new GenericComponentFactory();
		}
	}

	/**********************************************************************************************************************
	 * Singleton access
	 *********************************************************************************************************************/

	public static ComponentFactory getInstance() {
		return factory;
	}

   /**********************************************************************************************************************
    * Attributes
    *********************************************************************************************************************/

   private Color componentBackground;
   /**
    * Taken from the look and feel's "controlShadow" key; UIManager returns null when the active
    * look and feel does not define that key.
    */
   private Color controlBorderColor;

   /**********************************************************************************************************************
    * Construction
    *********************************************************************************************************************/
	public ComponentFactory() {
		init();
	}

	/**
	 * Both colors come from the look and feel that is active when this runs. Components created
	 * later use these stored copies, so calling init again picks up the current look and feel's
	 * values.
	 */
	public void init() {
		// A throwaway JList is built only to read the background the look and feel gives to lists.
		componentBackground = new JList<>().getBackground();
		controlBorderColor = UIManager.getColor("controlShadow");
	}

	/**********************************************************************************************************************
	 * Create components
	 *********************************************************************************************************************/

   public XFrame createFrame() {
		XFrame frame = new XFrame();
		// New frames open centered on the screen, not at the window system's default spot.
		frame.setStartPosition(JXFrame.StartPosition.CenterInScreen);
		return frame;
   }

	public JWindow createWindow() {
		return new JWindow();
	}

	public JToggleButton createToggleButton(Action action) {
		JToggleButton button = new JToggleButton(action);
		// The button takes its icon and behavior from the action but does not show the action's
		// name as text.
		button.setHideActionText(true);
		return button;
	}
	

	public XToolBar createToolBar() {
		return createToolBar(SwingConstants.HORIZONTAL);
	}

	public XToolBar createToolBar(int orientation) {
		// In this anonymous subclass, every AbstractButton added to the bar (buttons, toggles and
		// the like) is made non-opaque before insertion, so the toolbar's background shows through
		// each one.
		XToolBar toolBar = new XToolBar(orientation) {
			private static final long serialVersionUID = 1L;
			@Override
            protected void addImpl(Component comp, Object constraints, int index) {
				if (comp instanceof AbstractButton) {
					((AbstractButton)comp).setOpaque(false);
				}
				super.addImpl(comp, constraints, index);
			}
		};
		// The toolbar cannot be dragged off, it highlights buttons on rollover, and it draws no
		// border of its own.
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		return toolBar;
	}
	
	public JPanel createDialogPanel() {
		return createDialogPanel(new FlowLayout());
	}

	/**
	 * Delegates to createPanel, so a subclass override of createPanel also changes dialog panels.
	 */
	public JPanel createDialogPanel(LayoutManager layoutManager) {
		return createPanel(layoutManager);
	}

	public JPanel createPanel(LayoutManager layoutManager) {
		JPanel panel = new JPanel(layoutManager);
		// Panels are transparent by default so the parent's background shows through; a subclass
		// may turn this back on.
		panel.setOpaque(false);
		return panel;
	}

	public JPanel createPanel() {
		return createPanel(new FlowLayout());
	}
	
	public JXCollapsiblePane createCollapsiblePanel() {
		JXCollapsiblePane pane = new JXCollapsiblePane();
		pane.setOpaque(false);
		return pane;
	}

	public JTabbedPane createTabbedPane() {
		return new JTabbedPane();
	}

	public JScrollPane createScrollPane(JComponent component) {
		// The single-argument form means "hidden": borderless and transparent, with scroll bars
		// shown only as needed.
		return createScrollPane(component, true);
	}

	public JScrollPane createScrollPane(JComponent component, boolean hidden) {
		return createScrollPane(component, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED, hidden);
	}

	public JScrollPane createScrollPane(JComponent component, int vsbPolicy, int hsbPolicy) {
		return createScrollPane(component, vsbPolicy, hsbPolicy, true);
	}

	public JScrollPane createScrollPane(JComponent component, int vsbPolicy, int hsbPolicy, boolean hidden) {
		JScrollPane scrollPane = new JScrollPane(component, vsbPolicy, hsbPolicy);
		// The viewport takes the component's background, so any area the component does not fill
		// matches its color.
		scrollPane.getViewport().setBackground(component.getBackground());
		// With hidden false the look and feel keeps its usual scroll pane border and opacity.
		if (hidden) {
			scrollPane.setOpaque(false);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
		}
		scrollPane.setWheelScrollingEnabled(true);
		return scrollPane;
	}

	public JCheckBox createCheckBox(String title) {
		// Check boxes are XSwitch instances, handed out under the JCheckBox type.
		return new XSwitch(title);
	}

	public JCheckBox createCheckBox() {
		return createCheckBox("");
	}

	/**********************************************************************************************************************
	 * Labels and fields for controlling user-input
	 *********************************************************************************************************************/

	public JPasswordField createPasswordField() {
		return new JPasswordField();
	}

	public JXTextField createTextField() {
		// Zero columns lets the field's preferred width follow its text, as JTextField does when
		// columns is 0.
		return createTextField(null, 0, true);
	}

	public JXTextField createTextField(String text) {
		return createTextField(text, 0, true);
	}

	public JXTextField createTextField(boolean editable) {
		return createTextField(null, 0, editable);
	}

	public JXTextField createTextField(String text, boolean editable) {
		return createTextField(text, 0, editable);
	}

	public JXTextField createTextField(String text, int columns, boolean editable) {
		JXTextField textField = new JXTextField();
		textField.setText(text);
		textField.setColumns(columns);
		textField.setEditable(editable);

		return textField;
	}

    public XBigDecimalTextField createIntegerTextField() {
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        // Grouping is off, so a value such as 12345 shows as "12345", not with a thousands
        // separator. The same format object serves both display and editing, and values come back
        // as BigInteger.
        numberFormat.setGroupingUsed(false);
        return new XBigDecimalTextField(10, 0, true, BigInteger.class, numberFormat, numberFormat);
    }

    public XBigDecimalTextField createDecimalTextField() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setGroupingUsed(false);
        // Same grouping-free setup as the integer field, but the format is the locale's general
        // number format and values come back as BigDecimal.
        return new XBigDecimalTextField(60, 20, true, BigDecimal.class, numberFormat, numberFormat);
    }

	public JTextPane createTextPane() {
		return new JTextPane();
	}

	public JTextPane createTextPane(StyledDocument document) {
		return new JTextPane(document);
	}

    public JXTextArea createTextArea() {
        return createTextArea(null);
    }

    public JXTextArea createTextArea(String text) {
        // Passing -1 for rows and columns means neither is set, so JTextArea keeps its defaults.
        return createTextArea(text, -1, -1);
    }

    public JXTextArea createTextArea(String text, int rows, int columns) {
        JXTextArea textArea = new JXTextArea();
        textArea.setText(text);

        // Rows and columns are applied only when positive, so zero and negative values both mean
        // "leave the default".
        if (rows > 0) textArea.setRows(rows);
        if (columns > 0) textArea.setColumns(columns);

        return textArea;
    }

	/**
	 * The editor gets ten visible rows, code folding and anti-aliasing, and sits in a borderless
	 * RTextScrollPane with fold indicators. Callers receive the scroll pane, not the text area.
	 * The theme is applied last, after all other editor settings.
	 */
	public RTextScrollPane createEditor() {
		RSyntaxTextArea editor = new RSyntaxTextArea();
		editor.setRows(10);
		editor.setCodeFoldingEnabled(true);
		editor.setAntiAliasingEnabled(true);

		RTextScrollPane scrollPane = new RTextScrollPane(editor);

		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setFoldIndicatorEnabled(true);

		applyTheme(editor);

		return scrollPane;
	}

	protected void applyTheme(RSyntaxTextArea textArea) {
		try {
			// Chooses the bundled RSyntaxTextArea theme to match the application theme: "dark.xml"
			// when Theme.isDark() is true, "idea.xml" otherwise.
			String themeName = (Theme.isDark() ? "dark.xml" : "idea.xml");
			org.fife.ui.rsyntaxtextarea.Theme theme = org.fife.ui.rsyntaxtextarea.Theme.load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/" + themeName));
			theme.apply(textArea);
		} catch (IOException e) {
			// ignore
		}
	}

	public XSearchField createFilterField(String prompt, String description) {
		// Instant mode with no save key: each pause in typing fires a search, and no recent
		// searches are stored for filter fields.
		XSearchField filterField = createSearchField(prompt, JXSearchField.SearchMode.INSTANT, null);
		filterField.setToolTipText(description);
		// With a 200 ms delay, filtering waits until typing stops for 200 ms instead of running on
		// every keystroke.
		filterField.setInstantSearchDelay(200);
		filterField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
		// Removes the find popup menu, so the filter field offers no recent-search list.
		NativeSearchFieldSupport.setFindPopupMenu(filterField, null);
		return filterField;
	}

	public XSearchField createSearchField(String prompt) {
		return createSearchField(prompt, JXSearchField.SearchMode.REGULAR, null);
	}

	public XSearchField createSearchField(String prompt, JXSearchField.SearchMode searchMode, String componentId) {
		XSearchField searchField = new XSearchField();
		// A null prompt leaves the field with no prompt text.
		if (prompt != null) {
			searchField.setPrompt(prompt);
		}
		searchField.setSearchMode(searchMode);
		// A non-null id gives each field its own recent-searches key, for example "docs" becomes
		// "at/faw/ezuno/search/docs". A null id stores no history.
		if (componentId != null) {
			searchField.setRecentSearchesSaveKey("at/faw/ezuno/search/" + componentId);
		}
		return searchField;
	}

	public XHyperlinkField createHyperlinkTextField() {
		return new XHyperlinkField();
	}

	public JXHyperlink createHyperlink() {
		return new JXHyperlink();
	}

	public <E> JComboBox<E> createComboBox() {
		// With no model given, the combo box starts on an empty DynamicComboBoxModel.
		return createComboBox(new DynamicComboBoxModel<E>());
	}

	public <E> JComboBox<E> createComboBox(ComboBoxModel<E> model) {
		// Every combo box from this factory is an XVetoableComboBox, including those built on a
		// caller's model.
		JComboBox<E> comboBox = new XVetoableComboBox<>(model);
		comboBox.setOpaque(false);
		return comboBox;
	}

	/**********************************************************************************************************************
	 * Create buttons for user interaction
	 *********************************************************************************************************************/

    public JButton createButton(Action action) {
		// Buttons, like toolbar buttons, are non-opaque so they take on the container's
		// background.
		JButton button = new JButton(action);
		button.setOpaque(false);
		return button;
    }

	public JButton createButton() {
		JButton button = new JButton();
		button.setOpaque(false);
		return button;
	}

	public JButton createButton(String text, Icon icon) {
		JButton button = new JButton(text, icon);
		button.setOpaque(false);
		return button;
	}

	public JRadioButton createRadioButton(String text) {
		JRadioButton button = new JRadioButton(text);
		button.setOpaque(false);
		return button;
	}

	/**********************************************************************************************************************
	 * Labels
	 *********************************************************************************************************************/

	public JXLabel createLabel() {
		JXLabel label = new JXLabel();
		label.setOpaque(false);
		return label;
	}

	public JXLabel createLabel(String text) {
		// Builds on the plain createLabel, so the text variants are also non-opaque.
		JXLabel label = createLabel();
		label.setText(text);
		return label;
	}

	public JXLabel createLabel(String text, int horizontalAlignment) {
		JXLabel label = createLabel(text);
		label.setHorizontalAlignment(horizontalAlignment);
		return label;
	}

	public JXLabel createMultiLineLabel(String text, int horizontalAlignment) {
		// Built directly instead of through createLabel, so opacity stays at JXLabel's default.
		// Line wrap lets long text break across lines within the label's width.
		JXLabel label = new JXLabel();
		label.setText(text);
		label.setLineWrap(true);
		label.setHorizontalAlignment(horizontalAlignment);
		return label;
	}

	public JXBusyLabel createBusyLabel(Dimension dimension) {
		return new JXBusyLabel(dimension);
	}

	/**********************************************************************************************************************
	 * Spinners
	 *********************************************************************************************************************/

    public JSpinner createSpinner(SpinnerModel model) {
        JSpinner spinner = new JSpinner(model);
        spinner.setOpaque(false);
        return spinner;
    }

    public XTable createTable(TableModel tableModel) {
        // Passes a null column factory to the full createTable variant, which does all the table
        // setup.
        return createTable(tableModel, null);
    }

	/**********************************************************************************************************************
	 * Splitpanels
	 *********************************************************************************************************************/

	public JPanel createHeaderPanel(LayoutManager layoutManager) {
		// Header panels are plain panels here, so they follow whatever createPanel does, including
		// subclass overrides.
		return createPanel(layoutManager);
	}

	public JXMultiSplitPane createMultiSplitPane(MultiSplitLayout layout) {
		JXMultiSplitPane splitter = new JXMultiSplitPane(layout);
		// A 2-pixel divider keeps the split panes' dividers thin.
		splitter.setDividerSize(2);
		return splitter;
	}
	
	public JSplitPane createSplitPane(int orientation) {
		JSplitPane splitPane = new JSplitPane(orientation);
		splitPane.setOpaque(false);
		splitPane.setOneTouchExpandable(false);
		// The 1-pixel divider, missing border and absent one-touch arrows keep the split almost
		// invisible. The background is the stored list background read by init.
		splitPane.setDividerSize(1);
		splitPane.setBorder(null);
		splitPane.setBackground(getComponentBackground());
		
		return splitPane;
	}

	/**********************************************************************************************************************
	 * Trees
	 *********************************************************************************************************************/

	public XTree createTreeNavigator(TreeNode root) {
		// Starts from an ordinary createTree result, then changes how clicks act on rows.
		XTree tree = createTree(root);

		// Wraps the tree's current UI in an XTreeUI instead of replacing it.
		tree.setUI(new XTreeUI(tree.getUI()));
		// A toggle click count of 0 means no real click count matches, so JTree's own
		// click-to-toggle never fires. The listener below does the toggling instead.
		tree.setToggleClickCount(0);

		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only clicks that MouseSupport.isOpenTrigger accepts toggle a node; the path is
				// null for clicks outside any row, and those are ignored.
				if (MouseSupport.isOpenTrigger(e)) {
					JTree tree = (JTree)e.getSource();
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					if (path != null) {
						if (tree.isExpanded(path)) {
							tree.collapsePath(path);
						} else {
							tree.expandPath(path);
						}
					}
				}
			}
		});

		return tree;
	}

	public XTree createTree(TreeNode root) {
		return createTree(new DefaultTreeModel(root));
	}

	public XTree createTree(TreeModel model) {
		XTree tree = new XTree(model);
		// Rows are at least 20 pixels plus 4 of spacing: a default of 16 becomes 24, a height of
		// 22 becomes 26, and a variable height of 0 becomes a fixed 24.
		tree.setRowHeight(Math.max(20, tree.getRowHeight()) + 4);
		tree.setExpandsSelectedPaths(true);
		tree.setRootVisible(false);
		tree.setAutoscrolls(true);
		// Users can select several unrelated nodes at once, such as with Ctrl-click.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// Trees are not registered with the tooltip manager by default, so without this line no
		// node tooltips appear.
		ToolTipManager.sharedInstance().registerComponent(tree);

		return tree;
	}

	public XTreeTable createTreeTable(SortableTreeTableModel model) {
		// The tree table is set up like createTree and additionally gets createTable's column
		// control, sort cycle, date renderers and cell padding.
		XTreeTable tree = new XTreeTable(model);
		tree.setRowHeight(Math.max(20, tree.getRowHeight()) + 4);
		tree.setExpandsSelectedPaths(true);
		tree.setRootVisible(false);
		tree.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setAutoscrolls(true);

		// Auto-resize is off, so columns keep their own widths and a wide tree table scrolls
		// horizontally instead of squeezing columns.
		tree.setAutoResizeMode(XTreeTable.AUTO_RESIZE_OFF);
		tree.setRolloverEnabled(true);

		// The column control button sits in the scroll pane corner, where users can show or hide
		// columns.
		tree.setColumnControl(new XTableColumnControlButton(tree));
		tree.setColumnControlVisible(true);

		// Repeated header clicks cycle ascending, then descending, then back to unsorted.
		tree.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
		
		// Date and Calendar columns each get their own DateCellRenderer instance.
		tree.setDefaultRenderer(Date.class, new DateCellRenderer());
		tree.setDefaultRenderer(Calendar.class, new DateCellRenderer());

		// The empty border adds 5 pixels of padding on the left and right of the cell content.
		BorderHighlighter borderHighlighter = new BorderHighlighter(null,
				BorderFactory.createEmptyBorder(0, 5, 0, 5), false, false);
		tree.addHighlighter(borderHighlighter);
		return tree;
	}

	/**********************************************************************************************************************
	 * Tables
	 *********************************************************************************************************************/

	public XTable createTable(TableModel tableModel, ColumnFactory columnFactory) {
		XTable table = new XTable(tableModel, columnFactory);
		// Both horizontal and vertical grid lines are off.
		table.setShowGrid(false, false);

		// Rows are at least 18 pixels plus 5 of spacing: a default of 16 becomes 23, and a height
		// of 20 becomes 25.
		table.setRowHeight(Math.max(18, table.getRowHeight()) + 5);
		table.setRolloverEnabled(true);

		table.setColumnControl(new XTableColumnControlButton(table));
		table.setColumnControlVisible(true);

		table.setSortOrderCycle(SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED);
		
		table.setDefaultRenderer(Date.class, new DateCellRenderer());
		table.setDefaultRenderer(Calendar.class, new DateCellRenderer());

		BorderHighlighter borderHighlighter = new BorderHighlighter(null,
				BorderFactory.createEmptyBorder(0, 5, 0, 5), false,	false);
		table.addHighlighter(borderHighlighter);

		return table;
	}

	/**********************************************************************************************************************
	 * Lists
	 *********************************************************************************************************************/

	public XList createList(ListModel<?> listModel) {
		return new XList(listModel);
	}

	/**********************************************************************************************************************
	 * XDatePicker
	 *********************************************************************************************************************/

	public XDatePicker createDatePicker() {
		return new XDatePicker();
    }

	/**********************************************************************************************************************
	 * XDateTimePicker
	 *********************************************************************************************************************/

	public XDateTimePicker createDateTimePicker() {
		return new XDateTimePicker();
    }

	/**********************************************************************************************************************
	 * XBreadCrumb
	 *********************************************************************************************************************/

	public <T> XBreadCrumb<T> createBreadCrumb() {
		return new XBreadCrumb<T>();
    }

	public <T> XBreadCrumb<T> createBreadCrumb(T[] crumbs) {
		XBreadCrumb<T> breadCrumb = createBreadCrumb();
		// The array's elements become the breadcrumb's path, in the order given.
		breadCrumb.setPath(crumbs);
		return breadCrumb;
    }

	/**********************************************************************************************************************
	 * JEditorPane
	 *********************************************************************************************************************/

	public JEditorPane createEditorPane() {
		return new JXEditorPane();
    }

	public BalloonTip createBalloon(JComponent attachedComponent, JComponent content, boolean closable) {
		// The balloon takes the attached component's background, so it looks like part of that
		// component.
		Color backgroundColor = attachedComponent.getBackground();
		Color borderColor = getControlBorderColor();
		// If the background matches the control border color, the border is darkened so the
		// balloon edge stays visible.
		if (Objects.equal(backgroundColor, borderColor)) {
			borderColor = borderColor.darker();
		}

		BalloonTipStyle style = new EdgedBalloonStyle(backgroundColor, borderColor);

		BalloonTip balloon = new BalloonTip(attachedComponent, content, style, closable);
		JButton closeButton = balloon.getCloseButton();
		// getCloseButton may return null; the null check skips the background change in that case.
		if (closeButton != null) {
			closeButton.setBackground(backgroundColor);
		}
		return balloon;
	}

	/**********************************************************************************************************************
	 * Balloons
	 *********************************************************************************************************************/

	public BalloonTip createBalloon(JComponent attachedComponent, JComponent content, BalloonTipStyle style, boolean closable) {
		// Unlike the three-argument form, this one uses the caller's style as given and changes
		// neither colors nor the close button.
		return new BalloonTip(attachedComponent, content, style, closable);
	}

	/**********************************************************************************************************************
	 * Configuration
	 *********************************************************************************************************************/
	public JComponent setControlBorder(JComponent component, int top, int left, int bottom, int right, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {
		// The outer matte border draws lines in the control border color; the inner empty border
		// adds space between those lines and the content. For example, top 1 with margins 2, 4, 2,
		// 4 gives a 1-pixel line above the content, 2 pixels of space above and below, and 4
		// pixels on each side.
		component.setBorder(BorderFactory.createCompoundBorder(
				createControlBorder(top, left, bottom, right),
				BorderFactory.createEmptyBorder(topMargin, leftMargin, bottomMargin, rightMargin)));
		// Returns the same component so the call can be chained where the component is added.
		return component;
	}

	public JComponent setControlBorder(JComponent component, int size) {
		component.setBorder(createControlBorder(size));
		return component;
	}

	public JComponent setControlBorder(JComponent component, int top, int left, int bottom, int right) {
		component.setBorder(createControlBorder(top, left, bottom, right));
		return component;
	}

	public Border createControlBorder(int size) {
		return createControlBorder(size, size, size, size);
	}

	public Border createControlBorder(int top, int left, int bottom, int right) {
		// The color is read from the stored field each time, so borders built after init runs
		// again use the refreshed color.
		return BorderFactory.createMatteBorder(top, left, bottom, right, getControlBorderColor());
	}

	public Color getControlBorderColor() {
		return controlBorderColor;
	}

	/**********************************************************************************************************************
	 * Other
	 *********************************************************************************************************************/
    
	public Color getComponentBackground() {
		return componentBackground;
	}

	/**
	 * Automatically hide the component, if not enabled.
	 * @param component the component to hide/show depending of the enabled state.
	 */
	public void visibleIfEnabled(final JComponent component) {
		// Applies the rule at once and again on every "enabled" change. The listener is never
		// removed, so the component stays hidden while disabled for as long as it exists.
		component.setVisible(component.isEnabled());
		component.addPropertyChangeListener("enabled", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				component.setVisible(component.isEnabled());
			}
		});
	}

}
