/*
 * Reads and writes the theme's description.xml inside MainActivity.appState.selectedThemeFile.
 * readDescription copies the name, author and note from the info element into
 * MainActivity.description. writeDescription rewrites the whole file from those values and appends
 * an editor signature to the author and note. stripEditorSuffix removes that signature again when
 * the file is read back, so repeated saves do not stack signatures.
 */
package com.torbera.flymethemeeditor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DescriptionXml {

    /**
     * Any parse or I/O failure is printed and swallowed, and MainActivity.description keeps
     * whatever values were set before the failure.
     */
    static void readDescription() {
        File xmlFile = new File(MainActivity.appState.selectedThemeFile, "description.xml");
        try (InputStream inputStream = new FileInputStream(xmlFile)) {

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "utf-8");

            int eventType = parser.getEventType();
            // Only START_TAG events are examined; every other event just advances the parser until
            // END_DOCUMENT.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("info")) {
                            // Attribute names match case-insensitively; if an attribute repeats,
                            // the last one wins because each match calls the setter again.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equalsIgnoreCase("name")) {
                                    String cleanName = parser.getAttributeValue(i);
                                    // Example: "apply me Ocean - 2" becomes "Ocean", taking the
                                    // text from index 9 up to the last " - ".
                                    if (cleanName.startsWith("apply me ")) {
                                        cleanName = cleanName.substring("apply me ".length(), cleanName.lastIndexOf(" - "));
                                    }
                                    MainActivity.description.setThemeName(cleanName);
                                }

                                if (parser.getAttributeName(i).equalsIgnoreCase("author")) {
                                    MainActivity.description.setThemeAuthor(stripEditorSuffix(parser.getAttributeValue(i)));
                                }

                                if (parser.getAttributeName(i).equalsIgnoreCase("description")) {
                                    MainActivity.description.setThemeNote(stripEditorSuffix(parser.getAttributeValue(i)));
                                }
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value with its last editor signature and everything after it removed. The
     * created-by signature is searched first, then the edited-by one. Null, or a value that is
     * only a signature (a match at index 0), becomes a fixed fallback name. Example: "Ann"
     * followed by the edited-by signature matches at index 3 and returns "Ann".
     */
    static String stripEditorSuffix(String value) {
        if (value == null) {
            return "Contoso";
        }

        int index = value.lastIndexOf(" - Created by Flyme Theme Creator");
        if (index < 0) {
            index = value.lastIndexOf(" - Edited by Flyme Theme Editor");
        }

        if (index == 0) {
            return "Contoso";
        }

        return index > 0 ? value.substring(0, index) : value;
    }

    // Escapes text for use inside an XML attribute value
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so that the & of the entities added afterwards is not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void writeDescription() {
        // Formatted as yyyy-MM-dd, using the default locale and time zone.
        CharSequence date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File descriptionFile = new File(MainActivity.appState.selectedThemeFile, "description.xml");
        if (descriptionFile.exists()) {
            FileUtils.deleteRecursively(descriptionFile);
        }

        try {
            FileOutputStream fOut = new FileOutputStream(descriptionFile);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fOut));

            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            writer.newLine();
            writer.write("<MEIZU_THEME package=\"com.meizu.theme.model.default\""
                    + " key=\"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDPl5Nqx+B/U5u69nnFE98b8E+BbCds4WLqVkCydrr9+4GhdWQRpekZqdD72tLyeMrOwK9Miw2xnANwyWSH5lzzmAkX+jSjkDoSjKpJsq2bruYVbHIh+m+fQNP1bL9K13vt6RWdw9FQ7F6COQDfJhydYWvgUfubA+qLpUSBpS1T4QIDAQAB\""
                    + " versionCode=\"1\" versionName=\"1.0.0\" mtpkVersion=\"3\" matchVersion=\"1152_1920_19\""
                    + " mzos=\"" + MainActivity.appState.uiVersion + "\">");
            writer.newLine();
            // The signature appended here is one that stripEditorSuffix strips on read, which
            // keeps the author and note from growing on each save.
            writer.write("    <info locale=\"\" name=\"" + escapeXml(MainActivity.description.getThemeName()) + "\""
                    + " author=\"" + escapeXml(MainActivity.description.getThemeAuthor()) + " - Edited by Flyme Theme Editor\""
                    + " description=\"" + escapeXml(MainActivity.description.getThemeNote()) + " - Edited by Flyme Theme Editor\" date=\"" + date + "\" />");
            writer.newLine();
            writer.write("</MEIZU_THEME>");
            // Closing the writer flushes the buffered text to the file.
            writer.close();
            fOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
