/*
 * Sends each node in a batch as a JMS message while running as the system user. A failure on one
 * node is logged and skipped, so the rest of the batch is still sent.
 */
package at.faw.alfresco.ezuno.sync;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;

public class SyncRunnable implements Runnable, AuthenticationUtil.RunAsWork<Void> 
{
	private static final Log logger = LogFactory.getLog(SyncRunnable.class);

	private JmsTemplate template;
	private Iterable<SyncNode> nodes;

	public SyncRunnable(JmsTemplate template, Iterable<SyncNode> nodes) 
	{
		this.template = template;
		this.nodes = nodes;
	}
	
	@Override
	public void run() 
	{
		// runAsSystem calls doWork() under system authentication, which sends the whole batch.
		AuthenticationUtil.runAsSystem(this);
	}

	@Override
	public Void doWork() throws Exception 
	{
		for (SyncNode node : nodes) 
		{
			doWork(node);
		}

		return null;
	}

	protected void doWork(SyncNode node) 
	{
		// Null entries in the batch are skipped without logging.
		if (node == null) 
		{
			return;
		}

		try 
		{
			template.send(new SyncNodeMessage(node));
		}
		catch (Exception e) 
		{
			logger.error("Synchronization of node failed caused by:" + e.getMessage(), e);
		}
	}
}
