/*
 * Reads and writes tar archives, mostly gzip-compressed. The unpack path streams a .tar.gz entry
 * by entry to a Listener, optionally after a counting pass. The two instance pack methods write a
 * directory tree into a gzip tar and report each entry to a listener. The static compress and
 * decompress work on plain tar files without gzip. The instance methods share the isRunning flag,
 * which cancel or setRunning(false) clears so that a loop or recursion stops at its next check,
 * and they share the counters read through the getters.
 */
package gcd.bint.util.io;

import android.content.Context;
import android.net.Uri;

import gcd.bint.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import timber.log.Timber;

public class TarGz {
	private File archive;
	private Listener listener;
	
	/**
	 * Set true at the start of every unpack and pack and false when they end or fail; the loops
	 * and the recursive pack check it before each entry, so clearing it from a listener callback
	 * ends the run early.
	 */
	private boolean isRunning;
	
	private int totalCount, dirsCount, filesCount;
	
	/**
	 * Incremented once per entry during the unpacking pass only, just before the listener sees
	 * that entry.
	 */
	private int currentEntryNumber;
	
	public TarGz() {
		
	}
	
	/**
	 * unpack and count read both fields, and only this constructor sets them.
	 */
	public TarGz(File archive, AbstractListener listener) {
		this.archive = archive;
		this.listener = listener;
	}
	
	/**
	 * Runs a counting pass only: listener.count gets the running totals after each entry, and
	 * finish is never called.
	 */
	public void count()
	{
		unpack(true, false);
	}
	
	/**
	 * With count true, the archive is read twice, first to fill the totals and then to hand each
	 * entry to the listener.
	 */
	public void unpack(boolean count)
	{
		unpack(count, true);
	}
	
	// When both flags are set, a counting pass runs first and is followed by an unpacking pass.
	private void unpack(boolean count, boolean unpack)
	{
		isRunning = true;
		
		if(count)
		{
			// Totals are cleared only for a counting pass, so the unpacking pass that follows
			// still holds the totals it produced.
			totalCount = dirsCount = filesCount = 0;
		}
		
		try (FileInputStream s = new FileInputStream(archive))
		{
			try(BufferedInputStream b = new BufferedInputStream(s))
			{
				try(GzipCompressorInputStream g = new GzipCompressorInputStream(b))
				{
					try(TarArchiveInputStream t = new TarArchiveInputStream(g))
					{
						ArchiveEntry entry = null;
						
						while(isRunning && (entry = t.getNextTarEntry()) != null)
						{
							if(count)
							{
								totalCount++;
								
								if(entry.isDirectory())
								{
									dirsCount++;
								}
								else
								{
									filesCount++;
								}
							}
							
							if(count)
							{
								// Called on every entry with the totals so far; for example, after
								// one directory and two files it gets (3, 1, 2).
								listener.count(totalCount, dirsCount, filesCount);
							}
							else if(unpack)
							{
								currentEntryNumber++;
								// The tar stream sits at this entry's data, so the listener must
								// read it here, because the next getNextTarEntry skips whatever is
								// left.
								listener.next(t, entry);
								listener.next(entry.getName());
							}
						}
						
						// A counting pass that reaches the end reports nothing more, and a stopped
						// pass of either kind reports cancel.
						if(isRunning)
						{
							if(!count)
								listener.finish();
						}
						else
						{
							listener.cancel();
						}
						
						// The unpacking pass reads the archive again from the start through a new
						// stream, since the counting pass has used up this one.
						if(isRunning && count && unpack)
							unpack(false, true);
						else
							isRunning = false;
					}
				}
			}
		}
		catch(IOException e)
		{
			isRunning = false;
			// A failure in the counting pass also means the unpacking pass never runs.
			listener.error(e);
		}
	}
	
	/**
	 * Writes an uncompressed tar at the path name; directories get no entry of their own, only the
	 * files under them.
	 */
	public static void compress(String name, File[] files) throws IOException {
		try(TarArchiveOutputStream out = getTarArchiveOutputStream(name)) {
			for (File file : files){
				addToArchiveCompression(out, file, ".");
			}
		}
	}

	/**
	 * Reads an uncompressed tar, not gzip; directory entries are skipped because the parent
	 * directories are created for each file.
	 */
	public static void decompress(String in, File out) throws IOException {
		try(TarArchiveInputStream fin = new TarArchiveInputStream(new FileInputStream(in))){
			String basePath = out.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			TarArchiveEntry entry;
			while ((entry = fin.getNextTarEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				File curfile = new File(out, entry.getName());
				// An entry name such as ../x resolves outside out, so extraction stops with an
				// IOException instead of writing there; the trailing separator in basePrefix keeps
				// a sibling such as out2 from matching.
				if (!curfile.getCanonicalPath().startsWith(basePrefix)) {
					throw new IOException("Entry is outside of the target directory: " + entry.getName());
				}
				File parent = curfile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				try (FileOutputStream fos = new FileOutputStream(curfile)) {
					// Copies only the current entry's bytes, since the tar stream ends each entry
					// at its size.
					IOUtils.copy(fin, fos);
				}
			}
		}
	}
	
	private static TarArchiveOutputStream getTarArchiveOutputStream(String name) throws IOException {
		TarArchiveOutputStream taos = new TarArchiveOutputStream(new FileOutputStream(name));
		// STAR mode stores numbers too big for the octal header fields, GNU mode handles names
		// over 100 characters, and non-ASCII names get PAX headers.
		taos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
		taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		taos.setAddPaxHeadersForNonAsciiNames(true);
		return taos;
	}

	private static void addToArchiveCompression(TarArchiveOutputStream out, File file, String dir) throws IOException {
		// A top-level file a.txt becomes ./a.txt, and a file x.txt inside directory d becomes
		// ./d/x.txt.
		String entry = dir + File.separator + file.getName();
		if (file.isFile()){
			out.putArchiveEntry(new TarArchiveEntry(file, entry));
			try(FileInputStream in = new FileInputStream(file)){
				IOUtils.copy(in, out);
			}
			out.closeArchiveEntry();
		} else if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null){
				for (File child : children){
					addToArchiveCompression(out, child, entry);
				}
			}
		} else {
			// Anything that is neither a file nor a directory is only logged to standard output
			// and left out.
			System.out.println(file.getName() + " is not supported");
		}
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	public int getDirsCount() {
		return dirsCount;
	}
	
	public int getFilesCount() {
		return filesCount;
	}
	
	public int getCurrentEntryNumber() {
		return currentEntryNumber;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public void setRunning(boolean running) {
		isRunning = running;
	}
	
	public void cancel()
	{
		isRunning = false;
	}
	
	public static interface Listener {
		void count(int totalCount, int dirsCount, int filesCount);
		/**
		 * is is the tar stream positioned at this entry's data, and it is valid only during the
		 * call.
		 */
		void next(InputStream is, ArchiveEntry entry);
		void next(String entry);
		void error(Throwable e);
		void finish();
		void cancel();
	}
	
	/**
	 * Gives no-op bodies for all six callbacks, so a subclass overrides only the ones it needs.
	 */
	public static abstract class AbstractListener implements Listener {

		@Override
		public void next(InputStream is, ArchiveEntry entry) {}

		@Override
		public void error(Throwable e) {}

		@Override
		public void finish() {}

		@Override
		public void count(int totalCount, int dirsCount, int filesCount) {}

		@Override
		public void cancel() {}

		@Override
		public void next(String entry) {}
	}
	
	/**
	 * Writes srcDir as a gzip tar at level 9, with entry names relative to srcDir and progress
	 * after each entry; a cancel stops the loop but still closes the archive.
	 */
	public void pack(File srcDir, File out, PackListener listener) {
		isRunning = true;
		
		try (FileOutputStream s = new FileOutputStream(out))
		{
			try(BufferedOutputStream b = new BufferedOutputStream(s))
			{
				OutputStream g = null;
				try(TarArchiveOutputStream t = new TarArchiveOutputStream((g = new GZip.OutputStream(b).setLevel(9))))
				{
					t.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
					t.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
					t.setAddPaxHeadersForNonAsciiNames(true);
					
					// The list holds srcDir itself plus every file and directory below it, so size
					// counts the root too.
					List<File> files = new ArrayList<>(FileUtils.listFilesAndDirs(srcDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE));
					
					int size = files.size();
					
					for (int i = 0; i < files.size() && isRunning; i++)
					{
						final File file = files.get(i);
						
						// Directory URIs end with a slash, so a subdirectory sub gives sub/ and a
						// file in it gives sub/a.txt, while srcDir itself relativizes to an empty
						// name.
						final String name = srcDir.toURI().relativize(file.toURI()).getPath();
						
						TarArchiveEntry e = new TarArchiveEntry(file, name);
						e.setSize(file.length());
						
						t.putArchiveEntry(e);
						
						if (file.isFile()) {
							try (FileInputStream fis = new FileInputStream(file)) {
								IO.copy(fis, t);
							}
						}

						t.closeArchiveEntry();
						
						// i is zero-based, so the last entry reports size - 1.
						listener.progress(size, i, e);
					}
				}
				finally
				{
					if(g != null)
						g.close();
				}
			}
		}
		catch(IOException e)
		{
			Timber.e(e);
			listener.error(e);
		}
		
		
		isRunning = false;
	}
	
	public void pack(Context context, Uri treeUri, File srcDir, File out, PackingListener listener) {
		isRunning = true;
		
		try(TarArchiveOutputStream tarOut = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(out)))))
        {
			tarOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			// Long names are written as PAX headers here, unlike the GNU mode of the other pack.
			tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tarOut.setAddPaxHeadersForNonAsciiNames(true);
			
			pack(context, treeUri, tarOut, srcDir.getName(), "", srcDir, listener);
			
			// Skipped after a cancel, and when an IOException is thrown.
			if (isRunning)
				listener.finish();
		}
		catch(IOException e)
		{
			Timber.e(e);
			listener.error(e);
		}
		finally
		{
			// The counter is reset after every pack, so the next pack starts numbering at 1.
			packFileNumber = 0;
			isRunning = false;
		}
	}
	
	/**
	 * Recurses depth first; prefix is the parent's path inside the archive plus a slash.
	 */
	private void pack(Context context, Uri treeUri, TarArchiveOutputStream tarOut, String rootPath, String prefix, File child, PackingListener listener) throws IOException {
		if(!isRunning)
			return;

		String path = prefix + child.getName();
		// Only the top call has an empty prefix, so only srcDir matches rootPath and gets no
		// entry. Its children get the prefix / and, with the slash stripped, data/a.txt becomes
		// a.txt and data/sub/b.txt becomes sub/b.txt.
		if (path.equals(rootPath))
			path = "";
		final String pathInZip = path.startsWith("/") ? path.substring(1) : path;
		
		if (child.isDirectory()) {
			if (!pathInZip.equals("")) {
				final TarArchiveEntry e = new TarArchiveEntry(child, pathInZip);
				
				tarOut.putArchiveEntry(e);
				tarOut.closeArchiveEntry();
				
				// Directories and files share one counter, pre-incremented so the first entry is
				// number 1.
				listener.progress(++packFileNumber, e);
			}

			File[] files = child.listFiles();
			
			if (files != null) {
				for (File f : files) {
					pack(context, treeUri, tarOut, rootPath, pathInZip + "/", f, listener);
				}
			}
		} else if (child.isFile()) {

            try(final InputStream is = IO.openInputStream(context, treeUri, child))
            {
            	// A file whose stream cannot be opened is left out without a progress call.
            	if(is == null)
            		return;
            	
                // Files converted to DVPL get the ".dvpl" extension unless they already have it
                final TarArchiveEntry tarEntry = new TarArchiveEntry(child, pathInZip + (listener.toDvpl() && !IO.getFileExtension(child).equals("dvpl") ? ".dvpl" : ""));

                if (listener.toDvpl())
                {
                	// The whole file is read into memory and converted before writing, because a
                	// tar header must carry the entry size ahead of its data.
                	byte[] bytes = App.getInstance().toDVPL(IOUtils.toByteArray(is), 2);
                    tarEntry.setSize(bytes.length);
                    
                    tarOut.putArchiveEntry(tarEntry);
                    
                    try(ByteArrayInputStream bais = new ByteArrayInputStream(bytes))
                    {
                    	IOUtils.copy(bais, tarOut);
                    }
                }
                else
                {
                	// The size here is the file length taken by the TarArchiveEntry(File, String)
                	// constructor.
                	tarOut.putArchiveEntry(tarEntry);
                	IOUtils.copy(is, tarOut);
                }

                tarOut.closeArchiveEntry();
				
				listener.progress(++packFileNumber, tarEntry);
            }
		}
	}

	private int packFileNumber;
	
	public static interface PackListener {
		/**
		 * size counts every listed path including the root, and num is the zero-based index of the
		 * entry just written.
		 */
		void progress(int size, int num, TarArchiveEntry e);
		/** The archive left behind is incomplete. */
		default void error(Throwable e) {}
	}
	
	public static interface PackingListener {
		/**
		 * num starts at 1 and counts both directory and file entries; toDvpl is asked twice for
		 * each file, once for the name and once for the content.
		 */
		void progress(int num, TarArchiveEntry e);
		boolean toDvpl();
		void finish();
		/** Called instead of finish when writing fails; the archive left behind is incomplete. */
		default void error(Throwable e) {}
	}
}
