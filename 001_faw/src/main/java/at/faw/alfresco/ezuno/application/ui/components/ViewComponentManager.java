/*
 * Checks, as a Spring bean post-processor, every ViewComponent bean before initialization. Such a
 * bean must be prototype-scoped and must implement neither ApplicationListener nor Lifecycle;
 * otherwise an IllegalArgumentException stops its creation. The after-initialization hook passes
 * beans through unchanged.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.Lifecycle;

public class ViewComponentManager implements BeanPostProcessor, ApplicationContextAware
{
	private ApplicationContext applicationContext;
	
	public ViewComponentManager()
	{
		
	}
	
	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
	{		
		if(bean instanceof ViewComponent)
		{
			// Looks up the bean's scope by name in the injected context, so a view must get a
			// fresh instance per request rather than one shared singleton.
			if(this.applicationContext.isPrototype(beanName) == false)
			{
				throw new IllegalArgumentException("View component has to be a prototype bean: " + beanName);
			}
			
			if(bean instanceof ApplicationListener)
			{
				throw new IllegalArgumentException("View component must not implement application listener: " + beanName);
			}
			
			if(bean instanceof Lifecycle)
			{
				throw new IllegalArgumentException("View component must not implement application lifecycle: " + beanName);
			}
		}
		
		return bean;
	}
	
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
	{
		return bean;
	}
	

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

}
