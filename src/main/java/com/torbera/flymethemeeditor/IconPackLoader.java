/*
 * Builds an icon map from an icon pack's appfilter XML and looks icons up in it. loadIconPack
 * replaces MainActivity.themeData.icons with a list of package entries, each holding either its
 * own drawable or child entries keyed by activity class name. getAppIcon and getActivityIcon
 * search that list, loading a drawable by name from the pack's resources or from a readable file.
 * When that yields nothing they fall back to the system icon from PackageManager. The bitmap
 * variants return a result only when the drawable found is a BitmapDrawable.
 */
package com.torbera.flymethemeeditor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads an icon pack's appfilter mapping into the shared MainActivity.themeData.icons list
 * and resolves icons from that list, falling back to the system icon when no mapping applies.
 */
public class IconPackLoader extends Thread {
    /**
     * Reads the pack's appfilter and fills themeData.icons; with checkInstalled set, items for
     * packages not installed on the device are skipped.
     */
    static void loadIconPack(Context context, ApplicationInfo app, boolean checkInstalled) {
        // The list is replaced before anything is read, so on a failure themeData.icons is left
        // empty or holds only the items parsed before the error.
        MainActivity.themeData.icons = new ArrayList<>();

        List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        InputStream assets = null;
        XmlPullParser parser = null;
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(app);
            // Sources are tried in this order: a compiled res/xml/appfilter resource, then
            // assets/appfilter.xml, then assets/icons/res/xml/appfilter.xml. An asset stream is
            // parsed as UTF-8 with a namespace-aware pull parser.
            int id = res.getIdentifier("appfilter", "xml", app.packageName);
            if(id > 0) {
                parser = res.getXml(id);
            } else {
                try {
                    assets = res.getAssets().open("appfilter.xml");
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    parser = xmlFactoryObject.newPullParser();
                    parser.setInput(assets, "utf-8");
                } catch (IOException ignored) {
                    try {
                        assets = res.getAssets().open("icons/res/xml/appfilter.xml");
                        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                        xmlFactoryObject.setNamespaceAware(true);
                        parser = xmlFactoryObject.newPullParser();
                        parser.setInput(assets, "utf-8");
                    } catch (IOException ignored2) {
                    }
                }
            }

            // Launcher activities of all installed apps, used below to learn whether a mapped
            // activity declares its own icon.
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(main, 0);

            // No source was found in any of the three places, so the user is told and the list
            // stays empty.
            if(parser == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.cant_load_icon_pack)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            } else {
                // Only <item> start tags are used. Each gives a component string and a drawable
                // name, and items lacking either are skipped.
                for (int eventType = parser.getEventType();
                     eventType != XmlPullParser.END_DOCUMENT;
                     eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                        String component = null;
                        String drawable = null;

                        for(int i = 0; i < parser.getAttributeCount(); i++) {
                            if(parser.getAttributeName(i).equals("component")) {
                                component = parser.getAttributeValue(i);
                            } else if(parser.getAttributeName(i).equals("drawable")) {
                                drawable = parser.getAttributeValue(i);
                            }
                        }

                        // Without a drawable attribute, the name is derived from the text between
                        // the braces. "ComponentInfo{com.example.app/com.example.app.Main}" gives
                        // "com_example_app_com_example_app_main", which is kept only if the pack
                        // has a drawable of that name.
                        if(drawable == null && component != null) {
                            int start = component.indexOf("{") + 1;
                            int end = component.indexOf("}", start);
                            if(end > start) {
                                drawable = component.substring(start, end).toLowerCase(Locale.ROOT).replace('.', '_').replace('/', '_');
                                if(res.getIdentifier(drawable, "drawable",  app.packageName) <= 0) {
                                    drawable = null;
                                }
                            }
                        }

                        if(drawable == null || component == null) {
                            continue;
                        }

                        // Split "ComponentInfo{package/activity}" into its parts
                        String[] parts = component.split("/|\\{|\\}");
                        String pkgName = null;
                        String actName = null;

                        // String.split drops trailing empty strings, so
                        // "ComponentInfo{com.a/com.a.Main}" splits into three parts (package and
                        // activity) and "ComponentInfo{com.a}" into two (package only). Any other
                        // shape leaves pkgName null and the item is ignored.
                        if(parts.length > 0 && parts[0].equalsIgnoreCase("ComponentInfo")) {
                            if(parts.length == 2) {
                                pkgName = parts[1];
                            }
                            else if(parts.length == 3) {
                                pkgName = parts[1];
                                actName = parts[2];
                            }
                        }

                        if(pkgName != null) {
                            boolean packageInstalled = false;

                            // A linear scan per item over the installed-app list; without
                            // checkInstalled every named package is accepted.
                            if(checkInstalled) {
                                for(ApplicationInfo installedApp : installedApps) {
                                    if(installedApp.packageName.equals(pkgName)) {
                                        packageInstalled = true;
                                        break;
                                    }
                                }
                            } else {
                                packageInstalled = true;
                            }

                            if(packageInstalled) {
                                ActivityInfo actInfo = null;

                                // actInfo stays null when the component is not a launcher activity
                                // on this device. This also happens for package-only items, since
                                // equals(null) is false.
                                for(ResolveInfo info : activities){
                                    if(info.activityInfo.packageName.equals(pkgName) && info.activityInfo.name.equals(actName)) {
                                        actInfo = info.activityInfo;
                                        break;
                                    }
                                }

                                // Only the first entry with this package name is updated, so all
                                // items for one package gather under it.
                                Boolean entryExists = false;

                                for(IconEntry entry : MainActivity.themeData.icons) {
                                    if(entry.name.equals(pkgName)) {
                                        entryExists = true;

                                        // ActivityInfo.icon is 0 when the activity declares no
                                        // icon of its own and shows the application icon, so such
                                        // a mapping is stored on the package entry. Otherwise, or
                                        // when the activity is unknown, it becomes a child keyed
                                        // by activity name.
                                        if(actInfo == null || actInfo.icon > 0) {
                                            if(actName != null) {
                                                entry.children.add(new ComponentIconEntry(actName, drawable, app.packageName));
                                            }
                                        }

                                        if(entry instanceof ComponentIconEntry && actInfo != null && actInfo.icon == 0) {
                                            ((ComponentIconEntry)entry).drawableName = drawable;
                                            ((ComponentIconEntry)entry).packageName = app.packageName;
                                        }

                                        break;
                                    }
                                }

                                // A new package entry is always a ComponentIconEntry. It carries a
                                // package-level drawable when the activity has no icon of its own;
                                // otherwise its drawable fields are null and the activity mapping
                                // becomes its child.
                                if(!entryExists) {
                                    IconEntry entry;
                                    if (actInfo != null && actInfo.icon == 0) {
                                        entry = new ComponentIconEntry(pkgName, drawable, app.packageName);
                                    } else {
                                        entry = new ComponentIconEntry(pkgName, null, null);
                                        if (actName != null) {
                                            entry.children.add(new ComponentIconEntry(actName, drawable, app.packageName));
                                        }
                                    }

                                    MainActivity.themeData.icons.add(entry);
                                }
                            }
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            // Malformed XML stops parsing at that point; entries added before the error stay in
            // the list.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.cant_parse_icon_pack)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The resource parser or asset stream that was read is closed whether parsing ended
            // or failed.
            if (parser instanceof XmlResourceParser) ((XmlResourceParser) parser).close();
            try {
                if (assets != null) assets.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the pack drawable mapped to the package, or the installed app's own icon, or null
     * when the package is not installed.
     */
    static Drawable getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        for(IconEntry entry : MainActivity.themeData.icons) {
            if(entry.name.equals(packageName)) {
                // A component entry whose drawable no longer resolves moves on to any later entry
                // with the same name. One with null drawable fields, as a package entry holding
                // only children has, breaks out and uses the system icon.
                if(entry instanceof ComponentIconEntry) {
                    ComponentIconEntry i = (ComponentIconEntry) entry;
                    if(i.drawableName != null && i.packageName != null) {
                        try {
                            Resources iconRes = pm.getResourcesForApplication(i.packageName);
                            int id = iconRes.getIdentifier(i.drawableName, "drawable", i.packageName);
                            if (id > 0) {
                                return ResourcesCompat.getDrawable(iconRes, id, null);
                            }
                            continue;
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                    }
                } else if(entry instanceof FileIconEntry) {
                    // A file entry is used only if the file exists and is readable; otherwise the
                    // search stops and the system icon is used.
                    FileIconEntry i = (FileIconEntry) entry;
                    if(i.file != null && i.file.exists() && i.file.canRead()) {
                        return Drawable.createFromPath(i.file.getPath());
                    }
                } else {
                    continue;
                }

                break;
            }
        }

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if(appInfo != null) {
                return appInfo.loadIcon(pm);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return null;
    }

    public static Bitmap getAppIconBitmap(Context context, String packageName) {
        Drawable drawable = getAppIcon(context, packageName);

        // Non-bitmap drawables, such as vector or adaptive icons, give null rather than being
        // rendered to a bitmap.
        if(drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        return null;
    }

    /**
     * Resolves an activity icon in three steps. It first tries a child entry for the class name,
     * then the package entry's drawable if the activity uses the application icon, then the
     * activity's own icon from PackageManager. It returns null if the activity cannot be found.
     */
    public static Drawable getActivityIcon(Context context, String packageName, String className) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo actInfo = null;

        try {
            // actInfo stays null for an unknown component, which disables both the package-level
            // step and the final fallback.
            actInfo = pm.getActivityInfo(new ComponentName(packageName, className), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        for(IconEntry appEntry : MainActivity.themeData.icons) {
            if(appEntry.name.equals(packageName)) {
                // Children are searched with the same rules as in getAppIcon. A child that matches
                // but yields no drawable ends the child search and moves on to the package-level
                // step.
                for (IconEntry entry : appEntry.children) {
                    if (entry.name.equals(className)) {
                        if (entry instanceof ComponentIconEntry) {
                            ComponentIconEntry i = (ComponentIconEntry) entry;
                            if (i.drawableName != null && i.packageName != null) {
                                try {
                                    Resources iconRes = pm.getResourcesForApplication(i.packageName);
                                    int id = iconRes.getIdentifier(i.drawableName, "drawable", i.packageName);
                                    if (id > 0) {
                                        return ResourcesCompat.getDrawable(iconRes, id, null);
                                    }
                                    continue;
                                } catch (PackageManager.NameNotFoundException e) {
                                    continue;
                                }
                            }
                        } else if (entry instanceof FileIconEntry) {
                            FileIconEntry i = (FileIconEntry) entry;
                            if (i.file != null && i.file.exists() && i.file.canRead()) {
                                return Drawable.createFromPath(i.file.getPath());
                            }
                        } else {
                            continue;
                        }
                        break;
                    }
                }

                // The package drawable applies only when the activity declares no icon of its own.
                // The continue statements here move on to later package entries, and break ends
                // the whole search.
                if(actInfo != null && actInfo.icon == 0) {
                    if (appEntry instanceof ComponentIconEntry) {
                        ComponentIconEntry i = (ComponentIconEntry) appEntry;
                        if (i.drawableName != null && i.packageName != null) {
                            try {
                                Resources iconRes = pm.getResourcesForApplication(i.packageName);
                                int id = iconRes.getIdentifier(i.drawableName, "drawable", i.packageName);
                                if (id > 0) {
                                    return ResourcesCompat.getDrawable(iconRes, id, null);
                                }
                                continue;
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;
                            }
                        }
                        break;
                    } else if (appEntry instanceof FileIconEntry) {
                        FileIconEntry i = (FileIconEntry) appEntry;
                        if (i.file != null && i.file.exists() && i.file.canRead()) {
                            return Drawable.createFromPath(i.file.getPath());
                        }
                        break;
                    }
                }
            }
        }

        // ActivityInfo.loadIcon returns the application icon when the activity has none of its
        // own.
        if(actInfo != null) {
            return actInfo.loadIcon(pm);
        }

        return null;
    }

    public static Bitmap getActivityIconBitmap(Context context, String packageName, String className) {
        Drawable drawable = getActivityIcon(context, packageName, className);

        if(drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        return null;
    }

    /**
     * A node in the icon map: name is a package name at the top level and an activity class name
     * among children.
     */
    static class IconEntry {
        public String name;
        public List<IconEntry> children = new ArrayList<IconEntry>();

        public IconEntry(String name) {
            this.name = name;
        }

        /**
         * Copies the name only; the new entry starts with an empty children list.
         */
        public IconEntry copy() {
            return new IconEntry(this.name);
        }

        /**
         * The returned entry shares this entry's children list rather than copying it, so a change
         * made through either is seen by both.
         */
        public ComponentIconEntry newComponentEntry(String drawableName, String packageName) {
            ComponentIconEntry entry = new ComponentIconEntry(this.name, drawableName, packageName);
            entry.children = this.children;
            return entry;
        }

        public FileIconEntry newFileEntry(File file) {
            FileIconEntry entry = new FileIconEntry(this.name, file);
            entry.children = this.children;
            return entry;
        }
    }

    static class ComponentIconEntry extends IconEntry {
        /**
         * Name of a drawable in the resources of packageName; both must be set for the entry to
         * supply an icon.
         */
        public String drawableName;
        public String packageName;

        public ComponentIconEntry(String name, String drawableName, String packageName) {
            super(name);
            this.drawableName = drawableName;
            this.packageName = packageName;
        }

        /**
         * Deep copy: each child is copied recursively. A child must be a ComponentIconEntry or
         * FileIconEntry, since any other type fails the FileIconEntry cast with
         * ClassCastException.
         */
        public ComponentIconEntry(ComponentIconEntry src) {
            super(src.name);
            this.drawableName = src.drawableName;
            this.packageName = src.packageName;
            for(IconEntry child : src.children) {
                if (child instanceof ComponentIconEntry) {
                    this.children.add(new ComponentIconEntry((ComponentIconEntry) child));
                } else {
                    this.children.add(new FileIconEntry((FileIconEntry) child));
                }
            }
        }
    }

    static class FileIconEntry extends IconEntry {
        /**
         * Image file loaded with Drawable.createFromPath when it exists and is readable.
         */
        public File file;

        public FileIconEntry(String name, File file) {
            super(name);
            this.file = file;
        }

        /**
         * Same deep copy as the ComponentIconEntry copy constructor, with the same rule for
         * children.
         */
        public FileIconEntry(FileIconEntry src) {
            super(src.name);
            this.file = src.file;
            for(IconEntry child : src.children) {
                if (child instanceof ComponentIconEntry) {
                    this.children.add(new ComponentIconEntry((ComponentIconEntry) child));
                } else {
                    this.children.add(new FileIconEntry((FileIconEntry) child));
                }
            }
        }
    }
}
