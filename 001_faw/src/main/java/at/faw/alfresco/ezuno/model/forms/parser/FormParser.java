/*
 * Converts between the Forms model and its serialized text, from and to streams or strings,
 * reporting any failure as ParseException.
 */
package at.faw.alfresco.ezuno.model.forms.parser;

import at.faw.alfresco.ezuno.application.exceptions.ParseException;
import at.faw.alfresco.ezuno.model.forms.Forms;

import java.io.InputStream;
import java.io.OutputStream;

public interface FormParser {

    Forms read(InputStream inputStream) throws ParseException;

    void write(Forms forms, OutputStream outputStream) throws ParseException;

    Forms read(String input) throws ParseException;

    String write(Forms forms) throws ParseException;
}
