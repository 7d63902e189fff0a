package at.faw.alfresco.ezuno.application.ui.geo;

import org.jxmapviewer.JXMapViewer;

/**
 * Mouse wheel zoom that keeps the map position under the cursor in place, instead of zooming
 * around the map center as JXMapKit's own listener does.
 */
public class ZoomMouseWheelListenerCursor extends org.jxmapviewer.input.ZoomMouseWheelListenerCursor {

	public ZoomMouseWheelListenerCursor(JXMapViewer viewer) {
		super(viewer);
	}
}
