/*
 * Reference to a CMIS document, filled either from a fetched Document or from a query result row
 * plus its aspect names. It adds check-out state, a working-copy flag, size and MIME type to what
 * WorkingReference holds. The copy, move and permission checks narrow the inherited answers: all
 * three are refused for private working copies, and copy and move are also refused for checked-out
 * documents. getVersion prefers a working-version property when the document is a private working
 * copy.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.math.BigInteger;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;

public class DocumentReference extends WorkingReference {
    
    private boolean checkedOut;

    private String checkedOutBy;
    
    private boolean checkOutEnabled;

    private boolean privateWorkingCopy;

    private String mimeType;

    /**
     * Both constructors set the same fields; this one takes them from the Document's getters and
     * allowable actions.
     */
    public DocumentReference(Document object) {
        super(object);
        setCheckedOut(RepositoryModel.isCheckedOut(object));
        setCheckedOutBy(object.getVersionSeriesCheckedOutBy());
        setCheckOutEnabled(isAllowedAction(object, org.apache.chemistry.opencmis.commons.enums.Action.CAN_CHECK_OUT));
        // BooleanUtils.toBoolean maps a null Boolean to false, so an unknown flag means not a
        // working copy.
        setPrivateWorkingCopy(BooleanUtils.toBoolean(object.isPrivateWorkingCopy()));
        setSize(object.getContentStreamLength());
        setMimeType(object.getContentStreamMimeType());
    }

    public DocumentReference(QueryResult result, Set<String> aspects) {
        super(result, aspects);
        setCheckedOut(RepositoryModel.isCheckedOut(result, aspects));
        setCheckedOutBy((String)result.getPropertyValueById(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY));
        setCheckOutEnabled(isAllowedAction(result, org.apache.chemistry.opencmis.commons.enums.Action.CAN_CHECK_OUT));
        // The same null-to-false mapping applies when the query row lacks the working-copy
        // property.
        setPrivateWorkingCopy(BooleanUtils.toBoolean((Boolean)result.getPropertyValueById(PropertyIds.IS_PRIVATE_WORKING_COPY)));
        BigInteger size = (BigInteger)result.getPropertyValueById(PropertyIds.CONTENT_STREAM_LENGTH);
        // A row without a content length gets size -1 rather than failing on the null.
        setSize(size == null ? -1L : size.longValue());
        setMimeType((String)result.getPropertyValueById(PropertyIds.CONTENT_STREAM_MIME_TYPE));
    }

    @Override
    public boolean isCheckedOut() {
        return this.checkedOut;
    }

    protected void setCheckedOut(boolean checkedOut) {
        this.checkedOut = checkedOut;
    }
    
    protected void setCheckedOutBy(String checkedOutBy) {
        this.checkedOutBy = checkedOutBy;
    }

    @Override
    public String getCheckedOutBy() {
        return this.checkedOutBy;
    }
    
    protected void setPrivateWorkingCopy(boolean privateWorkingCopy) {
        this.privateWorkingCopy = privateWorkingCopy;
    }

    @Override
    public boolean isPrivateWorkingCopy() {
        // True if either the stored flag or the identity's version marks a working copy, so the
        // identity alone can make this true even when the property was false or absent.
        return this.privateWorkingCopy || getIdentity().isPrivateWorkingCopyVersion();
    }

    protected void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        // Derived from the name on every call; FilenameUtils returns an empty string when the name
        // has no extension.
        return FilenameUtils.getExtension(getName());
    }

    @Override
    public boolean isCopyable() {
        // A checked-out document and its working copy are both refused, even when the inherited
        // check allows the operation.
        return super.isCopyable() && !isPrivateWorkingCopy() && !isCheckedOut();
    }

    @Override
    public boolean isMovable() {
        return super.isMovable() && !isPrivateWorkingCopy() && !isCheckedOut();
    }

    @Override
    public boolean isPermissionable() {
        return super.isPermissionable() && !isPrivateWorkingCopy();
    }
    
    protected void setCheckOutEnabled(boolean checkOutEnabled) {
        this.checkOutEnabled = checkOutEnabled;
    }

    @Override
    public boolean isCheckOutEnabled() {
        return checkOutEnabled;
    }

    @Override
    public String getVersion() {
        // On a private working copy, faw:workingVersion wins when it is set; otherwise, and for
        // every other document, the inherited version is returned.
        if (isPrivateWorkingCopy()) {
            String version = (String) getProperty("faw:workingVersion");
            if (version != null) {
                return version;
            }
        }
        return super.getVersion();
    }

    @Override
    public void accept(ElementReferenceVisitor visitor) {
        // Passing this as a DocumentReference makes the compiler pick the visitor's visit overload
        // for documents.
        visitor.visit(this);
    }

}
