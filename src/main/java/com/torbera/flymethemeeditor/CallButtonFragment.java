/*
 * Edits the contacts call button: an icon set read from the APK expansion file, plus a normal and
 * a pressed color. The fragment keeps the chosen colors in its own fields and the icon choice in
 * the spinner. Only the Done handler copies them into MainActivity.themeData; Cancel pops the back
 * stack and drops them. IconSpinnerAdapter lists two text rows followed by one row per expansion
 * entry, and each row shows three images from that entry tinted with the normal color. Picking a
 * new normal color retints the list through setColor.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.graphics.ColorFilter;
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
import com.colorpicker.ColorPickerDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbera.flymethemeeditor.Expansion.ExpansionConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallButtonFragment extends Fragment
{
    Context context;
    /**
     * Read by IconSpinnerAdapter.getView for every icon row. It stays null when opening fails, and
     * then the list has no icon rows to draw.
     */
    ZipResourceFile expansionFile = null;
    /**
     * Working copies of the two colors. They change on each picker selection but reach themeData
     * only on Done.
     */
    int normalColor, pressedColor;
    List<ZipEntryRO> items;
    private PausableHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_contacts_call_button, container, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_call_button));

        context = getContext();

        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, ExpansionConfig.mainVersion, ExpansionConfig.patchVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Unreadable expansion files leave only the current and stock rows.
        items = expansionFile == null ? new ArrayList<>() : expansionFile.getEntriesAt("com.android.contacts/call button");

        // The three names are appended to each entry's file name to build the paths of the images
        // shown in a row. The starting tint is the saved normal color, which equals the staged
        // normalColor set just below.
        final IconSpinnerAdapter iconsAdapter = new IconSpinnerAdapter(context, "com.android.contacts","call button", items, new String[] {"dialer_btn_call_normal.png", "btn_call_sim1_press.9.png", "btn_call_sim2_normal.9.png"}, MainActivity.themeData.callButtonNormalColor);

        final Spinner iconSpinner = (Spinner)rootView.findViewById(R.id.iconSpinner);

        final View normalColorView = rootView.findViewById(R.id.normalColorView);
        final Button normalColorButton = (Button)rootView.findViewById(R.id.normalColorButton);
        final View pressedColorView = rootView.findViewById(R.id.pressedColorView);
        final Button pressedColorButton = (Button)rootView.findViewById(R.id.pressedColorButton);

        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);

        normalColor = MainActivity.themeData.callButtonNormalColor;
        pressedColor = MainActivity.themeData.callButtonPressedColor;

        normalColorView.setBackgroundColor(MainActivity.themeData.callButtonNormalColor);
        pressedColorView.setBackgroundColor(MainActivity.themeData.callButtonPressedColor);

        iconSpinner.setAdapter(iconsAdapter);
        // callButtonIcon is a spinner position, not an entry index: 0 is the current-item row, 1
        // is the stock row, and 2 or higher is the expansion entry at that value minus 2.
        iconSpinner.setSelection(MainActivity.themeData.callButtonIcon);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored value keeps the same position scheme, so entry k of the expansion
                // list is saved as k + 2.
                MainActivity.themeData.callButtonIcon = iconSpinner.getSelectedItemPosition();
                MainActivity.themeData.callButtonNormalColor = normalColor;
                MainActivity.themeData.callButtonPressedColor = pressedColor;

                getFragmentManager().popBackStack();
            }
        });

        normalColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ColorPickerDialog(getContext(), normalColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        normalColor = color;
                        normalColorView.setBackgroundColor(color);
                        // Only the normal color feeds the adapter's tint; the pressed color below
                        // changes just its swatch.
                        iconsAdapter.setColor(color);
                    }
                }).show();
            }
        });

        pressedColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ColorPickerDialog(getContext(), pressedColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        pressedColor = color;
                        pressedColorView.setBackgroundColor(color);
                    }
                }).show();
            }
        });

        return rootView;
    }

    /**
     * Spinner adapter over the expansion entries, with two fixed text rows ahead of them. color is
     * the tint applied to every icon image.
     */
    private class IconSpinnerAdapter extends BaseAdapter
    {
        private Context context;
        private String packageName, category;
        private String[] iconNames;
        private List<ZipEntryRO> icons;
        private int color;

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        IconSpinnerAdapter(Context context, String packageName, String category, List<ZipEntryRO> icons, String[] iconNames, int color)
        {
            this.context = context;
            this.color = color;
            this.packageName = packageName;
            this.category = category;
            this.iconNames = iconNames;
            this.icons = icons;
        }

        void setColor(int color)
        {
            // notifyDataSetChanged makes the spinner redraw its rows, so the visible icons pick up
            // the new tint.
            this.color = color;
            notifyDataSetChanged();
        }

        // Two text rows (current item, stock) precede the icon entries
        @Override
        public int getCount()
        {
            return icons.size() + 2;
        }

        /**
         * Maps a spinner position to its entry: positions 0 and 1 give null, and position 3 gives
         * icons.get(1).
         */
        public ZipEntryRO getEntry(int position)
        {
            return position < 2 ? null : icons.get(position - 2);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (position == 0 || position == 1)
            {
                // Rows 0 and 1 are plain TextViews and icon rows are inflated layouts, so a
                // recycled view is reused only when its kind matches the row. A TextView handed in
                // for an icon row is replaced below.
                TextView textView = (convertView instanceof TextView) ? (TextView)convertView : null;

                if (textView == null)
                {
                    // The text rows are 50dp tall, converted to pixels with the display density;
                    // for example, 150 px at density 3.0.
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(layoutParams);
                }

                if (position == 0)
                    textView.setText(R.string.current_item);
                else
                    textView.setText(R.string.stock);

                return textView;
            }

            final LayoutInflater inflater = LayoutInflater.from(context);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.icons_spinner_3item, parent, false);
            else if (convertView instanceof TextView)
                convertView = inflater.inflate(R.layout.icons_spinner_3item, parent, false);

            ImageView iconImage1 = (ImageView)convertView.findViewById(R.id.imageView1);
            ImageView iconImage2 = (ImageView)convertView.findViewById(R.id.imageView2);
            ImageView iconImage3 = (ImageView)convertView.findViewById(R.id.imageView3);

            try
            {
                // A multiply of 0xFF000000 zeroes each pixel's RGB, the add color's RGB is then
                // added, and alpha is left alone. Tinting with 0xFF33AA00 turns every visible
                // pixel to 33AA00 and keeps transparent pixels transparent, so each icon becomes a
                // flat silhouette in the chosen color.
                ColorFilter filter = new LightingColorFilter(0xFF000000, color);
                // Images go to the views out of order: iconNames[0] fills imageView2, iconNames[1]
                // fills imageView3 and iconNames[2] fills imageView1.
                String iconPath = icons.get(position - 2).mFileName + iconNames[0];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);
                Glide.with(context).load("").placeholder(iconDrawable).diskCacheStrategy(DiskCacheStrategy.RESULT).into(iconImage2);
            }
            catch (Exception ex)
            {
                // Each image loads in its own try. A failure on one name, including a null
                // drawable reaching setColorFilter, blanks only that view, and the other two still
                // load.
                iconImage2.setImageDrawable(null);
            }

            try
            {
                ColorFilter filter = new LightingColorFilter(0xFF000000, color);

                String iconPath = icons.get(position - 2).mFileName + iconNames[1];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);
                Glide.with(context).load("").placeholder(iconDrawable).diskCacheStrategy(DiskCacheStrategy.RESULT).into(iconImage3);
            }
            catch (Exception ex)
            {
                iconImage3.setImageDrawable(null);
            }

            try
            {
                ColorFilter filter = new LightingColorFilter(0xFF000000, color);

                String iconPath = icons.get(position - 2).mFileName + iconNames[2];
                Drawable iconDrawable = FileUtils.loadDrawable(expansionFile, iconPath);
                iconDrawable.setColorFilter(filter);
                Glide.with(context).load("").placeholder(iconDrawable).diskCacheStrategy(DiskCacheStrategy.RESULT).into(iconImage1);
            }
            catch (Exception ex)
            {
                iconImage1.setImageDrawable(null);
            }

            // All three image views are set or cleared on every call, so a recycled row never
            // shows the previous entry's images.
            return convertView;
        }
    }
}
