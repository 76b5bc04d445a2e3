/** Stand-in for the host app's network task library (outside code; see README). */
package com.lantalio.libtask;

/** A file sent as one part of a multipart request; a null content type means octet-stream. */
public class FormPart {
    public final String name;
    public final String path;
    public final String contentType;

    public FormPart(String name, String path, String contentType) {
        this.name = name;
        this.path = path;
        this.contentType = contentType;
    }
}
