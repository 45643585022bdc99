/*
 * Gzips strings to byte arrays and back, always as UTF-8 text. Both static helpers log failures
 * and return null instead of throwing, and the nested stream subclass exposes the deflate level of
 * an ordinary gzip stream. decompress(compress(s)) gives s back.
 */
package gcd.bint.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Gzip of UTF-8 strings, used to keep large JSON values small in MMKV.
 */
public class GZip {

    /**
     * Returns null if compressing fails.
     */
    public static byte[] compress(String string) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(string.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
        // The array is read only after try-with-resources has closed the gzip stream, which
        // finishes the deflater and writes the gzip trailer; read earlier, the data would be
        // incomplete.
        return bytes.toByteArray();
    }

    /**
     * Returns null for null input (a missing MMKV key) or data that is not gzip.
     */
    public static String decompress(byte[] bytes) {
        if (bytes == null) return null;
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(IOUtils.toByteArray(gzip), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Gzip stream whose deflate level can be chosen, e.g. 9 for the smallest archive.
     */
    public static class OutputStream extends GZIPOutputStream {
        public OutputStream(java.io.OutputStream out) throws IOException {
            super(out);
        }

        public OutputStream setLevel(int level) {
            // def is the Deflater inherited from DeflaterOutputStream, and the new level applies
            // to data deflated after this call, so set it before writing.
            def.setLevel(level);
            return this;
        }
    }
}
