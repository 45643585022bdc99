/*
 * Builds a gzip-compressed tar archive from directory trees. The constructor opens the file and
 * stacks a buffer, a gzip compressor and a tar writer on it. Each writedir call walks one tree and
 * adds every directory and file under the shared prefix, and close must be called last to finish
 * the archive. Entries from separate trees share that prefix, so equal relative paths produce
 * repeated names.
 */
package gcd.bint.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class Compress {
    private Path prefix;
    private TarArchiveOutputStream output;
    
    public Compress(String out, String prefix) throws IOException {
        OutputStream out_ = new FileOutputStream(out);
        out_ = new BufferedOutputStream(out_);

        // Tar entries go into the gzip stream, which compresses into the buffered file, so closing
        // the tar stream flushes and closes the whole chain.
        out_ = new GzipCompressorOutputStream(out_);
        
        output = new TarArchiveOutputStream(out_);
        this.prefix = Paths.get(prefix);
    }

    public void close() throws IOException {
        output.close();
    }
    
    public void writedir (Path dir) throws IOException {
        Files.walkFileTree (dir, new Bundler(output, dir));
    }

    private class Bundler extends SimpleFileVisitor<Path> {
        private TarArchiveOutputStream out;
        private Path toplevel;

        public Bundler(TarArchiveOutputStream out, Path toplevel) {
            this.out = out;
            this.toplevel = toplevel;
        }

        /**
         * The name is the prefix joined with the path relative to the walked root: with prefix
         * sample and root /x, /x/a/b.txt becomes sample/a/b.txt and /x itself becomes sample.
         */
        private String getEntryName (Path file) {
            return prefix.resolve(toplevel.relativize(file)).toString();
        }

        private InputStream getInputStream (Path file) throws FileNotFoundException {
            InputStream in = new FileInputStream(file.toFile());
            in = new BufferedInputStream(in);
            return in;
        }

        @Override 
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // Because the root resolves to the prefix itself, the check below skips a directory
            // only when the prefix is empty.
            String name = getEntryName(dir);
            if (!name.equals("")) { // TAR ne prenese vrhnjega direktorija.
                TarArchiveEntry entry = new TarArchiveEntry(dir.toFile(), name);
                this.out.putArchiveEntry(entry);
                this.out.closeArchiveEntry();
            }
            return FileVisitResult.CONTINUE;
        }
    
        @Override 
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String name = getEntryName(file);
            // The entry takes its size from the file on disk, and the copied bytes have to match
            // that size for closeArchiveEntry to succeed.
            TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), name);
            this.out.putArchiveEntry(entry);
            try (InputStream in = getInputStream(file)) {
                IOUtils.copy(in, this.out);
            }
            this.out.closeArchiveEntry();
            return FileVisitResult.CONTINUE;
        }

    }

    /**
     * Sample run showing the required order: open, add two trees under the sample prefix, then
     * close.
     */
    public static void main (String args[]) throws IOException {
        Compress c = new Compress("/tmp/archive.tar.gz", "sample");
        c.writedir(Paths.get("/home/example-user/studij/lalg"));
        c.writedir(Paths.get("/home/example-user/docs"));
        c.close();
    }
}
