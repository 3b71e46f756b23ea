/*
 * Builds a multipart/form-data POST body that carries one file part named "file", read from a
 * content Uri or a file path. The constructor fixes the mime type and a boundary taken from the
 * current time in seconds. getBody has buildParts open the file, re-encode images as JPEG when it
 * can, and write the part and the closing delimiter through one of two buildBytesPart variants.
 * Each variant stores the payload size in contentLength, which getContentLength needs, so
 * getContentLength is only complete after getBody has run. A stream opened by openFileIfNeeded
 * stays cached in the file field until buildParts takes it and clears the field.
 */
package com.jalverex.sdk.internal.requests;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexFileUtils;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.image.JalverexImageUtils;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;

public class JalverexMultipartJSONObjectRequest extends JalverexJSONObjectRequest {

    /**
     * JPEG quality, on the 0 to 100 scale of Bitmap.compress, used when an image part is
     * re-encoded.
     */
    private static int compressionQuality = 70;

	private String mime;
	private String boundaryPrefixed;
	private int curTime;
	/**
	 * Payload byte count of the last part written; it stays 0 until getBody runs.
	 */
	private int contentLength = 0;
	/**
	 * Stream cached by openFileIfNeeded; buildParts sets it back to null so each body build opens
	 * the file again.
	 */
	private InputStream file = null;
	private String filename;
	private String filepath;
	private Uri fileUri;

	private static final String PROTOCOL_CHARSET = "utf-8";

	private boolean isFixedStreamingMode;

	public JalverexMultipartJSONObjectRequest(String url, JSONObject params, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String filename, String filepath, Uri fileUri, String mimeType) {
		super(JalverexRequestType.POST, url, jsonRequest, listener, errorListener);

		// Without a Uri, the file path is wrapped as an encoded-path Uri so the same open attempts
		// work for both inputs.
		if (fileUri != null) {
			this.fileUri = fileUri;
		} else {
			this.fileUri = new Uri.Builder().encodedPath(filepath).build();
		}

		this.params = params;
		this.filename = filename;
		this.mime = mimeType;
		if (mime == null) {
			this.mime = "application/octet-stream";
		}
		this.filepath = filepath;

		JalverexLog.VDLog("attach this.mime " + this.mime);
		JalverexLog.VDLog("attach url "+url);
		JalverexLog.VDLog("attach uri "+this.fileUri);

		// The boundary is the epoch time in seconds; for example, curTime 1234 gives the header
		// boundary "1234" and the delimiter "--1234" written in the body.
		curTime = (int) (System.currentTimeMillis() / 1000);
		boundaryPrefixed = BOUNDARY_PREFIX + curTime;
	}

	public String getProtocolCharset() {
		return PROTOCOL_CHARSET;
	}

	/**
	 * Sums the byte sizes of what buildBytesPart and buildParts write, in the same order:
	 * delimiter line, three header lines, blank line, payload, CRLF, then the closing delimiter
	 * plus "--" and CRLF. For boundary 1234 the two delimiter lines add 6+2 and 6+2+2 bytes.
	 */
	public int getContentLength() {
		int size = 0;
		size += getBoundryPrefixed().getBytes().length + CRLF_LENGTH;
		size += HEADER_CONTENT_DISPOSITION_LENGTH + COLON_SPACE_LENGTH + String.format(FORM_DATA + SEMICOLON_SPACE + FILENAME, "file", filename).getBytes().length + CRLF_LENGTH;
		size += HEADER_CONTENT_TYPE_LENGTH + COLON_SPACE_LENGTH + mime.length() + CRLF_LENGTH;
		size += HEADER_CONTENT_TRANSFER_ENCODING_LENGTH + COLON_SPACE_LENGTH + BINARY_LENGTH + CRLF_LENGTH + CRLF_LENGTH;
		size += contentLength;
		size += CRLF_LENGTH;
		size += getBoundryPrefixed().getBytes().length + BOUNDARY_PREFIX_LENGTH + CRLF_LENGTH ;
		return size;
	}

	@Override
	public String getBodyContentType() {
		// Uses the bare time value, because the body writes it after the "--" prefix.
		return String.format(CONTENT_TYPE_MULTIPART, getProtocolCharset(), getBoundry());
	}

	/**
	 * Returns fixed streaming mode
	 */
	public boolean isFixedStreamingMode() {
		return isFixedStreamingMode;
	}

	/**
	 * Sets fixed streaming mode
	 */
	public void setFixedStreamingMode(boolean ifPossible) {
		isFixedStreamingMode = ifPossible;
	}

	public String getBoundryPrefixed() {
		return boundaryPrefixed;
	}

	public int getBoundry() {
		return curTime;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			buildParts(dos);
			JalverexLog.VDLog("attach getBody buildparts done "+contentLength);
			final byte[] multipartBody = bos.toByteArray();
			return(multipartBody);
		} catch (IOException e) {
			e.printStackTrace();
			return super.getBody();
		}
	}

	/**
	 * Tries three ways in turn, each only if the stream is still null, and swallows every
	 * exception, so callers may get null. The first uses the content resolver on the Uri, the
	 * second uses the resolver on a path resolved by JalverexFileUtils, and the third opens a
	 * direct file stream, which is only tried on API 26 and above.
	 */
	private InputStream openFileIfNeeded() {
		if (file == null) {
			try {
				file = Jalverex.getContext().getContentResolver().openInputStream(fileUri);
			} catch (Exception e) {
				// ignore
			}
			if (file == null) {
				try {
					String filePath = JalverexFileUtils.getPath(Jalverex.getContext(), fileUri);
					file = Jalverex.getContext().getContentResolver().openInputStream(Uri.parse(filePath));
				} catch (Exception e) {
					// ignore
				}
			}
			if (file == null) {
				try {
					File fileRef = JalverexFileUtils.getFile(Jalverex.getContext(), fileUri);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						file = Files.newInputStream(fileRef.toPath());
					}
				} catch (Exception e) {
					//ignore
				}
			}
		}
		return file;
	}

	private void buildParts(DataOutputStream dos) throws IOException {
		InputStream is = openFileIfNeeded();
		// Takes ownership of the stream; clearing the cache makes a later openFileIfNeeded call
		// open a new one.
		file = null;
		// With no stream, nothing is written and the body is empty.
		if (is != null) {
			// Image types are decoded and re-encoded as JPEG at compressionQuality, while the
			// Content-Type header still carries the original mime.
			if(mime.startsWith("image")){
				Bitmap bitmap = null;
				// The file path is the preferred decode input; the Uri is used only when no path
				// was given.
				if (filepath != null) {
					bitmap = JalverexImageUtils.decodeImage(is,filepath);
				} else if(fileUri != null) {
					bitmap = JalverexImageUtils.decodeImage(is,fileUri);
				}
				if (bitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, baos);
					// The JPEG bytes are already in baos, so the bitmap's pixel memory can be
					// released here.
					bitmap.recycle();
					buildBytesPart(dos, "file", baos.toByteArray(), filename);
					try {
						baos.reset();
						baos.close();
					} catch (IOException e) {}
				} else {
					// The decoder has read and closed the stream: the file is opened again and sent as it is.
					buildBytesPart(dos, "file", openFileIfNeeded(), filename);
					file = null;
				}
			}else{
				buildBytesPart(dos, "file", is, filename);
			}
			// The closing delimiter, e.g. "--1234--", ends the body after the single part.
			dos.writeBytes(getBoundryPrefixed() + BOUNDARY_PREFIX);
			dos.writeBytes(CRLF);
		}
	}

	public final byte[] CRLF_BYTES = JalverexUtils.getAsciiBytes(CRLF);
	public static final String CRLF = "\r\n";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data; charset=%s; boundary=%s";
	public static final String BINARY = "binary";
	public static final String EIGHT_BIT = "8bit";
	public static final String FORM_DATA = "form-data; name=\"%s\"";
	public static final String BOUNDARY_PREFIX = "--";
	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
	public static final String FILENAME = "filename=\"%s\"";
	public static final String COLON_SPACE = ": ";
	public static final String SEMICOLON_SPACE = "; ";

	/**
	 * Byte lengths of the fixed header pieces, used by getContentLength; all these strings are
	 * ASCII.
	 */
	public static final int CRLF_LENGTH = CRLF.getBytes().length;
	public static final int HEADER_CONTENT_DISPOSITION_LENGTH = HEADER_CONTENT_DISPOSITION.getBytes().length;
	public static final int COLON_SPACE_LENGTH = COLON_SPACE.getBytes().length;
	public static final int HEADER_CONTENT_TYPE_LENGTH = HEADER_CONTENT_TYPE.getBytes().length;
	public static final int HEADER_CONTENT_TRANSFER_ENCODING_LENGTH = HEADER_CONTENT_TRANSFER_ENCODING.getBytes().length;
	public static final int BINARY_LENGTH = BINARY.getBytes().length;
	public static final int BOUNDARY_PREFIX_LENGTH = BOUNDARY_PREFIX.getBytes().length;

	private void buildBytesPart(DataOutputStream dataOutputStream, String key, InputStream is, String filename) throws IOException {
		dataOutputStream.writeBytes(getBoundryPrefixed());
		dataOutputStream.writeBytes(CRLF);
		// With key "file" and filename "a.png" this writes: Content-Disposition: form-data;
		// name="file"; filename="a.png"
		dataOutputStream.writeBytes(String.format(HEADER_CONTENT_DISPOSITION + COLON_SPACE + FORM_DATA + SEMICOLON_SPACE + FILENAME, key, filename));
		dataOutputStream.writeBytes(CRLF);
		dataOutputStream.writeBytes(HEADER_CONTENT_TYPE + COLON_SPACE + mime);
		dataOutputStream.writeBytes(CRLF);
		dataOutputStream.writeBytes(HEADER_CONTENT_TRANSFER_ENCODING + COLON_SPACE + BINARY);
		dataOutputStream.writeBytes(CRLF);
		// The second CRLF makes the blank line that separates the part headers from the payload.
		dataOutputStream.writeBytes(CRLF);
		try {
			// Copies in 4096-byte chunks and counts every byte read, so contentLength ends as the
			// payload size.
			contentLength = 0;
			byte[] tmp = new byte[4096];
			int l;
			while ((l = is.read(tmp)) != -1) {
				JalverexLog.VDLog("attach  reading bytes " +contentLength  );
				dataOutputStream.write(tmp, 0, l);
				contentLength += l;
			}
			dataOutputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			is.close();
		}
		// Ends the payload before the closing delimiter; getContentLength counts this CRLF
		// separately.
		dataOutputStream.writeBytes(CRLF);
	}

	/**
	 * Same layout as the stream variant, but writes an already encoded byte array and sets
	 * contentLength to its length.
	 */
	private void buildBytesPart(DataOutputStream dataOutputStream, String key, byte[] bytes, String filename) throws IOException {

		dataOutputStream.writeBytes(getBoundryPrefixed());
		dataOutputStream.writeBytes(CRLF);
		dataOutputStream.writeBytes(String.format(HEADER_CONTENT_DISPOSITION + COLON_SPACE + FORM_DATA + SEMICOLON_SPACE + FILENAME, key, filename));
		dataOutputStream.writeBytes(CRLF);
		dataOutputStream.writeBytes(HEADER_CONTENT_TYPE + COLON_SPACE + mime);
		dataOutputStream.writeBytes(CRLF);
		dataOutputStream.writeBytes(HEADER_CONTENT_TRANSFER_ENCODING + COLON_SPACE + BINARY);
		dataOutputStream.writeBytes(CRLF);
		dataOutputStream.writeBytes(CRLF);

		dataOutputStream.write(bytes);
		this.contentLength = bytes.length;
		dataOutputStream.writeBytes(CRLF);
	}
}
