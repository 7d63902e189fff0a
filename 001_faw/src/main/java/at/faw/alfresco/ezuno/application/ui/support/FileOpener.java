/*
 * Opens a file through the DesktopService, either directly or with an open-with choice fixed at
 * construction; the one-argument constructor opens directly.
 */
package at.faw.alfresco.ezuno.application.ui.support;

import at.faw.alfresco.ezuno.service.DesktopService;
import at.faw.application.support.Platform;

import java.io.File;

public class FileOpener {

	private boolean openWith = false;

	private DesktopService desktopService;

	public FileOpener(DesktopService desktopService){
		this(desktopService, false);
	}

	public FileOpener(DesktopService desktopService, boolean openWith){
		this.desktopService = desktopService;
		this.openWith = openWith;
	}

	public boolean isOpenWith(){
		return openWith;
	}

	public void open(File file){
		if (isOpenWith()){
			desktopService.openFileWith(file);
		} else {
			desktopService.openFile(file);
		}
	}

	/**
	 * Open-with is offered only on Windows.
	 */
	public static boolean isOpenWithEnabled(){
		if (!Platform.isWindows()){
			return false;
		}
		return true;
	}

}
