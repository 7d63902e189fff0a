/*
 * Orders templates by name using natural string comparison, placing null templates first; the
 * shared INSTANCE serves all callers.
 */
package at.faw.alfresco.ezuno.model.template;

import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;

import java.util.Comparator;

public class TemplateComparator implements Comparator<Template> {

	public static TemplateComparator INSTANCE = new TemplateComparator();

	protected TemplateComparator() {
		super();
	}

	@Override
	public int compare(Template o1, Template o2) {
		// Two nulls are equal, and a null sorts before any template.
		if (o1 == null) {
			return o2 == null ? 0 : -1;
		}
		if (o2 == null) {
			return 1;
		}

		return NaturalStringComparator.compareNatural(o1.getName(), o2.getName());
	}
}
