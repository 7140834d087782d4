/*
 * Stand-in for lt.resource.GRAS, the maker's resource-reading helper (not served by any registry).
 * It reads the bytes plainly into the array: as many as the stream holds, up to the array's length.
 * It decodes nothing.
 */
package lt.resource;

import java.io.DataInputStream;
import java.io.IOException;

public class GRAS {
    /** Fills buf from in; returns the count read, or -1 when the stream is already at its end. */
    public static int read(DataInputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                return total == 0 && buf.length > 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }
}
