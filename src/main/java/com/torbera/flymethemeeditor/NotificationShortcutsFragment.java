/*
 * Lets the user edit the theme's notification-panel shortcut toggles. onCreateView builds a
 * ThemeEntry from each toggle into a local array that the grid adapter draws. The two top buttons
 * recolor every entry, and tapping a tile opens a dialog that edits a separate entry and puts it
 * back into the array only on Done. Icon choices come from entries under shortcuts_panel/<path> in
 * the APK expansion file. The screen's Done button stores the array in the theme on a worker
 * thread, reports through a handler that drives a progress dialog, and leaves the fragment at
 * once.
 */
package com.torbera.flymethemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbera.flymethemeeditor.Expansion.ExpansionConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NotificationShortcutsFragment extends Fragment {
    Context context;
    /**
     * Opened in onCreateView and left null if opening fails; the grid and the spinner load icon
     * images through it.
     */
    ZipResourceFile expansionFile = null;
    /**
     * Created anew on each Done click, before the worker thread starts, so the thread always finds
     * it set.
     */
    private PausableHandler handler = null;
    /**
     * Shown by the Done button and dismissed by the handler on message 0 or 1.
     */
    ProgressDialog progressDialog;

    /**
     * Draws one square tile per shortcut, with the entry's path as text and an icon above it.
     */
    class ShortcutGridAdapter extends BaseAdapter {
        private Context context;
        /**
         * Elements are cast back to ThemeEntry in getView; this is the same array the dialogs
         * update.
         */
        private Object[] shortcuts;

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click listener uses the position instead.
            return 0L;
        }

        ShortcutGridAdapter(Context context, Object[] shortcuts) {
            this.context = context;
            this.shortcuts = shortcuts;
        }

        @Override
        public int getCount() {
            // Count and items come from the theme's current toggles, while getView reads the
            // shortcuts array. They line up because onCreateView sizes that array from the same
            // toggles.
            return MainActivity.themeData.layoutSettings.getToggles().length;
        }

        @Override
        public Object getItem(int i) {
            return MainActivity.themeData.layoutSettings.getToggles()[i];
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            TextView ret;
            Resources r = this.context.getResources();
            if (convertView == null) {
                // New tiles get their fixed styling once; recycled tiles keep it, and only their
                // text and icon are reset below.
                ret = new TextView(this.context);
                ret.setGravity(Gravity.CENTER_HORIZONTAL);
                // 4 dp in pixels, for example 8 px at density 2.0.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, r.getDisplayMetrics());
                ret.setPadding(padding, padding, padding, padding);
                ret.setMaxLines(1);
                ret.setTextSize(11.0f);
                ret.setTypeface(null, Typeface.BOLD);
                ret.setBackgroundResource(R.drawable.border);
                ret.setCompoundDrawablePadding(padding);
                // Tiles are 100 dp square, e.g. 200 px at density 2.0, while the icons below are
                // 75 dp.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, r.getDisplayMetrics());
                ret.setLayoutParams(new AbsListView.LayoutParams(size, size));
            } else {
                ret = (TextView) convertView;
            }
            // Each call reads the current slot, so a slot replaced by the edit dialog shows up
            // after notifyDataSetChanged.
            ThemeEntry shortcut = (ThemeEntry) this.shortcuts[i];
            ret.setText(shortcut.getPath());
            try {
                int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75.0f, r.getDisplayMetrics());
                // The labels '(Current)' and '(Stock)' pick bundled drawables; any other label is
                // treated as an entry path in the expansion file.
                if (shortcut.getLabel().equals("(Current)")) {
                    Drawable d = android.support.v4.content.res.ResourcesCompat.getDrawable(r, R.drawable.current, null);
                    // The cast assumes a bitmap drawable; any other drawable type throws
                    // ClassCastException, which is handled like a failed load.
                    Bitmap image = ((BitmapDrawable) d).getBitmap();
                    ret.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(image, iconSize, iconSize, true)), null, null);
                } else if (shortcut.getLabel().equals("(Stock)")) {
                    Drawable d = android.support.v4.content.res.ResourcesCompat.getDrawable(r, R.drawable.stock, null);
                    Bitmap image = ((BitmapDrawable) d).getBitmap();
                    ret.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(image, iconSize, iconSize, true)), null, null);
                } else {
                    // Expansion icons pass through ThemeConfig.recolorDarkPixels with the entry's
                    // background color and are then scaled without filtering, unlike the bundled
                    // ones.
                    ret.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(ThemeConfig.recolorDarkPixels(FileUtils.loadBitmap(NotificationShortcutsFragment.this.expansionFile, shortcut.getLabel()), shortcut.getBackgroundColor()), iconSize, iconSize, false)), null, null);
                }
            } catch (Exception e) {
                // The tile stays without an icon if it cannot be loaded, even a recycled one.
                ret.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return ret;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This context is captured for the listeners and the handler, which still use it after the
        // fragment has left.
        this.context = getContext();
        try {
            // A failure is only logged; expansionFile stays null, and the spinner's icon rows then
            // come out empty.
            this.expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this.context, ExpansionConfig.mainVersion, ExpansionConfig.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_shortcuts_panel_icons));
        // Edits on this screen go to these entries; the theme's toggles receive them only when the
        // Done worker calls setToggles.
        final ThemeEntry[] shortcuts = new ThemeEntry[MainActivity.themeData.layoutSettings.getToggles().length];
        for (int i = 0; i < MainActivity.themeData.layoutSettings.getToggles().length; i++) {
            shortcuts[i] = new ThemeEntry(MainActivity.themeData.layoutSettings.getToggles()[i]);
        }
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_notification_shortcuts, container, false);
        Button onColorButton = (Button) contentView.findViewById(R.id.onColorButton);
        Button offColorButton = (Button) contentView.findViewById(R.id.offColorButton);
        GridView shortcutsGridView = (GridView) contentView.findViewById(R.id.shortcutsGridView);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancelButton);
        Button doneButton = (Button) contentView.findViewById(R.id.doneButton);
        final ShortcutGridAdapter gridAdapter = new ShortcutGridAdapter(this.context, shortcuts);
        shortcutsGridView.setAdapter(gridAdapter);
        onColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the picker at a fixed color rather than any entry's current one, and
                // applies the pick as every entry's background color.
                new com.colorpicker.ColorPickerDialog(NotificationShortcutsFragment.this.context, -16347444, new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        for (ThemeEntry entry : shortcuts) {
                            entry.setBackgroundColor(color);
                        }
                        // The grid is refreshed because the tile icons are tinted with the
                        // background color.
                        gridAdapter.notifyDataSetChanged();
                    }
                }).show();
            }
        });
        offColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.colorpicker.ColorPickerDialog(NotificationShortcutsFragment.this.context, -4408132, new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Sets every entry's text color; the grid isn't refreshed, since its tiles
                        // never draw the text color.
                        for (ThemeEntry entry : shortcuts) {
                            entry.setTextColor(color);
                        }
                    }
                }).show();
            }
        });
        shortcutsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The dialog edits a new entry built from the tapped one, so Cancel, or closing
                // the dialog, leaves the array unchanged.
                final ThemeEntry editedShortcut = new ThemeEntry(shortcuts[position]);
                LayoutInflater dialogInflater = LayoutInflater.from(NotificationShortcutsFragment.this.context);
                LinearLayout layout = (LinearLayout) dialogInflater.inflate(R.layout.fragment_shortcut_edit, null);
                Spinner iconSpinner = (Spinner) layout.findViewById(R.id.iconSpinner);
                final View onColorView = layout.findViewById(R.id.onColorView);
                Button dialogOnColorButton = (Button) layout.findViewById(R.id.onColorButton);
                final View offColorView = layout.findViewById(R.id.offColorView);
                Button dialogOffColorButton = (Button) layout.findViewById(R.id.offColorButton);
                // The spinner lists the icon files for this shortcut's path, plus its two fixed
                // rows.
                final ShortcutSpinnerAdapter spinnerAdapter = new ShortcutSpinnerAdapter(editedShortcut);
                iconSpinner.setAdapter(spinnerAdapter);
                // findPosition returns -1 when the label matches no row.
                iconSpinner.setSelection(spinnerAdapter.findPosition(editedShortcut.getLabel()));
                // The swatches start at the entry's current colors and follow each pick below.
                onColorView.setBackgroundColor(editedShortcut.getBackgroundColor());
                offColorView.setBackgroundColor(editedShortcut.getTextColor());
                iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> spinner, View selectedView, int selectedPosition, long selectedId) {
                        // Only the label changes here; the colors are set by the two buttons
                        // below.
                        editedShortcut.setLabel(spinnerAdapter.getLabel(selectedPosition));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> spinner) {
                    }
                });
                dialogOnColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new com.colorpicker.ColorPickerDialog(NotificationShortcutsFragment.this.context, editedShortcut.getBackgroundColor(), new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                editedShortcut.setBackgroundColor(color);
                                onColorView.setBackgroundColor(color);
                                // Refreshing the spinner redraws its icon rows with the new tint.
                                spinnerAdapter.notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
                dialogOffColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new com.colorpicker.ColorPickerDialog(NotificationShortcutsFragment.this.context, editedShortcut.getTextColor(), new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                                editedShortcut.setTextColor(color);
                                offColorView.setBackgroundColor(color);
                                spinnerAdapter.notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationShortcutsFragment.this.context);
                builder.setTitle(R.string.edit_shortcut_icon);
                builder.setView(layout);
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces the array slot, not the original entry, and then redraws the
                        // grid.
                        shortcuts[position] = editedShortcut;
                        gridAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without writing anything back to the theme.
                NotificationShortcutsFragment.this.getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes: 0 means saved, 1 means failed with a stack-trace string in obj,
                // and 2 carries progress text in obj.
                NotificationShortcutsFragment.this.handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                NotificationShortcutsFragment.this.progressDialog.dismiss();
                                return;
                            case 1:
                                NotificationShortcutsFragment.this.progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationShortcutsFragment.this.context);
                                // The OK button only closes the alert; the message is the error
                                // string, then ' : ', then the stack trace.
                                builder.setMessage(NotificationShortcutsFragment.this.context.getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false).setPositiveButton(NotificationShortcutsFragment.this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                return;
                            case 2:
                                // Replaces the progress text with the please-wait string followed
                                // by the obj text, e.g. the saving-data string the worker sends
                                // first.
                                NotificationShortcutsFragment.this.progressDialog.setMessage(NotificationShortcutsFragment.this.context.getString(R.string.please_wait) + msg.obj);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // The final true makes the progress dialog indeterminate.
                NotificationShortcutsFragment.this.progressDialog = ProgressDialog.show(NotificationShortcutsFragment.this.context, NotificationShortcutsFragment.this.context.getString(R.string.loading), NotificationShortcutsFragment.this.context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception from setToggles is reported as message 1 instead of 0.
                            NotificationShortcutsFragment.this.handler.sendMessage(NotificationShortcutsFragment.this.handler.obtainMessage(2, NotificationShortcutsFragment.this.context.getString(R.string.saving_data)));
                            MainActivity.themeData.layoutSettings.setToggles(shortcuts);
                            NotificationShortcutsFragment.this.handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            NotificationShortcutsFragment.this.handler.sendMessage(NotificationShortcutsFragment.this.handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
                // The fragment leaves at once, without waiting for the worker; the progress and
                // error dialogs use the context captured earlier.
                NotificationShortcutsFragment.this.getFragmentManager().popBackStack();
            }
        });
        return contentView;
    }

    /**
     * Backs the icon spinner in the edit dialog. Rows 0 and 1 are the fixed Current and Stock
     * choices, and later rows are the expansion-file entries listed for the shortcut's path.
     */
    private class ShortcutSpinnerAdapter extends BaseAdapter {
        private Context context;
        private String[] labels;
        /**
         * The entry being edited; its two colors tint the icon rows when they are drawn.
         */
        private ThemeEntry shortcut;
        private String shortcutName;

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        ShortcutSpinnerAdapter(ThemeEntry shortcut) {
            this.context = NotificationShortcutsFragment.this.getContext();
            this.shortcut = shortcut;
            this.shortcutName = shortcut.getPath();
            ZipResourceFile zipFile = null;
            try {
                // Opens its own handle on the expansion file rather than using the fragment's.
                zipFile = APKExpansionSupport.getAPKExpansionZipFile(this.context, ExpansionConfig.mainVersion, ExpansionConfig.patchVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Entries are listed under 'shortcuts_panel/' plus the entry's path, e.g. path wifi
            // gives 'shortcuts_panel/wifi'.
            List<ZipEntryRO> files = zipFile == null ? null : zipFile.getEntriesAt("shortcuts_panel/" + this.shortcutName);
            try {
                // If the file could not be opened, files is null and size() throws into the catch.
                // That leaves no labels, so only the two fixed rows remain.
                this.labels = new String[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    // Labels hold each entry's file name as the zip lists it; getLabel and
                    // findPosition compare against these names.
                    this.labels[i] = files.get(i).mFileName;
                }
            } catch (Exception e) {
                this.labels = new String[0];
            }
        }

        @Override
        public int getCount() {
            // Example: three files give five rows, and row 4 maps to labels[2].
            return this.labels.length + 2;
        }

        @Override
        public Object getItem(int i) {
            return getLabel(i);
        }

        public String getLabel(int i) {
            // Rows 0 and 1 return the localized strings, so getLabel and findPosition agree on the
            // same text.
            if (i == 0) {
                return NotificationShortcutsFragment.this.getResources().getString(R.string.current_item);
            }
            if (i == 1) {
                return NotificationShortcutsFragment.this.getResources().getString(R.string.stock);
            }
            return this.labels[i - 2];
        }

        /**
         * Inverse of getLabel: the fixed strings map to 0 and 1, and a file name maps to its index
         * plus 2, e.g. labels[0] to 2.
         */
        int findPosition(String label) {
            if (label.equals(NotificationShortcutsFragment.this.getResources().getString(R.string.current_item))) {
                return 0;
            }
            if (label.equals(NotificationShortcutsFragment.this.getResources().getString(R.string.stock))) {
                return 1;
            }
            for (int i = 0; i < this.labels.length; i++) {
                if (label.equals(this.labels[i])) {
                    return i + 2;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fixed rows are plain TextViews, 50 dp tall with centered text.
            if (position == 0 || position == 1) {
                TextView ret;
                // A recycled view is reused here only if it is a TextView; an icon row is replaced
                // by a new TextView.
                if (convertView instanceof TextView) {
                    ret = (TextView) convertView;
                } else {
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, this.context.getResources().getDisplayMetrics()));
                    ret = new TextView(this.context);
                    ret.setGravity(Gravity.CENTER);
                    ret.setLayoutParams(params);
                }
                if (position == 0) {
                    // Setting the text from resource ids keeps these rows matching getLabel's
                    // strings.
                    ret.setText(R.string.current_item);
                } else {
                    ret.setText(R.string.stock);
                }
                return ret;
            }
            View rowView = convertView;
            // The two text rows use plain TextViews, which cannot be reused for icon rows.
            if (rowView == null || rowView instanceof TextView) {
                rowView = LayoutInflater.from(this.context).inflate(R.layout.shortcut2_spinneritem, parent, false);
            }
            ImageView backgroundView = (ImageView) rowView.findViewById(R.id.imageView1);
            ImageView foregroundView = (ImageView) rowView.findViewById(R.id.imageView2);
            // The files are listed again on every call, through the fragment's expansion file.
            // position - 2 indexes this list, so it matches labels only while both listings agree;
            // without that file the list is empty and the row shows no icons.
            List<ZipEntryRO> files = NotificationShortcutsFragment.this.expansionFile == null ? new ArrayList<>()
                    : NotificationShortcutsFragment.this.expansionFile.getEntriesAt("shortcuts_panel/" + this.shortcutName);
            try {
                // The background image uses the entry's background color as the filter's added
                // color; the foreground below uses the text color.
                LightingColorFilter filter = new LightingColorFilter(-16777216, this.shortcut.getBackgroundColor());
                String expansionPath = files.get(position - 2).mFileName;
                Drawable icon = FileUtils.loadDrawable(NotificationShortcutsFragment.this.expansionFile, expansionPath);
                icon.setColorFilter(filter);
                // The tinted icon is handed to Glide as the placeholder for the image view.
                Glide.with(this.context).load("").placeholder(icon).diskCacheStrategy(DiskCacheStrategy.RESULT).into(backgroundView);
            } catch (Exception e) {
                backgroundView.setImageDrawable(null);
            }
            // The foreground loads separately, so one layer failing doesn't blank the other.
            try {
                LightingColorFilter filter = new LightingColorFilter(-16777216, this.shortcut.getTextColor());
                String expansionPath = files.get(position - 2).mFileName;
                Drawable icon = FileUtils.loadDrawable(NotificationShortcutsFragment.this.expansionFile, expansionPath);
                icon.setColorFilter(filter);
                Glide.with(this.context).load("").placeholder(icon).diskCacheStrategy(DiskCacheStrategy.RESULT).into(foregroundView);
                return rowView;
            } catch (Exception e) {
                foregroundView.setImageDrawable(null);
                return rowView;
            }
        }
    }
}
