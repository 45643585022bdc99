/*
 * Checks on its own thread, started by the constructor, whether the files listed in the packs
 * directory's cache file are present. run reads the cache as three-line entries (path, length,
 * crc32) into Model objects. It then counts the entries where neither the file nor a copy with
 * ".original" appended exists. That count goes to Listener.result, or Listener.fileNotExists is
 * called if the cache file is absent. Both callbacks run on this worker thread, not on the
 * caller's thread.
 */
package gcd.bint.util;

import gcd.bint.StaticVars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CheckWoTBFiles extends Thread {

    /**
     * Gets exactly one callback per run: fileNotExists or result. Neither is called when reading
     * fails with an IOException.
     */
    private final Listener listener;
    /**
     * Starts at zero and is only incremented, so the value passed to result covers the single run
     * started by the constructor.
     */
    private int number_of_nonexistent_files;

    public CheckWoTBFiles(Listener listener) {
        this.listener = listener;

        // The thread starts as soon as it is constructed, so listener must be ready before the
        // constructor is called.
        start();
    }

    @Override
    public void run() {
        File dvpl_file_info_cache = new File(StaticVars.PATH_TO_WOTB_FILES_PACKS + "/dvpl_file_info_cache.txt");

        if (!dvpl_file_info_cache.exists()) {
            listener.fileNotExists();
        } else {
            try (BufferedReader br = new BufferedReader(new FileReader(dvpl_file_info_cache))) {
                String path = null;
                int length = 0;
                String crc32 = null;
                // Position within the current three-line entry: 0 is the path, 1 the length, 2 the
                // crc32.
                int next_line = 0;
                String line;

                List<Model> list = new ArrayList<>();

                // each entry spans three lines: path, length, crc32
                while ((line = br.readLine()) != null) {
                    if (next_line == 0)
                        path = line;
                    if (next_line == 1)
                        length = Integer.valueOf(line);
                    if (next_line == 2)
                        crc32 = line;

                    next_line++;

                    // An entry is added only once all three lines have been read, so one or two
                    // trailing lines at the end of the file are dropped.
                    if (next_line == 3) {
                        list.add(new Model(path, length, crc32));
                        next_line = 0;
                    }
                }

                for (Model model : list) {
                    File f = new File(StaticVars.PATH_TO_WOTB_FILES_PACKS + "/" + model.path);
                    File fa = new File(StaticVars.PATH_TO_WOTB_FILES_PACKS + "/" + model.path + ".original");
                    // A file counts as present if either the file itself or its ".original" copy
                    // exists.
                    if (!f.exists() && !fa.exists()) {
                        number_of_nonexistent_files++;
                    }
                }

                listener.result(number_of_nonexistent_files);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    public interface Listener {
        void fileNotExists();

        void result(int number_of_nonexistent_files);
    }

    public final class Model {
        private String path;
        private int length;
        private String crc32;

        private Model(String path, int length, String crc32) {
            this.path = path;
            this.length = length;
            this.crc32 = crc32;
        }
    }

}
