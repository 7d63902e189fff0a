/*
 * Wraps a JGoodies DefaultFormBuilder and holds back each appended separator, keeping it hidden
 * until a label or component follows it. A separator with no content after it stays invisible. A
 * second separator appended while one is still pending only changes the pending one's title. The
 * layout is either one filling column (embedded) or a label column and a value column. Every
 * append variant calls commit before adding, which reveals the pending separator.
 */
package at.faw.alfresco.ezuno.application.ui.form;

import at.faw.application.support.Platform;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A {@link FormBuilder} is a decorator for {@link DefaultFormBuilder}
 * which automatically manages separators by hiding unused ones.
 * 
 */
public class FormBuilder {

	private DefaultFormBuilder builder;
	/**
	 * This is the separator waiting for content. It is null once commit has shown it, or before
	 * any separator has been appended.
	 */
	private JComponent separator;
	private boolean embedded;

	public FormBuilder() {
		// Whether the form is embedded comes from the running platform.
		this(Platform.isEmbedded());
	}

	/**
	 * @param embedded true, force an embedded form
	 */
	public FormBuilder(boolean embedded) {
		this(embedded, false);
	}
	
	/**
	 * @param embedded true, force an embedded form
	 */
	public FormBuilder(boolean embedded, boolean debug) {
		// This must be assigned before createValueLayout runs on the next line, because that
		// method reads it.
		this.embedded = embedded;
		this.builder = debug ? new DefaultFormBuilder(createValueLayout(), new FormDebugPanel()) : new DefaultFormBuilder(createValueLayout());
		this.builder.border(Borders.DIALOG);
		this.builder.rowGroupingEnabled(true);
		this.builder.opaque(false);
	}
	
	protected FormLayout createValueLayout() {
		// An embedded form has one column that fills and grows. Otherwise there is a right-aligned
		// label column, a 3dlu gap and a growing value column at least 10dlu wide.
		return embedded ? new FormLayout("fill:0:g") : new FormLayout("right:pref, 3dlu, fill:10dlu:grow");
	}
	
	public JComponent appendSeparator(String title) {
		if (separator != null) {
			// Consecutive sections with no content in between collapse into one hidden separator
			// that carries the latest title.
			return updateSeparator(separator, title);
		}

		this.separator = builder.appendSeparator(title);
		this.separator.setVisible(false);// hide by default
		
		return separator;
	}
	
	public JLabel append(String text) {
		commit();
		return builder.append(text);
	}
	
	public void nextLine() {
		builder.nextLine();
	}

	public void append(Component comp) {
		commit();
		builder.append(comp);
	}
	
	public JLabel append(String text, Component comp) {
		commit();
		return builder.append(text, comp);
	}
	
	public JLabel append(String text, Component comp, int rowSpan) {
		commit();
		JLabel label = builder.append(text);
		// This delegate calls commit again, which does nothing here because the separator was
		// already cleared.
		append(comp, rowSpan);
		
		return label;
	}
	
	public Component append(Component comp, int rowSpan) {
		commit();
		if (rowSpan > 1) {
			// An embedded form places the component on its own line, after a line gap, in a row
			// whose height is rowSpan × 17 horizontal dlu. For rowSpan 3 that is 51dlu.
			if (embedded) {
				builder.nextLine();
				builder.appendRow(FormSpecs.LINE_GAP_ROWSPEC);
				builder.nextLine();
				RowSpec row = new RowSpec(RowSpec.FILL, Sizes.dluX(rowSpan * 17),0);
				builder.appendRow(row);
				builder.add(comp, CC.xywh(1, builder.getRow(), 1, 1));
				builder.nextLine();
			} else {
				// append enough rows for the given rowSpan
				for (int i = 0; i < rowSpan - 1; i++) {
					// The current row counts as one, so rowSpan 3 adds two 17dlu rows. The
					// component then spans all three rows, and the cursor moves down three lines.
					builder.appendRow(new RowSpec(Sizes.dluX(17)));
				}
				
				CellConstraints cc = CC.xywh(builder.getColumn(), builder.getRow(), 1, rowSpan);
				builder.add(comp, cc);
				
				builder.nextLine(rowSpan);
			}
		} else {
			builder.append(comp);
		}
		
		return comp;
	}
	
	public JComponent build() {
		return builder.build();
	}

	protected void commit() {
		if (separator != null) {
			separator.setVisible(true);
			separator = null;
		}
	}

	protected JComponent updateSeparator(JComponent separator, String title) {
		// usually there is only one label but for sake of safety lets check anyway
		if (separator != null && separator.getComponentCount() > 1) {
			Component comp = separator.getComponent(0);
			if (comp instanceof JLabel) {
				((JLabel) comp).setText(title);
			}
		}
		
		return separator;
	}
	
}
