package at.faw.alfresco.ezuno.service;

/**
 * Service for MimeType retrieval.
 */
public interface MimeTypeService {

  /**
   * Returns the MIME type for the given file.
   *
   * @param file
   *     The file name.
   * @return The MIME type.
   */
  public String getMimeType(final String file);

  /**
   * Returns the extension for the given MIME type.
   *
   * @param mimeType
   *     The MIME type.
   * @return The extension.
   */
  public String getExtension(final String mimeType);
}
