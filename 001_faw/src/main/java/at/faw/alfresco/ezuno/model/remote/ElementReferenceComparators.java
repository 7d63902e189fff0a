/*
 * Builds comparators for element references that sort first by type priority, then by one chosen
 * property, then by identity. The property stage either calls a bean getter or reads a raw
 * repository property, depending on whether the property name contains a colon.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Comparator;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.comparator.ComparableComparator;

public class ElementReferenceComparators {

	public static final Comparator<ElementReference> DEFAULT = DefaultElementReferenceSorters.BY_DISPLAY_NAME_ASC;

	private ElementReferenceComparators() {
	}

	public static Comparator<ElementReference> create(String property,
			Comparator<?> propertyComparator,
			boolean reverse) {

		// NullComparator puts null values after non-null ones; because only this stage is
		// reversed, nulls come first in reverse order.
		Comparator<ElementReference> propertyFallbackComparator =
				new PropertyFallbackComparator(property, new NullComparator(propertyComparator));

		if (reverse) {
			propertyFallbackComparator = propertyFallbackComparator.reversed();
		}

		// Type order is never reversed, so folders stay ahead of documents either way; identity
		// breaks remaining ties.
		return new ElementReferenceTypeComparator()
				.thenComparing(propertyFallbackComparator)
				.thenComparing(new BeanComparator("identity", new NullComparator(ComparableComparator.INSTANCE)));
	}

	private static class PropertyFallbackComparator implements Comparator<ElementReference> {

		private boolean accessor = true;
		private String property;
		private Comparator<Object> comparator;
		private Comparator<ElementReference> accessorComparator;

		public PropertyFallbackComparator(String property, Comparator<Object> comparator) {
			this.property = property;
			// Names with a colon, such as cm:title, are read through getProperty; others, such as
			// name, go through the matching getter.
			this.accessor = !StringUtils.contains(property, ":");
			this.comparator = comparator;
			this.accessorComparator = new BeanComparator<>(property, comparator);
		}

		@Override
		public int compare(ElementReference o1, ElementReference o2) {
			if (accessor) {
				return accessorComparator.compare(o1, o2);
			} else {
				Object p1 = o1.getProperty(property);
				Object p2 = o2.getProperty(property);
				return comparator.compare(p1, p2);
			}
		}
	}
}
