/*
 * Checks the outside code the app runs on with plain JDK files: a SevenZip round trip of a theme
 * folder, expansion zips read through ZipResourceFile with the patch layered over the main file,
 * and billing that reports no purchase. Helpers build test zips, flatten folders into
 * path-to-content maps and read entries as UTF-8.
 */
package com.torbera.flymethemeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.torbera.SevenZip.SevenZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The outside code the app runs on: 7za through JNI, the expansion zips, billing. */
@RunWith(RobolectricTestRunner.class)
public class StubsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void themeFolderPackedBySevenZipUnpacksEqual() throws Exception {
        File theme = tmp.newFolder("theme");
        write(new File(theme, "description.xml"), "<MEIZU_THEME/>".getBytes(StandardCharsets.UTF_8));
        write(new File(theme, "preview/preview lockscreen 0.jpg"), AppHarness.png());
        // 70,000 bytes of i*31 mod 256: since 31 is odd, every byte value from 0 to 255 appears,
        // so the archive must carry non-text data unchanged.
        byte[] binary = new byte[70_000];
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 31);
        write(new File(theme, "icons/res/drawable-xxhdpi/mask.bin"), binary);
        File archive = new File(tmp.getRoot(), "out.mtpk");
        File unpacked = tmp.newFolder("unpacked");

        // Both calls return 0 on success; the unpacked folder must then hold the same relative
        // paths with the same bytes.
        assertEquals(0, new SevenZip().compress(theme, archive));
        assertEquals(0, new SevenZip().extract(archive, unpacked));
        assertEquals(tree(theme), tree(unpacked));
    }

    @Test
    public void expansionEntriesAreListedAndReadWithPatchOverMain() throws Exception {
        AppHarness.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        File obb = context.getObbDir();
        // The main file is version 3 and the patch version 2, matching the two numbers passed to
        // getAPKExpansionZipFile.
        zip(new File(obb, "main.3." + context.getPackageName() + ".obb"),
                "icons_masks/a.png", "main a", "icons_masks/set/b.png", "main b", "shared.txt", "main",
                "sysbar/one/back/x.png", "x", "sysbar/two/home/y.png", "y");
        zip(new File(obb, "patch.2." + context.getPackageName() + ".obb"),
                "icons_masks/c.png", "patch c", "shared.txt", "patch", "sysbar/three/back/z.png", "z");

        ZipResourceFile archive = APKExpansionSupport.getAPKExpansionZipFile(context, 3, 2);
        // Listing a folder gives its direct files from both zips and a subfolder as one entry with
        // a trailing slash, not the file inside it.
        assertEquals(List.of("icons_masks/a.png", "icons_masks/c.png", "icons_masks/set/"), paths(archive.getEntriesAt("icons_masks")));
        // getFoldersHolding gives folders with a child folder named back; sysbar/two holds only
        // home and is left out.
        assertEquals(List.of("sysbar/one/", "sysbar/three/"), paths(archive.getFoldersHolding("back")));
        assertEquals("main b", read(archive, archive.getEntriesAt("icons_masks/set").get(0).mFileName));
        // Both zips hold shared.txt, and the patch's content wins.
        assertEquals("patch", read(archive, "shared.txt"));
        try {
            archive.getInputStream("icons_masks/none.png");
            fail("a missing entry must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void billingAnswersUnpaid() throws Exception {
        AppHarness.prepareDevice();
        MainActivity activity = AppHarness.launchToThemeList(0);
        // Billing answers with no purchases: the list exists but is empty and the pro check stays
        // unset.
        assertNotNull(activity.purchasedProducts);
        assertTrue(activity.purchasedProducts.isEmpty());
        assertFalse(ThemeEditorPaths.checked);

        AppHarness.click(activity.getWindow().getDecorView(), R.id.btn_get_pro);
        ((AlertDialog) AppHarness.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("onBillingError: "));
        assertTrue(activity.billingProcessor.e().isEmpty());
        assertFalse(ThemeEditorPaths.checked);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Parent folders are made first so nested paths can be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Relative path -> content of every file under the folder. */
    private static TreeMap<String, String> tree(File root) throws IOException {
        TreeMap<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            // Only regular files count, so empty folders are not compared; ISO-8859-1 maps each
            // byte to one char, keeping binary content exact.
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(root.toPath().relativize(p).toString(), new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    private static void zip(File file, String... pathsAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in pairs, an entry path then its text written as UTF-8; an odd count
            // throws on the last path.
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                out.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static List<String> paths(List<ZipEntryRO> entries) {
        List<String> paths = new ArrayList<>();
        for (ZipEntryRO entry : entries) paths.add(entry.mFileName);
        return paths;
    }

    private static String read(ZipResourceFile archive, String path) throws IOException {
        // Throws IOException when the path is in neither zip, as the expansion case expects.
        return new String(archive.getInputStream(path).readAllBytes(), StandardCharsets.UTF_8);
    }
}
