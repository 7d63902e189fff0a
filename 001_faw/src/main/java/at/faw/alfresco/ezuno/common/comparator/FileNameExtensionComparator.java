/*
 * Orders file names by extension text alone, for example "b.doc" before "a.txt" because "doc"
 * precedes "txt".
 */
package at.faw.alfresco.ezuno.common.comparator;

import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;

public class FileNameExtensionComparator implements Comparator<String> {

  @Override
  public int compare(String o1, String o2) {
    String e1 = FilenameUtils.getExtension(o1);
    String e2 = FilenameUtils.getExtension(o2);
    return (e1 == null) ? -1 : e1.compareTo(e2);
  }

}
