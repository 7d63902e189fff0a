package at.faw.alfresco.ezuno.common.tree;

import java.util.Comparator;

/**
 * Compares objects of one type with a comparator for that type: objects of the type sort before
 * all other objects (and null), which keep their order among themselves.
 */
public class TypeAwareComparator<T> implements Comparator<Object> {

	private final Class<T> type;
	private final Comparator<? super T> comparator;

	public TypeAwareComparator(Class<T> type, Comparator<? super T> comparator) {
		this.type = type;
		this.comparator = comparator;
	}

	public static <T> Comparator<Object> create(Class<T> type, Comparator<? super T> comparator) {
		return new TypeAwareComparator<T>(type, comparator);
	}

	@Override
	public int compare(Object o1, Object o2) {
		boolean typed1 = type.isInstance(o1);
		boolean typed2 = type.isInstance(o2);
		if (typed1 && typed2) {
			return comparator.compare(type.cast(o1), type.cast(o2));
		}
		if (typed1) {
			return -1;
		}
		if (typed2) {
			return 1;
		}
		return 0;
	}
}
