/*
 * An empty interface that declares no methods for implementers to provide.
 */
package com.printer.sdk.pdfdocument;

public interface CodecDocument {
}
