package com.torbera.flymethemeeditor;

import com.torbera.SevenZip.SevenZip;

import java.io.File;

class ArchiveHelper {
  public static String archivePassword = "ARCHIVE_PASSWORD_PLACEHOLDER";

  /**
   * Returns the int result of the SevenZip call unchanged. Each call uses a new SevenZip instance.
   */
  static int extract(File archiveFile, File outputDirectory) {
    return (new SevenZip()).compress(archiveFile, outputDirectory);
  }

  static void compress(File directory, File archiveFile) {
    (new SevenZip()).extractPreviewFiles(directory, archiveFile);
  }
}
