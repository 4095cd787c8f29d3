/*
 * Lets the user pick a dialpad icon set and a tint color for the contacts app, and previews each
 * choice before saving it. onCreateView opens the expansion archive and lists the entries under
 * com.android.contacts/dialpad. It hands them to DialpadIconAdapter, which draws two text rows and
 * then one row per entry with three tinted digit icons. The picked color is held in the fragment's
 * color field and pushed to the adapter so the previews repaint. Nothing reaches
 * MainActivity.themeData until Done is tapped; Cancel and Done both pop the back stack.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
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

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DialpadFragment extends Fragment {

    Context context;
    ZipResourceFile expansionFile = null;
    List<ZipEntryRO> iconEntries;
    private PausableHandler handler = null;
    /**
     * Pending tint, seeded from themeData and changed by the color picker; only the Done button
     * writes it back.
     */
    int color;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_dialpad, container, false);
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_dialpad_buttons));
        context = getContext();

        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.flymethemeeditor.Expansion.ExpansionConfig.mainVersion,
                    com.torbera.flymethemeeditor.Expansion.ExpansionConfig.patchVersion);
        } catch (IOException e) {
            // A failed open is only logged, expansionFile stays null and the screen is still
            // built.
            e.printStackTrace();
        }
        // This list becomes the adapter's entries, and the spinner shows two text rows ahead of
        // it. Unreadable expansion files leave it empty.
        iconEntries = expansionFile == null ? new ArrayList<>() : expansionFile.getEntriesAt("com.android.contacts/dialpad");

        // The three names are appended to each entry's path, and their order decides the view each
        // lands in: the second name goes to imageView3 and the third to imageView1. The starting
        // tint is the saved color, matching the swatch set below.
        final DialpadIconAdapter adapter = new DialpadIconAdapter(context, "com.android.contacts", "dialpad", iconEntries, new String[]{"dial_num_1.png",
                "dial_num_5.png", "dial_num_7.png"},
                MainActivity.themeData.dialpadColor);

        final Spinner iconSpinner = (Spinner) rootView.findViewById(R.id.iconSpinner);
        final View normalColorView = rootView.findViewById(R.id.normalColorView);
        final Button normalColorButton = (Button) rootView.findViewById(R.id.normalColorButton);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);

        color = MainActivity.themeData.dialpadColor;

        normalColorView.setBackgroundColor(MainActivity.themeData.dialpadColor);

        iconSpinner.setAdapter(adapter);
        // Positions count the two text rows, so 0 is the current item, 1 is stock and list entry k
        // sits at k + 2; a saved index of 4 selects the third entry.
        iconSpinner.setSelection(MainActivity.themeData.dialpadIconIndex);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without touching themeData, so a color picked during this visit is
                // dropped.
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw spinner position is stored, with the same two-row offset that
                // setSelection expects when the screen is reopened.
                MainActivity.themeData.dialpadIconIndex = iconSpinner.getSelectedItemPosition();
                MainActivity.themeData.dialpadColor = color;
                getFragmentManager().popBackStack();
            }
        });
        normalColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.colorpicker.ColorPickerDialog(getContext(), color, new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // The callback parameter shadows the field, so the qualified name is
                        // needed to update the pending color.
                        DialpadFragment.this.color = color;
                        normalColorView.setBackgroundColor(color);
                        // Retints the spinner rows to match the swatch just updated.
                        adapter.setColor(color);
                    }
                }).show();
            }
        });

        return rootView;
    }

    /**
     * Spinner adapter: rows 0 and 1 are plain text, and every later row shows three icons from one
     * archive entry, tinted with the current color.
     */
    private class DialpadIconAdapter extends BaseAdapter {
        private Context context;
        private String packageName;
        private String folder;
        private String[] iconFileNames;
        private List<ZipEntryRO> entries;
        private int color;

        DialpadIconAdapter(Context context, String packageName, String folder, List<ZipEntryRO> entries, String[] iconFileNames, int color) {
            this.context = context;
            this.color = color;
            this.packageName = packageName;
            this.folder = folder;
            this.iconFileNames = iconFileNames;
            this.entries = entries;
        }
        /**
         * notifyDataSetChanged makes the spinner call getView again, so visible rows are rebuilt
         * with a filter in the new color.
         */
        void setColor(int color){
            this.color = color;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Two fixed text rows come ahead of the archive entries: three entries give five rows,
            // and an empty list still gives two.
            return entries.size() + 2;
        }

        public ZipEntryRO getEntry(int position) {
            // Maps a spinner position to its entry by removing the two-row offset; the text rows
            // have no entry and yield null.
            return position < 2 ? null : entries.get(position - 2);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The first two rows are the "current" and "stock" text entries
            if (position == 0 || position == 1){
                // Only a recycled TextView can be reused here; any other view comes from an icon
                // row and is replaced by a new TextView.
                TextView view = (TextView) ((convertView instanceof TextView) ? convertView : null);
                if (view == null) {
                    // Height is 50 dp converted to pixels for this display, e.g. 150 px at a
                    // density of 3.0.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, context.getResources().getDisplayMetrics()));

                    view = new TextView(context);
                    view.setGravity(Gravity.CENTER);
                    view.setLayoutParams(params);
                }
                if (position == 0)
                    view.setText(R.string.current_item);
                else
                    view.setText(R.string.stock);
                return view;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            // Icon rows need the three-image layout, so a missing view or a recycled text row is
            // replaced by a fresh inflation; a recycled icon row is reused and its images are set
            // again below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.icons_spinner_3item, parent, false);
            }
            else if (convertView instanceof TextView) {
                convertView = inflater.inflate(R.layout.icons_spinner_3item, parent, false);
            }
            ImageView iconView1 = (ImageView) convertView.findViewById(R.id.imageView1);
            ImageView iconView2 = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView iconView3 = (ImageView) convertView.findViewById(R.id.imageView3);

            // Rows 0 and 1 returned above, so position - 2 is a valid index into entries for every
            // icon row.
            try {
                // LightingColorFilter ignores alpha in both colors, and a multiplier with zero RGB
                // wipes the icon's own colors. Each pixel therefore takes the chosen color's RGB
                // and keeps its alpha: with 0xFF3366CC every visible pixel becomes 0x3366CC,
                // leaving a one-color silhouette.
                LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // The entry's mFileName and the file name are joined with no separator added. The
                // first file goes to imageView2.
                String iconPath = this.entries.get(position-2).mFileName +iconFileNames[0];
                // For an unreadable entry loadDrawable gives null, setColorFilter then throws, and
                // the catch clears only this view; each of the three icons fails on its own.
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);

                Glide.with(context)
                        .load("")
                        .placeholder(iconDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView2);
            }
            catch (Exception e) {
                iconView2.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // Second file name, shown in imageView3.
                String iconPath = this.entries.get(position-2).mFileName +iconFileNames[1];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);

                Glide.with(context)
                        .load("")
                        .placeholder(iconDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView3);
            }
            catch (Exception e) {
                iconView3.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // Third file name, shown in imageView1.
                String iconPath = this.entries.get(position-2).mFileName +iconFileNames[2];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);

                Glide.with(context)
                        .load("")
                        .placeholder(iconDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView1);
            }
            catch (Exception e) {
                iconView1.setImageDrawable(null);
            }

            return convertView;
        }
    }
}
