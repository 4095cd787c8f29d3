/*
 * Rebuilds an edited theme package from the working copy of a theme. applyTheme decrypts and
 * extracts only the parts the edit needs (icons, system UI, notification bar) into the data
 * folder, redraws their images from a resource archive according to MainActivity.themeData, then
 * compresses and encrypts them back before packing the whole theme folder into an .mtpk file.
 * State is shared through static fields of MainActivity (themeData, appState, description) and
 * this class's previewList and hasSystemChanges. Progress goes to the caller's Handler.
 * resetAppData and exportDefaultTheme clear working state, and ResourceDirs holds shared lists of
 * resource folder names that the build copies and extends.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.torbera.SevenZip.SevenZip;
import com.torbera.flymethemeeditor.IconPackLoader.ComponentIconEntry;
import com.torbera.flymethemeeditor.IconPackLoader.FileIconEntry;
import com.torbera.flymethemeeditor.IconPackLoader.IconEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Holds no instance state: applyTheme is its only instance method, and everything it reads or
 * writes lives in static fields here and in MainActivity, so two builds running at once would
 * share and overwrite the same folders and fields.
 */
public class ThemeBuilder {

    /**
     * Preview entries that survive resetAppData. The list is loaded from the
     * General.themesPreviewList preference before preferences are cleared and then written back.
     * If loading throws, the value already held here is written back instead.
     */
    static List<ThemeEntry2> previewList;

    /**
     * Recomputed at the start of each applyTheme run, before any file is touched. It is true when
     * themeData has customized set, a font file, or a positive textSize, shadowSize or elevation.
     * Nothing in this class reads it back.
     */
    static boolean hasSystemChanges;

    /**
     * Appends resDir unless the list already holds an equal string (contains uses case-sensitive
     * equals) or resDir is exactly "drawable" in any case. With the list [res/drawable-hdpi],
     * adding res/drawable-hdpi changes nothing while res/drawable-ldpi is appended. Within
     * applyTheme this keeps a folder found by scanning the unpacked part from being queued twice,
     * so its images are not redrawn twice.
     */
    public static void addResFolder(List<String> list, String resDir) {
        if(list.contains(resDir) || resDir.equalsIgnoreCase("drawable")) {
            return;
        }
        list.add(resDir);
    }
    /**
     * Clears all preferences except the preview list, the initialized flag and the UI version,
     * empties the working folders, and replaces the theme data and paths with fresh objects; the
     * new paths keep the UI version, which is asked only at launch.
     */
    static void resetAppData(){
        // Read before anything is cleared, because appState is replaced by a new ThemeEditorPaths
        // object at the end and the value would otherwise be lost. It is also written to
        // preferences below.
        int uiVersion=MainActivity.appState.uiVersion;
        try {
            // Both reads happen before clearPreferences. The catch means a failing read leaves
            // previewList and busy holding whatever they held before, and those values are still
            // written back after the clear.
            previewList=Prefs.getList("General.themesPreviewList","");;
            // The busy field of the old appState object only carries the initialized flag across
            // the clear; that object is dropped a few lines later, so the flag does not stay in
            // busy.
            MainActivity.appState.busy=Prefs.getBoolean("AppData.initilized",false);
        }catch (Exception ignore){}
        // Removes every stored preference, so any value to keep must have been read above this
        // line.
        Prefs.clearPreferences();
        // The three kept values are written back under their own keys; uiVersion goes under
        // appData.uiVersion.
        Prefs.putBoolean("AppData.initilized",MainActivity.appState.busy);
        Prefs.putGson("General.themesPreviewList",previewList);
        Prefs.putGson("appData.uiVersion",uiVersion);
        // The folders are reset through the old appState, before it is replaced, so the paths used
        // are the ones the app has been working in.
        FileUtils.resetDirectory(new File(MainActivity.appState.appDir, "packed theme"));
        FileUtils.resetDirectory(MainActivity.appState.dataDir);
        FileUtils.resetDirectory(MainActivity.appState.selectedThemeFile);
        FileUtils.resetDirectory(MainActivity.appState.tempDir);
        // Fresh, empty theme data and paths; any code still holding the old objects keeps their
        // stale values.
        MainActivity.themeData=new ThemeConfig2();
        MainActivity.appState=new ThemeEditorPaths();
        // Copied onto the new paths object because the UI version is asked only at launch.
        MainActivity.appState.uiVersion=uiVersion;
    }

    /**
     * Rebuilds the selected theme folder from themeData and the resource archive, then packs it to
     * outputDirectory/themeName.mtpk. Stages run in a fixed order: decide which parts are needed,
     * unpack those parts into dataDir, write the description, redraw icons, status bar, shortcut
     * and navigation bar images, copy wallpapers and previews, repack the parts, and finally pack
     * the theme. All of it is blocking file and bitmap work, and each stage is reported through
     * handler.
     */
    void applyTheme(Context context, ZipResourceFile archive, Handler handler) {
        // Each stage posts a message with what = 2 and a localized status text as obj; how it is
        // shown is up to the receiving handler.
        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.preparing_theme)));
        File file;
        // Icons are rebuilt when a mask layout is chosen (layoutMode above 0) or per-app icons are
        // listed. Later, layoutMode n of 2 or more selects mask folder n - 2.
        boolean desiredIconPack = (MainActivity.themeData.layoutMode > 0 || !MainActivity.themeData.icons.isEmpty());
        // Index 0 for battery, signal and wifi means untouched; any of them above 0 brings in the
        // status bar stage.
        boolean customStatusBar = (MainActivity.themeData.batteryIndex > 0 || MainActivity.themeData.signalIndex > 0 || MainActivity.themeData.wifiIndex > 0);
        // Which fields count depends on showStatusBar. When true, only paddingLeft matters, since
        // it picks one combined nav bar set. When false, any of the six per-button fields above 0
        // does. E.g. showStatusBar false with marginTop 2 gives true; showStatusBar true with
        // marginTop 2 and paddingLeft 0 gives false. These padding and margin fields act as button
        // image indices in the nav bar stage.
        boolean customNavBar = ((MainActivity.themeData.paddingLeft > 0 && MainActivity.themeData.showStatusBar)
                || ((MainActivity.themeData.paddingTop > 0 || MainActivity.themeData.paddingRight > 0 || MainActivity.themeData.paddingBottom > 0
                || MainActivity.themeData.marginStart > 0 || MainActivity.themeData.marginTop > 0 || MainActivity.themeData.marginEnd > 0)
                && !MainActivity.themeData.showStatusBar));
        hasSystemChanges = MainActivity.themeData.customized
                || MainActivity.themeData.fontFile != null
                || MainActivity.themeData.textSize > 0
                || MainActivity.themeData.shadowSize > 0
                || MainActivity.themeData.elevation > 0;
        // Becomes true at the first toggle whose label is not (Current); a null toggle list leaves
        // it false. The shortcut stage iterates getToggles() without a null check and runs only
        // when this loop found such a toggle.
        boolean customShortcuts = false;
        if(MainActivity.themeData.layoutSettings.getToggles() != null) {
            for(ThemeEntry toggle : MainActivity.themeData.layoutSettings.getToggles()) {
                if(!toggle.getLabel().equals("(Current)")) {
                    customShortcuts = true;
                    break;
                }
            }
        }
        // When the theme is not hidden its packed icons part is unpacked into dataDir/icons, so
        // the existing icons are edited in place. When hidden, the theme's icons part is deleted
        // and dataDir/icons is only ensured to exist, so the build starts from what that folder
        // holds.
        if(desiredIconPack) {
            if(!MainActivity.themeData.hidden) {
                // The part is stored encrypted. It is renamed to icons-old, decrypted back to the
                // name icons, and the encrypted copy is then removed.
                if(new File(MainActivity.appState.selectedThemeFile, "icons").exists()) {
                    new File(MainActivity.appState.selectedThemeFile, "icons").renameTo(new File(MainActivity.appState.selectedThemeFile, "icons-old"));
                    // The delete runs only when icons-old exists, that is after a successful
                    // rename, so a failed rename never removes the only copy of the part.
                    if(new File(MainActivity.appState.selectedThemeFile, "icons-old").exists()) {
                        FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "icons"));
                    }
                    // The same fixed key string is passed to every decryptFile and encryptFile
                    // call in this method, so a part decrypted here can be encrypted back with the
                    // matching key in the repack stage.
                    FileCipher.decryptFile(new File(MainActivity.appState.selectedThemeFile, "icons-old"), new File(MainActivity.appState.selectedThemeFile, "icons"), "nrsnhmatj");
                    if(new File(MainActivity.appState.selectedThemeFile, "icons-old").exists()) {
                        FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "icons-old"));
                    }
                }
                // Extraction fills dataDir/icons, which the icon stages below write into and which
                // is compressed back into the theme at the end.
                new SevenZip().extract(new File(MainActivity.appState.selectedThemeFile, "icons"), new File(MainActivity.appState.dataDir, "icons"));
            } else {
                if(new File(MainActivity.appState.selectedThemeFile, "icons").exists()) {
                    FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "icons"));
                }
                FileUtils.ensureDirectory(new File(MainActivity.appState.dataDir, "icons"));
            }
        }
        // Records that dataDir/systemui was prepared in this call; the repack step checks it, so a
        // part is rebuilt only when it was unpacked here.
        boolean useSystem = false;
        // System UI holds the shortcut, status bar and nav bar images, so any of the three needs
        // it. It goes through the same rename, decrypt, delete and extract sequence as the icons
        // part, into dataDir/systemui.
        if(customShortcuts || customStatusBar || customNavBar) {
            if(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui").exists()) {
                new File(MainActivity.appState.selectedThemeFile, "com.android.systemui")
                        .renameTo(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old"));
                if(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old")
                        .exists()) {
                    FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui"));
                }
                FileCipher.decryptFile(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old"),
                        new File(MainActivity.appState.selectedThemeFile, "com.android.systemui"), "nrsnhmatj");
                if(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old")
                        .exists()) {
                    FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old"));
                }
            }
            new SevenZip()
                    .extract(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui"),
                            new File(MainActivity.appState.dataDir, "systemui"));
            useSystem = true;
        }
        boolean useNotificationBar = false;
        // Here the notification bar part only receives shortcut images, so only customShortcuts
        // unpacks it into dataDir/notificationbar.
        if(customShortcuts) {
            if(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar").exists()) {
                new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar")
                        .renameTo(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old"));
                if(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old")
                        .exists()) {
                    FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar"));
                }
                FileCipher.decryptFile(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old"),
                        new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar"), "nrsnhmatj");
                if(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old")
                        .exists()) {
                    FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old"));
                }
            }
            new SevenZip()
                    .extract(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar"),
                            new File(MainActivity.appState.dataDir, "notificationbar"));
            useNotificationBar = true;
        }
        // Compares the app's first signing certificate, as lowercase hex text from toCharsString,
        // with a fixed value. On a mismatch, or if the package cannot be found, the app's own
        // process is ended at once. Files already changed by earlier stages stay as they are. The
        // same check recurs between later stages.
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // The description is written at this point on each run, before any images, whatever the
        // flags are.
        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_description)));
        DescriptionXml.writeDescription();
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // Icon stage, all inside dataDir/icons: mask files first, then per-app icons, then
        // theme_values.xml.
        if(desiredIconPack) {
            File appsIconsDir = new File(MainActivity.appState.dataDir, "icons");
            // Mask folders available in the archive, indexed by layoutMode - 2.
            List<ZipEntryRO> iconsMasks = archive.getEntriesAt("icons_masks");
            // layoutMode 1 only removes the current mask files. A value of 2 or more also copies a
            // mask folder, so layoutMode 3 uses iconsMasks.get(1).
            if(MainActivity.themeData.layoutMode > 0) {
                handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_icons_mask)));
                if(MainActivity.themeData.layoutMode > 0) {
                    // These three names are matched exactly. In addition, any file starting
                    // icon_background and ending .png in any case is removed, e.g.
                    // icon_background_2.PNG.
                    String[] prefixes = {"icon_mask.png", "icon_border.png", "icon_folder.png"};
                    try {
                        // listFiles returns null when the folder is missing; the for loop then
                        // throws, and the catch skips the deletion without stopping the build.
                        File[] oldMasks = appsIconsDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return (Arrays.asList(prefixes)
                                        .contains(pathname.getName()))
                                        || (pathname
                                        .getName()
                                        .startsWith("icon_background")
                                        && pathname.getName()
                                        .toLowerCase()
                                        .endsWith(".png"));
                            }
                        });
                        for(File oldMask : oldMasks) {
                            FileUtils.deleteRecursively(oldMask);
                        }
                    } catch (Exception ignore) {
                    }
                    if(MainActivity.themeData.layoutMode > 1) {
                        // Each entry of the chosen folder is copied flat into dataDir/icons under
                        // its last path segment. Entries ending Preview.png or icon_folder.png are
                        // left out, so the folder icon removed above is not put back from this
                        // copy.
                        for(ZipEntryRO entry : archive.getEntriesAt(iconsMasks.get(MainActivity.themeData.layoutMode - 2).mFileName)) {
                            if(!(entry.mFileName.endsWith("Preview.png")) && !(entry.mFileName.endsWith("icon_folder.png"))) {
                                FileUtils.copyEntryToFile(archive,
                                        entry,
                                        new File(appsIconsDir,
                                                entry.mFileName.substring(entry.mFileName
                                                        .lastIndexOf(File.separator) + 1,
                                                        entry.mFileName
                                                                .length())));
                            }
                        }
                    }
                }
            }
            if(!MainActivity.themeData.icons
                    .isEmpty()) {
                handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_apps_icons)));
                // ComponentIconEntry and FileIconEntry items get the app icon saved under the
                // item's own name. Children of any item get activity icons, looked up with the
                // parent and child names and saved under the child's name.
                for(IconEntry item : MainActivity.themeData.icons) {
                    if(item instanceof ComponentIconEntry || item instanceof FileIconEntry) {
                        Bitmap iconBitmap = IconPackLoader
                                .getAppIconBitmap(context, item.name);
                        if(iconBitmap != null) {
                            // Files whose absolute path reaches 200 characters are skipped. With a
                            // 50-character icons path, a 140-character name gives 50 + 1 + 140 + 4
                            // = 195 and is written, while a 150-character name gives 205 and is
                            // not.
                            File pngFile=new File(appsIconsDir, item.name + ".png");
                            if(pngFile.getAbsolutePath().length()<200) {
                                // Scaled to 240 x 240 first and saved with factor 1, so these
                                // icons come out at that size whatever the source size.
                                FileUtils.saveScaledBitmap(Bitmap.createScaledBitmap(iconBitmap, 240, 240, true),
                                        pngFile,
                                        1, Bitmap.CompressFormat.PNG);
                            }
                        }
                    }
                    // Runs for every item, whether or not its own icon was saved above; children
                    // must not be null.
                    for(IconEntry subItem : item.children) {
                        // This one activity name, compared ignoring case, is passed over: its icon
                        // is neither fetched nor written.
                        if(!(subItem.name
                                .equalsIgnoreCase("com.google.android.apps.docs.app.NewMainProxyActivity"))) {
                            Bitmap iconBitmap = IconPackLoader.getActivityIconBitmap(context,
                                    item.name,
                                    subItem.name);
                            if(iconBitmap != null) {
                                // Same 200-character path limit and 240 x 240 size as for app
                                // icons.
                                File pngFile=new File(appsIconsDir, subItem.name + ".png");
                                if(pngFile.getAbsolutePath().length()<200) {
                                    FileUtils.saveScaledBitmap(Bitmap.createScaledBitmap(iconBitmap, 240, 240, true),
                                            pngFile,
                                            1, Bitmap.CompressFormat.PNG);
                                }
                            }
                        }
                    }
                }
            }
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_icons_extra)));
            // theme_values.xml is removed and rewritten whenever the icon stage runs, so its three
            // values follow the current themeData.
            file = new File(appsIconsDir, "theme_values.xml");
            if(file.exists()) {
                FileUtils.deleteRecursively(file);
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
                writer.write("<meizu_theme_values>");
                writer.newLine();
                // draw_date takes autoSize and draw_icon_shadow takes wrapText, written as the
                // text true or false.
                writer.write("    <config name=\"draw_date\">" + (MainActivity.themeData.autoSize ? "true"
                        : "false") + "</config>");
                writer.newLine();
                writer.write("    <config name=\"draw_icon_shadow\">" + (MainActivity.themeData.wrapText ? "true"
                        : "false") + "</config>");
                writer.newLine();
                // colorHex must start with one character to drop, such as #. For example #3366cc
                // becomes #ff3366cc, a fully opaque ARGB color.
                writer.write("    <config name=\"calendar_dayofweek_color\">#ff" + MainActivity.themeData.colorHex.substring(1) + "</config>");
                writer.newLine();
                writer.write("</meizu_theme_values>");
                // Closing the BufferedWriter flushes it and closes the stream chain down to fos,
                // so the fos.close that follows has nothing left to do. On an IOException the
                // trace is printed and the build goes on.
                writer.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // Status bar stage in dataDir/systemui: collect density folders, then in each one replace
        // battery, signal and wifi images with archive images scaled for that density.
        if(customStatusBar) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_sbar)));
            // Choice folders for each indicator. An index n of 2 or more selects folder n - 2; an
            // index of 1 only clears the current images.
            List<ZipEntryRO> batteryStats = archive.getEntriesAt("status_bar/battery");
            List<ZipEntryRO> signalStats = archive.getEntriesAt("status_bar/signal");
            List<ZipEntryRO> wifiStats = archive.getEntriesAt("status_bar/wifi");
            // A copy, so adding to it leaves ResourceDirs.statusBarDirs unchanged. The four fixed
            // folders are added without a duplicate check.
            List<String> resDirs = new ArrayList<>(ResourceDirs.statusBarDirs);
            resDirs.add("res/drawable-hdpi");
            resDirs.add("res/drawable-xhdpi");
            resDirs.add("res/drawable-xxhdpi");
            resDirs.add("res/drawable-xxhdpi-v4");
            File dirApp = new File(new File(MainActivity.appState.dataDir, "systemui"), "res");
            // Drawable folders already present in the unpacked part are queued too, except names
            // containing 440dpi or 640dpi, so the new images land beside the densities the part
            // already has.
            if(dirApp.exists() && dirApp.isDirectory()) {
                File[] files = dirApp.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && pathname
                                .getName()
                                .startsWith("drawable-") && !(pathname
                                .getName()
                                .contains("440dpi") || pathname
                                .getName()
                                .contains("640dpi"));
                    }
                });
                for(File resFolder : files) {
                    addResFolder(resDirs, "res/" + resFolder.getName());
                }
            } else {
                // Without an unpacked res folder it is reset and then listed again, this time
                // without the 440dpi and 640dpi filter; any drawable folders found are queued.
                FileUtils.resetDirectory(dirApp);
                if(dirApp.exists() && dirApp.isDirectory()) {
                    File[] files = dirApp.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && pathname
                                    .getName()
                                    .startsWith("drawable-");
                        }
                    });
                    for(File resFolder : files) {
                        addResFolder(resDirs, "res/" + resFolder.getName());
                    }
                }
            }
            // Queued folders are handled even if they do not exist yet, since they are created
            // below.
            for(String resDir : resDirs) {
                File dir = new File(new File(MainActivity.appState.dataDir, "systemui"), resDir);
                // The folder name is split on '-'. Only names whose first part is drawable are
                // used, so values-v21 or mipmap-hdpi are skipped.
                String[] split = dir.getName().split("-");
                if(split.length >= 1 && split[0].equalsIgnoreCase("drawable")) {
                    // 0.5 is the default and also covers xhdpi and names without a density part.
                    // Each factor is the bucket's dpi over 640: ldpi 120/640 = 0.1875, mdpi
                    // 160/640 = 0.25, hdpi 240/640 = 0.375, xhdpi 320/640 = 0.5, xxhdpi 480/640 =
                    // 0.75, xxxhdpi 640/640 = 1; tvdpi 213/640 is about 0.333.
                    float resScale = 0.5f;
                    loop:
                    for(String s : split) {
                        switch(s.toLowerCase()) {
                            case "ldpi":
                                resScale = 0.1875f;
                                break loop;
                            case "mdpi":
                                resScale = 0.25f;
                                break loop;
                            case "hdpi":
                                resScale = 0.375f;
                                break loop;
                            case "tvdpi":
                                resScale = 0.3325f;
                                break loop;
                            case "xhdpi":
                                break loop;
                            case "xxhdpi":
                                resScale = 0.75f;
                                break loop;
                            case "xxxhdpi":
                                resScale = 1f;
                                break loop;
                        }
                    }
                    // Created so the listFiles calls below return an array rather than null.
                    if(!dir.exists()) {
                        FileUtils.ensureDirectory(dir);
                    }
                    // Runs for any batteryIndex above 0; an index of 1 stops after the removal.
                    if(MainActivity.themeData.batteryIndex > 0) {
                        File[] oldDrawables = dir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // Names are compared in lower case. Because && binds tighter than
                                // ||, stat_sys_battery_ pairs with .png and ic_statusbar_battery_
                                // pairs with .xml; e.g. stat_sys_battery_50.png and
                                // ic_statusbar_battery_level.xml are both removed.
                                return pathname
                                        .getName()
                                        .toLowerCase()
                                        .startsWith("stat_sys_battery_") && pathname
                                        .getName()
                                        .toLowerCase()
                                        .endsWith(".png")
                                        || pathname
                                        .getName()
                                        .toLowerCase()
                                        .startsWith("ic_statusbar_battery_") && pathname
                                        .getName()
                                        .toLowerCase()
                                        .endsWith(".xml");
                            }
                        });
                        for(File oldDrawable : oldDrawables) {
                            FileUtils.deleteRecursively(oldDrawable);
                        }
                        if(MainActivity.themeData.batteryIndex > 1) {
                            // batteryIndex 3 selects batteryStats.get(1); every entry under that
                            // folder is written into this density folder.
                            String basePath = batteryStats.get(MainActivity.themeData.batteryIndex - 2).mFileName;
                            for(ZipEntryRO drawable : archive.getEntriesAt(basePath)) {
                                // The entry is read back by rebuilding its path: basePath, one
                                // separator if basePath lacks a trailing one, then the entry's
                                // last path segment. The output name keeps the leading separator
                                // from lastIndexOf, and File(dir, child) joins it under dir.
                                // resScale is passed as the factor for this density.
                                FileUtils.saveScaledBitmap(FileUtils.loadBitmap(archive, basePath + (basePath.endsWith(File.separator)
                                                ? ""
                                                : File.separator) + drawable.mFileName
                                                .substring(drawable.mFileName
                                                        .lastIndexOf(File.separator) + 1)),
                                        new File(dir, drawable.mFileName
                                                .substring(drawable.mFileName
                                                        .lastIndexOf(File.separator))),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                    }
                    // Same removal and copy rules as the battery block, driven by signalIndex.
                    if(MainActivity.themeData.signalIndex > 0) {
                        File[] oldDrawables = dir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // Both .png and .xml files starting stat_sys_signal_ are removed,
                                // e.g. stat_sys_signal_3.png and stat_sys_signal_in.xml.
                                return pathname
                                        .getName()
                                        .toLowerCase()
                                        .startsWith("stat_sys_signal_") && pathname
                                        .getName()
                                        .toLowerCase()
                                        .endsWith(".png")
                                        || pathname
                                        .getName()
                                        .toLowerCase()
                                        .startsWith("stat_sys_signal_") && pathname
                                        .getName()
                                        .toLowerCase()
                                        .endsWith(".xml");
                            }
                        });
                        for(File oldDrawable : oldDrawables) {
                            FileUtils.deleteRecursively(oldDrawable);
                        }
                        if(MainActivity.themeData.signalIndex > 1) {
                            // signalIndex n of 2 or more selects signalStats.get(n - 2); the path
                            // rebuild and scaling match the battery images.
                            String basePath = signalStats.get(MainActivity.themeData.signalIndex - 2).mFileName;
                            for(ZipEntryRO drawable : archive.getEntriesAt(basePath)) {
                                FileUtils.saveScaledBitmap(FileUtils.loadBitmap(archive, basePath + (basePath.endsWith(File.separator)
                                                ? ""
                                                : File.separator) + drawable.mFileName
                                                .substring(drawable.mFileName
                                                        .lastIndexOf(File.separator) + 1)),
                                        new File(dir, drawable.mFileName
                                                .substring(drawable.mFileName
                                                        .lastIndexOf(File.separator))),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                    }
                    // Same pattern for wifiIndex.
                    if(MainActivity.themeData.wifiIndex > 0) {
                        File[] oldDrawables = dir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // Only .png files starting stat_sys_wifi_signal_ are removed; XML
                                // files with that prefix stay.
                                return pathname
                                        .getName()
                                        .toLowerCase()
                                        .startsWith("stat_sys_wifi_signal_") && pathname
                                        .getName()
                                        .toLowerCase()
                                        .endsWith(".png");
                            }
                        });
                        for(File oldDrawable : oldDrawables) {
                            FileUtils.deleteRecursively(oldDrawable);
                        }
                        if(MainActivity.themeData.wifiIndex > 1) {
                            // wifiIndex 2 selects wifiStats.get(0), the first wifi folder in the
                            // archive.
                            String basePath = wifiStats.get(MainActivity.themeData.wifiIndex - 2).mFileName;
                            for(ZipEntryRO drawable : archive.getEntriesAt(basePath)) {
                                FileUtils.saveScaledBitmap(FileUtils.loadBitmap(archive, basePath + (basePath.endsWith(File.separator)
                                                ? ""
                                                : File.separator) + drawable.mFileName
                                                .substring(drawable.mFileName
                                                        .lastIndexOf(File.separator) + 1)),
                                        new File(dir, drawable.mFileName
                                                .substring(drawable.mFileName
                                                        .lastIndexOf(File.separator))),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                    }

                }
            }
        }
        // Shortcut stage: the same folder scan and density table as the status bar, run once over
        // dataDir/systemui and once over dataDir/notificationbar. Each pass starts from its own
        // copy of ResourceDirs.systemUiDirs plus the four fixed folders.
        if(customShortcuts) {
            List<String> resDirs = new ArrayList<>(ResourceDirs.systemUiDirs);
            resDirs.add("res/drawable-hdpi");
            resDirs.add("res/drawable-xhdpi");
            resDirs.add("res/drawable-xxhdpi");
            resDirs.add("res/drawable-xxhdpi-v4");
            File dirApp = new File(new File(MainActivity.appState.dataDir, "systemui"), "res");
            if(dirApp.exists() && dirApp.isDirectory()) {
                File[] files = dirApp.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && pathname
                                .getName()
                                .startsWith("drawable-") && !(pathname
                                .getName()
                                .contains("440dpi") || pathname
                                .getName()
                                .contains("640dpi"));
                    }
                });
                for(File resFolder : files) {
                    addResFolder(resDirs, "res/" + resFolder.getName());
                }
            } else {
                FileUtils.resetDirectory(dirApp);
                if(dirApp.exists() && dirApp.isDirectory()) {
                    File[] files = dirApp.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && pathname
                                    .getName()
                                    .startsWith("drawable-");
                        }
                    });
                    for(File resFolder : files) {
                        addResFolder(resDirs, "res/" + resFolder.getName());
                    }
                }
            }
            for(String resDir : resDirs) {
                File dir = new File(new File(MainActivity.appState.dataDir, "systemui"), resDir);
                String[] split = dir.getName().split("-");
                if(split.length >= 1 && split[0].equalsIgnoreCase("drawable")) {
                    float resScale = 0.5f;
                    loop:
                    for(String s : split) {
                        switch(s.toLowerCase()) {
                            case "ldpi":
                                resScale = 0.1875f;
                                break loop;
                            case "mdpi":
                                resScale = 0.25f;
                                break loop;
                            case "hdpi":
                                resScale = 0.375f;
                                break loop;
                            case "tvdpi":
                                resScale = 0.3325f;
                                break loop;
                            case "xhdpi":
                                break loop;
                            case "xxhdpi":
                                resScale = 0.75f;
                                break loop;
                            case "xxxhdpi":
                                resScale = 1f;
                                break loop;
                        }
                    }
                    if(!dir.exists()) {
                        FileUtils.ensureDirectory(dir);
                    }
                    // For each changed toggle in each density folder, a progress message is
                    // posted, the toggle's current images are removed, and, unless the label is
                    // (Stock), two new images are written.
                    for(ThemeEntry toggle : MainActivity.themeData.layoutSettings.getToggles()) {
                        if(!toggle.getLabel().equals("(Current)")) {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_shortcuts_panel)));
                            for(File oldToggle : dir.listFiles()) {
                                // A file is removed when its name contains "ic_shortcut_", the
                                // toggle title and "_", so "data" leaves the "datasave" images.
                                if(oldToggle.getName().contains("ic_shortcut_" + toggle.getTitle() + "_")) {
                                    FileUtils.deleteRecursively(oldToggle);
                                }
                            }
                            // (Stock) only removes the images. Any other label is an archive path
                            // of the source image. It is passed through
                            // ThemeConfig.recolorDarkPixels with textColor for the _off image and
                            // with backgroundColor for the _on image, both scaled by resScale. For
                            // example, title wifi gives ic_shortcut_wifi_off.png and
                            // ic_shortcut_wifi_on.png.
                            if(!toggle.getLabel().equals("(Stock)")) {
                                FileUtils.saveScaledBitmap(ThemeConfig.recolorDarkPixels(FileUtils.loadBitmap(archive, toggle.getLabel()), toggle.getTextColor()), new File(dir, "ic_shortcut_" + toggle.getTitle() + "_off.png"), resScale, Bitmap.CompressFormat.PNG);
                                FileUtils.saveScaledBitmap(ThemeConfig.recolorDarkPixels(FileUtils.loadBitmap(archive, toggle.getLabel()), toggle.getBackgroundColor()), new File(dir, "ic_shortcut_" + toggle.getTitle() + "_on.png"), resScale, Bitmap.CompressFormat.PNG);
                            }
                        }
                    }
                }
            }
            // Second pass, for the notification bar part; its folder list also starts from
            // systemUiDirs rather than a list of its own.
            resDirs = new ArrayList<>(ResourceDirs.systemUiDirs);
            resDirs.add("res/drawable-hdpi");
            resDirs.add("res/drawable-xhdpi");
            resDirs.add("res/drawable-xxhdpi");
            resDirs.add("res/drawable-xxhdpi-v4");
            // dataDir/notificationbar was unpacked above only when customShortcuts is true, which
            // holds inside this block.
            dirApp = new File(new File(MainActivity.appState.dataDir, "notificationbar"), "res");
            if(dirApp.exists() && dirApp.isDirectory()) {
                File[] files = dirApp.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && pathname
                                .getName()
                                .startsWith("drawable-") && !(pathname
                                .getName()
                                .contains("440dpi") || pathname
                                .getName()
                                .contains("640dpi"));
                    }
                });
                for(File resFolder : files) {
                    addResFolder(resDirs, "res/" + resFolder.getName());
                }
            } else {
                FileUtils.resetDirectory(dirApp);
                if(dirApp.exists() && dirApp.isDirectory()) {
                    File[] files = dirApp.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && pathname
                                    .getName()
                                    .startsWith("drawable-");
                        }
                    });
                    for(File resFolder : files) {
                        addResFolder(resDirs, "res/" + resFolder.getName());
                    }
                }
            }
            for(String resDir : resDirs) {
                // Images for this pass go into the notification bar part, so the repack stage
                // picks them up with that part.
                File dir = new File(new File(MainActivity.appState.dataDir, "notificationbar"), resDir);
                String[] split = dir.getName().split("-");
                if(split.length >= 1 && split[0].equalsIgnoreCase("drawable")) {
                    float resScale = 0.5f;
                    loop:
                    for(String s : split) {
                        switch(s.toLowerCase()) {
                            case "ldpi":
                                resScale = 0.1875f;
                                break loop;
                            case "mdpi":
                                resScale = 0.25f;
                                break loop;
                            case "hdpi":
                                resScale = 0.375f;
                                break loop;
                            case "tvdpi":
                                resScale = 0.3325f;
                                break loop;
                            case "xhdpi":
                                break loop;
                            case "xxhdpi":
                                resScale = 0.75f;
                                break loop;
                            case "xxxhdpi":
                                resScale = 1f;
                                break loop;
                        }
                    }
                    if(!dir.exists()) {
                        FileUtils.ensureDirectory(dir);
                    }
                    // Same removal and recolor rules as the system UI pass, including the name
                    // match on ic_shortcut_ plus the title plus an underscore.
                    for(ThemeEntry toggle : MainActivity.themeData.layoutSettings.getToggles()) {
                        if(!toggle.getLabel().equals("(Current)")) {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_shortcuts_panel)));
                            for(File oldToggle : dir.listFiles()) {
                                if(oldToggle.getName().contains("ic_shortcut_" + toggle.getTitle() + "_")) {
                                    FileUtils.deleteRecursively(oldToggle);
                                }
                            }
                            if(!toggle.getLabel().equals("(Stock)")) {
                                FileUtils.saveScaledBitmap(ThemeConfig.recolorDarkPixels(FileUtils.loadBitmap(archive, toggle.getLabel()), toggle.getTextColor()), new File(dir, "ic_shortcut_" + toggle.getTitle() + "_off.png"), resScale, Bitmap.CompressFormat.PNG);
                                FileUtils.saveScaledBitmap(ThemeConfig.recolorDarkPixels(FileUtils.loadBitmap(archive, toggle.getLabel()), toggle.getBackgroundColor()), new File(dir, "ic_shortcut_" + toggle.getTitle() + "_on.png"), resScale, Bitmap.CompressFormat.PNG);
                            }
                        }
                    }
                }
            }
        }
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // Navigation bar stage, writing into dataDir/systemui. showStatusBar selects the source:
        // when true, one complete set from sysbar, picked by paddingLeft, supplies all six
        // buttons; when false, each button has its own folder list and index field.
        if(customNavBar) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_navbar)));
            // Top-level sysbar choices; paddingLeft n of 2 or more selects allStats.get(n - 2).
            List<ZipEntryRO> allStats = archive.getEntriesAt("sysbar");
            // Folder lists used per button when showStatusBar is false: back by paddingTop, home
            // by paddingRight, recent by paddingBottom, menu by marginStart, notification by
            // marginTop, highlight by marginEnd.
            List<ZipEntryRO> backStats = archive.getFoldersHolding("back");
            List<ZipEntryRO> homeStats = archive.getFoldersHolding("home");
            List<ZipEntryRO> recentStats = archive.getFoldersHolding("recent");
            List<ZipEntryRO> menuStats = archive.getFoldersHolding("menu");
            List<ZipEntryRO> notifyStats = archive.getFoldersHolding("notification");
            List<ZipEntryRO> highStats = archive.getFoldersHolding("highlight");
            // A copy of navbarDirs extended with the four fixed folders and the scanned ones; the
            // shared list is left unchanged.
            List<String> resDirs = new ArrayList<>(ResourceDirs.navbarDirs);
            resDirs.add("res/drawable-hdpi");
            resDirs.add("res/drawable-xhdpi");
            resDirs.add("res/drawable-xxhdpi");
            resDirs.add("res/drawable-xxhdpi-v4");
            File dirApp = new File(new File(MainActivity.appState.dataDir, "systemui"), "res");
            if(dirApp.exists() && dirApp.isDirectory()) {
                File[] files = dirApp.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && pathname
                                .getName()
                                .startsWith("drawable-") && !(pathname
                                .getName()
                                .contains("440dpi") || pathname
                                .getName()
                                .contains("640dpi"));
                    }
                });
                for(File resFolder : files) {
                    addResFolder(resDirs, "res/" + resFolder.getName());
                }
            } else {
                FileUtils.resetDirectory(dirApp);
                if(dirApp.exists() && dirApp.isDirectory()) {
                    File[] files = dirApp.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory() && pathname
                                    .getName()
                                    .startsWith("drawable-");
                        }
                    });
                    for(File resFolder : files) {
                        addResFolder(resDirs, "res/" + resFolder.getName());
                    }
                }
            }
            for(String resDir : resDirs) {
                File dir = new File(new File(MainActivity.appState.dataDir, "systemui"), resDir);
                String[] split = dir.getName().split("-");
                if(split.length >= 1 && split[0].equalsIgnoreCase("drawable")) {
                    float resScale = 0.5f;
                    loop:
                    for(String s : split) {
                        switch(s.toLowerCase()) {
                            case "ldpi":
                                resScale = 0.1875f;
                                break loop;
                            case "mdpi":
                                resScale = 0.25f;
                                break loop;
                            case "hdpi":
                                resScale = 0.375f;
                                break loop;
                            case "tvdpi":
                                resScale = 0.3325f;
                                break loop;
                            case "xhdpi":
                                break loop;
                            case "xxhdpi":
                                resScale = 0.75f;
                                break loop;
                            case "xxxhdpi":
                                resScale = 1f;
                                break loop;
                        }
                    }
                    if(!dir.exists()) {
                        FileUtils.ensureDirectory(dir);
                    }
                    // With showStatusBar set, paddingLeft alone decides whether existing
                    // ic_sysbar_*.png files are removed. Otherwise any button index above zero
                    // does, as in customNavBar.
                    if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 0 : MainActivity.themeData.paddingTop > 0
                            || MainActivity.themeData.paddingRight > 0 || MainActivity.themeData.paddingBottom > 0
                            || MainActivity.themeData.marginStart > 0 || MainActivity.themeData.marginTop > 0 || MainActivity.themeData.marginEnd > 0)) {
                        // The prefix ic_sysbar_ is matched with case, the .png suffix in any case,
                        // so the folder's current nav bar button images are removed before new
                        // ones are copied.
                        File[] oldDrawables = dir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname
                                        .getName()
                                        .startsWith("ic_sysbar_") && pathname
                                        .getName()
                                        .toLowerCase()
                                        .endsWith(".png");
                            }
                        });
                        for(File oldDrawable : oldDrawables) {
                            FileUtils.deleteRecursively(oldDrawable);
                        }
                        // An index of 1 leaves the button cleared; 2 or more copies images. With
                        // showStatusBar false and paddingTop 4, the entries under
                        // backStats.get(2).mFileName + back are copied. The folder name is joined
                        // to the button name without a separator, so the lookup works only when
                        // mFileName ends in one.
                        if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 1
                                : MainActivity.themeData.paddingTop > 1)) {
                            for(ZipEntryRO drawable : archive.getEntriesAt((MainActivity.themeData.showStatusBar ? allStats.get(
                                    MainActivity.themeData.paddingLeft - 2) : backStats.get(
                                    MainActivity.themeData.paddingTop - 2)).mFileName + "back")) {
                                // Images are loaded straight from their entries and saved under
                                // their last path segment, with resScale as the factor for this
                                // density.
                                FileUtils.saveScaledBitmap(FileUtils.loadEntryBitmap(archive, drawable),
                                        new File(dir,
                                                drawable.mFileName
                                                        .substring(drawable.mFileName
                                                                .lastIndexOf(File.separator) + 1,
                                                                drawable.mFileName
                                                                        .length())),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                        // With showStatusBar set, every button block reads from the same allStats
                        // folder and only the button subfolder changes; paddingLeft 2 gives
                        // allStats.get(0).mFileName + home here.
                        if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 1
                                : MainActivity.themeData.paddingRight > 1)) {
                            for(ZipEntryRO drawable : archive.getEntriesAt((MainActivity.themeData.showStatusBar ? allStats.get(
                                    MainActivity.themeData.paddingLeft - 2) : homeStats.get(
                                    MainActivity.themeData.paddingRight - 2)).mFileName + "home")) {
                                FileUtils.saveScaledBitmap(FileUtils.loadEntryBitmap(archive, drawable),
                                        new File(dir,
                                                drawable.mFileName
                                                        .substring(drawable.mFileName
                                                                .lastIndexOf(File.separator) + 1)),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                        // Recent button: recentStats indexed by paddingBottom when showStatusBar
                        // is false.
                        if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 1
                                : MainActivity.themeData.paddingBottom > 1)) {
                            for(ZipEntryRO drawable : archive.getEntriesAt((MainActivity.themeData.showStatusBar ? allStats.get(
                                    MainActivity.themeData.paddingLeft - 2) : recentStats.get(
                                    MainActivity.themeData.paddingBottom - 2)).mFileName + "recent")) {
                                FileUtils.saveScaledBitmap(FileUtils.loadEntryBitmap(archive, drawable),
                                        new File(dir,
                                                drawable.mFileName
                                                        .substring(drawable.mFileName
                                                                .lastIndexOf(File.separator) + 1)),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                        // Menu button: menuStats indexed by marginStart when showStatusBar is
                        // false.
                        if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 1
                                : MainActivity.themeData.marginStart > 1)) {
                            for(ZipEntryRO drawable : archive.getEntriesAt((MainActivity.themeData.showStatusBar ? allStats.get(
                                    MainActivity.themeData.paddingLeft - 2) : menuStats.get(
                                    MainActivity.themeData.marginStart - 2)).mFileName + "menu")) {
                                FileUtils.saveScaledBitmap(FileUtils.loadEntryBitmap(archive, drawable),
                                        new File(dir,
                                                drawable.mFileName
                                                        .substring(drawable.mFileName
                                                                .lastIndexOf(File.separator) + 1)),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                        // Notification button: notifyStats indexed by marginTop when showStatusBar
                        // is false.
                        if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 1
                                : MainActivity.themeData.marginTop > 1)) {
                            for(ZipEntryRO drawable : archive.getEntriesAt((MainActivity.themeData.showStatusBar ? allStats.get(
                                    MainActivity.themeData.paddingLeft - 2) : notifyStats.get(
                                    MainActivity.themeData.marginTop - 2)).mFileName + "notification")) {
                                FileUtils.saveScaledBitmap(FileUtils.loadEntryBitmap(archive, drawable),
                                        new File(dir,
                                                drawable.mFileName
                                                        .substring(drawable.mFileName
                                                                .lastIndexOf(File.separator) + 1)),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                        // Highlight images: highStats indexed by marginEnd when showStatusBar is
                        // false.
                        if((MainActivity.themeData.showStatusBar ? MainActivity.themeData.paddingLeft > 1
                                : MainActivity.themeData.marginEnd > 1)) {
                            for(ZipEntryRO drawable : archive.getEntriesAt((MainActivity.themeData.showStatusBar ? allStats.get(
                                    MainActivity.themeData.paddingLeft - 2) : highStats.get(
                                    MainActivity.themeData.marginEnd - 2)).mFileName + "highlight")) {
                                FileUtils.saveScaledBitmap(FileUtils.loadEntryBitmap(archive, drawable),
                                        new File(dir,
                                                drawable.mFileName
                                                        .substring(drawable.mFileName
                                                                .lastIndexOf(File.separator) + 1)),
                                        resScale,
                                        Bitmap.CompressFormat.PNG);
                            }
                        }
                    }

                }
            }
        }
        // Main wallpaper. Both wallpaper.jpg and wallpaper.png are removed first so only the new
        // file remains, and it is copied as wallpaper.jpg whatever its format. Any exception is
        // printed and the build goes on.
        if((MainActivity.themeData.wallpaperFile != null && MainActivity.themeData.wallpaperFile.exists())) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_wallpaper)));
            try {
                File dir = new File(MainActivity.appState.selectedThemeFile, "wallpaper");
                if(new File(dir, "wallpaper.jpg").exists()) {
                    FileUtils.deleteRecursively(new File(dir, "wallpaper.jpg"));
                }
                if(new File(dir, "wallpaper.png").exists()) {
                    FileUtils.deleteRecursively(new File(dir, "wallpaper.png"));
                }
                FileUtils.copyFile(MainActivity.themeData.wallpaperFile, new File(dir, "wallpaper.jpg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // ringtoneFile is the source of lock_wallpaper.jpg here. The same remove-both-then-copy
        // rule as the main wallpaper applies, with the same print-and-continue handling of errors.
        if((MainActivity.themeData.ringtoneFile != null && MainActivity.themeData.ringtoneFile
                .exists())) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_lockScreen)));
            try {
                File dir = new File(MainActivity.appState.selectedThemeFile, "wallpaper");
                if(new File(dir, "lock_wallpaper.jpg").exists()) {
                    FileUtils.deleteRecursively(new File(dir, "lock_wallpaper.jpg"));
                }
                if(new File(dir, "lock_wallpaper.png").exists()) {
                    FileUtils.deleteRecursively(new File(dir, "lock_wallpaper.png"));
                }
                FileUtils.copyFile(MainActivity.themeData.ringtoneFile, new File(dir, "lock_wallpaper.jpg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.editing_preview)));
        // Scaled to 1080 x 1920 without keeping the aspect ratio and saved as JPEG in the theme's
        // preview folder.
        if(MainActivity.themeData.iconSettings.lockscreenPreview != null && MainActivity.themeData.iconSettings.lockscreenPreview.exists() && MainActivity.themeData.iconSettings.lockscreenPreview.canRead()) {
            try {
                FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(MainActivity.themeData.iconSettings.lockscreenPreview.getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appState.selectedThemeFile, "preview"), "lockscreen.jpg"), Bitmap.CompressFormat.JPEG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // files and names are paired by index, so adding a preview needs an entry at the same
        // position in both arrays.
        File[] files = {
                MainActivity.themeData.iconSettings.iconsPreview,
                MainActivity.themeData.iconSettings.lockscreenPreview,
                MainActivity.themeData.iconSettings.homepagePreview,
                MainActivity.themeData.iconSettings.callPreview,
                MainActivity.themeData.iconSettings.mmsPreview
        };
        String[] names = {
                "icons",
                "lockscreen",
                "homepage",
                "call",
                "mms"
        };
        // Missing or unreadable files are skipped. An image that cannot be decoded makes the
        // scaling call throw; the catch prints it and the loop moves on to the next preview.
        for(int i = 0; i < files.length; i++) {
            if(files[i] != null && files[i].exists() && files[i].canRead()) {
                try {
                    FileUtils.saveBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(files[i].getAbsolutePath()), 1080, 1920, true), new File(new File(MainActivity.appState.selectedThemeFile, "preview"), names[i] + ".jpg"), Bitmap.CompressFormat.JPEG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        try {
            if(!(context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)).signatures[0]
                    .toCharsString()
                    .toLowerCase()
                    .equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb"
                            .toLowerCase())){
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }
        // Repack stage. Each unpacked part is compressed to a -dec file in dataDir, encrypted with
        // the same key into the theme folder, and the -dec file is removed, reversing the decrypt
        // and extract done at the start. The old part and any leftover -old file are deleted first
        // so encryptFile writes a fresh file.
        if(desiredIconPack && new File(MainActivity.appState.dataDir, "icons").exists()) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.building_apps_icons)));
            if(new File(MainActivity.appState.selectedThemeFile, "icons").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "icons"));
            }
            if(new File(MainActivity.appState.selectedThemeFile, "icons-old").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "icons-old"));
            }
            ArchiveHelper.compress(new File(MainActivity.appState.dataDir, "icons"), new File(MainActivity.appState.dataDir, "icons-dec"));
            FileCipher.encryptFile(new File(MainActivity.appState.dataDir, "icons-dec"), new File(MainActivity.appState.selectedThemeFile, "icons"), "nrsnhmatj");
            if(new File(MainActivity.appState.dataDir, "icons-dec").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.dataDir, "icons-dec"));
            }
        }
        // Runs only when this call unpacked systemui (useSystem) and the folder is present.
        if(useSystem && new File(MainActivity.appState.dataDir, "systemui").exists()) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.building_systemui)));
            if(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui"));
            }
            if(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.systemui-old"));
            }
            ArchiveHelper.compress(new File(MainActivity.appState.dataDir, "systemui"), new File(MainActivity.appState.dataDir, "systemui-dec"));
            FileCipher.encryptFile(new File(MainActivity.appState.dataDir, "systemui-dec"), new File(MainActivity.appState.selectedThemeFile, "com.android.systemui"), "nrsnhmatj");
            if(new File(MainActivity.appState.dataDir, "systemui-dec").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.dataDir, "systemui-dec"));
            }
        }
        // Runs only when this call unpacked the notification bar part.
        if(useNotificationBar && new File(MainActivity.appState.dataDir, "notificationbar")
                .exists()) {
            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.building_notification_bar)));
            if(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar"));
            }
            if(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old")
                    .exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar-old"));
            }
            ArchiveHelper.compress(new File(MainActivity.appState.dataDir, "notificationbar"), new File(MainActivity.appState.dataDir, "notificationbar-dec"));
            FileCipher.encryptFile(new File(MainActivity.appState.dataDir, "notificationbar-dec"), new File(MainActivity.appState.selectedThemeFile, "com.android.notificationbar"), "nrsnhmatj");
            if(new File(MainActivity.appState.dataDir, "notificationbar-dec").exists()) {
                FileUtils.deleteRecursively(new File(MainActivity.appState.dataDir, "notificationbar-dec"));
            }
        }
        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.building_theme)));
        // The output is named after themeName inside outputDirectory. Packing adds to an archive
        // that exists, so a theme with the same name is deleted first and so replaced.
        File outputFile=new File(MainActivity.appState.outputDirectory + File.separator + MainActivity.appState.themeName + ".mtpk");
        if (outputFile.exists()) {
            FileUtils.deleteRecursively(outputFile);
        }
        // Packs the whole theme folder, now holding the re-encrypted parts, wallpapers and
        // previews written above.
        ArchiveHelper.compress(MainActivity.appState.selectedThemeFile, outputFile);
    }

    /**
     * Renames the theme in MainActivity.description, writes the description, packs the working
     * theme folder under a fixed .mtpk name in Customize/Themes on external storage, then resets
     * the working folders. The new name stays in description afterwards.
     */
    public static void exportDefaultTheme() {
        // nextInt(999) gives 0 to 998, so n runs from 1 to 999.
        int n = new Random().nextInt(999) + 1;
        String oldName=MainActivity.description.getThemeName();
        // For example, old name Blue and n 42 give apply me Blue - 42.
        String newName="apply me "+oldName+" - "+n;
        MainActivity.description.setThemeName(newName);
        DescriptionXml.writeDescription();
        File defaultThemeFile=new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"Customize"),"Themes"),"com.meizu.theme.model.default.mtpk");
        ArchiveHelper.compress(MainActivity.appState.selectedThemeFile,defaultThemeFile);
        // After packing, the theme, data and temp folders are reset; the appState paths themselves
        // are kept for the next theme.
        FileUtils.resetDirectory(MainActivity.appState.selectedThemeFile);
        FileUtils.resetDirectory(MainActivity.appState.dataDir);
        FileUtils.resetDirectory(MainActivity.appState.tempDir);
    }

    /**
     * Shared lists of resource folder names. Within this class, applyTheme reads statusBarDirs,
     * systemUiDirs and navbarDirs, each through a copy before adding to it, so these shared lists
     * are not changed by a build.
     */
    static class ResourceDirs {
        public static List<String> navbarDirs = new ArrayList<>();
        public static List<String> statusBarDirs = new ArrayList<>();
        public static List<String> extraResDirs = new ArrayList<>();
        public static List<String> dpiDirs = new ArrayList<>();
        public static List<String> systemUiDirs = new ArrayList<>();
        public static List<String> fallbackDirs = new ArrayList<>();
        public static List<String> themeDirs = new ArrayList<>();
        public static List<String> skinDirs = new ArrayList<>();
        public static List<String> scaleDirs = new ArrayList<>();
        public static List<String> overlayDirs = new ArrayList<>();
    }
}
