package at.faw.alfresco.ezuno.application.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.commons.io.input.CountingInputStream;

public class ProgressInputStream extends CountingInputStream {

	private ProgressMonitor monitor;
	
	/**
	 * Constructs a new CountingInputStream wrapping the supplied input stream.
	 *
	 * @param monitor The monitor to report progress to, may be null
	 * @param inputStream The input stream to wrap
	 */
	public ProgressInputStream(ProgressMonitor monitor, InputStream inputStream) {
		super(inputStream);
		this.monitor = monitor;
	}

	/**
	 * Beware: <code>n</code> may be negative. 
	 * @see org.apache.commons.io.input.ProxyInputStream#beforeRead(int)
	 */
	@Override
	protected void beforeRead(int n) throws IOException {
		// Checked before every read, so a cancelled monitor aborts the read with an
		// InterruptedIOException, which callers see as an IOException.
		if (monitor != null && monitor.isCancelled()) {
			throw new InterruptedIOException("Progress was cancelled");
		}
		super.beforeRead(n);
	}
	
	@Override
	synchronized protected void afterRead(int n) {
		// The count is updated first, so total() receives the running number of bytes read so far,
		// including this read.
		super.afterRead(n);
		if (monitor != null){
		    if (n >= 0) {
		        monitor.next(n);
		    }
		    monitor.total(getByteCount());
		}
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		// complete() is reached only when closing succeeded.
		if (monitor != null) {
			monitor.complete();
		}
	}


}
