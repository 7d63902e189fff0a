package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.comparator.ObjectComparator;

import java.util.Comparator;

/**
 * Compares PropertyModels by their property.
 * 
 */
public class PropertyModelComparator implements Comparator<PropertyModel>
{
    /** Model property to compare. */
    public String property;

    /** Comparator instance. */
    private Comparator<Object> comparator;

    /**
     * Standard constructor.
     * 
     * @param property property to compare.
     */
    public PropertyModelComparator(String property)
    {
        // Uses ObjectComparator to compare the extracted values.
        this(property, new ObjectComparator());
    }

    /**
     * Creates a new PropertyModelComparator.
     * 
     * @param property property to compare.
     * @param comparator comparator to use.
     */
    public PropertyModelComparator(String property, Comparator<Object> comparator)
    {
        // Neither argument is checked; a null comparator fails only once compare is called.
        this.property = property;
        this.comparator = comparator;
    }

    /** @return property to compare.*/
    protected String getProperty()
    {
        return property;
    }

    /** @return comparator to use. */
    protected Comparator<Object> getComparator()
    {
        return comparator;
    }

    @Override
    public int compare(PropertyModel o1, PropertyModel o2)
    {
        // Get properties.
        Object p1 = o1 == null ? null : o1.getProperty(getProperty());
        // A null model compares as if its property were null, so the delegate comparator must
        // accept null on either side.
        Object p2 = o2 == null ? null : o2.getProperty(getProperty());

        // Delegate to delegating comparator.
        return getComparator().compare(p1, p2);
    }
}
