/*
 * Listens to every application event and tells the remote service whether this client is
 * available: true when a connection comes online or the lifecycle reaches READY, false on
 * SHUTDOWN. Publishing goes through publishAvailability, which logs and swallows any failure, and
 * then through doPublishAvailability, which sends an AVAILABLE command only while the service is
 * online and its module is enabled.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.events.command.Commands;
import at.faw.alfresco.ezuno.model.remote.ModuleInfo;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class AvailabilityPublisher implements ApplicationListener<ApplicationEvent> {

    private static final Logger logger         = LoggerFactory.getLogger(AvailabilityPublisher.class);

    private RemoteService       remoteService;

    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ConnectionEvent) {
            ConnectionEvent connectionEvent = (ConnectionEvent) event;
            // Only the online transition publishes; a connection going offline sends nothing here.
            if (connectionEvent.isOnline()) {
                publishAvailability(true);
            }
        }

        if (event instanceof LifecycleEvent) {
            LifecycleEvent lifecycleEvent = (LifecycleEvent) event;
            // STARTUP is ignored; only READY and SHUTDOWN change the published state.
            if (LifecycleEvent.Lifecycle.SHUTDOWN == lifecycleEvent.getLifecycle()) {
                publishAvailability(false);
            } else if (LifecycleEvent.Lifecycle.READY == lifecycleEvent.getLifecycle()) {
                publishAvailability(true);
            }
        }
    }

    /**
     * Publish the availability of this client to the remote service.
     *
     * @param available
     *            The availability sent to the remote service
     */
    public void publishAvailability(boolean available) {
        // Exceptions are caught and logged at warn level with just their message, so this listener
        // never throws back into event dispatch.
        try {
            doPublishAvailability(available);
        } catch (Exception e) {
            logger.warn("Error publishing availability caused by \"{}\"", e.getMessage());
        }
    }

    protected void doPublishAvailability(boolean available) {
        // Checked before getModule, so an offline service is never asked for module details.
        if (remoteService.isOffline()) {
            return;
        }

        ModuleInfo module = remoteService.getModule();
        if (!module.isEnabled()) {
            return;
        }

        // The flag is passed with the AVAILABLE %s pattern to build the command descriptor.
        remoteService.sendCommand(Commands.createDescriptor("AVAILABLE %s", available));
    }
}
