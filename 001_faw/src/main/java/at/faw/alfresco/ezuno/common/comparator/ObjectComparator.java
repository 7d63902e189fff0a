package at.faw.alfresco.ezuno.common.comparator;

import java.util.Comparator;

import org.apache.commons.collections.comparators.ComparableComparator;

public class ObjectComparator implements Comparator<Object> {

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public int compare(Object alpha, Object beta) {
    if (alpha instanceof Comparable && beta instanceof Comparable) {
      return ComparableComparator.getInstance().compare(alpha, beta);
    } else {
      // Values that are not both Comparable get 0 when equal and 1 otherwise, giving no ordering
      // among them.
      boolean equal = (alpha == null) ? beta == null : alpha.equals(beta);
      return equal ? 0 : 1;
    }
  }

}
