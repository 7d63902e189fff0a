/*
 * Serves form definitions for element types and aspects, reading them once and caching them, and
 * saves edited definitions back to the repository. getForms() loads them lazily through readForms.
 * It first reads the document at formsDescriptionPath through the remote service, and when that
 * yields nothing it reads the bundled formsDescriptionResource; FormParser parses both. Lookup
 * methods build Type keys from an element's type and aspects and ask the cached Forms for a form
 * or a scoped view. Saving updates or replaces the cache and writes the whole set back to the same
 * path, creating folders and the document when missing.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.FormElementVisitorAdapter;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.forms.Type;
import at.faw.alfresco.ezuno.model.forms.parser.FormParser;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.FileDataSource;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class FormServiceImpl implements FormService {

    private static final Logger logger = LoggerFactory.getLogger(FormServiceImpl.class);

    private RemoteService remoteService;

    private FormParser formParser;
    /**
     * Cache that is filled on the first getForms() call and replaced by saveForms; null means not
     * loaded yet. Nothing in this class reloads it, so later changes to the remote document are
     * not seen.
     */
    private Forms forms;
    /**
     * Repository path of the forms document, used for reading, for writing and in log messages;
     * its last segment becomes the document name.
     */
    private String formsDescriptionPath;
    /**
     * Bundled fallback definitions, read only when the remote document is missing, unreadable or
     * empty.
     */
    private Resource formsDescriptionResource;

    @Required
    public void setFormsDescriptionResource(Resource formsDescriptionResource) {
        this.formsDescriptionResource = formsDescriptionResource;
    }

    @Required
    public void setFormParser(FormParser formParser) {
        this.formParser = formParser;
    }

    @Required
    public void setFormsDescriptionPath(String formsDescriptionPath) {
        this.formsDescriptionPath = formsDescriptionPath;
    }

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    @Override
    public void saveForm(Form form) {
        // Adds the form to the cached instance itself, so lookups see the new form even if writing
        // then fails, since writeForms only logs IOExceptions.
        Forms forms = getForms();
        forms.addForm(form);
        writeForms(forms);
    }

    @Override
    public Forms getForms(String[] formIds, ElementReference reference) {
        Forms forms = new Forms();
        // forms are collected from top to bottom priority!
        for (int i = formIds.length - 1; i >= 0; i--){
            // Walks formIds from last to first, so for {"a","b"} the views for "b" are added
            // before those for "a"; a null reference gives empty views for every id.
            forms.addForms(getForms(formIds[i], reference));
        }
        return forms;
    }

    @Override
    public Forms getForms(String scope, ElementReference reference) {
        if (reference == null){
            return new Forms();
        }

        Forms forms = getForms();
        if (forms == null){
            return new Forms();
        }

        // LinkedHashSet keeps the element's type first and the aspects after it in their order,
        // and drops repeats by Type equality before the view is requested.
        Set<Type> types = new LinkedHashSet<>();

        types.add(new Type(reference.getType()));

        for (String aspect : reference.getAspects()) {
            types.add(new Type(aspect));
        }

        return forms.getView(scope, types.toArray(new Type[types.size()]));
    }

    @Override
    public Form getForm(String scope, ElementReference reference) {
        if (reference == null){
            return null;
        }

        Forms forms = getForms();
        if (forms == null){
            return null;
        }

        // The element's own type is tried first, then its aspects in iteration order until one of
        // them has a form; the result is null if none do.
        Form form = forms.getForm(scope, new Type(reference.getType()));
        if (form == null){
            for (Iterator<String> aspects  = reference.getAspects().iterator();
                    aspects.hasNext() && form==null; ){
                form = forms.getForm(scope, new Type(aspects.next()));
            }
        }

        return form;
    }

    @Override
    public Form getForm(String scope, Type type) {
        if (type == null){
            return null;
        }

        Forms forms = getForms();
        if (forms == null){
            return null;
        }

        return forms.getForm(scope, type);
    }

    @Override
    public Forms getForms(String scope, Type type) {
        if (type == null){
            return new Forms();
        }

        Forms forms = getForms();
        if (forms == null){
            return new Forms();
        }

        return forms.getView(scope, type);
    }

    protected DocumentReference getFormsDocument() {
        ObjectPath path = new ObjectPath(formsDescriptionPath);
        // The cast assumes the path names a document; a folder there throws ClassCastException,
        // which readRemoteForms catches and logs as a read error.
        DocumentReference reference = (DocumentReference) remoteService.getElementAtPath(path);
        return reference;
    }

    @Override
    public void saveForms(Forms forms) {
        if (forms == null){
            throw new IllegalArgumentException("Forms must not be null");
        }

        this.forms = forms;
        writeForms(forms);
    }

    @Override
    public Forms getForms(){
        if (forms==null){
            forms = readForms();
        }
        return forms;
    }

    protected Forms readForms() {
        Forms forms = readRemoteForms();
        // The fallback is added into the empty remote result, so bundled forms are used only when
        // the remote set is empty, whether the document was missing, unreadable or held no forms.
        if (forms.isEmpty()){
            forms.addForms(readIntegratedForms());
        }
        return forms;
    }

    protected Forms readIntegratedForms(){
        // Any failure here is logged and yields empty Forms, so getForms() returns and caches an
        // empty set rather than null.
        try (InputStream is = formsDescriptionResource.getInputStream()){
            return formParser.read(is);
        } catch (Exception e) {
            logger.error("Could not read integrated forms specification at "+formsDescriptionPath, e);
        }
        return new Forms();
    }

    protected Forms readRemoteForms() {
        InputStream is = null;
        try {
            DocumentReference reference = getFormsDocument();
            if (reference != null){
                is = remoteService.getContentStream(reference);
                return formParser.read(is);
            }
        } catch (CmisObjectNotFoundException e){
            logger.info("No remote forms specification found at "+formsDescriptionPath);
        } catch (Exception e) {
            logger.error("Could not read remote forms specification at "+formsDescriptionPath, e);
        }finally{
            IOUtils.closeQuietly(is);
        }
        return new Forms();
    }

    protected void writeForms(Forms forms) {
        OutputStream os = null;
        InputStream is = null;

        try {
            // The forms are serialized to a temporary file because the upload calls take a
            // FileDataSource; the file is removed only when the JVM exits.
            File file = File.createTempFile("ezuno", "ez");
            file.deleteOnExit();

            os = new FileOutputStream(file);
            formParser.write(forms, os);

            FileDataSource source = new FileDataSource(file);

            ObjectPath path = new ObjectPath(formsDescriptionPath);
            DocumentReference reference = (DocumentReference) remoteService.exists(path);

            // A missing document is created. For a path such as a/b/forms.xml, folder a/b is
            // created if absent and a document named forms.xml is made in it. An existing document
            // gets the new content uploaded instead.
            if (reference == null){
                ObjectPath parentPath = path.getParent();
                FolderReference parentReference = (FolderReference) remoteService.exists(parentPath);
                if (parentReference == null){
                    parentReference = remoteService.createFolders(parentPath);
                }

                String name = path.getSegment(path.getSegmentCount()-1);

                Map<String, Object> props = new HashMap<>();
                props.put("cmis:name", name);

                reference = remoteService.createDocument(parentReference,
                        source,
                        props,
                        RenamingStrategy.NONE,
                        ProgressMonitor.NO_PROGRESS);
            }else{
                RepositoryService.CheckInInfo info = new RepositoryService.CheckInInfo(false, false, null);

                reference = remoteService.uploadDocument(reference,
                        source,
                        info,
                        ProgressMonitor.NO_PROGRESS);
            }
        }catch (IOException e){
            // Only IOExceptions are caught and logged; runtime failures from the remote service
            // reach the caller of saveForm or saveForms.
            logger.error("Error writing forms", e);
        }finally{
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }
    }

    @Override
    public void copyFormProperties(String[] formIds, ElementReference reference, ElementReference... targetReferences) {
        final Forms forms = getForms(formIds, reference);
        // Collects the type ids of fields marked copyable in any form matched by formIds for the
        // source element; a null copyable flag counts as false.
        final Set<String> propertiesToCopy = new HashSet<>();
        final Map<String, Object> propertiesToUpdate = new HashMap<>();

        if (forms != null) {
            // copy all properties from source node that are marked as 'copyable' in the forms
            forms.visit(new FormElementVisitorAdapter(){
                @Override
                public boolean accept(FormField formField) {
                    if (BooleanUtils.isTrue(formField.getCopyable())) {
                        Type type = formField.getType();
                        propertiesToCopy.add(type.getId());
                    }
                    return true;
                }
            });
        }

        // always add the current user name and date as review properties to the target nodes
        String username = remoteService.getConnectionState().getUser().getUserName();
        // Both review values go to every target whether or not any copyable field was found, and
        // the date is the time of this call.
        propertiesToUpdate.put("faw:reviewDate", Calendar.getInstance());
        propertiesToUpdate.put("faw:reviewer", username);

        try {
            // Source, chosen property ids, review values and all targets go to the remote service
            // in one call; any failure is logged and rethrown as IllegalStateException.
            remoteService.copyOrUpdateProperties(reference, propertiesToCopy, propertiesToUpdate, targetReferences);
        } catch (Exception e) {
            logger.error("Error while saving copied properties", e);
            throw new IllegalStateException("Error while saving copied properties", e);
        }
    }
}
