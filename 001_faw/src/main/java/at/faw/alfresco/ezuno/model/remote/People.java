package at.faw.alfresco.ezuno.model.remote;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Models a collection of people.
 */
public class People extends JSONModel
{
    /** Nested People. */
    private Person[] people = new Person[0];

    /** @return People. */
    public Person[] getPeople()
    {
        return people;
    }

    /**
     * @param people People to set.
     */
    public void setPeople(Person[] people)
    {
        this.people = people;
    }

    /**
     * Returns an ordered map of person grouped by initials.
     * 
     * @return map.
     */
    public MultiValueMap<String, Person> groupedByInitialOrderedAsc()
    {
        // The linked map keeps insertion order, so sorting first makes the initial buckets come
        // out ascending.
        MultiValueMap<String, Person> map = new LinkedMultiValueMap<String, Person>();
        // Create a clone of the people array to ensure no side effects.
        Person[] persons = Arrays.copyOf(people, people.length);
        // Sort the people array by fullname
        Arrays.sort(persons, new PropertyComparator("fullName", true, true));

        // Create the level by initial buckets.
        for (Person person : persons)
        {
            // Persons are sorted by fullName, ignoring case and ascending, so "anna" and "Anna"
            // both land under "A". An empty name gives an "" key and a null name gives a null key.
            String initial = StringUtils.substring(person.getFullName(), 0, 1);
            map.add(StringUtils.upperCase(initial), person);
        }
        
        return map;
    }
}
