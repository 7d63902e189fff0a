/*
 * Checks that XBigDecimalTextField filters typed characters to fit its precision, scale and sign,
 * and turns its text into the value class it was given. The constructor takes the precision, the
 * scale, whether negatives are allowed, the value class and a format. type inserts one character
 * at a time at the end, so each insertion is filtered on its own.
 */
package at.faw.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

class XBigDecimalTextFieldTest {

    /** Types the text one character at a time at the end, as a user would. */
    private static void type(XBigDecimalTextField field, String text) throws BadLocationException {
        Document document = field.getDocument();
        for (char c : text.toCharArray()) {
            document.insertString(document.getLength(), String.valueOf(c), null);
        }
    }

    @Test
    void typingIsKeptWithinPrecisionScaleAndSign() throws BadLocationException {
        // page size field: 4 digits, no decimals, no negative numbers
        XBigDecimalTextField pageSize = new XBigDecimalTextField(4, 0, false, Integer.class, new DecimalFormat("###0"));
        // The minus sign and the separator are rejected, and so are digits after the fourth:
        // -12.345 gives 1234.
        type(pageSize, "-12.345");
        assertEquals("1234", pageSize.getText());
        assertEquals(Integer.valueOf(1234), pageSize.getValue());

        // DECIMAL(6, 2): 4 digits before the separator, 2 after
        XBigDecimalTextField decimal = new XBigDecimalTextField(6, 2, true, BigDecimal.class,
                NumberFormat.getNumberInstance(Locale.US));
        List<JComponent> inputs = new ArrayList<>();
        decimal.addUserInputListener(inputs::add);
        // In -12345.678 the fifth integer digit, 5, is dropped, and decimals stop after two,
        // leaving -1234.67.
        type(decimal, "-12345.678");
        assertEquals("-1234.67", decimal.getText());
        assertEquals(new BigDecimal("-1234.67"), decimal.getValue());
        // Eight characters are accepted (-, 1, 2, 3, 4, ., 6, 7), and each accepted one notifies
        // the listener once; rejected ones do not.
        assertEquals(8, inputs.size());
        // The value is shown with the field's format: 2.5 appears as 2.5, without padding to two
        // decimals.
        decimal.setValue(new BigDecimal("2.5"));
        assertEquals("2.5", decimal.getText());
        // setValue is not user input, so the count stays at 8.
        assertEquals(8, inputs.size());
        decimal.setValue(null);
        assertEquals(null, decimal.getValue());

        XBigDecimalTextField integer = new XBigDecimalTextField(10, 0, true, BigInteger.class,
                NumberFormat.getIntegerInstance(Locale.US));
        // A scale of 0 rejects the separator, so 7.5 becomes 75.
        type(integer, "7.5");
        assertEquals(BigInteger.valueOf(75), integer.getValue());
    }

    @Test
    void groupedValueCanBeEdited() throws BadLocationException {
        XBigDecimalTextField decimal = new XBigDecimalTextField(6, 2, true, BigDecimal.class,
                NumberFormat.getNumberInstance(Locale.US));
        // The US format groups thousands, so 1234 shows as 1,234; typing after it keeps the
        // grouping, and parsing reads through the comma.
        decimal.setValue(new BigDecimal("1234"));
        assertEquals("1,234", decimal.getText());
        type(decimal, ".5");
        assertEquals("1,234.5", decimal.getText());
        assertEquals(new BigDecimal("1234.5"), decimal.getValue());
    }
}
