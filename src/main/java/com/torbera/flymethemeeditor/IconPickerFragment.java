/*
 * Lets the user change the icons of launchable activities in the theme being edited, and writes
 * each change straight into MainActivity.themeData.icons. Tapping an app row offers three sources:
 * an icon from the installed icon pack chosen in the spinner, a gallery image cropped to a square
 * by UCrop, or a reset to the current icon. selectedPosition carries the tapped row from that menu
 * to the pack picker dialog or to onActivityResult. Choosing a pack parses its icon list and
 * builds pickerDialog after a one-second delay on the main thread. Cancel restores a snapshot of
 * the icon list taken when the view was created, while Done keeps the edits.
 */
package com.torbera.flymethemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Depends on MainActivity as its host: onCreateView casts getActivity() to it, and every edit
 * reads and writes the static MainActivity.themeData.
 */
public class IconPickerFragment extends Fragment {
    /**
     * Created anew for each pack selection. Its message carries the finished AlertDialog.Builder
     * from the delayed build, so the dialog is created and the progress dialog dismissed together.
     */
    Handler pendingHandler;
    /**
     * Has no placeholder row, so positions from list clicks are direct indexes into its filtered
     * activity list.
     */
    LaunchableActivityAdapter adapter;
    /**
     * Icon-pack apps for the spinner, with a placeholder at position 0 that means no pack is
     * chosen.
     */
    LauncherAppAdapter packAdapter;
    /**
     * Replaced by each pack selection; the picker's click handler reads icon names through this
     * field.
     */
    IconPackAdapter iconAdapter;

    /**
     * Row of adapter the user last chose an icon source for, or -1 when no change is pending. It
     * indexes the filtered list as it stood at the time of the tap.
     */
    int selectedPosition = -1;
    /**
     * Stays null until the first pack's picker is built; the icon-pack menu item shows a toast
     * instead of opening while it is null.
     */
    AlertDialog pickerDialog = null;
    /**
     * Set in onCreateView and used afterwards by the adapters, the dialogs and onActivityResult.
     */
    Context context;
    /**
     * Request code for the gallery pick. The crop step uses 1, and onActivityResult tells the two
     * results apart only by these codes, so they must stay different.
     */
    private static int pickImageRequestCode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned layout to
        // container itself.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_icons_custom, container, false);
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_icons_manually));
        final Spinner packSpinner = (Spinner) layout.findViewById(R.id.iconPackSpinner);
        final EditText searchEditText = (EditText) layout.findViewById(R.id.searchEditText);
        ImageView clearSearchButton = (ImageView) layout.findViewById(R.id.clearSearchButton);
        final ListView appsListView = (ListView) layout.findViewById(R.id.appsListView);
        Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
        Button doneButton = (Button) layout.findViewById(R.id.doneButton);
        context = getContext();
        // packAdapter gets a leading placeholder row and adapter does not, so adapter positions
        // map straight to activities.
        packAdapter = new LauncherAppAdapter(context, true);
        adapter = new LaunchableActivityAdapter(context, false);
        // Deep copy of the theme's icon entries, taken before any edit. Cancel swaps it back in,
        // while edits go straight into MainActivity.themeData.icons. An entry whose copy throws
        // is left out of the copy.
        final List<IconPackLoader.IconEntry> iconsCopy = new ArrayList<>();
        for (IconPackLoader.IconEntry icon : MainActivity.themeData.icons) {
            try {
                // Each entry is copied with the copy constructor of its own subclass; anything
                // else is treated as a plain package entry.
                if (icon instanceof IconPackLoader.ComponentIconEntry)
                    iconsCopy.add(new IconPackLoader.ComponentIconEntry((IconPackLoader.ComponentIconEntry) icon));
                else if (icon instanceof IconPackLoader.FileIconEntry)
                    iconsCopy.add(new IconPackLoader.FileIconEntry((IconPackLoader.FileIconEntry) icon));
                else {
                    // A plain package entry: its name, with copies of its activity icons.
                    IconPackLoader.IconEntry copy = icon.copy();
                    copy.children = new IconPackLoader.ComponentIconEntry(icon.newComponentEntry(null, null)).children;
                    iconsCopy.add(copy);
                }
            } catch (Exception e) {
            }
        }
        packSpinner.setAdapter(packAdapter);
        // An empty filter matches every label, so the list starts complete.
        adapter.filter("");
        appsListView.setAdapter(adapter);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which re-filters with the empty
                // string.
                searchEditText.setText("");
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-runs the case-insensitive label filter; the adapter keeps the text
                // so later refreshes reapply it.
                adapter.filter(editable.toString());
            }
        });
        appsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // Menu index 0 is the icon pack, 1 the gallery, 2 a reset to the current icon, and
                // 3 Cancel, which no case handles, so the menu just closes.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(R.string.from_where_icon).setCancelable(true).setItems(new CharSequence[]{
                        getString(R.string.icon_pack), getString(R.string.gallery),
                        getString(R.string.current_item),
                        getString(R.string.cancel)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Spinner position 0 is the placeholder, so a real pack must be
                                // chosen and its picker built before the row is remembered and the
                                // picker shown.
                                if (packSpinner.getSelectedItemPosition() > 0 && pickerDialog != null) {
                                    selectedPosition = position;
                                    pickerDialog.show();
                                } else
                                    Toast.makeText(context, R.string.toast_select_icons_pack, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // The row is remembered before the gallery opens, because the crop
                                // result is applied to the activity at selectedPosition.
                                selectedPosition = position;
                                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickIntent.setType("image/*");
                                // Started from the fragment so the result comes back to this
                                // fragment's onActivityResult with request code 0.
                                startActivityForResult(pickIntent, pickImageRequestCode);
                                break;
                            case 2:
                                selectedPosition = position;
                                if (selectedPosition == -1)
                                    break;

                                ResolveInfo resolveInfo = adapter.getActivityAt(selectedPosition);
                                if (resolveInfo == null)
                                    break;

                                // The theme list holds one entry per package, named by package
                                // name, whose children are per-activity overrides named by
                                // activity class name. For an activity with its own icon, finding
                                // the package entry and removing this activity's child is the
                                // whole reset.
                                int index = -1;
                                for (int i = 0; i < MainActivity.themeData.icons.size(); i++) {
                                    if (MainActivity.themeData.icons.get(i).name.equals(resolveInfo.activityInfo.packageName)) {
                                        IconPackLoader.IconEntry toDelete = null;
                                        for (IconPackLoader.IconEntry child : MainActivity.themeData.icons.get(i).children) {
                                            if (child.name.equals(resolveInfo.activityInfo.name)) {
                                                toDelete = child;
                                                break;
                                            }
                                        }
                                        if (toDelete != null)
                                            MainActivity.themeData.icons.get(i).children.remove(toDelete);

                                        index = i;
                                        break;
                                    }
                                }
                                // An ActivityInfo.icon of 0 means the activity has no icon of its
                                // own and shows its application's icon, so the edit goes on the
                                // package-level entry instead of a per-activity child.
                                // With no entry for the package there is nothing to reset.
                                if (resolveInfo.activityInfo.icon == 0 && index != -1) {
                                    try {
                                        MainActivity.themeData.icons.set(index, MainActivity.themeData.icons.get(index).copy());
                                    } catch (Exception e) {
                                    }
                                }
                                // Re-runs the filter with the kept text and rebinds the rows, so
                                // their icons are loaded again.
                                adapter.notifyDataSetChanged();
                                break;
                        }
                    }
                });
                dialogBuilder.create().show();
            }
        });
        packSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // Picking the placeholder at position 0 does nothing, so the picker built for an
                // earlier pack stays in pickerDialog.
                if (position > 0) {

                    // Shown first so it stays on screen through the one-second delay and the
                    // parsing that follows on the main thread.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "Loading", "Please wait...\r\nProcessing the icon pack", true);
                    // Bound to the main thread's looper like the posting handler, so the message
                    // is handled only after run returns.
                    pendingHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            pickerDialog = ((AlertDialog.Builder) msg.obj).create();
                            progressDialog.dismiss();
                        }
                    };
                    // Delays the build by 1000 ms; the work itself still runs on the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // position is above 0 here, so getApp returns a real pack, and
                            // IconPackAdapter parses that pack's icon list in its constructor.
                            iconAdapter = new IconPackAdapter(context, packAdapter.getApp(position));
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = LayoutInflater.from(context);
                            // Inflated with no parent because it becomes the dialog's content
                            // through setView.
                            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.fragment_pack_icon_picker, null /*root*/);
                            final EditText dialogSearchView = (EditText) dialogLayout.findViewById(R.id.searchEditText);
                            ImageView dialogClearSearchButton = (ImageView) dialogLayout.findViewById(R.id.clearSearchButton);
                            final ListView dialogIconsListView = (ListView) dialogLayout.findViewById(R.id.iconsListView);
                            dialogSearchView.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    iconAdapter.filter(editable.toString());
                                }
                            });
                            dialogClearSearchButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogSearchView.setText("");
                                }
                            });
                            // Applies the picked icon to the activity remembered in
                            // selectedPosition. The pack is read from the spinner's current
                            // selection, not from the position this dialog was built for.
                            dialogIconsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ApplicationInfo packageInfo = packAdapter.getApp(packSpinner.getSelectedItemPosition());
                                    if (selectedPosition != -1) {
                                        ResolveInfo resolveInfo = adapter.getActivityAt(selectedPosition);
                                        if (resolveInfo != null && packageInfo != null) {
                                            int index = -1;
                                            // Same lookup as the reset: the activity's existing
                                            // child override is removed, so the new one replaces
                                            // it instead of sitting beside it, and the package
                                            // entry's index is noted.
                                            for (int i = 0; i < MainActivity.themeData.icons.size(); i++) {
                                                if (MainActivity.themeData.icons.get(i).name.equals(resolveInfo.activityInfo.packageName)) {
                                                    IconPackLoader.IconEntry toDelete = null;
                                                    for (IconPackLoader.IconEntry child : MainActivity.themeData.icons.get(i).children) {
                                                        if (child.name.equals(resolveInfo.activityInfo.name)) {
                                                            toDelete = child;
                                                            break;
                                                        }
                                                    }
                                                    if (toDelete != null)
                                                        MainActivity.themeData.icons.get(i).children.remove(toDelete);

                                                    index = i;
                                                    break;
                                                }
                                            }
                                            // Picker position 0 yields the literal "(Current)",
                                            // which means reset rather than a drawable name.
                                            String icon = iconAdapter.getIconName(position);
                                            if (icon.equals("(Current)")) {
                                                // For an activity with its own icon, the child
                                                // removal above was already the reset, so only
                                                // icon-0 activities need the package entry redone.
                                                if (resolveInfo.activityInfo.icon == 0) {
                                                    if (index != -1)
                                                        MainActivity.themeData.icons.set(index, MainActivity.themeData.icons.get(index).copy());
                                                }
                                            } else {
                                                // A package with no entry gets a new one appended,
                                                // so its index is the last position.
                                                if (index == -1) {
                                                    MainActivity.themeData.icons.add(new IconPackLoader.IconEntry(resolveInfo.activityInfo.packageName));
                                                    index = MainActivity.themeData.icons.size() - 1;
                                                }
                                                // An icon-0 activity gets the pack drawable on its
                                                // package entry. Any other activity gets a
                                                // ComponentIconEntry child holding its class name,
                                                // the drawable name and the pack's package name.
                                                if (resolveInfo.activityInfo.icon == 0)
                                                    MainActivity.themeData.icons.set(index, MainActivity.themeData.icons.get(index).newComponentEntry(icon, packageInfo.packageName));
                                                else
                                                    MainActivity.themeData.icons.get(index).children.add(new IconPackLoader.ComponentIconEntry(resolveInfo.activityInfo.name, icon, packageInfo.packageName));
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                    // Cleared, and the picker closed, whether or not an edit was
                                    // made, so a later pick needs a new row tap.
                                    selectedPosition = -1;
                                    if (pickerDialog != null)
                                        pickerDialog.dismiss();
                                }
                            });
                            dialogIconsListView.setAdapter(iconAdapter);
                            builder.setTitle(R.string.select_icon_for_app);
                            // Cancel drops the pending row without editing anything.
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedPosition = -1;
                                    dialog.dismiss();
                                }
                            });
                            builder.setView(dialogLayout);
                            // what is 0 and obj is the builder, which handleMessage casts back to
                            // AlertDialog.Builder.
                            pendingHandler.sendMessage(pendingHandler.obtainMessage(0, builder));
                        }
                    }, 1000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Then leaves the screen, so none of the edits made here survive.
                MainActivity.themeData.icons = iconsCopy;
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only leaves the screen; the edits already sit in MainActivity.themeData.icons.
                getFragmentManager().popBackStack();
            }
        });
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);


        // Two round trips: the gallery result (code 0) starts UCrop on the picked image, and
        // UCrop's result (code 1) applies the cropped file. A cancelled pick or crop comes back
        // without RESULT_OK and changes nothing.
        if (requestCode == pickImageRequestCode && resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            Uri imageUri = imageReturnedIntent.getData();
            UCrop.Options options = new UCrop.Options();
            // PNG output. The colour values are opaque ARGB ints for UCrop's active widgets,
            // toolbar and status bar.
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            try {
                // The empty suffix gives a file named icon plus a random part and no extension.
                // The File built from UCrop's output URI is what the theme entry keeps.
                File output = File.createTempFile("icon", "", MainActivity.appState.tempDir);
                // withAspectRatio(1, 1) forces a square crop. Starting it with this fragment
                // routes the result back here with request code 1.
                UCrop.of(imageUri, Uri.fromFile(output))
                        .withOptions(options)
                        .withAspectRatio(1, 1)
                        .start(context, this, 1);
            } catch (Exception e) {
                // Any failure creating the temp file or starting the crop is reported as a bad
                // image format.
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            final Uri resultUri = UCrop.getOutput(imageReturnedIntent);
            if (resultUri != null)
                try {

                    // Same package lookup and child removal as the pack picker. A FileIconEntry
                    // then goes on the package entry for icon-0 activities, or is added as an
                    // activity child otherwise.
                    if (selectedPosition != -1) {
                        ResolveInfo resolveInfo = adapter.getActivityAt(selectedPosition);
                        if (resolveInfo != null) {
                            int index = -1;
                            for (int i = 0; i < MainActivity.themeData.icons.size(); i++) {
                                if (MainActivity.themeData.icons.get(i).name.equals(resolveInfo.activityInfo.packageName)) {
                                    IconPackLoader.IconEntry toDelete = null;
                                    for (IconPackLoader.IconEntry child : MainActivity.themeData.icons.get(i).children) {
                                        if (child.name.equals(resolveInfo.activityInfo.name)) {
                                            toDelete = child;
                                            break;
                                        }
                                    }
                                    if (toDelete != null)
                                        MainActivity.themeData.icons.get(i).children.remove(toDelete);

                                    index = i;
                                    break;
                                }
                            }

                            if (index == -1) {
                                MainActivity.themeData.icons.add(new IconPackLoader.IconEntry(resolveInfo.activityInfo.packageName));
                                index = MainActivity.themeData.icons.size() - 1;
                            }

                            if (resolveInfo.activityInfo.icon == 0)
                                MainActivity.themeData.icons.set(index, MainActivity.themeData.icons.get(index).newFileEntry(new File(resultUri.getPath())));
                            else
                                MainActivity.themeData.icons.get(index).children.add(new IconPackLoader.FileIconEntry(resolveInfo.activityInfo.name, new File(resultUri.getPath())));
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Cleared once the crop result has been handled.
                    selectedPosition = -1;

                } catch (Exception e) {
                }
        }
    }

    /**
     * Sorted list of every launcher activity, with a text filter over their labels. Filtered lists
     * are rebuilt, never edited in place, and getView binds by position into them.
     */
    private class LaunchableActivityAdapter extends BaseAdapter {
        private Context context;
        private boolean showDefault;
        /**
         * allActivities and labels are parallel: labels.get(i) is the label of
         * allActivities.get(i). The filtered pair keeps the same pairing.
         */
        private List<ResolveInfo> allActivities;
        private List<ResolveInfo> filteredActivities;
        private PackageManager packageManager;
        private List<String> labels;
        private List<String> filteredLabels;
        /**
         * Last filter text, reapplied by notifyDataSetChanged.
         */
        private String filterText = "";

        @Override
        public Object getItem(int position) {
            return getActivityAt(position);
        }

        LaunchableActivityAdapter(Context c, boolean showDefault) {
            context = c;
            this.showDefault = showDefault;
            packageManager = context.getPackageManager();

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Flags 0. An app with several launcher activities contributes one row per activity.
            allActivities = packageManager.queryIntentActivities(mainIntent, 0);
            // Sorted before the labels are built, so both lists share indexes.
            Collections.sort(allActivities, new ResolveInfo.DisplayNameComparator(packageManager));
            filteredActivities = new ArrayList<>(allActivities);

            labels = new ArrayList<>();
            for (ResolveInfo resolveInfo : allActivities) {
                labels.add(resolveInfo.activityInfo.loadLabel(packageManager).toString());
            }
            filteredLabels = new ArrayList<>(labels);
        }

        @Override
        public void notifyDataSetChanged() {
            // Overridden so every refresh reapplies the kept filter; filter then calls the base
            // notifyDataSetChanged.
            filter(filterText);
        }

        /**
         * Keeps rows whose label contains the filter, ignoring case: with the filter "ma", both
         * "Maps" and "Gmail" stay. An empty filter keeps everything.
         */
        void filter(String filter) {
            List<ResolveInfo> newlist = new ArrayList<>();
            List<String> newlabels = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).toLowerCase().contains(filter.toLowerCase())) {
                    newlist.add(allActivities.get(i));
                    newlabels.add(labels.get(i));
                }
            }
            filterText = filter;
            filteredActivities = newlist;
            filteredLabels = newlabels;
            // Calls the base method directly, because this class's notifyDataSetChanged calls
            // filter and would loop.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (showDefault) {
                return filteredActivities.size() + 1;
            } else {
                return filteredActivities.size();
            }
        }

        /**
         * With showDefault, position 0 is the placeholder and returns null, and position 3 reads
         * filteredActivities index 2. Without it, positions map directly.
         */
        public ResolveInfo getActivityAt(int position) {
            if (showDefault) {
                if (position == 0) {
                    return null;
                } else {
                    return filteredActivities.get(position - 1);
                }
            } else {
                return filteredActivities.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the listeners here work with positions instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            if (showDefault) {
                if (position == 0) {

                    // The placeholder is a plain TextView, so a recycled TextView can be returned
                    // as it is.
                    if (convertView instanceof TextView) {
                        return convertView;
                    } else {
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        // Converts 50dp to pixels: at density 2.0 this gives 100.0, which the cast
                        // truncates to 100.
                        float fpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                        int px = (int) fpx;
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
                        TextView textView = new TextView(context);
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayoutParams(lp);
                        textView.setText(R.string.non_selected);
                        return textView;
                    }
                } else {
                    // Shifts past the placeholder, and drops a recycled placeholder TextView
                    // because it lacks the row layout's iconImage and iconText views.
                    position = position - 1;
                    if (convertView instanceof TextView) {
                        convertView = null;
                    }
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            if (convertView == null) {
                rowView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            } else {
                rowView = convertView;
            }
            ImageView imageView = (ImageView) rowView.findViewById(R.id.iconImage);
            TextView textView = (TextView) rowView.findViewById(R.id.iconText);
            // The icon is loaded through IconPackLoader on every bind, for the activity's package
            // and class name.
            imageView.setImageDrawable(IconPackLoader.getActivityIcon(context, filteredActivities.get(position).activityInfo.packageName, filteredActivities.get(position).activityInfo.name));
            textView.setText(filteredLabels.get(position));
            return rowView;
        }
    }

    /**
     * Installed icon-pack apps, found through several launcher icon-theme intent actions and shown
     * one row per package.
     */
    private class LauncherAppAdapter extends BaseAdapter {
        private Context context;
        private boolean showDefault;
        private PackageManager packageManager;
        private List<ApplicationInfo> apps;

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        LauncherAppAdapter(Context c, boolean showDefault) {
            context = c;
            this.showDefault = showDefault;
            packageManager = context.getPackageManager();

            // A pack that answers any one of these actions is listed.
            Intent adwIntent = new Intent("org.adw.launcher.THEMES");
            Intent goIntent = new Intent("com.gau.go.launcherex.theme");
            Intent atomIntent = new Intent("com.dlto.atom.launcher.THEME");
            Intent novaIntent = new Intent("com.novalauncher.THEME");
            Intent gtpIntent = new Intent("com.gtp.nextlauncher.theme");
            Intent turboIntent = new Intent("com.phonemetra.turbo.launcher.icons.ACTION_PICK_ICON");

            List<ResolveInfo> adwApps = packageManager.queryIntentActivities(adwIntent, PackageManager.GET_META_DATA);
            List<ResolveInfo> goApps = packageManager.queryIntentActivities(goIntent, PackageManager.GET_META_DATA);
            List<ResolveInfo> atomApps = packageManager.queryIntentActivities(atomIntent, PackageManager.GET_META_DATA);
            List<ResolveInfo> novaApps = packageManager.queryIntentActivities(novaIntent, PackageManager.GET_META_DATA);
            List<ResolveInfo> gtpApps = packageManager.queryIntentActivities(gtpIntent, PackageManager.GET_META_DATA);
            List<ResolveInfo> turboApps = packageManager.queryIntentActivities(turboIntent, PackageManager.GET_META_DATA);
            // Results are joined in query order, so a package that answers several actions appears
            // several times before deduplication.
            List<ResolveInfo> themeActivities = new ArrayList<>(adwApps);
            themeActivities.addAll(goApps);
            themeActivities.addAll(atomApps);
            themeActivities.addAll(novaApps);
            themeActivities.addAll(gtpApps);
            themeActivities.addAll(turboApps);

            apps = new ArrayList<>();
            // Keeps the first occurrence of each package and skips later duplicates, scanning the
            // kept list once per result.
            for (ResolveInfo resolveInfo : themeActivities) {
                boolean skip = false;
                try {
                    for (ApplicationInfo packageInfo : apps) {
                        if (packageInfo.packageName.equals(resolveInfo.activityInfo.packageName)) {
                            skip = true;
                            break;
                        }
                    }
                    // getApplicationInfo throws if the package is gone; the exception only skips
                    // that entry.
                    if (!skip) apps.add(packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getCount() {
            // One extra row for the placeholder at position 0.
            if (showDefault) return apps.size() + 1;
            else return apps.size();
        }

        /**
         * Position 0 with showDefault is the placeholder and returns null; the spinner handler and
         * the menu both treat it as no pack.
         */
        public ApplicationInfo getApp(int position) {
            if (showDefault) {
                if (position == 0) return null;
                else return apps.get(position - 1);
            } else {
                return apps.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            if (showDefault) {
                if (position == 0) {

                    if (convertView instanceof TextView) return convertView;
                    else {
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        float fpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                        int px = (int) fpx;
                        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
                        TextView textView = new TextView(context);
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayoutParams(lp);
                        textView.setText(R.string.non_selected);
                        return textView;
                    }
                } else {
                    // Shifts past the placeholder and discards a recycled placeholder TextView,
                    // which lacks the row layout's views.
                    position = position - 1;
                    if (convertView != null && convertView instanceof TextView) convertView = null;
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            if (convertView == null) rowView = inflater.inflate(R.layout.app_spinneritem, parent, false);
            else rowView = convertView;
            ImageView imageView = (ImageView) rowView.findViewById(R.id.iconImage);
            TextView textView = (TextView) rowView.findViewById(R.id.iconText);
            // Icon and label are loaded from PackageManager on every bind.
            imageView.setImageDrawable(apps.get(position).loadIcon(packageManager));
            textView.setText(apps.get(position).loadLabel(packageManager));
            return rowView;
        }

    }

    /**
     * Lists the drawable names a pack declares, after a leading "(Current)" row. Names are read
     * once in the constructor, and the pack's Resources are kept so each row's drawable can be
     * loaded.
     */
    private class IconPackAdapter extends BaseAdapter {
        private Context context;
        private ApplicationInfo packInfo;
        private Resources resources;
        private List<String> allIcons;
        private List<String> filteredIcons;

        @Override
        public Object getItem(int position) {
            return getIconName(position);
        }

        /**
         * Looks for the pack's icon list in three places in turn: the xml resource named drawable,
         * the asset drawable.xml, then the asset icons/res/xml/drawable.xml. The first one that
         * opens is parsed.
         */
        public IconPackAdapter(Context c, ApplicationInfo packInfo) {
            allIcons = new ArrayList<>();
            resources = null;
            context = c;
            this.packInfo = packInfo;
            InputStream assetStream = null;
            XmlPullParser parser = null;
            try {
                resources = context.getPackageManager()
                        .getResourcesForApplication(packInfo);
                // getIdentifier returns 0 when the pack has no such resource, so only a positive
                // id is used.
                int resID = resources.getIdentifier("drawable", "xml",
                        packInfo.packageName);
                if (resID > 0) {
                    parser = resources.getXml(resID);
                } else {
                    try {
                        assetStream = resources.getAssets().open(
                                "drawable.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory
                                .newInstance();
                        // Asset files are parsed by a fresh namespace-aware pull parser and read
                        // as UTF-8.
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                        parser.setInput(assetStream, "utf-8");

                    } catch (IOException e) {
                        try {
                            assetStream = resources.getAssets().open(
                                    "icons/res/xml/drawable.xml");
                            XmlPullParserFactory factory = XmlPullParserFactory
                                    .newInstance();
                            factory.setNamespaceAware(true);
                            parser = factory.newPullParser();
                            parser.setInput(assetStream, "utf-8");
                        } catch (IOException err) {
                        }
                    }
                }
                // Walks the whole document, collecting the drawable value of each item tag.
                if (parser != null) {
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("item")) {
                                String iconName = "";
                                // Only an item with exactly one attribute, named drawable, counts;
                                // an item that carries any other attribute as well is skipped.
                                if (parser.getAttributeCount() == 1) {
                                    if (parser.getAttributeName(0).equals(
                                            "drawable")) {
                                        iconName = parser.getAttributeValue(0);
                                        int id = resources
                                                .getIdentifier(iconName,
                                                        "drawable",
                                                        packInfo.packageName);
                                        // Names the pack does not hold as drawables are dropped,
                                        // so every listed name resolves in loadDrawable.
                                        if (id > 0) {
                                            allIcons.add(iconName);
                                        }
                                    }
                                }
                            }
                        }
                        eventType = parser.next();
                    }
                } else {
                    // No source could be opened: the user is told, and the list stays empty.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            c);
                    builder
                            .setMessage(
                                    "Can't load the icon pack data!\r\nPlease report us")
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                        }
                                    });
                    builder.create().show();
                }
            } catch (PackageManager.NameNotFoundException | IOException e) {
            } catch (XmlPullParserException e) {
                // A malformed document shows this alert, while a missing package or read error,
                // caught just above, ends loading silently. Either way the names read so far stay
                // in the list.
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder
                        .setMessage(
                                "Can't parse the icon pack data!\r\nPlease report us")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                builder.create().show();
            } finally {
                // The resource parser or asset stream that was read is closed whether parsing
                // ended or failed.
                if (parser instanceof XmlResourceParser) ((XmlResourceParser) parser).close();
                try {
                    if (assetStream != null) assetStream.close();
                } catch (IOException ignored) {
                }
            }
            // Runs after every outcome, so filteredIcons is set even when loading failed.
            filteredIcons = new ArrayList<>(allIcons);
        }

        public void filter(String filter) {
            List<String> newlist = new ArrayList<>();
            for (String s : allIcons) {
                // Underscores count as spaces, and only the query is lowercased: "Ic Cam" becomes
                // "ic cam" and matches ic_camera.
                if (s.replace('_', ' ').contains(filter.toLowerCase())) {
                    newlist.add(s);
                }
            }
            filteredIcons = newlist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra row for "(Current)" at position 0.
            return filteredIcons.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Position 0 returns the sentinel that the picker's click handler compares against; other
         * positions shift down by one into filteredIcons.
         */
        public String getIconName(int position) {
            if (position == 0) {
                return "(Current)";
            } else {
                return filteredIcons.get(position - 1);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            if (position == 0) {
                // Row 0 is a plain TextView, so a recycled TextView can only be this row.
                if (convertView instanceof TextView) {
                    return convertView;
                } else {
                    DisplayMetrics displayMetrics = context.getResources()
                            .getDisplayMetrics();
                    float fpx = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                    int px = (int) fpx;
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, px);
                    TextView textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(lp);
                    textView.setText(R.string.current_item);
                    return textView;
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                if (convertView == null) {
                    rowView = inflater.inflate(R.layout.app_spinneritem, parent,
                            false);
                } else {
                    // A recycled placeholder lacks iconImage and iconText, so a fresh row is
                    // inflated.
                    if (convertView instanceof TextView) {
                        rowView = inflater.inflate(R.layout.app_spinneritem,
                                parent, false);
                    } else
                        rowView = convertView;
                }
                ImageView imageView = (ImageView) rowView
                        .findViewById(R.id.iconImage);
                TextView textView = (TextView) rowView
                        .findViewById(R.id.iconText);
                // Shown with underscores turned into spaces: ic_camera reads as "ic camera".
                textView.setText(filteredIcons.get(position - 1).replace('_',
                        ' '));
                // The drawable is looked up and loaded again on every bind.
                imageView.setImageDrawable(loadDrawable(filteredIcons
                        .get(position - 1)));
                return rowView;
            }
        }

        /**
         * Returns null when the name has no drawable in the pack, which leaves the ImageView
         * empty.
         */
        public Drawable loadDrawable(String drawableName) {
            int id = resources.getIdentifier(drawableName, "drawable",
                    packInfo.packageName);
            if (id > 0)
                return ResourcesCompat.getDrawable(resources, id, null);
            else
                return null;
        }
    }
}
