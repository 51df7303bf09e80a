/*
 * Sends an Android Bitmap as a multipart body part by encoding it as PNG on demand. Both
 * getContentLength and writeTo run the encoder, so asking for the length costs a full encode held
 * in memory.
 */
package com.dralavo.networklib.http;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class BitmapBody extends AbstractContentBody {
	private final Bitmap bitmap;
    private final String filename;
    

	public BitmapBody(Bitmap bitmap) {
		this(bitmap, null);
	}
	
	public BitmapBody(Bitmap bitmap, String filename) {
		// Defaults the declared type to PNG to match the bytes writeTo produces; a mimeType passed
		// to the three-argument constructor changes only the declared type, never the encoding.
		this(bitmap, filename, "image/png");
	}

	public BitmapBody(Bitmap bitmap, String filename, String mimeType) {
		super(mimeType);
		this.bitmap = bitmap;
		this.filename = filename;
	}

	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public long getContentLength() {
		
		// The length of the PNG bytes that writeTo writes, so that the multipart Content-Length
		// matches the body.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The quality argument has no effect on PNG output, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		
		return bytes.size();
	}

	public String getFilename() {
		return filename;
	}

	public String getTransferEncoding() {
		return "binary";
	}

	public void writeTo(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

	}

}
