/*
 * Ready-made sorters for element references, mostly as ascending and descending pairs per sort
 * key. Each one builds a commons-collections ComparatorChain, where the comparators are asked in
 * order and the first non-zero result decides. The element reference type comparator is always
 * asked first, then one or two property keys read through BeanComparator by property name, and
 * last the identity, so that references with equal keys still get a fixed order. Every property
 * comparator is wrapped in a NullComparator, which by default places null values after all
 * non-null ones.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.comparator.FileNameExtensionComparator;
import at.faw.alfresco.ezuno.common.comparator.NaturalStringComparator;

import java.util.Comparator;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.collections.comparators.ReverseComparator;

public class DefaultElementReferenceSorters {

    /**
     * Keyed on the displayName property rather than name; BeanComparator reads it through its
     * getter and throws a runtime exception if the property cannot be read.
     */
    public static ElementReferenceSorter BY_DISPLAY_NAME_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            // The display name is compared only when the type comparator returns 0, and the
            // identity only when the display name also returns 0.
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            cc.addComparator(new BeanComparator("displayName", new NullComparator(NaturalStringComparator.getNaturalComparator())));
            // ComparableComparator calls compareTo on the identities, so they must be Comparable,
            // or compare throws ClassCastException.
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    /**
     * Same chain as the display-name sorter, but keyed on the name property.
     */
    public static ElementReferenceSorter BY_NAME_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            cc.addComparator(new BeanComparator("name", new NullComparator(NaturalStringComparator.getNaturalComparator())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_NAME_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // NullComparator wraps the ReverseComparator rather than the other way round, so only
            // non-null names are reversed: if x sorts before y ascending, x, null, y sorts here as
            // y, x, null.
            cc.addComparator(new BeanComparator("name", new NullComparator(new ReverseComparator(NaturalStringComparator.getNaturalComparator()))));
            // The identity tiebreak stays ascending in every descending sorter, so references with
            // equal names keep the same relative order in both directions.
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    /**
     * Creators are compared by their own compareTo through ComparableComparator, not by the
     * natural string comparator used for names.
     */
    public static ElementReferenceSorter BY_CREATOR_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            cc.addComparator(new BeanComparator("creator", new NullComparator(ComparableComparator.getInstance())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_CREATOR_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            cc.addComparator(new BeanComparator("creator", new NullComparator(new ReverseComparator(ComparableComparator.getInstance()))));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    /**
     * Create dates are compared by their own compareTo; references with no create date come after
     * all those that have one.
     */
    public static ElementReferenceSorter BY_CREATE_DATE_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            cc.addComparator(new BeanComparator("createDate", new NullComparator(ComparableComparator.getInstance())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_CREATE_DATE_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // The reversed compareTo puts the greatest create date first, and undated references
            // still come last because the null check sits outside the reversal.
            cc.addComparator(new BeanComparator("createDate", new NullComparator(new ReverseComparator(ComparableComparator.getInstance()))));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_MODIFIER_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // When the modifiers compare equal, including when both are null, the creator decides
            // before the identity.
            cc.addComparator(new BeanComparator("modifier", new NullComparator(ComparableComparator.getInstance())));
            cc.addComparator(new BeanComparator("creator", new NullComparator(ComparableComparator.getInstance())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_MODIFIER_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // Both modifier and creator are reversed, so apart from nulls this mirrors
            // BY_MODIFIER_ASC on those two keys; only the identity stays ascending.
            cc.addComparator(new BeanComparator("modifier", new NullComparator(new ReverseComparator(ComparableComparator.getInstance()))));
            cc.addComparator(new BeanComparator("creator", new NullComparator(new ReverseComparator(ComparableComparator.getInstance()))));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_MODIFIED_DATE_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // References with equal modified dates, or none on either side, fall back to the
            // create date before the identity.
            cc.addComparator(new BeanComparator("modifiedDate", new NullComparator(ComparableComparator.getInstance())));
            cc.addComparator(new BeanComparator("createDate", new NullComparator(ComparableComparator.getInstance())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_MODIFIED_DATE_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            cc.addComparator(new BeanComparator("modifiedDate", new NullComparator(new ReverseComparator(ComparableComparator.getInstance()))));
            cc.addComparator(new BeanComparator("createDate", new NullComparator(new ReverseComparator(ComparableComparator.getInstance()))));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_TYPE_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // Names are first compared with FileNameExtensionComparator; only when that returns 0
            // are the same names compared with the natural string comparator.
            cc.addComparator(new BeanComparator("name", new NullComparator(new FileNameExtensionComparator())));
            cc.addComparator(new BeanComparator("name", new NullComparator(NaturalStringComparator.getNaturalComparator())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_TYPE_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // Both name comparisons are reversed, so ties on the first comparison are also broken
            // in reverse name order.
            cc.addComparator(new BeanComparator("name", new NullComparator(new ReverseComparator(new FileNameExtensionComparator()))));
            cc.addComparator(new BeanComparator("name", new NullComparator(new ReverseComparator(NaturalStringComparator.getNaturalComparator()))));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_SIZE_ASC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // The no-argument NullComparator compares non-null sizes by their natural order;
            // references with a null size go last.
            cc.addComparator(new BeanComparator("size", new NullComparator()));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

    public static ElementReferenceSorter BY_SIZE_DESC = new AbstractElementReferenceSorter() {
        @Override
        protected Comparator<ElementReference> createComparator() {
            ComparatorChain cc = new ComparatorChain();
            cc.addComparator(new ElementReferenceTypeComparator());
            // The no-argument ReverseComparator reverses natural order, so sizes 10, null, 300
            // sort as 300, 10, null.
            cc.addComparator(new BeanComparator("size", new NullComparator(new ReverseComparator())));
            cc.addComparator(new BeanComparator("identity", new NullComparator(ComparableComparator.getInstance())));
            return cc;
        }
    };

}
