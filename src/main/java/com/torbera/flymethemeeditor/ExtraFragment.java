/*
 * Edits the contacts app's extra icons: an icon set chosen from the expansion archive plus a
 * normal and a pressed tint. onCreateView lists the entries under com.android.contacts/extra and
 * gives them to ExtraIconAdapter. The adapter shows two text rows, then one row per entry with
 * five icons taken from that entry's normal/ folder. The two picks live in normalColor and
 * pressedColor; only the normal one is pushed to the adapter, so the preview never shows the
 * pressed color. Done copies the spinner position and both colors into MainActivity.themeData
 * before popping the back stack, while Cancel pops without saving.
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

public class ExtraFragment extends Fragment {

    Context context;
    ZipResourceFile expansionFile = null;
    List<ZipEntryRO> iconEntries;
    private PausableHandler handler = null;
    /**
     * Pending tints, seeded from themeData and written back only by Done.
     */
    int normalColor;
    int pressedColor;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_contacts_extra, container, false);
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.extras));
        context = getContext();

        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.flymethemeeditor.Expansion.ExpansionConfig.mainVersion,
                    com.torbera.flymethemeeditor.Expansion.ExpansionConfig.patchVersion);
        } catch (IOException e) {
            // The failure is only logged and expansionFile stays null; the screen is still built.
            e.printStackTrace();
        }
        // This list becomes the adapter's entries, and the spinner shows two text rows ahead of
        // it. Unreadable expansion files leave it empty.
        iconEntries = expansionFile == null ? new ArrayList<>() : expansionFile.getEntriesAt("com.android.contacts/extra");

        // Five names, each looked up inside the entry's normal/ folder. By index they go to
        // imageView2, imageView3, imageView1, imageView4 and imageView5. The starting tint is the
        // saved normal color.
        final ExtraIconAdapter adapter = new ExtraIconAdapter(context, "com.android.contacts", "extra", iconEntries, new String[]{"action_button_call_normal_light.png",
                "action_button_open_dialpad_normal_light.png", "contact_detail_circle_photo_n.png", "notify_merge_contact.png", "dialer_menu_setting.png"},
                MainActivity.themeData.extraNormalColor);

        final Spinner iconSpinner = (Spinner) rootView.findViewById(R.id.iconSpinner);
        final View normalColorView = rootView.findViewById(R.id.normalColorView);
        final Button normalColorButton = (Button) rootView.findViewById(R.id.normalColorButton);
        final View pressedColorView = rootView.findViewById(R.id.pressedColorView);
        final Button pressedColorButton = (Button) rootView.findViewById(R.id.pressedColorButton);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);

        normalColor = MainActivity.themeData.extraNormalColor;
        pressedColor = MainActivity.themeData.extraPressedColor;
        normalColorView.setBackgroundColor(MainActivity.themeData.extraNormalColor);
        // Swatches start from the saved colors, which at this point equal the pending fields.
        pressedColorView.setBackgroundColor(MainActivity.themeData.extraPressedColor);

        iconSpinner.setAdapter(adapter);
        // The saved index includes the two text rows: 0 is current, 1 is stock, and list entry k
        // sits at k + 2.
        iconSpinner.setSelection(MainActivity.themeData.extraIconIndex);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // themeData is untouched, so both picked colors are discarded.
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored as a spinner position with the two-row offset, which setSelection above
                // relies on when the screen is reopened.
                MainActivity.themeData.extraIconIndex = iconSpinner.getSelectedItemPosition();
                MainActivity.themeData.extraNormalColor = normalColor;
                MainActivity.themeData.extraPressedColor = pressedColor;
                getFragmentManager().popBackStack();
            }
        });
        normalColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.colorpicker.ColorPickerDialog(getContext(),normalColor, new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Updates the pending normal color, its swatch and the adapter tint, which
                        // makes the spinner repaint its rows.
                        normalColor = color;
                        normalColorView.setBackgroundColor(color);
                        adapter.setColor(color);
                    }
                }).show();
            }
        });
        pressedColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.colorpicker.ColorPickerDialog(getContext(),pressedColor, new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Only the field and its swatch change; the adapter keeps tinting with the
                        // normal color.
                        pressedColor = color;
                        pressedColorView.setBackgroundColor(color);
                    }
                }).show();
            }
        });

        return rootView;
    }

    /**
     * Adapter for the icon spinner: two text rows, then one five-icon row per archive entry, all
     * tinted with a single color.
     */
    private class ExtraIconAdapter extends BaseAdapter {
        private Context context;
        private String packageName;
        private String folder;
        private String[] iconFileNames;
        private List<ZipEntryRO> entries;
        private int color;

        ExtraIconAdapter(Context context, String packageName, String folder, List<ZipEntryRO> entries, String[] iconFileNames, int color) {
            this.context = context;
            this.color = color;
            this.packageName = packageName;
            this.folder = folder;
            this.iconFileNames = iconFileNames;
            this.entries = entries;
        }
        /**
         * Stores the tint and asks the spinner to rebind, so getView rebuilds visible rows with
         * the new filter.
         */
        void setColor(int color){
            this.color = color;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, four entries give six rows, and an empty list still gives the two text
            // rows.
            return entries.size() + 2;
        }

        public ZipEntryRO getEntry(int position) {
            // Subtracts the two-row offset; positions 0 and 1 have no entry and yield null.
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
                // A recycled view that is not a TextView comes from an icon row and can't be
                // reused, so a new TextView is built.
                TextView view = (TextView) ((convertView instanceof TextView) ? convertView : null);
                if (view == null) {
                    // 50 dp converted to pixels, e.g. 100 px on a display with density 2.0.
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
            // Missing views and recycled text rows are replaced with the five-image layout; a
            // recycled icon row is reused and all five images are set again below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.icons_spinner_5item, parent, false);
            }
            else if (convertView instanceof TextView) {
                convertView = inflater.inflate(R.layout.icons_spinner_5item, parent, false);
            }
            ImageView iconView1 = (ImageView) convertView.findViewById(R.id.imageView1);
            ImageView iconView2 = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView iconView3 = (ImageView) convertView.findViewById(R.id.imageView3);
            ImageView iconView4 = (ImageView) convertView.findViewById(R.id.imageView4);
            ImageView iconView5 = (ImageView) convertView.findViewById(R.id.imageView5);

            // Rows 0 and 1 returned above, so position - 2 is a valid index into entries here.
            try {
                // A multiplier with zero RGB drops the icon's own colors and the add color
                // supplies new ones, with alpha ignored in both. With 0xFF00AA55, for example,
                // each pixel turns 0x00AA55 at its original transparency.
                LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // Built as the entry's mFileName, then "normal/", then the file name, with no other
                // separator. The first file goes to imageView2.
                String iconPath = this.entries.get(position-2).mFileName + "normal/" + iconFileNames[0];
                // A null drawable from an unreadable entry makes setColorFilter throw, so the
                // catch clears only this view and the other four icons still load.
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
                // Second name, shown in imageView3.
                String iconPath = this.entries.get(position-2).mFileName + "normal/" + iconFileNames[1];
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
                // Third name, shown in imageView1.
                String iconPath = this.entries.get(position-2).mFileName + "normal/" + iconFileNames[2];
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
            try {
                LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // Fourth name, shown in imageView4.
                String iconPath = this.entries.get(position-2).mFileName + "normal/" + iconFileNames[3];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);

                Glide.with(context)
                        .load("")
                        .placeholder(iconDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView4);
            }
            catch (Exception e) {
                iconView4.setImageDrawable(null);
            }
            try {
                LightingColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // Fifth name, shown in imageView5.
                String iconPath = this.entries.get(position-2).mFileName + "normal/" + iconFileNames[4];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);

                Glide.with(context)
                        .load("")
                        .placeholder(iconDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(iconView5);
            }
            catch (Exception e) {
                iconView5.setImageDrawable(null);
            }

            return convertView;
        }
    }
}
