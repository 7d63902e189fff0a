/*
 * Decides whether a document can go to this editor by matching the uppercased extension of its
 * name against a replaceable set of file extensions.
 */
package at.faw.alfresco.ezuno.application.external.editor;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class MicrosoftOfficeSharepointDocumentEditor implements DocumentEditor
{
    /**
     * Entries must be uppercase, since isAvailable uppercases the extension before lookup; a
     * lowercase entry would never match.
     */
    private Set<String> fileExtensions = new HashSet<>();

    public MicrosoftOfficeSharepointDocumentEditor()
    {
        fileExtensions.add("DOC");
        fileExtensions.add("DOCX");
        fileExtensions.add("DOCM");
        fileExtensions.add("DOT");
        fileExtensions.add("DOTX");
        fileExtensions.add("DOTM");
        fileExtensions.add("XLSX");
        fileExtensions.add("XLS");
        fileExtensions.add("XLM");
        fileExtensions.add("XLT");
        fileExtensions.add("XLTX");
        fileExtensions.add("XLTM");
        fileExtensions.add("PPTX");
        fileExtensions.add("PPTM");
        fileExtensions.add("POTX");
        fileExtensions.add("POTM");
        fileExtensions.add("PPSX");
        fileExtensions.add("PPSM");
    }

    /**
     * Replaces the whole default set rather than adding to it, so entries passed here also need to
     * be uppercase.
     */
    public void setFileExtensions(Set<String> fileExtensions)
    {
        this.fileExtensions = fileExtensions;
    }

    private boolean isInstalled()
    {
        return true;
    }

    @Override
    public boolean isAvailable(DocumentReference aDocument)
    {
        if (aDocument == null)
        {
            return false;
        }
        if (!isInstalled())
        {
            return false;
        }
        String name = aDocument.getName();
        // For a name like report.Docx this yields DOCX, which matches; a name without a dot yields
        // an empty extension, which is not in the default set.
        String ext = FilenameUtils.getExtension(name).toUpperCase();
        return fileExtensions.contains(ext);
    }

    @Override
    public void edit(DocumentReference aDocument)
    {
    }

    @Override
    public void view(DocumentReference aDocument)
    {
    }
}
