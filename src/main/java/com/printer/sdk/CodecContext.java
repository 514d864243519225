/*
 * Interface contract: accept a ContentResolver, open a CodecDocument from a path string, and
 * recycle.
 */
package com.printer.sdk;

import android.content.ContentResolver;

import com.printer.sdk.pdfdocument.CodecDocument;

public interface CodecContext {
	public void setContentResolver(ContentResolver resolver);
	public CodecDocument openDocument(String path);
	public void recycle();
}
