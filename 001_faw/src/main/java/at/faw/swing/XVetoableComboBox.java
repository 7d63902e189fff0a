/*
 * Combo box whose selection changes can be vetoed: each setSelectedItem first fires a vetoable
 * "selectedItem" change, and if any listener throws PropertyVetoException the current selection is
 * kept.
 */
package at.faw.swing;

import java.beans.PropertyVetoException;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class XVetoableComboBox<T> extends JComboBox<T> {
    
	private static final long serialVersionUID = 1L;
	
	public XVetoableComboBox() {
        super();
    }

    public XVetoableComboBox(ComboBoxModel<T> aModel) {
        super(aModel);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void setSelectedItem(Object anObject) {
        try {
            fireVetoableChange("selectedItem", getSelectedItem(), anObject);
            super.setSelectedItem(anObject);
        } catch (PropertyVetoException e) {
            // vetoed: keep the current selection
        }
    }
}
