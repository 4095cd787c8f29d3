/*
 * Thin wrapper over SevenZip: compress packs a directory into an archive file and returns
 * SevenZip's int result, while extract unpacks the archive's preview files into a directory.
 */
package com.torbera.flymethemeeditor;

import com.torbera.SevenZip.SevenZip;

import java.io.File;

class ArchiveHelper {
  public static String archivePassword = "ARCHIVE_PASSWORD_PLACEHOLDER";

  static int compress(File directory, File archiveFile) {
    return (new SevenZip()).compress(directory, archiveFile);
  }

  static void extract(File archiveFile, File outputDirectory) {
    (new SevenZip()).extractPreviewFiles(archiveFile, outputDirectory);
  }
}
