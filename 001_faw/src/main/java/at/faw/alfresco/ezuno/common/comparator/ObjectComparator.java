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
      // Values that are not both Comparable are ordered with null first, then by class name, then
      // by hash code.
      if (alpha == null || beta == null) {
        return (alpha == null) ? ((beta == null) ? 0 : -1) : 1;
      }
      int byClass = alpha.getClass().getName().compareTo(beta.getClass().getName());
      return (byClass != 0) ? byClass : Integer.compare(alpha.hashCode(), beta.hashCode());
    }
  }

}
