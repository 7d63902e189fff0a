/*
 * Shows repository elements as pins on a JXMapKit map and, in geotag mode, lets the user pick one
 * position by clicking or by searching a place name. Positions and references go into show(),
 * which turns them into LocationWaypoints in the painter's set. Zooming, click hit-testing,
 * balloon tips and showInExplorer all read that same set. createControl must run before any show,
 * zoom or search call, since it creates kit and waypointPainter. SearchTask builds a bounding-box
 * query from the visible map and adds each page of matches to the pins, and switching the map mode
 * rebuilds the tile factory without moving the view.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.actions.ActionSupport;
import at.faw.alfresco.ezuno.application.tasks.PreviewDocumentTask;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.geo.GeoSupport;
import at.faw.alfresco.ezuno.application.ui.geo.MapMode;
import at.faw.alfresco.ezuno.application.ui.geo.TileProviderRegistry;
import at.faw.alfresco.ezuno.application.ui.geo.ZoomMouseWheelListenerCursor;
import at.faw.alfresco.ezuno.application.ui.geo.provider.TileProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ElementReferenceLabelProvider;
import at.faw.alfresco.ezuno.application.ui.provider.ListReferenceContentProvider;
import at.faw.alfresco.ezuno.application.ui.support.FileOpener;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.common.support.ObjectPath;
import at.faw.alfresco.ezuno.model.paging.PageFetchTask;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.GeoCountry;
import at.faw.alfresco.ezuno.model.remote.GeoLocation;
import at.faw.alfresco.ezuno.model.remote.search.SearchContext;
import at.faw.alfresco.ezuno.model.remote.search.SearchJoin;
import at.faw.alfresco.ezuno.model.remote.search.SearchOption;
import at.faw.alfresco.ezuno.model.remote.search.SearchQueries;
import at.faw.alfresco.ezuno.model.remote.type.ElementType;
import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.alfresco.ezuno.service.GeoLocationService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.Action;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.swing.XSearchField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.EdgedBalloonStyle;
import net.java.balloontip.utils.FadingUtils;
import net.java.balloontip.utils.TimingUtils;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXSearchField;
import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.cache.FileBasedLocalCache;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.DefaultWaypoint;
import org.jxmapviewer.viewer.GeoBounds;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactory;
import org.jxmapviewer.viewer.TileFactoryInfo;
import org.jxmapviewer.viewer.WaypointPainter;
import org.jxmapviewer.viewer.WaypointRenderer;
import org.jxmapviewer.viewer.util.GeoUtil;

public class MapViewerComponent extends AbstractViewComponent {

	private JXMapKit kit;
	/**
	 * Single owner of the pins shown on the main map; every show, zoom, hit-test and export method
	 * reads or writes its set.
	 */
	private LocationWaypointPainter waypointPainter;
	private RemoteService remoteService;
	private ElementReferenceLabelProvider labelProvider;
	private Icon waypointIcon;
	/**
	 * Latest search; kept so a new search can cancel it before starting, so results of an old
	 * search are not merged into a new one.
	 */
	private SearchTask searchTask;
	private GeoLocationService geoLocationService;
	/**
	 * Read by createControl and createToolBar, so it must be set before the control is built to
	 * take effect.
	 */
	private ViewerMode mode = ViewerMode.VIEW;
	private XSearchField searchField;
	private TileProviderRegistry providerRegistry;
	private DesktopService desktopService;
	/**
	 * The balloon currently open, if any; showBalloonTip closes it first so at most one is
	 * visible.
	 */
	private BalloonTip balloonTip;

	public MapViewerComponent() {
		ResourceMap resourceMap = getResourceMap();
		waypointIcon = resourceMap.getIcon("map.waypoint.icon");
	}

	public void setMode(ViewerMode mode) {
		this.mode = mode;
	}

	protected ViewerMode getMode() {
		return mode;
	}

	@Required
	public void setDesktopService(DesktopService desktopService) {
		this.desktopService = desktopService;
	}

	@Required
	public void setProviderRegistry(TileProviderRegistry providerRegistry) {
		this.providerRegistry = providerRegistry;
	}

	@Required
	public void setGeoLocationService(GeoLocationService geoLocationService) {
		this.geoLocationService = geoLocationService;
	}

	@Required
	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	@Required
	public void setLabelProvider(ElementReferenceLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	/**
	 * Read-only live view of the painter's set, so it reflects later changes without being
	 * re-fetched.
	 */
	public Set<LocationWaypoint> getWaypoints() {
		return waypointPainter.getWaypoints();
	}

	/**
	 * Clearing the pins first makes zoomToFit fall back to centring on the default locale's
	 * country.
	 */
	public void reset() {
		clearSearch();
		waypointPainter.clear();
		zoomToFit();
		kit.repaint();
	}

	protected void clearSearch() {
		if (searchField != null) {
			searchField.setText(null);
		}
	}

	/**
	 * A null location leaves the map and status untouched; otherwise the location's bounds drive
	 * the zoom and its display name goes to the status bar.
	 */
	public void show(GeoLocation location, boolean zoomToFit) {
		if (location == null) {
			return;
		}
		GeoPosition position = location.getGeoPosition();
		GeoBounds bounds = location.getGeoBounds();
		show(position, bounds, zoomToFit);
		updateStatus(location.getDisplayName());
	}

	public void show(GeoPosition position, boolean zoomToFit) {
		show(position, null, zoomToFit);
	}

	/**
	 * Replaces all pins with at most one; a null position just clears them. With zoomToFit, valid
	 * bounds are fitted at fraction 0.8, otherwise the remaining pins (or the country fallback)
	 * are fitted at 0.5.
	 */
	public void show(GeoPosition position, GeoBounds bounds, boolean zoomToFit) {
		waypointPainter.clear();
		if (position != null) {
			LocationWaypoint waypoint = new LocationWaypoint(position, null, waypointIcon);
			waypointPainter.addWaypoint(waypoint);
		}
		if (zoomToFit) {
			if (GeoLocation.isValid(bounds)) {
				zoomToFit(bounds, 0.8);
			} else {
				zoomToFit();
			}
		}
		kit.repaint();
	}

	/**
	 * Returns the first pin's position or null. In geotag mode show() keeps at most one pin; with
	 * several pins the hash set gives no defined order.
	 */
	public GeoPosition getGeoPosition() {
		Set<LocationWaypoint> waypoints = getWaypoints();
		if (!waypoints.isEmpty()) {
			LocationWaypoint waypoint = waypoints.iterator().next();
			return waypoint.getPosition();
		}
		return null;
	}

	public void show(Collection<ElementReference> references, boolean zoomToFit) {
		show(references, zoomToFit, true);
	}

	/**
	 * References without a position from GeoSupport are skipped. clear=false adds to the current
	 * pins, which is how SearchTask collects results page by page.
	 */
	public void show(Collection<ElementReference> references, boolean zoomToFit, boolean clear) {
		Set<LocationWaypoint> waypoints = new HashSet<>();
		for (ElementReference reference : references) {
			GeoPosition position = GeoSupport.getGeoPosition(reference);
			if (position != null) {
				LocationWaypoint waypoint = new LocationWaypoint(position, reference, waypointIcon);
				waypoints.add(waypoint);
			}
		}
		if (clear) {
			waypointPainter.setWaypoints(waypoints);
		} else {
			waypointPainter.addWaypoints(waypoints);
		}
		if (zoomToFit) {
			zoomToFit();
		}
		kit.repaint();
	}

	/**
	 * Runs without blocking the UI; the pins and status are cleared up front, so the map empties
	 * at once instead of showing stale pins until the first page arrives.
	 */
	public void search(SearchContext context) {
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		updateStatus(null);
		waypointPainter.clear();
		kit.repaint();
		searchTask = new SearchTask(context);
		executeTask(searchTask, Task.BlockingScope.NONE);
	}

	/**
	 * Opens the repository explorer page at the given element; a null reference does nothing.
	 */
	protected void locate(ElementReference reference) {
		if (reference != null) {
			getWindow().showPage("repositoryExplorerPage", reference);
		}
	}

	protected void preview(DocumentReference reference) {
		PreviewDocumentTask task = new PreviewDocumentTask(remoteService, reference, new FileOpener(desktopService));
		executeTask(task, Task.BlockingScope.APPLICATION);
	}

	/**
	 * Builds a virtual folder named "Map Search" whose content is the references behind the
	 * current pins. Pins without data, such as those placed by show(GeoPosition), are skipped.
	 */
	@Action(block = Task.BlockingScope.APPLICATION, enabledProperty = "showInExplorerEnabled")
	public void showInExplorer() {
		ObjectPath path = ObjectPath.trimToRoot("Map Search");
		FolderReference root = FolderReference.createVirtualRoot(remoteService, path);

		List<ElementReference> references = new ArrayList<>();
		for (LocationWaypoint waypoint : waypointPainter.getWaypoints()) {
			ElementReference reference = waypoint.getData();
			if (reference != null) {
				references.add(reference);
			}
		}
		root.setContentProvider(new ListReferenceContentProvider(references));
		getWindow().showPage("repositoryExplorerPage", root);
	}

	/**
	 * Backs the enabledProperty of showInExplorer: false when offline or when there are no pins.
	 * SearchTask.finished fires actionsChanged so this is re-read after a search.
	 */
	public boolean isShowInExplorerEnabled() {
		if (remoteService.isOffline()) {
			return false;
		}
		return !waypointPainter.getWaypoints().isEmpty();
	}

	/**
	 * Lower zoom numbers show more detail in this viewer, so subtracting one zooms in and adding
	 * one zooms out.
	 */
	@Action
	public void zoomIn() {
		kit.setZoom(kit.getMainMap().getZoom() - 1);
	}

	@Action
	public void zoomOut() {
		kit.setZoom(kit.getMainMap().getZoom() + 1);
	}

	@Action(block = Task.BlockingScope.APPLICATION)
	public void zoomToFit() {
		zoomToFit(0.5);
	}

	/**
	 * Positions are collected into a set, so pins at the same spot count once. Two pins at one
	 * spot take the single-position branch.
	 */
	public void zoomToFit(double maxFraction) {
		JXMapViewer map = kit.getMainMap();
		Set<LocationWaypoint> waypoints = waypointPainter.getWaypoints();
		Set<GeoPosition> positions = new HashSet<>();
		for (LocationWaypoint waypoint : waypoints) {
			positions.add(waypoint.getPosition());
		}
		// No pins: the map centres on the default locale's country at zoom 15, a wide view. If the
		// service has no country for that locale, the map is left as it is.
		if (positions.isEmpty()) {
			GeoCountry country = geoLocationService.getCountry(Locale.getDefault());
			if (country != null) {
				GeoPosition position = new GeoPosition(country.getLatitude(), country.getLongitude());
				map.setCenterPosition(position);
				map.setZoom(15);
			}
		} else if (positions.size() > 1) {
			// zoomToBestFit picks a zoom where the spread of positions takes up at most
			// maxFraction of the view.
			map.zoomToBestFit(positions, maxFraction);
		} else if (positions.size() == 1) {
			// A single pin is centred at zoom 0, the closest level.
			map.setCenterPosition(positions.iterator().next());
			map.setZoom(0);
		}
	}

	/**
	 * Fits the box by passing its north-west and south-east corners as two positions to
	 * zoomToBestFit.
	 */
	public void zoomToFit(GeoBounds bounds, double maxFraction) {
		Set<GeoPosition> positions = new HashSet<>();

		positions.add(bounds.getNorthWest());
		positions.add(bounds.getSouthEast());

		JXMapViewer map = kit.getMainMap();
		map.zoomToBestFit(positions, maxFraction);
	}

	/**
	 * mode is copied into a final local so the click listener below can use it.
	 */
	@Override
	protected Component createControl() {
		final ViewerMode mode = getMode();

		ComponentFactory factory = ComponentFactory.getInstance();
		JPanel control = factory.createPanel(new BorderLayout());

		// The tile factory must be in place before the main map is used for the painter and
		// listeners below.
		kit = new JXMapKit();
		TileProvider tileProvider = createTileProvider();
		kit.setTileFactory(createTileFactory(tileProvider));

		// The mini map gets a fixed 200x200 size but starts hidden.
		JXMapViewer miniMap = kit.getMiniMap();
		Dimension miniMapSize = new Dimension(200, 200);
		miniMap.setSize(miniMapSize);
		miniMap.setPreferredSize(miniMapSize);
		kit.setMiniMapVisible(false);

		JXMapViewer map = kit.getMainMap();

		// The painter registers itself as the main map's overlay painter in its constructor, so
		// nothing else is needed to draw pins.
		waypointPainter = new LocationWaypointPainter(map, waypointIcon);

		control.add(kit, BorderLayout.CENTER);

		// add toolbar
		JPanel toolBarContainer = factory.createPanel(new BorderLayout());
		factory.setControlBorder(toolBarContainer, 0, 0, 1, 0);
		Component wrappedToolBar = MoreButton.wrapToolBar(toolBarContainer, createToolBar(tileProvider));
		toolBarContainer.add(wrappedToolBar, BorderLayout.CENTER);

		control.add(toolBarContainer, BorderLayout.NORTH);

		// Geotag mode also hides the built-in zoom buttons and slider; the toolbar's zoom actions
		// remain.
		if (mode == ViewerMode.GEOTAG) {
			kit.setZoomButtonsVisible(false);
			kit.setZoomSliderVisible(false);
			kit.setMiniMapVisible(false);
		}

		// we need to replace the default mouse wheel listener that the JXMapKit
		// installed with a special
		// version of it that uses the cursor position to zoom into the map.
		MouseWheelListener[] mouseWheelListeners = map.getMouseWheelListeners();
		// All wheel listeners are removed so the kit's default zoom does not run alongside the
		// cursor-based one added below.
		for (MouseWheelListener listener : mouseWheelListeners) {
			map.removeMouseWheelListener(listener);
		}
		map.addMouseWheelListener(new ZoomMouseWheelListenerCursor(map));

		// Geotag: a click moves the single pin to the clicked spot without zooming. View: a click
		// on a pin opens its balloon tip.
		map.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {

				if (mode == ViewerMode.GEOTAG) {
					GeoPosition position = map.convertPointToGeoPosition(e.getPoint());
					if (position != null) {
						show(position, false);
					}
				} else {
					// e.getPoint() is relative to the map, which is the frame that getWaypoint and
					// LocationWaypoint.contains use.
					Point point = e.getPoint();
					LocationWaypoint waypoint = getWaypoint(map, point);
					if (waypoint != null) {
						ComponentFactory factory = ComponentFactory.getInstance();
						JComponent overlay = factory.createLabel();
						overlay.setOpaque(false);
						try {
							// A 1x1 transparent label is placed at the click point, shifted 14
							// pixels left, and used as the balloon's anchor. It is removed in
							// finally, so repeated clicks do not leave labels on the map.
							map.add(overlay);
							overlay.setSize(1, 1);
							overlay.setPreferredSize(new Dimension(1, 1));
							point.translate(-14, 0);
							overlay.setLocation(point);
							showBalloonTip(overlay, waypoint.getData(), 10000);
						} finally {
							map.remove(overlay);
						}
						map.repaint();
					}
				}
			}
		});
		return control;
	}

	/**
	 * Uses the icon's size for the hit area, matching what the renderer draws. The first matching
	 * pin wins when icons overlap; the set gives no defined order.
	 */
	protected LocationWaypoint getWaypoint(JXMapViewer map, Point2D point) {
		double width = waypointIcon.getIconWidth();
		double height = waypointIcon.getIconHeight();
		for (LocationWaypoint waypoint : waypointPainter.getWaypoints()) {
			if (waypoint.contains(map, point, height, width)) {
				return waypoint;
			}
		}
		return null;
	}

	/**
	 * At creation there are normally no pins yet, so this usually centres on the default locale's
	 * country before the superclass handles creation.
	 */
	@Override
	protected void onControlCreated() {
		zoomToFit();
		super.onControlCreated();
	}

	/**
	 * Geotag mode gets a place search field. View mode gets a padded border and the showInExplorer
	 * button. Both get the map mode selector and the zoom actions.
	 */
	protected JComponent createToolBar(TileProvider tileProvider) {
		ActionMap actionMap = getActionMap();
		ComponentFactory factory = ComponentFactory.getInstance();

		ResourceMap resourceMap = getResourceMap();
		JToolBar toolBar = factory.createToolBar();
		if (mode != ViewerMode.GEOTAG) {
			toolBar.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			toolBar.setBorderPainted(true);
		} else {
			// Pressing enter passes the field text as the action command. Non-blank text is
			// geocoded and shown with zoom; blank text clears the pin and zooms to the fallback.
			String prompt = resourceMap.getString("map.search.prompt.text");
			searchField = factory.createSearchField(prompt, JXSearchField.SearchMode.REGULAR, getClass().getSimpleName());
			searchField.setLayoutStyle(JXSearchField.LayoutStyle.MAC);
			searchField.setColumns(40);
			searchField.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					String query = e.getActionCommand();
					if (StringUtils.isNotBlank(query)) {
						GeoLocation location = geoLocationService.getGeoLocation(query);
						show(location, true);
					} else {
						show((GeoPosition) null, true);
					}
				}
			});
			searchField.setMaximumSize(searchField.getPreferredSize());
			toolBar.add(searchField);
			toolBar.add(Box.createHorizontalStrut(3));
		}
		// Lists the modes of the provider built at control creation, preselecting its current
		// mode.
		JComboBox<MapMode> modeComboBox = factory.createComboBox();
		modeComboBox.setModel(new DefaultComboBoxModel<>(new Vector<>(tileProvider.getModes())));
		modeComboBox.setSelectedItem(tileProvider.getMode());
		modeComboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED is handled, because a selection change also fires a DESELECTED
				// event for the old item.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MapMode mode = (MapMode) e.getItem();
					TileProvider provider = createTileProvider();
					provider.setMode(mode);
					TileFactory factory = createTileFactory(provider);
					JXMapViewer map = kit.getMainMap();
					// Centre and zoom are saved before the swap and restored after it, so changing
					// mode does not move the view.
					GeoPosition center = map.getCenterPosition();
					int zoom = map.getZoom();
					TileFactory previous = map.getTileFactory();
					kit.setTileFactory(factory);
					// The old factory is disposed after the new one is installed, so its tile
					// loading stops once it is no longer used.
					previous.dispose();
					map.setCenterPosition(center);
					map.setZoom(zoom);
				}
			}
		});
		modeComboBox.setMaximumSize(modeComboBox.getPreferredSize());
		toolBar.add(modeComboBox);

		JToolBar zoomToolBar = factory.createToolBar();
		factory.visibleIfEnabled(zoomToolBar.add(actionMap.get("zoomToFit")));
		factory.visibleIfEnabled(zoomToolBar.add(actionMap.get("zoomIn")));
		factory.visibleIfEnabled(zoomToolBar.add(actionMap.get("zoomOut")));
		toolBar.add(zoomToolBar);
		if (mode != ViewerMode.GEOTAG) {
			JToolBar commonToolBar = factory.createToolBar();
			commonToolBar.add(actionMap.get("showInExplorer"));
			toolBar.add(commonToolBar);
		}
		return toolBar;
	}

	/**
	 * Tiles load on four threads and are cached on disk in a "mapviewer" folder under the remote
	 * service's temp area. The false flag makes cached tiles be used without checking for updates.
	 */
	protected TileFactory createTileFactory(TileProvider provider) {
		TileFactoryInfo info = provider.getTileFactoryInfo();
		DefaultTileFactory factory = new DefaultTileFactory(info);
		factory.setThreadPoolSize(4);
		FileContainer tempFileContainer = remoteService.getTempFileContainer().getChildFileContainer("mapviewer");
		factory.setLocalCache(new FileBasedLocalCache(tempFileContainer.getFolder(), false));
		return factory;
	}

	/**
	 * The registry is asked on every call, both at control creation and on each mode change.
	 */
	protected TileProvider createTileProvider() {
		return providerRegistry.getTileProvider();
	}

	/**
	 * Keeps pins in its own set, not the superclass's, and hands out only a read-only view, so all
	 * changes go through the methods below.
	 */
	protected static class LocationWaypointPainter extends WaypointPainter<LocationWaypoint> {

		private JXMapViewer viewer;
		/**
		 * Null entries are never added through addWaypoint or setWaypoint.
		 */
		private Set<LocationWaypoint> waypoints = new HashSet<>();

		public LocationWaypointPainter(JXMapViewer viewer, Icon waypointIcon) {
			this.viewer = viewer;
			setRenderer(new LocationWaypointRenderer(waypointIcon));
			this.viewer.setOverlayPainter(this);
		}

		/**
		 * The view is live: iterating it while the set is changed elsewhere would fail, so callers
		 * copy what they need.
		 */
		@Override
		public Set<LocationWaypoint> getWaypoints() {
			return Collections.unmodifiableSet(waypoints);
		}

		@Override
		public void setWaypoints(Set<? extends LocationWaypoint> waypoints) {
			this.waypoints.clear();
			this.waypoints.addAll(waypoints);
		}

		public void addWaypoints(Set<? extends LocationWaypoint> waypoints) {
			this.waypoints.addAll(waypoints);
		}

		public void addWaypoint(LocationWaypoint waypoint) {
			if (waypoint != null) {
				waypoints.add(waypoint);
			}
		}

		public void setWaypoint(LocationWaypoint waypoint) {
			waypoints.clear();
			if (waypoint != null) {
				waypoints.add(waypoint);
			}
		}

		public void clear() {
			waypoints.clear();
		}
	}

	/**
	 * Draws the icon with its bottom edge centred on the pin, so the tip marks the position. A
	 * null icon draws nothing.
	 */
	protected static class LocationWaypointRenderer implements WaypointRenderer<LocationWaypoint> {

		private Icon icon;

		public LocationWaypointRenderer(Icon icon) {
			this.icon = icon;
		}

		@Override
		public void paintWaypoint(Graphics2D g, JXMapViewer map, LocationWaypoint waypoint) {
			if (icon == null) {
				return;
			}
			// geoToPixel gives world-pixel coordinates at the current zoom. Example: a 24x32 icon
			// at (1000, 500) is painted at (988, 468).
			Point2D point = map.getTileFactory().geoToPixel(waypoint.getPosition(), map.getZoom());
			int x = (int) point.getX() - icon.getIconWidth() / 2;
			int y = (int) point.getY() - icon.getIconHeight();
			icon.paintIcon(null, g, x, y);
		}
	}

	/**
	 * Pairs a map position with the repository element it stands for; the data is null for plain
	 * positions such as geotag clicks.
	 */
	public static class LocationWaypoint extends DefaultWaypoint {

		private ElementReference data;

		public LocationWaypoint(GeoPosition coord, ElementReference data, Icon icon) {
			super(coord);
			this.data = data;
		}

		public void setData(ElementReference data) {
			this.data = data;
		}

		public ElementReference getData() {
			return data;
		}

		/**
		 * Hit area is a width x height box whose bottom centre is the pin, like the drawn icon.
		 * Example: pin at (100, 200), icon 24x32 → box x 88..112, y 168..200, so a click at (100,
		 * 180) hits.
		 */
		public boolean contains(JXMapViewer map, Point2D p, double height, double width) {
			Point2D point = map.convertGeoPositionToPoint(getPosition());
			double x = point.getX() - width / 2;
			double y = point.getY() - height;
			Rectangle2D area = new Rectangle2D.Double(x, y, width, height);
			return area.contains(p);
		}
	}

	/**
	 * Closing the previous balloon first keeps only one open. The new balloon fades in and closes
	 * after time ms (10000 from a click, so 10 s).
	 */
	protected BalloonTip showBalloonTip(JComponent overlay, ElementReference data, int time) {
		// If createBalloonTip returns null, the field becomes null and nothing is shown.
		if (balloonTip != null) {
			balloonTip.closeBalloon();
		}
		balloonTip = createBalloonTip(overlay, data);

		if (balloonTip != null) {
			// Fades in over 200 ms at a refresh rate of 24.
			FadingUtils.fadeInBalloon(balloonTip, null, 200, 24);
			TimingUtils.showTimedBalloon(balloonTip, time);
		}
		return balloonTip;
	}

	/**
	 * Returns null when the label provider has no tooltip for the data. Otherwise the balloon
	 * shows the tooltip with a vertical toolbar of close, locate and preview buttons.
	 */
	protected BalloonTip createBalloonTip(JComponent overlay, ElementReference data) {
		ComponentFactory factory = ComponentFactory.getInstance();
		// The tooltip text decides whether a balloon is shown at all.
		String label = labelProvider.getToolTip(data);
		if (label != null) {

			JPanel content = factory.createPanel(new BorderLayout());
			content.add(factory.createLabel(label), BorderLayout.CENTER);
			JToolBar toolBar = factory.createToolBar(JToolBar.VERTICAL);
			toolBar.setOpaque(false);
			content.add(toolBar, BorderLayout.EAST);

			EdgedBalloonStyle style = new EdgedBalloonStyle(Color.WHITE, Color.WHITE.darker());
			final BalloonTip balloonTip = ComponentFactory.getInstance().createBalloon(overlay, content, style, false);
			balloonTip.setBackground(Color.WHITE);

			// Each button closes the balloon; locate then opens the element in the repository
			// explorer.
			toolBar.add(ActionSupport.configureAction(new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					balloonTip.closeBalloon();
				}
			}, getResourceMap(), "close"));
			// locate ignores null data, so pins without a reference do nothing here beyond
			// closing.
			toolBar.add(ActionSupport.configureAction(new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					balloonTip.closeBalloon();
					locate(data);
				}
			}, getResourceMap(), "locate"));

			JButton button = toolBar.add(ActionSupport.configureAction(new AbstractAction() {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					balloonTip.closeBalloon();
					preview((DocumentReference) data);
				}
			}, getResourceMap(), "preview"));
			// Preview is visible only for documents, so the cast in its action is reached only for
			// a DocumentReference.
			button.setVisible(data instanceof DocumentReference);
			// Called after all buttons are added, so the balloon is placed for its final size.
			balloonTip.refreshLocation();
			return balloonTip;
		}
		return null;
	}

	/**
	 * Fetches search results page by page and adds each page's matches as pins without clearing or
	 * zooming.
	 */
	protected class SearchTask extends PageFetchTask<ElementReference> {

		private SearchContext context;
		/**
		 * Not reset between pages, so the status shows a running total. Example: pages with 20 and
		 * 7 matches show 20, then 27.
		 */
		private int count = 0;
		private SearchQueries queries;

		public SearchTask(SearchContext context) {
			super(500L, 20, 60000L, false);
			this.context = context;
		}

		@Override
		protected PageIterator<ElementReference> fetch() {
			return fetch(context);
		}

		/**
		 * Limits the query to elements joined with the geographic aspect under alias "geo", plus
		 * the text, root and current view box.
		 */
		protected PageIterator<ElementReference> fetch(SearchContext context) {
			SearchOption option = context.getOption();
			queries = option.createQueries(remoteService.getRepository());
			queries.setText(context.getSearchText());
			queries.setRoot(context.getRoot());
			ElementType elementType = new ElementType("P:cm:geographic");
			SearchJoin join = new SearchJoin("geo", elementType.getQueryName(), "cmis:objectId");
			queries.addJoins(join);

			// The box comes from the map's visible area when the fetch runs, so panning afterwards
			// does not change this search.
			GeoBounds bounds = GeoUtil.getMapBounds(kit.getMainMap());
			GeoPosition northWest = bounds.getNorthWest();
			GeoPosition southEast = bounds.getSouthEast();
			// Example: NW (48.3, 16.2) and SE (48.1, 16.5) give "geo.cm:latitude < 48.3 and
			// geo.cm:latitude > 48.1 and geo.cm:longitude > 16.2 and geo.cm:longitude < 16.5".
			StringBuilder where = new StringBuilder();
			where.append("geo.cm:latitude < ");
			where.append(northWest.getLatitude());
			where.append(" and ");
			where.append("geo.cm:latitude > ");
			where.append(southEast.getLatitude());
			where.append(" and ");
			where.append("geo.cm:longitude > ");
			where.append(northWest.getLongitude());
			where.append(" and ");
			where.append("geo.cm:longitude < ");
			where.append(southEast.getLongitude());
			queries.addWheres(where.toString());
			return remoteService.search(queries);
		}

		@Override
		protected void processResults(List<List<ElementReference>> values) {
			super.processResults(values);
			// queries is set by fetch; while it is still null, results are only passed to the
			// superclass.
			if (queries != null) {
				Set<ElementReference> references = new HashSet<>();
				for (List<ElementReference> value : values) {
					for (ElementReference reference : value) {
						if (matches(queries, reference)) {
							references.add(reference);
							count++;
						}
					}
				}
				// clear=false adds this page to the pins from earlier pages.
				MapViewerComponent.this.show(references, false, false);
				showSearchCount(count);
			}
		}

		/**
		 * Fires actionsChanged so showInExplorer's enabled state is re-read after the search ends.
		 */
		@Override
		protected void finished() {
			ActionSupport.fireActionsChanged(MapViewerComponent.this);
			super.finished();
		}

		/**
		 * A result is kept only if both the built queries and the repository's own filter accept
		 * it.
		 */
		protected boolean matches(SearchQueries queries, ElementReference reference) {
			if (!queries.matches(reference)) {
				return false;
			}
			if (!remoteService.getRepository().matches(reference)) {
				return false;
			}
			return true;
		}

		protected void showSearchCount(long count) {
			String message = MapViewerComponent.this.getResourceMap().getString("statusBar.load.result.count", count);
			MapViewerComponent.this.updateStatus(message);
		}

		/**
		 * Reports the search text and the cause's message in the status bar.
		 */
		@Override
		protected void failed(Throwable cause) {
			String message = MapViewerComponent.this.getResourceMap().getString("statusBar.load.failed",
					context.getSearchText(), cause.getMessage());
			MapViewerComponent.this.updateStatus(message);
		}

	}

	/**
	 * VIEW browses and searches repository pins; GEOTAG picks a single position by click or place
	 * search.
	 */
	public enum ViewerMode {
		VIEW, GEOTAG
	}
}
