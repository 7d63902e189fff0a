/*
 * Reads and writes Forms as XML through one XStream instance built at construction. The
 * constructor calls init, which takes the driver from createDriver and then applies configure to
 * register the model's annotations and the allowed types. Each read or write wraps any exception
 * in ParseException, with the cause attached.
 */
package at.faw.alfresco.ezuno.model.forms.parser;

import at.faw.alfresco.ezuno.application.exceptions.ParseException;
import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.FormElement;
import at.faw.alfresco.ezuno.model.forms.FormElementGroup;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.forms.FormFieldValue;
import at.faw.alfresco.ezuno.model.forms.FormFieldValueQuery;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.forms.Join;
import at.faw.alfresco.ezuno.model.forms.Label;
import at.faw.alfresco.ezuno.model.forms.Type;
import at.faw.alfresco.ezuno.model.forms.VisitableFormDefinition;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.OutputStream;

public class XStreamFormParser implements FormParser {

	private XStream stream;

	public XStreamFormParser() {
		super();
		init();
	}

	/**
	 * Parses and writes through a DOM driver using UTF-8 encoding; subclasses may override this to
	 * choose another driver.
	 */
	protected HierarchicalStreamDriver createDriver() {
		return new DomDriver("UTF-8");
	}

	
	/**
	 * Runs from the constructor, so an overriding createDriver executes before any subclass field
	 * initializers have run.
	 */
	protected void init() {
		stream = new XStream(createDriver());
		configure(stream);
	}

	/**
	 * Static, so other XStream instances can get the same aliases and permissions.
	 */
	public static void configure(XStream xstream) {
		xstream.processAnnotations(Forms.class);
		xstream.processAnnotations(Form.class);
		xstream.processAnnotations(FormElementGroup.class);
		xstream.processAnnotations(FormField.class);
		xstream.processAnnotations(FormFieldValue.class);
		xstream.processAnnotations(FormFieldValueQuery.class);
		xstream.processAnnotations(Type.class);
		xstream.processAnnotations(Join.class);
		xstream.processAnnotations(FormElement.class);
		xstream.processAnnotations(Label.class);
		// Deserialization is allowed for types in the VisitableFormDefinition hierarchy, plus null
		// values and primitive types with their wrappers.
		xstream.allowTypeHierarchy(VisitableFormDefinition.class);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
	}
	
	@Override
	public Forms read(InputStream inputStream) throws ParseException {
		try {
			// A root of another allowed type fails the cast with ClassCastException, which is
			// caught and wrapped like a parse error.
			return (Forms) stream.fromXML(inputStream);
		} catch(Exception e) {
			throw new ParseException("Error reading forms description caused by " + e.getMessage(), e);
		}
	}
	
	@Override
	public void write(Forms forms, OutputStream outputStream) throws ParseException {
		try {
			stream.toXML(forms, outputStream);
		} catch(Exception e) {
			throw new ParseException("Error writing forms description caused by " + e.getMessage(), e);
		}
	}

	@Override
	public Forms read(String input) throws ParseException {
		try {
			return (Forms) stream.fromXML(input);
		} catch(Exception e) {
			throw new ParseException("Error reading forms description caused by " + e.getMessage(), e);
		}
	}
	
	@Override
	public String write(Forms forms) throws ParseException {
		try {
			return stream.toXML(forms);
		} catch(Exception e) {
			throw new ParseException("Error writing forms description caused by " + e.getMessage(), e);
		}
	}

}
