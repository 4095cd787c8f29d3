/*
 * Lets the user choose a theme archive, either from a grid of installed themes or through a file
 * picker, then unpacks it on a background thread and prepares the app's shared theme state for
 * editing. onCreateView loads the installed-theme list when neither memory nor preferences hold
 * it, and wires up the pick, browse and start buttons. The choice lives in selectedFile and
 * themeName, which the grid click, onActivityResult and the start button all share. Worker threads
 * report back to the UI through a PausableHandler by message code. The single dialog field holds
 * whichever progress or chooser dialog is currently open.
 */
package com.torbera.flymethemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bumptech.glide.Glide;
import com.torbera.SevenZip.SevenZip;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ThemeFragment extends Fragment {
    Context context;
    TextView themeTextView;
    android.support.v4.app.FragmentActivity activity;
    ThemeAdapter themeAdapter;
    /**
     * Shared by the loading and starting progress dialogs and by the theme chooser. The handlers
     * and the grid click dismiss whatever dialog it holds at that moment.
     */
    AlertDialog dialog = null;
    ZipResourceFile expansionFile = null;
    String themeName = null;

    /**
     * The archive that the start button will unpack. The grid click, the picker result and a
     * still-existing pendingFile all overwrite it.
     */
    File selectedFile = null;
    /**
     * Replaced before each background job, so messages are handled by the switch that belongs to
     * the current job.
     */
    private PausableHandler handler = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        ((MainActivity) activity).setToolbarTitle(getResources().getString(R.string.select_theme));

        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_select, container, false);
        // Asks the activity to set up a new interstitial ad when there is none, or when the
        // current one is neither loaded nor loading.
        if (((MainActivity) activity).interstitialAd == null || !(((MainActivity) activity).interstitialAd.isLoaded() ||  ((MainActivity) activity).interstitialAd.isLoading())) {
            ((MainActivity) activity).initInterstitialAd();
        }
        // Starts from the shared app state, so a recreated fragment keeps the previous name and
        // file until something newer replaces them.
        themeName = MainActivity.appState.currentThemeName;
        selectedFile = MainActivity.appState.backupFile;

        themeTextView = (TextView) view.findViewById(R.id.themeTextView);
        Button pickButton = (Button) view.findViewById(R.id.pickButton);
        final Button browseButton = (Button) view.findViewById(R.id.browseButton);
        Button startButton = (Button) view.findViewById(R.id.startButton);
        context = getContext();
        // The theme list is read from memory first, then from preferences. A full rescan runs only
        // when both are empty.
        if (ThemeBuilder.previewList == null)
            ThemeBuilder.previewList = Prefs.getList("General.themesPreviewList", "");
        if (ThemeBuilder.previewList == null) {
            // Message 0 without obj means loading finished and closes the progress dialog (the
            // scan's progress texts are 0 with a text in obj); message 1 carries a stack trace
            // string in obj and shows it in an error dialog.
            handler = new PausableHandler() {

                @Override
                protected void processMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            if (msg.obj == null) dialog.dismiss();
                            break;

                        case 1:
                            dialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    context);
                            builder.setMessage(
                                    context.getString(R.string.error_happened)
                                            + " : " + msg.obj)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            context.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {

                                                }
                                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                            break;

                        default:
                            break;
                    }

                }

            };

            // Terminate if the APK is not signed with the expected certificate
            try {
                // Reads the first signing certificate of this package as a hex string and compares
                // it with the embedded value, lowercasing both sides. On a mismatch, or if the
                // package can't be found, the process is killed before any loading starts.
                if (!context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                    android.os.Process.killProcess(android.os.Process.myPid());
            } catch (PackageManager.NameNotFoundException e) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // An indeterminate progress dialog that stays open until the handler gets message 0
            // with no obj, or message 1.
            dialog = ProgressDialog.show(context,
                    context.getString(R.string.loading),
                    context.getString(
                            R.string.reloading_theme), true);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The loader is given the handler so it can post progress texts while it
                        // scans. The final empty message 0 is what closes the dialog.
                        ThemeLoader.loadInstalledThemes(context, handler);
                        handler.sendEmptyMessage(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(1,
                                FileUtils.stackTraceToString(ex)));
                    }
                }

            }).start();
            Prefs.initialize(context, "flyme_theme_editor", Context.MODE_PRIVATE);
            Prefs.putGson("General.themesPreviewList", ThemeBuilder.previewList);
        }

        // A pending file that still exists on disk overrides the backup file taken from appState.
        // The label shows its name without the extension.
        if (MainActivity.appState.pendingFile != null && MainActivity.appState.pendingFile.exists()) {
            themeTextView.setText(FileUtils.stripExtension(MainActivity.appState.pendingFile.getName()));
            selectedFile = MainActivity.appState.pendingFile;
        }

        pickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new adapter is built on each tap so it reflects the current
                // ThemeBuilder.previewList. An empty list shows the cant_find_themes message
                // instead of the grid.
                themeAdapter = new ThemeAdapter(context);
                if (themeAdapter.getCount() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(
                            R.string.cant_find_themes)
                            .setCancelable(false)
                            .setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {

                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {

                    GridView themeGrid = new GridView(getContext());
                    themeGrid.setAdapter(themeAdapter);

                    // 96 dp is converted to pixels using the display density, so at a density of
                    // 2.0 each column is 192 px wide. AUTO_FIT then fits as many columns as the
                    // dialog width allows.
                    themeGrid
                            .setColumnWidth((int) TypedValue
                                    .applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            96,
                                            getResources()
                                                    .getDisplayMetrics()));
                    themeGrid.setNumColumns(GridView.AUTO_FIT);
                    // These spacing values are raw pixels, not dp.
                    themeGrid.setHorizontalSpacing(10);
                    themeGrid.setVerticalSpacing(10);
                    themeGrid
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {

                                    // A tap records the entry's name and archive as the new choice
                                    // and shows the name in the label.
                                    themeName = themeAdapter.getTheme(position).getName();
                                    // Edits in themeData are discarded only when a pending file
                                    // exists and differs from the tapped archive. Tapping the same
                                    // archive, or having no pending file, keeps themeData as it
                                    // is.
                                    if (MainActivity.appState.pendingFile != null && !MainActivity.appState.pendingFile.getAbsolutePath().equals(themeAdapter.getTheme(position).getArchiveFile().getAbsolutePath())) {
                                        MainActivity.themeData = new ThemeConfig2();
                                    }
                                    selectedFile = themeAdapter.getTheme(position).getArchiveFile();
                                    themeTextView.setText(themeName);
                                    // Closes the chooser and clears the shared field, so a later
                                    // dismiss doesn't act on a dialog that is already gone.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                }

                            });
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext());
                    builder.setTitle(R.string.select_theme);
                    builder.setView(themeGrid);
                    // The listener's own parameter hides the field, so ThemeFragment.this is
                    // needed to clear the shared reference.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ThemeFragment.this.dialog = null;
                        }
                    });
                    // show() returns the AlertDialog, which is kept so that the grid click can
                    // close it.
                    dialog = builder.show();
                }

            }

        });

        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                    Intent i = new Intent(activity,
                            FilePickers.themefilePickerActivity.class);

                    File mPath = new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes");

                    // The picker extras ask for a single selection, no folder creation and mode 0,
                    // starting at the root of external storage.
                    i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                    i.putExtra("nononsense.intent.MODE", 0);
                    i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
                    // Request code 0 is the one onActivityResult checks for.
                    startActivityForResult(i, 0);

            }

        });

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Work starts only when a file is chosen and still exists; otherwise the
                // not_valid_theme dialog is shown.
                if (selectedFile != null && selectedFile.exists()) {

                    // Message 0 closes the progress dialog and 1 shows the error text. Message 2
                    // appends obj to the please_wait text, so a progress note such as " 3/10" is
                    // shown after that text.
                    handler = new PausableHandler() {

                        @Override
                        protected void processMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    dialog.dismiss();
                                    break;

                                case 1:
                                    dialog.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            context);
                                    builder.setMessage(
                                            context.getString(R.string.error_happened)
                                                    + " : " + msg.obj)
                                            .setCancelable(false)
                                            .setPositiveButton(context.getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                        }
                                                    });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                    break;

                                case 2:
                                    dialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                    break;

                                default:
                                    break;
                            }

                        }

                    };
                    dialog = ProgressDialog
                            .show(context,
                                    context.getString(R.string.loading),
                                    context.getString(R.string.starting_process),
                                    true);

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The chosen file becomes the pending file that the rest of the
                                // app works from. With no choice, the path is built as themeName
                                // plus ".mtpk" inside a freshly reset "packed theme" directory.
                                if (selectedFile != null) {
                                    MainActivity.appState.pendingFile = selectedFile;
                                } else {
                                    File packedThemeFile = new File(MainActivity.appState.appDir, "packed theme");
                                    FileUtils.resetDirectory(packedThemeFile);
                                    MainActivity.appState.pendingFile = new File(packedThemeFile, themeName + ".mtpk");
                                }
                                // The extraction and data directories are reset before extract
                                // writes into selectedThemeFile. tempDir is reset only afterwards,
                                // but before any preview copy is created in it.
                                FileUtils.resetDirectory(MainActivity.appState.selectedThemeFile);
                                FileUtils.resetDirectory(MainActivity.appState.dataDir);
                                new SevenZip().extract(MainActivity.appState.pendingFile, MainActivity.appState.selectedThemeFile);
                                FileUtils.resetDirectory(MainActivity.appState.tempDir);

                                // description must be a fresh ThemeInfo before readDescription
                                // fills it; appState.themeName is read only after that.
                                MainActivity.description = new ThemeInfo();
                                DescriptionXml.readDescription();
                                // themeData is replaced here, so iconSettings must be given its
                                // own new ThemeFiles before the preview fields are set below.
                                MainActivity.themeData = new ThemeConfig2();
                                MainActivity.appState.themeName = MainActivity.description.getThemeName();

                                MainActivity.themeData.iconSettings = new ThemeFiles();

                                // Lock-screen previews are matched by exact name, ignoring case,
                                // and go to lockscreenPreview. Other previews are matched by
                                // substring, in the order icons, mms, homepage, call; the first
                                // match wins and names matching none are ignored. Each copy gets a
                                // unique temp name in tempDir.
                                if (new File(MainActivity.appState.selectedThemeFile, "preview").exists()) {
                                    for (File previewFile : new File(MainActivity.appState.selectedThemeFile, "preview").listFiles()) {
                                        // "Lockscreen.JPG" matches exactly, ignoring case, and
                                        // goes to lockscreenPreview. "lockscreen.png" falls
                                        // through to the substring tests, contains none of the
                                        // four words and is skipped.
                                        if (!previewFile.getName().equalsIgnoreCase("lock screen.jpg") && !previewFile.getName().equalsIgnoreCase("lockscreen.jpg")) {
                                            try {
                                                // Order matters: "homepage_call.jpg" contains both
                                                // "homepage" and "call" but becomes homepagePreview,
                                                // because that test comes first.
                                                if (previewFile.getName().contains("icons")) {
                                                    // An empty suffix gives temp names with no
                                                    // extension, and each prefix has at least the three
                                                    // characters createTempFile requires.
                                                    File icon = File.createTempFile("icons", "", MainActivity.appState.tempDir);
                                                    FileUtils.copyFile(previewFile, icon);
                                                    MainActivity.themeData.iconSettings.iconsPreview = icon;
                                                } else if (previewFile.getName().contains("mms")) {
                                                    File mmsPreview = File.createTempFile("mms", "", MainActivity.appState.tempDir);
                                                    FileUtils.copyFile(previewFile, mmsPreview);
                                                    MainActivity.themeData.iconSettings.mmsPreview = mmsPreview;
                                                } else if (previewFile.getName().contains("homepage")) {
                                                    File preview = File.createTempFile("homepage", "", MainActivity.appState.tempDir);
                                                    FileUtils.copyFile(previewFile, preview);
                                                    MainActivity.themeData.iconSettings.homepagePreview = preview;
                                                } else if (previewFile.getName().contains("call")) {
                                                    File callPreview = File.createTempFile("call", "", MainActivity.appState.tempDir);
                                                    FileUtils.copyFile(previewFile, callPreview);
                                                    MainActivity.themeData.iconSettings.callPreview = callPreview;
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                File lockScreen = File.createTempFile("lockscreen", "", MainActivity.appState.tempDir);
                                                FileUtils.copyFile(previewFile, lockScreen);
                                                MainActivity.themeData.iconSettings.lockscreenPreview = lockScreen;
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Reached after extraction, the description read and all preview
                                // copies, so the progress dialog closes only once the theme state
                                // is ready.
                                handler.sendEmptyMessage(0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                handler.sendMessage(handler.obtainMessage(1,
                                        FileUtils.stackTraceToString(ex)));
                            }
                        }

                    }).start();
                    ((MainActivity) activity).purchasedProducts = ((MainActivity) activity).billingProcessor.e();
                    if (((MainActivity) activity).purchasedProducts != null) {
                        // A matching pro product id calls onProPurchased and stops the loop. With
                        // no match, onProNotPurchased runs once at the last index; for ["a", "b"]
                        // that happens at i = 1.
                        for (int i = 0; i < ((MainActivity) activity).purchasedProducts.size(); i++) {
                            if (((MainActivity) activity).purchasedProducts.get(i)
                                    .equalsIgnoreCase(
                                            "com.torbera.flymethemeeditor.getpro")) {
                                ((MainActivity) activity).onProPurchased();
                                break;
                            } else if ((i == ((MainActivity) activity).purchasedProducts.size() - 1)
                                    || (((MainActivity) activity).purchasedProducts.size() == 0)) {
                                ((MainActivity) activity).onProNotPurchased();
                            }
                        }
                        // An empty list never enters the loop, so this check is what reports the
                        // not-purchased state in that case. A null list reports neither state.
                        if (((MainActivity) activity).purchasedProducts.size() == 0) {
                            ((MainActivity) activity).onProNotPurchased();
                        }
                    }
                    // A loaded ad is shown only when ThemeEditorPaths.checked is false. Otherwise
                    // the InterstitialFragment is pushed, while the unpack keeps running in the
                    // background.
                    if (((MainActivity) activity).interstitialAd != null && ((MainActivity) activity).interstitialAd.isLoaded() && !ThemeEditorPaths.checked)
                        ((MainActivity) activity).interstitialAd.show();
                    else
                        ((MainActivity) activity).showFragment(new InterstitialFragment(), true);
                } else {
                    // Reached when nothing is selected or the selected file has since been
                    // deleted.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.not_valid_theme)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }

        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns a content URI, which the library maps back to the file. Choosing a
        // file different from the current one replaces themeData with a new ThemeConfig2.
        if (requestCode == 0 && resultCode == android.app.Activity.RESULT_OK) {

            // Requires a non-null data intent whenever the result is RESULT_OK.
            Uri uri = data.getData();
            // With no previous selection, themeData is left untouched.
            if (selectedFile != null && !selectedFile.getAbsolutePath().equals(com.nononsenseapps.filepicker.Utils.getFileForUri(uri).getAbsolutePath())) {
                MainActivity.themeData = new ThemeConfig2();
            }
            selectedFile = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);
            // Unlike the pending-file label, this shows the full file name with its extension.
            themeTextView.setText(selectedFile.getName());

        }

    }

    /**
     * Backs the chooser grid with ThemeBuilder.previewList, falling back to the list stored in
     * preferences whenever its reference is null.
     */
    class ThemeAdapter extends BaseAdapter {

        List<ThemeEntry2> themes;
        private Context context;

        @Override
        public Object getItem(int position) {
            return getTheme(position);
        }

        ThemeAdapter(Context c) {
            context = c;
            if (ThemeBuilder.previewList == null)
                ThemeBuilder.previewList = Prefs.getList("General.themesPreviewList", "");
            // Holds the same list object as ThemeBuilder.previewList, not a copy of it.
            themes = ThemeBuilder.previewList;
        }

        @Override
        public int getCount() {
            // Reloads from preferences if the list reference is still null at this point.
            if (themes == null)
                themes = Prefs.getList("General.themesPreviewList", "");
            return themes.size();

        }

        /**
         * Used by getItem and by the grid click to map a tapped position to its entry.
         */
        public ThemeEntry2 getTheme(int position) {
            if (themes == null)
                themes = Prefs.getList("General.themesPreviewList", "");
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so the click handler resolves entries by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (themes == null)
                themes = Prefs.getList("General.themesPreviewList", "");
            View grid;

            // Recycled cells are reused, so every field of the cell must be set again below.
            if (convertView == null) {
                grid = LayoutInflater.from(context).inflate(
                        R.layout.theme_gridviewitem, null);
            } else {
                grid = convertView;
            }

            ImageView preview = (ImageView) grid
                    .findViewById(R.id.themeImageView);
            TextView nameTextView = (TextView) grid
                    .findViewById(R.id.themeTextView);
            try {
                // Glide loads the preview asynchronously into the cell. A missing preview file, or
                // any exception while starting the load, clears the image so a recycled cell
                // doesn't keep showing the previous theme's picture.
                if (themes.get(position).getPreviewFile() != null)
                    Glide.with(context)
                            .load(themes.get(
                                    position).getPreviewFile())
                            .into(preview);
                else
                    preview.setImageDrawable(null);
            } catch (Exception ex) {
                preview.setImageDrawable(null);
            }

            // The name is set on every call for the same reason, since the cell may be a recycled
            // one.
            nameTextView.setText(themes.get(position).getName());
            return grid;
        }

    }

}
