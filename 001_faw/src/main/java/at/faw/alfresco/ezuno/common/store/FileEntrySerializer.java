/*
 * Writes a FileEntry for MapDB as key, file name, creation time and title, and reads them back in
 * that order. The title is last so records stored without it still read: deserialize reads a title
 * only while bytes remain inside this record, otherwise using the file name.
 */
package at.faw.alfresco.ezuno.common.store;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.mapdb.DataInput2;
import org.mapdb.Serializer;

public class FileEntrySerializer implements Serializer<FileEntry>, Serializable {

	private static final long serialVersionUID = 1L;

	
	@Override
	public void serialize(DataOutput out, FileEntry value) throws IOException {
		out.writeUTF(value.getKey());
		out.writeUTF(value.getFileName());
		out.writeLong(value.getCreationTime());
		out.writeUTF(value.getTitle());
	}
	

	@Override
	public FileEntry deserialize(DataInput in, int available) throws IOException {
		// end is the buffer position just past this record when MapDB supplies its size, e.g. pos
		// 40 with available 30 gives 70; otherwise there is no limit.
		int end = available >= 0 && in instanceof DataInput2 ? ((DataInput2) in).pos + available : Integer.MAX_VALUE;
		String key = in.readUTF();
		String fileName = in.readUTF();
		long creationTime = in.readLong();
		// older entries may have been stored without a title
		String title = hasNext(in) && ((DataInput2) in).pos < end ? in.readUTF() : fileName;
		
		return new FileEntry(key, fileName, title, creationTime);
	}
	
	
	protected boolean hasNext(DataInput in) {
		if (in instanceof DataInput2) {
			DataInput2 in2 = (DataInput2) in;
			if (in2.pos < in2.buf.capacity()) {
				return true;
			}
		}
		
		return false;
	}
	
	
	@Override
	public int fixedSize() {
		// -1 marks records of variable size, as the strings differ in length.
		return -1;		
	}


}
