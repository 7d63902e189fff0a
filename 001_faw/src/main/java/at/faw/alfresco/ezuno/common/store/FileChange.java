/*
 * Pairs a store entry with the kind of change found for it; neither field changes after
 * construction, and toString lists both by reflection.
 */
package at.faw.alfresco.ezuno.common.store;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class FileChange {

	private FileEntry entry;
	private FileChangeType type;

	
	public FileChange(FileEntry entry, FileChangeType type) {
		this.entry = entry;
		this.type = type;
	}
	

	public FileEntry getEntry() {
		return entry;
	}
	
	
	public FileChangeType getType() {
		return type;
	}
	
	
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
}
