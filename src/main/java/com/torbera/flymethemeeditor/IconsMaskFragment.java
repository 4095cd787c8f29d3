/*
 * Lists icon-mask folders from the app's expansion zip under "icons_masks" and shows them in a
 * spinner after two fixed rows, current and stock. MaskAdapter reads the fragment's masks list and
 * expansionFile fields directly, so both are set in onCreateView before the adapter is attached.
 * Each mask row shows the folder name and its preview image, read from the zip through
 * FileUtils.loadDrawable. onActivityResult hands a picked image to UCrop as a square PNG written
 * to a temp file. LauncherAppAdapter builds a list of installed theme apps; the fragment
 * constructs one but attaches only the mask adapter to the spinner.
 */
package com.torbera.flymethemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.torbera.flymethemeeditor.Expansion.ExpansionConfig;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing the icon mask. The chosen spinner position is written to
 * MainActivity.themeData.layoutMode only when Done is pressed. Cancel leaves it unchanged.
 */
public class IconsMaskFragment extends Fragment {

    Context context;
    /**
     * onActivityResult acts only on results whose request code equals this value.
     */
    static private int activityRequestCode;

    List<ZipEntryRO> masks;
    AlertDialog dialog = null;
    AlertDialog errorDialog = null;
    Boolean isEnabled = false;
    MaskAdapter maskAdapter;
    LauncherAppAdapter appAdapter;
    /**
     * Shared with MaskAdapter.getView, which loads each row's preview image from it; it stays null
     * when opening the expansion file throws.
     */
    ZipResourceFile expansionFile = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_icons_mask));
        final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_icons_mask, container, false);
        final Spinner maskSpinner = (Spinner) root.findViewById(R.id.appsIconsMaskSpinner);
        Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
        Button doneButton = (Button) root.findViewById(R.id.doneButton);
        context = getContext();

        try {
            // Opens the expansion zip for the configured main and patch versions; an IOException
            // is only printed.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionConfig.mainVersion, ExpansionConfig.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // masks must be filled before MaskAdapter is attached, because the adapter reads it by
        // position - 2 for its count and its rows. Unreadable expansion files leave it empty, so
        // only the current and stock rows are offered.
        masks = expansionFile == null ? new ArrayList<>() : expansionFile.getEntriesAt("icons_masks");

        // isPreview true makes every mask row load "Preview.png" rather than "icon_folder.png".
        maskAdapter = new MaskAdapter(context, true);
        appAdapter = new LauncherAppAdapter(context, true);
        maskSpinner.setAdapter(maskAdapter);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is the raw spinner position: 0 is current, 1 is stock, and 2 or
                // more is the mask at index position - 2 of masks.
                MainActivity.themeData.layoutMode = maskSpinner.getSelectedItemPosition();
                getFragmentManager().popBackStack();
            }
        });
        // Restores the earlier choice by position alone, so a mask row maps back to the same
        // folder only while masks has the same entries in the same order.
        maskSpinner.setSelection(MainActivity.themeData.layoutMode);

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with data and a matching request code starts cropping; any
        // other result is ignored after the superclass call.
        if(requestCode == activityRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            File selectedFile;
            try {
                // The crop target is an empty temp file prefixed "folder_mask" in the app's temp
                // directory, which UCrop writes the cropped PNG into.
                selectedFile = File.createTempFile("folder_mask", "", MainActivity.appState.tempDir);
                if(selectedFile != null) {
                    // The 1:1 aspect ratio forces a square crop, and the crop result comes back to
                    // this fragment with request code 1.
                    UCrop.of(imageUri,Uri.fromFile(selectedFile))
                            .withOptions(options)
                            .withAspectRatio(1f, 1f)
                            .start(context, this, 1);
                }
            } catch (Exception e) {
                // Any exception from creating the temp file or starting UCrop shows the bad-image
                // toast and changes nothing else.
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * getCount is masks.size() + 2, so with three mask folders positions 0 to 4 exist, and
     * position 4 reads masks.get(2).
     */
    private class MaskAdapter extends BaseAdapter {
        private Context context;
        private boolean isPreview;
        MaskAdapter(Context context, boolean isPreview) {
            this.context = context;
            this.isPreview = isPreview;
        }
        @Override
        public int getCount() {
            return masks.size() + 2;
        }

        // Positions 0 and 1 are the "current" and "stock" entries, masks follow
        public ZipEntryRO getMaskAt(int position) {
            return position < 2 ? null : masks.get(position - 2);
        }

        @Override
        public Object getItem(int position) {
            return getMaskAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The fixed rows are plain TextViews, and a recycled TextView is given this row's text.
            if(position == 0 | position == 1) {
                if(convertView instanceof TextView) {
                    ((TextView) convertView).setText(position == 0 ? R.string.current_item : R.string.stock);
                    return convertView;
                }
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                TextView newView = new TextView(context);
                newView.setGravity(Gravity.CENTER);
                newView.setLayoutParams(params);
                if(position == 0) newView.setText(R.string.current_item);
                else newView.setText(R.string.stock);
                return newView;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            if(convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            else if(convertView instanceof TextView)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView appImage = convertView.findViewById(R.id.iconImage);
            TextView appText = convertView.findViewById(R.id.iconText);
            AssetManager assetManager = context.getAssets();

            // The label is the folder name between the first separator and the trailing slash: for
            // "icons_masks/Round/" indexOf gives 11 and the length is 18, so substring(12, 17)
            // yields "Round".
            appText.setText(masks.get(position - 2).mFileName.substring(masks.get(position - 2).mFileName.indexOf(File.separator) + 1, masks.get(position - 2).mFileName.length() - 1));
            try {
                // The file name is appended directly to mFileName, e.g. "icons_masks/Round/" +
                // "Preview.png". A missing or unreadable image leaves the icon empty instead of
                // failing the row.
                appImage.setImageDrawable(FileUtils.loadDrawable(expansionFile, masks.get(position - 2).mFileName + (isPreview ? "Preview.png" : "icon_folder.png")));
            } catch (Exception e) {
                appImage.setImageDrawable(null);
            }
            return convertView;
        }
    }

    /**
     * Adapter over installed theme apps with an optional "none" row at position 0; getAppAt
     * returns null there and apps.get(position - 1) elsewhere, so position 1 is the first app.
     */
    private class LauncherAppAdapter extends BaseAdapter {
        private Context context;
        private List<ApplicationInfo> apps;
        private PackageManager packageManager;
        private boolean includeNone;
        @Override
        public int getCount() {
            return includeNone ? apps.size() + 1 : apps.size();
        }

        public ApplicationInfo getAppAt(int position) {
            return includeNone ? (position == 0 ? null : apps.get(position - 1)) : apps.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getAppAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Six intent queries are merged in a fixed order and filtered to one ApplicationInfo per
         * package, keeping the first occurrence; entries whose getApplicationInfo lookup throws
         * are dropped silently.
         */
        public LauncherAppAdapter(Context context, boolean includeNone) {
            this.context = context;
            this.includeNone = includeNone;
            PackageManager pm = context.getPackageManager();
            packageManager = pm;
            Intent i = new Intent("org.adw.launcher.THEMES");
            List<ResolveInfo> adwaps = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            i = new Intent("com.gau.go.launcherex.theme");
            List<ResolveInfo> goapps = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            i = new Intent("com.dlto.atom.launcher.THEME");
            List<ResolveInfo> atmapps = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            i = new Intent("com.novalauncher.THEME");
            List<ResolveInfo> novapps = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            i = new Intent("com.gtp.nextlauncher.theme");
            List<ResolveInfo> nextapps = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            i = new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON");
            List<ResolveInfo> turboapps = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
            List<ResolveInfo> themeActivities = new ArrayList<>(adwaps);
            themeActivities.addAll(goapps);
            themeActivities.addAll(atmapps);
            themeActivities.addAll(novapps);
            themeActivities.addAll(nextapps);
            themeActivities.addAll(turboapps);
            apps = new ArrayList<>();
            for (ResolveInfo info : themeActivities) {
                boolean isNew = true;
                try {
                    for(ApplicationInfo app : apps) {
                        if(app.packageName.equals(info.activityInfo.packageName)) {
                            isNew = false;
                            break;
                        }
                    }
                    if(isNew) apps.add(pm.getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA));
                }catch (Exception ignored) {}
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(includeNone) {
                if(position == 0) {
                    // The "none" row is the only TextView row this adapter creates, so a recycled
                    // TextView can be returned unchanged.
                    if(convertView instanceof TextView) return convertView;
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    TextView newView = new TextView(context);
                    newView.setGravity(Gravity.CENTER);
                    newView.setLayoutParams(params);
                    newView.setText(R.string.non_selected);
                    return newView;
                }
                position--;
                // Positions after 0 are shifted down by one to index apps, and a recycled TextView
                // is discarded since it cannot hold the icon and label views.
                if(convertView instanceof TextView) convertView = null;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            if(convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView appImage = convertView.findViewById(R.id.iconImage);
            TextView appText = convertView.findViewById(R.id.iconText);
            // Icon and label come from the package manager on every bind.
            appImage.setImageDrawable(apps.get(position).loadIcon(packageManager));
            appText.setText(apps.get(position).loadLabel(packageManager));
            return convertView;
        }
    }
}
