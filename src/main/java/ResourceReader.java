import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads named files from the root of the jar.
 */
public final class ResourceReader {

    private ResourceReader() {
    }

    /**
     * The whole file, or null when the jar has no such file or it cannot be read.
     */
    public static byte[] readResource(String name) {
        try {
            // The leading "/" makes the path start at the jar root rather than this class's
            // package.
            InputStream in = ResourceReader.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The length is not known ahead, so the file is copied in 1 KB chunks.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called after a batch of loads: the read buffers are dropped, so the memory goes back before
     * the next step.
     */
    public static void advance() {
        // System.gc is only a request to the VM.
        System.gc();
    }
}
