/*
 * Exposes every bean of the type given to the constructor as one collection, looked up by type in
 * the owning bean factory when the instance is created.
 */
package at.faw.alfresco.ezuno.spring;

import java.util.Collection;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * {@link org.springframework.beans.factory.FactoryBean} that implements
 * lookup support for specific type.
 */
public class LookupFactoryBean<T> extends AbstractFactoryBean<Collection<T>> {
    private Class<T> beanType;

    public LookupFactoryBean(Class<T> beanType) {
        this.beanType = beanType;
    }

    @Override
    protected Collection<T> createInstance() throws Exception {
        // Requires a listable bean factory; any other kind fails here with a ClassCastException.
        ListableBeanFactory beanFactory = (ListableBeanFactory)getBeanFactory();
        return beanFactory.getBeansOfType(beanType).values();
    }

    @Override
    public Class<?> getObjectType() {
        return Collection.class;
    }
}
