/*
 * Serves resource lookups from a Hashtable that is either passed in or read from a
 * deflate-compressed Java serialization stream; saveAs writes the table back in that same format,
 * so its output can be read by the stream constructor.
 */
package lt.selmera.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Resource bundle backed by a hashtable that can be read from and saved to
 * a deflate-compressed serialized stream.
 */
public class BinaryResourceBundle
        extends ResourceBundle {
    /**
     * @serial
     */
    protected Hashtable resources;

    public BinaryResourceBundle(Hashtable resources) {
        this.resources = resources;
    }

    public BinaryResourceBundle(InputStream is) throws IOException, ClassNotFoundException {
        try {
            // Inflating before deserializing mirrors saveAs; the caller's stream is closed in the
            // finally block even when reading or the cast fails.
            ObjectInputStream ois = new ObjectInputStream(
                    new InflaterInputStream(is)
            );
            resources = (Hashtable) ois.readObject();
            ois.close();
        } finally {
            is.close();
        }
    }

    public Object handleGetObject(String key) {
        return resources.get(key);
    }

    public Enumeration getKeys() {
        return resources.keys();
    }

    public void saveAs(OutputStream os) throws IOException {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(
                    new DeflaterOutputStream(os)
            );
            oos.writeObject(resources);
            // Closing the object stream also finishes the deflater, so the compressed data is
            // complete before os is closed.
            oos.close();
        } finally {
            os.close();
        }
    }
}
