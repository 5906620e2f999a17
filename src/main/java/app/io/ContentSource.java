/*
 * Declares a named source with a path, whose content is read through a stream and released by
 * close.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface ContentSource extends Closeable {

    String getName();

    String getPath();

    boolean isValid();
    
    InputStream openStream() throws IOException;
}
