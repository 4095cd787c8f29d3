/*
 * Static file helpers for the editor: preparing and clearing directories, deleting trees, copying
 * files and expansion-archive entries to disk, saving bitmaps, and decoding archive entries as
 * bitmaps or drawables. Each copy and save path first makes sure the parent directory exists and
 * then writes through writeStreamToFile or a FileOutputStream. The lombok @SneakyThrows methods
 * let IO exceptions escape without a throws clause. The read helpers go the other way, swallowing
 * IOException and returning null.
 */
package com.torbera.flymethemeeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Random;

import lombok.SneakyThrows;

class FileUtils {
    static Random random = new Random();

    /**
     * Turns dir into an existing directory, deleting a plain file in the way first. Creation is
     * skipped for absolute paths of 200 characters or more, which leaves nothing at the path.
     */
    static void ensureDirectory(File dir) {
        if (dir.exists() && !dir.isDirectory()) {
            deleteRecursively(dir);
        }
        if (!dir.exists() && dir.getAbsolutePath().length() < 200) {
            dir.mkdirs();
        }
    }

    /**
     * Empties an existing directory but keeps it, and a file at the path is replaced by an empty
     * directory. A missing path is created under the same 200-character limit as ensureDirectory;
     * null does nothing.
     */
    static void resetDirectory(File dir) {
        if (dir != null) {
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File child : files) {
                        deleteRecursively(child);
                    }
                } else {
                    deleteRecursively(dir);
                    dir.mkdirs();
                }
            } else if (dir.getAbsolutePath().length() < 200) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Returns true when the path did not exist and otherwise the result of deleting the top level;
     * failures among the children are not reported, and any exception yields false.
     */
    static boolean deleteRecursively(File dir) {
        try {
            if (dir.exists()) {
                // Move the file aside under a unique name before deleting it
                File deleting = new File(dir.getAbsolutePath() + System.currentTimeMillis());
                // If the rename fails, the file is deleted where it stands. If it succeeds, e.g.
                // cache becoming cache123456, the original path is free at once while the renamed
                // copy is removed.
                if (dir.renameTo(deleting)) {
                    dir = deleting;
                }
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        for (File child : files) {
                            deleteRecursively(child);
                        }
                    }
                    return dir.delete();
                }
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @SneakyThrows
    static void copyFile(File source, File target) {
        if (!target.getParentFile().exists()) {
            ensureDirectory(target.getParentFile());
        }
        InputStream stream = null;
        try {
            stream = new FileInputStream(source);
            writeStreamToFile(stream, target);
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
    /**
     * Each side is the scaled size truncated to an int and raised to at least 1, since
     * createScaledBitmap rejects non-positive sizes; a 100 x 40 bitmap at scale 0.02 gives 2 x 0
     * and is saved as 2 x 1.
     */
    static void saveScaledBitmap(Bitmap bitmap, File target, float scale, Bitmap.CompressFormat format) {
        int width = (int) (bitmap.getWidth() * scale);
        int height = (int) (bitmap.getHeight() * scale);

        if (width > 0 && height > 0) {
            saveBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), target, format);
        } else {
            if (width <= 0)
                width = 1;
            if (height <= 0)
                height = 1;
            saveBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), target, format);
        }
    }

    @SneakyThrows
    static void saveBitmap(Bitmap bitmap, File target, Bitmap.CompressFormat format) {
        if (!target.getParentFile().exists()) {
            ensureDirectory(target.getParentFile());
        }

        // An existing target is removed first, whether a file or a directory, so the stream writes
        // to a fresh file.
        if (target.exists()){
            deleteRecursively(target);
        }
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(target, false);
            // Quality 100; lossless formats such as PNG ignore the quality value.
            bitmap.compress(format, 100, stream);
        }
        finally {
            if (stream != null)
                stream.close();
        }
    }

    static void copyEntryToFile(ZipResourceFile archive, ZipEntryRO entry, File target) {
        if (!target.getParentFile().exists()) {
            ensureDirectory(target.getParentFile());
        }
        copyNamedEntryToFile(archive, entry.mFileName, target);
    }

    @SneakyThrows
    static void copyNamedEntryToFile(ZipResourceFile archive, String entryName, File target) {
        InputStream stream = null;
        try {
            stream = archive.getInputStream(entryName);
            writeStreamToFile(stream, target);
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    static Bitmap loadEntryBitmap(ZipResourceFile archive, ZipEntryRO entry) {
        return loadBitmap(archive, entry.mFileName);
    }

    /**
     * Returns null when the entry can't be opened or BitmapFactory can't decode it.
     */
    static Bitmap loadBitmap(ZipResourceFile archive, String entryName) {
        Bitmap result = null;
        InputStream entryStream = null;
        try {
            entryStream = archive.getInputStream(entryName);
            result = BitmapFactory.decodeStream(entryStream);
            entryStream.close();
        }
        catch (IOException exception) {
        }
        return result;
    }

    static InputStream openStream(ZipResourceFile archive, String entryName) {
        InputStream resultStream = null;
        try {
            resultStream = archive.getInputStream(entryName);
        }
        catch (IOException exception) {
        }
        return resultStream;
    }

    /** Decodes an entry as a drawable and closes its stream; null when it can't be read. */
    static Drawable loadDrawable(ZipResourceFile archive, String entryName) {
        try (InputStream entryStream = openStream(archive, entryName)) {
            return Drawable.createFromStream(entryStream, null);
        }
        catch (IOException exception) {
            return null;
        }
    }

    @SneakyThrows
    private static void writeStreamToFile(InputStream stream, File target) {
        OutputStream fileStream = null;
        try {
            if (!target.getParentFile().exists()) {
                ensureDirectory(target.getParentFile());
            }
            fileStream = new FileOutputStream(target, false);
            copyStream(stream, fileStream);
        }
        finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }

    @SneakyThrows
    private static void copyStream(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        while (true) {
            int read = from.read(buffer);
            if (read == -1) break;
            to.write(buffer, 0, read);
        }
    }

    /**
     * Cuts at the last dot only: icon.9.png gives icon.9, and a name with no dot is returned
     * unchanged.
     */
    static String stripExtension(String name) {
        int indexOfDot = name.lastIndexOf(".");
        return indexOfDot != -1 ? name.substring(0, indexOfDot) : name;
    }

    /**
     * Captures the trace in memory and decodes it with the platform default charset.
     */
    static String stackTraceToString(Exception exception) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(byteStream);
        exception.printStackTrace(printStream);
        printStream.close();
        return byteStream.toString();
    }
}
