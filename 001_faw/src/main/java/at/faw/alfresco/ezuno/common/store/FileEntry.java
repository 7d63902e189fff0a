/*
 * Holds one store entry's key, file name, title and creation time; the creation time is compared
 * with File.lastModified() to tell the store's own writing of a file from later changes. Equality
 * and hash code use all four fields. compareTo compares fields by reflection, while
 * TITLE_COMPARATOR orders by title, then file name, then creation time.
 */
package at.faw.alfresco.ezuno.common.store;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An entry in the FileStore.
 * Equals and hascode are implemented by the builders. 
 */
public class FileEntry implements Serializable, Comparable<FileEntry> {

	private static final long serialVersionUID = 1L;
	
	private String key;
	private String fileName;
	private String title;
	private long creationTime;
	
	
	public FileEntry(String key, String fileName, String title, long creationTime) {
		this.key = key;
		this.fileName = fileName;
		this.title = title;
		this.creationTime = creationTime;
	}
	
	
	public String getKey() {
		return key;
	}
	

	public long getCreationTime() {
		return creationTime;
	}

	
	public String getFileName() {
		return fileName;
	}
	

	public String getTitle() {
		return title;
	}
	

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) { 
			return false;
		}
		
		if (obj == this) { 
			return true;
		}
		
		// Requires the exact same class rather than instanceof, so a subclass instance never
		// equals a FileEntry and equals stays symmetric.
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		FileEntry rhs = (FileEntry) obj;

		return new EqualsBuilder()
			.append(getKey(), rhs.getKey())
			.append(getFileName(), rhs.getFileName())
			.append(getTitle(), rhs.getTitle())
			.append(getCreationTime(), rhs.getCreationTime())
			.isEquals();
	}

	
	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal entries get equal hash codes;
		// the builder requires both seed numbers to be odd.
		return new HashCodeBuilder(17, 37)
			.append(getKey()).append(getFileName())
			.append(getTitle()).append(getCreationTime())
			.toHashCode();
	}

	
	@Override
	public int compareTo(FileEntry o) {
		return CompareToBuilder.reflectionCompare(this, o);
	}
	
	
	public static final Comparator<FileEntry> TITLE_COMPARATOR = new Comparator<FileEntry>() {

		@Override
		public int compare(FileEntry o1, FileEntry o2) {
			// Later fields only decide ties: two entries titled "Report" are ordered by file name,
			// so "a.doc" comes before "b.doc"; CompareToBuilder puts a null value before a
			// non-null one.
			return new CompareToBuilder().append(o1.getTitle(), o2.getTitle())
					.append(o1.getFileName(), o2.getFileName())
					.append(o1.getCreationTime(), o2.getCreationTime())
					.toComparison();
		}
		
	};

	
}
