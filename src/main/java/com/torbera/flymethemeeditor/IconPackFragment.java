/*
 * Lets the user pick an icon pack from installed packages that answer any of six launcher theme
 * intent actions, plus a leading "none" row, and apply it on Done. IconPackAdapter builds a
 * deduplicated list of ApplicationInfo once, when it is constructed, and maps spinner positions
 * onto it, with position 0 meaning no pack. On Done a chosen pack is loaded through IconPackLoader
 * behind a progress dialog, and only after that are the installed-only flag and spinner position
 * written to MainActivity.themeData. Choosing none clears the icon list at once, and Cancel leaves
 * themeData untouched.
 */
package com.torbera.flymethemeeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IconPackFragment extends Fragment {

    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_icons_pack, container, false);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_icon_pack));
        final CheckBox installedOnlyCheckBox = (CheckBox) root.findViewById(R.id.installedOnlyCheckBox);
        final Spinner iconPackSpinner = (Spinner) root.findViewById(R.id.iconPackSpinner);
        Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
        Button doneButton = (Button) root.findViewById(R.id.doneButton);

        context = getContext();
        // Passing true puts the "none" row at position 0, so each spinner position is one higher
        // than its index in the app list.
        final IconPackAdapter adapter = new IconPackAdapter(context, true);

        iconPackSpinner.setAdapter(adapter);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAppAt returns null for position 0, which selects the else branch that clears
                // the icons instead of loading a pack.
                final ApplicationInfo info = adapter.getAppAt(iconPackSpinner.getSelectedItemPosition());
                if(info != null) {
                    final ProgressDialog dialog = ProgressDialog.show(getContext(),"Loading","Please wait...\r\nProcessing the icon pack",true);
                    // This Handler is created on the UI thread, so handleMessage runs there.
                    // Saving settings, dismissing the dialog and popBackStack() wait until the
                    // loader signals.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            MainActivity.themeData.installedOnly = installedOnlyCheckBox.isChecked();
                            MainActivity.themeData.iconPackPosition = iconPackSpinner.getSelectedItemPosition();
                            dialog.dismiss();
                            // If the fragment was removed while the pack loaded, its
                            // FragmentManager is not touched, but the settings above are still
                            // saved.
                            if (isAdded()) getFragmentManager().popBackStack();
                        }
                    };
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // A screen left before loading began (a rotation) loads nothing.
                            if (!isAdded()) return;
                            IconPackLoader.loadIconPack(getContext(), info, installedOnlyCheckBox.isChecked());
                            handler.sendEmptyMessage(0);
                        }
                    };
                    // Loading starts one second after the progress dialog is shown, so the dialog
                    // draws first. It runs on the UI thread, since IconPackLoader shows its own
                    // error dialogs.
                    final Handler delayHandler = new Handler();
                    delayHandler.postDelayed(runnable, 1000);
                }else{
                    // No pack chosen: themeData gets an empty icon list and the position, with no
                    // loading step and no progress dialog; the installed-only checkbox is not
                    // saved in this branch.
                    MainActivity.themeData.icons = new ArrayList<>();
                    MainActivity.themeData.iconPackPosition = iconPackSpinner.getSelectedItemPosition();
                    getFragmentManager().popBackStack();
                }
            }
        });
        // Both widgets are restored from themeData after the listeners are set; the pack is
        // restored by its stored spinner position, which indexes this adapter's freshly built
        // list.
        installedOnlyCheckBox.setChecked(MainActivity.themeData.installedOnly);
        iconPackSpinner.setSelection(MainActivity.themeData.iconPackPosition);
        return root;
    }

    /**
     * Spinner adapter over icon-pack apps, with an optional text row for "none" ahead of them.
     */
    private class IconPackAdapter extends BaseAdapter {
        private Context context;
        private List<ApplicationInfo> apps;
        private PackageManager packageManager;
        private boolean includeNone;
        @Override
        public int getCount() {
            return includeNone ? apps.size() + 1 : apps.size();
        }

        public ApplicationInfo getAppAt(int position) {
            // With includeNone, position 0 maps to null and position k to apps.get(k - 1); e.g.
            // with two packs getCount is 3 and position 2 reads apps.get(1).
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
         * Queries the package manager for activities on six theme intent actions and concatenates
         * the results in a fixed order, then keeps the first ApplicationInfo per package name. A
         * pack that answers several actions therefore appears once, and list order follows query
         * order.
         */
        public IconPackAdapter(Context context, boolean includeNone) {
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
                    // A linear scan of the packages kept so far decides whether this package is a
                    // duplicate.
                    for(ApplicationInfo app : apps) {
                        if(app.packageName.equals(info.activityInfo.packageName)) {
                            isNew = false;
                            break;
                        }
                    }
                    // If getApplicationInfo throws, for example for a package removed between the
                    // query and this call, the exception is swallowed and that entry is skipped.
                    if(isNew) apps.add(pm.getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA));
                }catch (Exception ignored) {}
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The "none" row is a centered 50dp TextView; a recycled TextView is returned as it
            // is, because the "none" row is the only TextView row this adapter makes.
            if(includeNone) {
                if(position == 0) {
                    if(convertView instanceof TextView) return convertView;
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    TextView newView = new TextView(context);
                    newView.setGravity(Gravity.CENTER);
                    newView.setLayoutParams(params);
                    newView.setText(R.string.non_selected);
                    return newView;
                }
                // After the shift, position indexes apps; a recycled TextView is dropped because
                // it has no iconImage or iconText child, and findViewById would return null.
                position--;
                if(convertView instanceof TextView) convertView = null;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            if(convertView == null)
                convertView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            ImageView appImage = convertView.findViewById(R.id.iconImage);
            TextView appText = convertView.findViewById(R.id.iconText);
            // Icon and label are loaded from the package manager each time a row is bound; nothing
            // is cached.
            appImage.setImageDrawable(apps.get(position).loadIcon(packageManager));
            appText.setText(apps.get(position).loadLabel(packageManager));
            return convertView;
        }
    }
}
