package at.faw.alfresco.ezuno.common.adapter;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * {@link ValueAdapter} to separate file base name and extension.
 * <p>
 * <ul>
 * <li>Convert file names from model into the adapter. </li>
 * <li>Rejoin the file name parts back to the model. </li>
 * </ul>
 *
 */
public class BaseFileNameValueAdapter implements ValueAdapter {
  /**
   * Extension hidden by the last modelToControl call, or null when nothing was hidden.
   * controlToModel appends it again, so one instance serves one value at a time.
   */
  private String extension; // remember

  @Override
  public Object modelToControl(Object object) {
    // A null model object is returned as is and leaves the remembered extension untouched.
    if (object != null) {
      // evaluate model object to get the value and whether the extension may be hidden
      Pair<Object, Boolean> value = convert(object);
      object = value.getLeft();
      boolean hide = value.getRight();

      if (hide && object instanceof String) {
        String fileName = (String) object;
        String ext = FilenameUtils.getExtension(fileName);
        // Example: "report.pdf" shows "report" and keeps "pdf", while "archive.backup" stays whole
        // because its extension has six characters.
        if (isHideExtension(ext)) {
          // HIDE
          this.extension = ext;
          object = FilenameUtils.getBaseName(fileName);
        } else {
          // SHOW
          this.extension = null;
          object = fileName;
        }
      } else {
        // Clear the remembered extension so a later controlToModel does not append one left from a
        // previous value.
        this.extension = null;
      }
    }
    return object;
  }

  /**
   * Converts the given model object to value object and hide indicator.
   * 
   * @param modelObject the modelObject to be converted
   * @return a {@link Pair} of value (left), {@link Boolean} = true (right) if
   *         the extension may be hidden
   */
  protected Pair<Object, Boolean> convert(Object modelObject) {
    if (modelObject instanceof FolderReference) {
      return Pair.of(((FolderReference) modelObject).getName(), false);
    } else if (modelObject instanceof DocumentReference) {
      return Pair.of(((DocumentReference) modelObject).getName(), true);
    } else if (modelObject instanceof ElementReference) {
      // Element references may hide their extension only when they are links.
      return Pair.of(((ElementReference) modelObject).getName(), ((ElementReference) modelObject).isLink());
    } else {
      return Pair.of(modelObject, false);
    }
  }

  /**
   * @see #isValidExtension(String)
   * @param ext the extension to check
   * @return whether extension should be hidden or not
   */
  protected static boolean isHideExtension(String ext) {
    if (!isValidExtension(ext)) {
      return false;
    }
    if (ext.length() > 5) {
      return false;
    }
    return true;
  }

  /**
   * @see StringUtils#containsAny(CharSequence, String)
   * @param ext the extension to check
   * @return true if valid
   */
  public static boolean isValidExtension(String ext) {
    if (StringUtils.isBlank(ext)) return false;
    if (StringUtils.containsWhitespace(ext)) return false;
    if (StringUtils.containsAny(ext, "_-!?,()[] ")) return false;
    return true;
  }

  @Override
  public Object controlToModel(Object object) {
    if (object instanceof String) {
      // Without a remembered extension the control text goes back unchanged, as for folder names;
      // a blank base name too, so a rename to a blank name keeps the old name.
      if (StringUtils.isNotBlank(this.extension) && StringUtils.isNotBlank((String) object)) {
        String baseName = (String) object;
      
        object = baseName + "." + this.extension;
      }
    }
    return object;
  }

}
