/*
 * Lets the user edit the forms configuration as XML text in a syntax-highlighting editor. Building
 * the control creates the editor and installs XML language support and optional schema validation.
 * It then starts a refresh that loads the forms from the form service and renders them to XML with
 * the form parser. Save works the other way, parsing the editor text back into a Forms object and
 * handing it to the service. Both actions run as background tasks and share the editor text area
 * that createControl creates, so neither can run before the control exists.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.application.tasks.SimpleApplicationTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.forms.parser.FormParser;
import at.faw.alfresco.ezuno.service.FormService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.Task;

import java.awt.BorderLayout;
import java.io.InputStream;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lombok.extern.slf4j.Slf4j;

import org.fife.rsta.ac.xml.SchemaValidationConfig;
import org.fife.rsta.ac.xml.XmlLanguageSupport;
import org.fife.rsta.ac.xml.XmlParser;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.springframework.core.io.Resource;

/**
 * Page to edit the forms configuration.
 */
@Slf4j
public class FormsPage extends AbstractPage {

    private FormService formService;

    private FormParser formParser;

    private RSyntaxTextArea editorTextArea;

    /**
     * Optional XML Schema resource; when it is null the editor gets no schema validation.
     */
    private Resource formsSchema;

    @Required
    public void setFormParser(FormParser formParser) {
        this.formParser = formParser;
    }

    @Required
    public void setFormService(FormService formService) {
        this.formService = formService;
    }

    public void setFormsSchema(Resource formsSchema) {
        this.formsSchema = formsSchema;
    }

    public Resource getFormsSchema() {
        return formsSchema;
    }

    @Override
    protected void onAboutToShow() {

    }

    @Override
    protected void onAboutToHide() {

    }

    @Action(block = Task.BlockingScope.APPLICATION)
    public SimpleApplicationTask save() {
        SimpleApplicationTask task = new SimpleApplicationTask() {

            @Override
            protected Object doInBackground() throws Exception {
                String model = editorTextArea.getText();
                return formParser.read(model);
            }

            @Override
            protected void succeeded(Object result) {
                // A null parse result is not saved, so the stored forms stay unchanged.
                if (result != null) {
                    formService.saveForms((Forms) result);
                }
            }
        };
        return task;
    }


    @Action(block = Task.BlockingScope.APPLICATION)
    public SimpleApplicationTask refresh() {
        SimpleApplicationTask task = new SimpleApplicationTask() {

            @Override
            protected Object doInBackground() throws Exception {
                Forms forms = formService.getForms();
                String model = formParser.write(forms);
                return model;
            }

            @Override
            protected void succeeded(Object result) {
                // Replaces the whole editor content, discarding any unsaved edits.
                editorTextArea.setText((String) result);
            }
        };
        return task;
    }

    @Override
    protected JToolBar doCreatePageToolBar() {
        ActionMap map = getActionMap();
        ComponentFactory factory = ComponentFactory.getInstance();
        JToolBar toolBar = factory.createToolBar();
        toolBar.add(map.get("save"));
        toolBar.add(map.get("refresh"));
        return toolBar;
    }

    @Override
    protected JComponent createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        JPanel panel = factory.createPanel(new BorderLayout());

        RTextScrollPane sp = factory.createEditor();

        // The cast relies on the factory's editor wrapping an RSyntaxTextArea. The field is set
        // here, before the initial refresh writes into it.
        editorTextArea = (RSyntaxTextArea) sp.getTextArea();
        editorTextArea.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_XML);

        XmlLanguageSupport xmlSupport = new XmlLanguageSupport();
        xmlSupport.install(editorTextArea);

        XmlParser xmlParser = xmlSupport.getParser(editorTextArea);


        Resource schema = getFormsSchema();
        if (schema != null) {
            // Try-with-resources closes the schema stream once the validation config has been
            // built from it.
            try (InputStream is = schema.getInputStream()) {
                SchemaValidationConfig config = new SchemaValidationConfig("http://www.w3.org/2001/XMLSchema", is);
                xmlParser.setValidationConfig(config);
            } catch (Exception e) {
                log.warn("Error loading forms XML schema caused by: {}", e.getMessage());
            }
        }

        panel.add(sp, BorderLayout.CENTER);

        // Loads the current forms into the editor as soon as the control is built, without
        // blocking the UI, unlike the toolbar refresh.
        executeTask(refresh(), Task.BlockingScope.NONE);

        return panel;
    }

}
