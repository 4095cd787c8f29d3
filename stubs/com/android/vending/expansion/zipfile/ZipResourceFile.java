// Working replacement for the expansion-file archive: the main and patch expansion zips read as
// one, with java.util.zip. Patch entries override main entries of the same path.
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    /** An entry of the archive: a file, or a folder whose path ends in "/". */
    public static class ZipEntryRO {
        /** The entry's path in the archive. */
        public final String mFileName;

        ZipEntryRO(String path) {
            mFileName = path;
        }
    }

    /** The zips, the one whose entries win first. */
    private final List<ZipFile> zips;

    ZipResourceFile(List<ZipFile> zips) {
        this.zips = zips;
    }

    /**
     * The files and sub-folders directly under a folder (given with or without a trailing "/"),
     * sorted by path; the folder itself is not listed.
     */
    public List<ZipEntryRO> getEntriesAt(String folder) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        TreeSet<String> paths = new TreeSet<>();
        for (String name : names()) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                int slash = name.indexOf('/', prefix.length());
                paths.add(slash < 0 ? name : name.substring(0, slash + 1));
            }
        }
        return entries(paths);
    }

    /** The folders that directly hold a folder of the given name, sorted by path. */
    public List<ZipEntryRO> getFoldersHolding(String name) {
        String child = "/" + name + "/";
        TreeSet<String> paths = new TreeSet<>();
        for (String path : names()) {
            for (int at = path.indexOf(child); at >= 0; at = path.indexOf(child, at + 1)) {
                paths.add(path.substring(0, at + 1));
            }
        }
        return entries(paths);
    }

    /** Opens the entry at the given path, taken from the patch when both files hold it. */
    public InputStream getInputStream(String path) throws IOException {
        for (ZipFile zip : zips) {
            ZipEntry entry = zip.getEntry(path);
            if (entry != null && !entry.isDirectory()) {
                return zip.getInputStream(entry);
            }
        }
        // A missing entry throws here, whereas the library's getInputStream returns null; a folder
        // entry counts as missing too.
        throw new FileNotFoundException("no expansion entry " + path);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ZipFile zip : zips) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        }
        return names;
    }

    private static List<ZipEntryRO> entries(TreeSet<String> paths) {
        List<ZipEntryRO> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new ZipEntryRO(path));
        }
        return list;
    }
}
