package at.faw.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Text field for a number with at most precision digits, scale of them after the decimal
 * separator, like an SQL DECIMAL(precision, scale). Typing that would break these rules, or a
 * minus sign where no negative numbers are allowed, is refused. The value is shown with the edit
 * format while the field has the focus and with the display format otherwise; getValue returns it
 * as an instance of the number class. User input listeners hear of every change the user makes,
 * not of changes made through setValue.
 */
public class XBigDecimalTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	/**
	 * Notified after each change of the text by the user.
	 */
	public interface UserInputListener {
		void update(JComponent source);
	}

	private final int precision;
	private final int scale;
	private final boolean negativeAllowed;
	private final Class<? extends Number> numberClass;
	private final NumberFormat editFormat;
	private final NumberFormat displayFormat;
	private final char decimalSeparator;
	private final char groupingSeparator;
	private final char minusSign;

	private final List<UserInputListener> userInputListeners = new ArrayList<>();

	/**
	 * True while the text is set by the field itself; such changes bypass the input rules and
	 * are not reported as user input.
	 */
	private boolean adjusting;

	public XBigDecimalTextField(int precision, int scale, boolean negativeAllowed,
			Class<? extends Number> numberClass, NumberFormat format) {
		this(precision, scale, negativeAllowed, numberClass, format, format);
	}

	public XBigDecimalTextField(int precision, int scale, boolean negativeAllowed,
			Class<? extends Number> numberClass, NumberFormat editFormat, NumberFormat displayFormat) {
		this.precision = precision;
		this.scale = scale;
		this.negativeAllowed = negativeAllowed;
		this.numberClass = numberClass;
		this.editFormat = prepare(editFormat, scale);
		this.displayFormat = prepare(displayFormat, scale);
		DecimalFormatSymbols symbols = (this.editFormat instanceof DecimalFormat)
				? ((DecimalFormat) this.editFormat).getDecimalFormatSymbols()
				: DecimalFormatSymbols.getInstance();
		this.decimalSeparator = symbols.getDecimalSeparator();
		this.groupingSeparator = symbols.getGroupingSeparator();
		this.minusSign = symbols.getMinusSign();

		((AbstractDocument) getDocument()).setDocumentFilter(new InputFilter());
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				fireUserInput();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireUserInput();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				showValue(getValue());
			}

			@Override
			public void focusLost(FocusEvent e) {
				showValue(getValue());
			}
		});
	}

	/**
	 * A copy of the format that prints all scale decimals of a value and parses exactly.
	 */
	private static NumberFormat prepare(NumberFormat format, int scale) {
		NumberFormat copy = (NumberFormat) format.clone();
		copy.setMaximumFractionDigits(scale);
		if (copy instanceof DecimalFormat) {
			((DecimalFormat) copy).setParseBigDecimal(true);
		}
		return copy;
	}

	public Class<? extends Number> getNumberClass() {
		return numberClass;
	}

	public void addUserInputListener(UserInputListener listener) {
		userInputListeners.add(listener);
	}

	/**
	 * The number in the field as an instance of the number class, or null when the field is
	 * empty or holds only part of a number, such as a lone minus sign.
	 */
	public Number getValue() {
		BigDecimal value = parse(getText());
		if (value == null) {
			return null;
		}
		if (numberClass == null || numberClass.isInstance(value)) {
			return value;
		}
		if (numberClass == BigInteger.class) {
			return value.toBigInteger();
		}
		return (Number) ConvertUtils.convert(value, numberClass);
	}

	/**
	 * Shows the number with the current format, rounded to the scale; null empties the field.
	 */
	public void setValue(Number value) {
		showValue(value);
	}

	protected void showValue(Number value) {
		String text = "";
		if (value != null) {
			NumberFormat format = hasFocus() ? editFormat : displayFormat;
			text = format.format(toBigDecimal(value));
		}
		if (!text.equals(getText())) {
			adjusting = true;
			try {
				setText(text);
			} finally {
				adjusting = false;
			}
		}
	}

	private static BigDecimal toBigDecimal(Number value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		return new BigDecimal(value.toString());
	}

	/**
	 * Reads text as written by the user, or by either format. Grouping separators are ignored.
	 */
	protected BigDecimal parse(String text) {
		String trimmed = (text == null) ? "" : text.trim();
		for (NumberFormat format : new NumberFormat[] { editFormat, displayFormat }) {
			ParsePosition position = new ParsePosition(0);
			Number number = format.parse(trimmed, position);
			if (number != null && position.getIndex() == trimmed.length()) {
				return toBigDecimal(number);
			}
		}
		// Text accepted by isValidInput that the formats do not read, e.g. "-" where the locale's
		// minus sign differs, or a trailing separator.
		String normalized = trimmed.replace(minusSign, '-').replace(decimalSeparator, '.');
		try {
			return new BigDecimal(normalized);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * True if the text may stand in the field: empty, or an optional minus sign (only where
	 * negative numbers are allowed) followed by digits with at most one decimal separator (and,
	 * where the edit format groups, grouping separators before it), with no
	 * more than precision - scale digits before and scale digits after the separator.
	 */
	protected boolean isValidInput(String text) {
		int i = 0;
		if (!text.isEmpty() && (text.charAt(0) == minusSign || text.charAt(0) == '-')) {
			if (!negativeAllowed) {
				return false;
			}
			i = 1;
		}
		int integerDigits = 0;
		int fractionDigits = 0;
		boolean separator = false;
		for (; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				if (separator) {
					fractionDigits++;
				} else {
					integerDigits++;
				}
			} else if (c == decimalSeparator && !separator && scale > 0) {
				separator = true;
			} else if (c == groupingSeparator && !separator && editFormat.isGroupingUsed()) {
				continue;
			} else {
				return false;
			}
		}
		return integerDigits <= precision - scale && fractionDigits <= scale;
	}

	protected void fireUserInput() {
		if (!adjusting) {
			for (UserInputListener listener : new ArrayList<>(userInputListeners)) {
				listener.update(this);
			}
		}
	}

	private class InputFilter extends DocumentFilter {

		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
			replace(fb, offset, length, "", null);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			String current = fb.getDocument().getText(0, fb.getDocument().getLength());
			String result = current.substring(0, offset) + (text == null ? "" : text)
					+ current.substring(offset + length);
			if (adjusting || isValidInput(result)) {
				fb.replace(offset, length, text, attrs);
			} else {
				getToolkit().beep();
			}
		}
	}
}
