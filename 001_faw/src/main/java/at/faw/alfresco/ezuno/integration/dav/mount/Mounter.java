/*
 * Contract for attaching a remote store as a local file system and mapping object paths to local
 * files.
 */
package at.faw.alfresco.ezuno.integration.dav.mount;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import java.io.File;

public interface Mounter {

	/**
	 * No-op instance whose resolve returns null, so callers must handle a null file.
	 */
	public static final Mounter NOMOUNT = new Mounter() {
		@Override
		public void mount() {
		}

		@Override
		public void unmount() {
		}

		@Override
		public File resolve(ObjectPath path) {
			return null;
		}
	};

	public void mount();

	public void unmount();

	public File resolve(ObjectPath path);

}
