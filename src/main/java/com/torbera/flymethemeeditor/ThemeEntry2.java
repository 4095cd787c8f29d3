/*
 * Pairs a theme name with its preview file and archive file; the constructor sets all three fields
 * once, and the class exposes only getters.
 */
package com.torbera.flymethemeeditor;

import java.io.File;

public class ThemeEntry2 {
	private String name;
	private File previewFile;
	private File archiveFile;
	
	public ThemeEntry2(String  name, File previewFile, File archiveFile)
	{
		this.name = name;
		this.previewFile = previewFile;
		this.archiveFile = archiveFile;
	}
	
	public File getPreviewFile() {
		return previewFile;
	}
	
	public String getName() {
		return this.name;
	}

	public File getArchiveFile() {
		return archiveFile;
	}
}
