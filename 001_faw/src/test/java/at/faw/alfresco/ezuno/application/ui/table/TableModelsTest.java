/*
 * Two checks. PersonLabelProvider must show the bare user name while RemoteService reports offline
 * and the full name once it is online. BackgroundColorPublisher, one instance shared by all
 * fields, must give each field back its own background and opacity after an error is cleared. The
 * remote service is a proxy that answers isOffline and getPerson, with an AtomicBoolean switching
 * the connection state between calls.
 */
package at.faw.alfresco.ezuno.application.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.faw.alfresco.ezuno.application.ui.provider.PersonLabelProvider;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.BackgroundColorPublisher;
import at.faw.alfresco.ezuno.model.remote.Person;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class TableModelsTest {

    @Test
    void creatorColumnShowsFullNameOnceTheClientIsOnlineAgain() {
        Person alice = new Person();
        alice.setUserName("alice");
        alice.setFirstName("Alice");
        alice.setLastName("Smith");
        // It is switched between the two getLabel calls, so the provider has to check isOffline
        // again on the second call.
        AtomicBoolean offline = new AtomicBoolean(true);
        RemoteService remoteService = (RemoteService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RemoteService.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "isOffline":
                        return offline.get();
                    case "getPerson":
                        return alice;
                    default:
                        return null;
                    }
                });
        PersonLabelProvider labels = new PersonLabelProvider(remoteService);

        assertEquals("alice", labels.getLabel("alice"));
        offline.set(false);

        // The full name in the form getFullName(true) gives.
        assertEquals(alice.getFullName(true), labels.getLabel("alice"));
    }

    @Test
    void settingsFieldGetsItsOwnBackgroundBackAfterAnError() {
        // as in the settings dialog, where every field shares the one publisher
        JTextField url = new JTextField("http://localhost:8080");
        url.setBackground(Color.WHITE);
        url.setOpaque(true);
        JCheckBox ftp = new JCheckBox("FTP");
        Color panel = new Color(238, 238, 238);
        ftp.setBackground(panel);
        // The checkbox is grey and not opaque, unlike the white, opaque url field, so handing one
        // field's saved state to the other would show up in the asserts.
        ftp.setOpaque(false);

        // The url field passes through the same publisher first, so nothing it leaves behind may
        // reach the checkbox.
        BackgroundColorPublisher.INSTANCE.publish(url, ValidationResultImpl.ok());
        BackgroundColorPublisher.INSTANCE.publish(ftp, ValidationResultImpl.error("Restart needed"));
        // After an error and then ok, the checkbox must be back to its own grey, non-opaque state.
        BackgroundColorPublisher.INSTANCE.publish(ftp, ValidationResultImpl.ok());

        assertEquals(panel, ftp.getBackground());
        assertFalse(ftp.isOpaque());
    }
}
