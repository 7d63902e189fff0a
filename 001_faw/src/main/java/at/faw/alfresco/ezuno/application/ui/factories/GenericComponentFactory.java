/*
 * Fallback factory for platforms that are neither Windows nor Mac OS X. Its panels are opaque,
 * unlike the transparent base ones. Under a Synth look and feel, its toolbars get a UI that paints
 * no background. Header panels come from this class's createPanel, so they are opaque too.
 */
package at.faw.alfresco.ezuno.application.ui.factories;

import at.faw.swing.XToolBar;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.swing.plaf.synth.SynthToolBarUI;

public class GenericComponentFactory extends ComponentFactory {

	@Override
	public JPanel createPanel(LayoutManager layoutManager) {
		JPanel panel = super.createPanel(layoutManager);
		panel.setOpaque(true);
		return panel;
	}
	
	@Override
	public XToolBar createToolBar(int orientation) {
		XToolBar toolBar = super.createToolBar(orientation);
		toolBar.setOpaque(false);

		// Fix opaque
		if (UIManager.getLookAndFeel() instanceof SynthLookAndFeel) {
			toolBar.setUI(new BasicSynthToolBarUI());
		}
		return toolBar;
	}

	@Override
	public JPanel createHeaderPanel(LayoutManager layoutManager) {
		return createPanel(layoutManager);
	}
	
	protected static class BasicSynthToolBarUI extends SynthToolBarUI {
		@Override
		public void update(Graphics g, JComponent c) {
			// Going straight to paint skips the background fill that the Synth UI's update would
			// do, and paintContent below draws nothing, so the parent shows behind the toolbar's
			// children.
			paint(g,c);
		}

		@Override
		protected void paintContent(SynthContext context, Graphics g, Rectangle bounds) {
			// Don't paint anything here!
		}
	}

}
