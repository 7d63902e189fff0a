package at.faw.alfresco.ezuno.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * <p>
 * A read-only data source over a given input stream, e.g. for uploading content that is not a
 * file. The stream is handed out as is, so it can be read once.
 * </p>
 */
public class InputStreamDataSource implements DataSource {
	private final InputStream inputStream;
	private final String name;
	private final String contentType;

	public InputStreamDataSource(InputStream inputStream, String name, String contentType) {
		this.inputStream = inputStream;
		this.name = name;
		this.contentType = contentType;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Data source is read-only");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return name;
	}
}
