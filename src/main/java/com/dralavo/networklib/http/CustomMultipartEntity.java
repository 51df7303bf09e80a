/*
 * Reports upload progress for a multipart request by wrapping the stream given to writeTo in a
 * counter that calls the listener after every write. The listener gets the running byte total
 * since that writeTo began, so writing the same entity again restarts the count at zero.
 */
package com.dralavo.networklib.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity {
	
	public interface ProgressListener {
		void transferred(long num);
	}
	
	private final ProgressListener progressListener;

	public CustomMultipartEntity(final ProgressListener progressListener) {
		super();
		this.progressListener = progressListener;
	}

	public CustomMultipartEntity(final HttpMultipartMode mode, 
			final ProgressListener progressListener) {
		super(mode);
		this.progressListener = progressListener;
	}

	public CustomMultipartEntity(final HttpMultipartMode mode, 
			final String boundary, final Charset charset, 
			final ProgressListener progressListener) {
		super(mode, boundary, charset);
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		// Boundaries, part headers and content all pass through the counter, so the total includes
		// the multipart framing as well as the data.
		super.writeTo(new CountingOutputStream(outStream, this.progressListener));
	}
	
	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener progressListener;
		private long bytesWritten;

		public CountingOutputStream(final OutputStream outStream, final ProgressListener pl) {
			super(outStream);
			progressListener = pl;
			bytesWritten = 0;
		}

		public void write(int b) throws IOException {
			out.write(b);
			bytesWritten++;
			progressListener.transferred(bytesWritten);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			bytesWritten += len;
			// Example: writes of 4096 then 1000 bytes report 4096 then 5096. FilterOutputStream
			// routes write(byte[]) to this method once, so no bytes are counted twice.
			progressListener.transferred(bytesWritten);
		}
		
	}

}
