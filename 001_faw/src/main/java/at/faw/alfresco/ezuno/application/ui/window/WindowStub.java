/*
 * Window that does nothing: show, hide, close, event and page calls are ignored, it reports itself
 * as hidden with no control created and no current page, and it returns itself as its window.
 */
package at.faw.alfresco.ezuno.application.ui.window;

import at.faw.alfresco.ezuno.application.PageRegistry;
import at.faw.alfresco.ezuno.application.PageRegistryImpl;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.pages.Page;

import javax.swing.JFrame;

import org.springframework.context.ApplicationEvent;

/**
 * Minimal window implementation that does not respond to application events.
 * 
 *
 */
public class WindowStub implements Window {

    @Override
    public boolean isControlCreated() {
        return false;
    }

    @Override
    public Window getWindow() {
        return this;
    }

    @Override
    public void onEvent(ApplicationEvent event) {
        // ignore
    }

    @Override
    public JFrame getControl() {
        // Asks ComponentFactory for a frame on every call; nothing is cached, so callers should
        // not expect the same JFrame back.
        return ComponentFactory.getInstance().createFrame();
    }

    @Override
    public void show() {
        // ignore
    }

    @Override
    public void hide() {
        // ignore
    }

    @Override
    public void close() {
        // ignore
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public PageRegistry getPageRegistry() {
        // A fresh registry is returned on every call, so pages registered through it are not kept
        // by this window.
        return new PageRegistryImpl();
    }

    @Override
    public void showPage() {
        // ignore
    }

    @Override
    public void showPage(String id) {
        // ignore
    }

    @Override
    public void showPage(String id, Object input) {
        // ignore
    }

    @Override
    public Page getCurrentPage() {
        return null;
    }

    @Override
    public boolean isCurrentPage(String id) {
        return false;
    }

}
