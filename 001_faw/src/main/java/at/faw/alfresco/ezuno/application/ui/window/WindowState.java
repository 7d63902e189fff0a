package at.faw.alfresco.ezuno.application.ui.window;

/**
 * Bounds and extended state (for example maximised) of a window frame. Stored as JSON in the
 * setting "setting.application.window.state" when a window closes and read back when it opens.
 */
public class WindowState {

	private int x;
	private int y;
	private int width;
	private int height;
	private int extendedState;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * One of the JFrame states NORMAL, ICONIFIED, MAXIMIZED_HORIZ, MAXIMIZED_VERT or
	 * MAXIMIZED_BOTH.
	 */
	public int getExtendedState() {
		return extendedState;
	}

	public void setExtendedState(int extendedState) {
		this.extendedState = extendedState;
	}
}
