/*
 * Orders markings by their displayName bean property using natural string order, and puts null
 * markings first. The shared INSTANCE can be reused because the comparator holds no per-call
 * state.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;

import java.util.Comparator;

import org.apache.commons.beanutils.BeanComparator;
import org.springframework.util.comparator.NullSafeComparator;

public class MarkingComparator implements Comparator<Marking> {

    public static final MarkingComparator INSTANCE = new MarkingComparator();

    /**
     * The true flag makes NullSafeComparator treat null as lower than any marking.
     */
    private Comparator<Marking> comparator = new NullSafeComparator<>(new BeanComparator<>("displayName", NaturalStringComparator.getNaturalComparator()), true);

    public MarkingComparator() {
    }

    @Override
    public int compare(Marking o1, Marking o2) {
        return comparator.compare(o1, o2);
    }
}
