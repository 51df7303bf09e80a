package com.dralavo.networklib.http;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class BitmapBody extends AbstractContentBody {
	private final Bitmap bitmap;
    private final String filename;
    

	public BitmapBody(Bitmap bitmap) {
		this(bitmap, null);
	}
	
	public BitmapBody(Bitmap bitmap, String filename) {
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
		
		// getByteCount exists only from API 12, so older versions compute row stride times height,
		// e.g. 400 bytes per row × 300 rows = 120,000.
		int bytes = Build.VERSION.SDK_INT < 12 ? bitmap.getRowBytes() * bitmap.getHeight() : 
			bitmap.getByteCount();
		
		return bytes;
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
		
		// PNG is lossless, so the quality value 100 is ignored. The PNG format matches the default
		// "image/png" type.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

	}

}
