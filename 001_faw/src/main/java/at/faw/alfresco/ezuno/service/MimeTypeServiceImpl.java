/*
 * Maps file names to MIME types and MIME types to extensions. Each lookup first uses the MIME
 * table obtained from the injected RemoteService and, when that gives a blank answer, falls back
 * to the static OpenCMIS MimeTypes table.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.spring.annotation.Required;

import org.apache.chemistry.opencmis.commons.impl.MimeTypes;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Service for MimeType retrieval.
 */
public class MimeTypeServiceImpl implements MimeTypeService {
  private RemoteService remoteService;

  /**
   * Sets the remote service.
   *
   * @param remoteService The remote service.
   */
  @Required
  public void setRemoteService(RemoteService remoteService) {
    this.remoteService = remoteService;
  }

  /**
   * Returns the remote service.
   *
   * @return The remote service.
   */
  protected RemoteService getRemoteService() {
    return remoteService;
  }

  @Override
  public String getMimeType(String fileName) {
    // A null name is treated as empty, so the lookup runs with an empty extension instead of
    // failing. For example, report.pdf gives the extension pdf.
    if (fileName == null) {
      fileName = "";
    }
    String extension = FilenameUtils.getExtension(fileName);

    String mimeType = getRemoteService().getMimeTypes(false).getMimeTypeForExtension(extension);

    if (StringUtils.isBlank(mimeType)) {
      mimeType = MimeTypes.getMIMEType(extension);
    }
    return mimeType;
  }

  @Override
  public String getExtension(String mimeType) {
    if (mimeType == null) {
      mimeType = "";
    }
    String extension = getRemoteService().getMimeTypes(false).getExtensionForMimeType(mimeType);

    // A blank remote answer falls back to the OpenCMIS table; a null argument was already turned
    // into an empty string.
    if (StringUtils.isBlank(extension)) {
      extension = MimeTypes.getExtension(mimeType);
    }
    return extension;
  }
}
