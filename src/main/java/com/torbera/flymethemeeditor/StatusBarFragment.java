/*
 * Lets the user pick battery, signal and Wi-Fi status-bar icons from the APK expansion zip.
 * onCreateView shows a progress dialog and starts a background thread. That thread opens the
 * expansion, lists the entries under each status_bar folder and builds one IconAdapter per
 * category, then sends message 0. The PausableHandler then attaches the adapters to the spinners
 * and restores the saved positions from MainActivity.themeData. Done writes the three selected
 * positions back to themeData. In every spinner, row 0 is the current item, row 1 is stock, and
 * each row n from 2 on is expansion entry n-2.
 */
package com.torbera.flymethemeeditor;

import android.app.ProgressDialog;
import android.content.Context;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StatusBarFragment extends Fragment
{
    /**
     * Written by the loader thread and read by the IconAdapter instances; each list holds the
     * expansion entries under one status_bar subfolder.
     */
    List<ZipEntryRO> batteryItems, signalItems, wifiItems;
    /**
     * Shared by the loader thread and IconAdapter.getView, which reads the preview images from it.
     */
    ZipResourceFile expansion = null;
    Context context;
    ProgressDialog progressDialog;
    private PausableHandler handler = null;
    /**
     * Built on the loader thread and given to the spinners only when message 0 arrives, which is
     * sent after all three are filled.
     */
    IconAdapter batteryAdapter = null, signalAdapter = null, wifiAdapter = null;
    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_status_bar, container, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_status_bar));

        final Spinner batterySpinner = rootView.findViewById(R.id.batterySpinner);
        final Spinner signalSpinner = rootView.findViewById(R.id.signalSpinner);
        final Spinner wifiSpinner = rootView.findViewById(R.id.wifiSpinner);

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button doneButton = rootView.findViewById(R.id.doneButton);

        context = getContext();

        // Message 2 appends msg.obj to the dialog's please-wait text, and message 0 ends loading;
        // other message codes are ignored.
        handler = new PausableHandler() {
            @Override
            protected void processMessage(Message msg) {
                switch(msg.what){
                    case 2:
                        progressDialog.setMessage(context.getResources().getString(R.string.please_wait)+ msg.obj);
                        break;
                    case 0:
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        batterySpinner.setAdapter(batteryAdapter);
                        signalSpinner.setAdapter(signalAdapter);
                        wifiSpinner.setAdapter(wifiAdapter);
                        // Restores the positions stored by the Done button, so reopening the
                        // screen shows the previous choice.
                        batterySpinner.setSelection(MainActivity.themeData.batteryIndex);
                        signalSpinner.setSelection(MainActivity.themeData.signalIndex);
                        wifiSpinner.setSelection(MainActivity.themeData.wifiIndex);
                        break;
                }
            }
        };

        // Shown before the thread starts, so progressDialog is already set when message 0 arrives;
        // the true flag makes the dialog indeterminate.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.please_wait),true);

        new Thread(new Runnable(){
            public void run() {

                // Create expansion object
                try {
                    // An IOException only leaves expansion null; the lists below then fall back to
                    // the empty list.
                    expansion = APKExpansionSupport.getAPKExpansionZipFile(context,
                            com.torbera.flymethemeeditor.Expansion.ExpansionConfig.mainVersion,
                            com.torbera.flymethemeeditor.Expansion.ExpansionConfig.patchVersion);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Read item list. Unreadable expansion files leave the lists empty, so only the
                // current and stock rows are offered.
                List<ZipEntryRO> none = new ArrayList<>();
                // Example: with three battery entries, the battery spinner gets five rows, the two
                // fixed rows plus the three entries.
                batteryItems = expansion == null ? none : expansion.getEntriesAt("status_bar/battery");
                signalItems = expansion == null ? none : expansion.getEntriesAt("status_bar/signal");
                wifiItems = expansion == null ? none : expansion.getEntriesAt("status_bar/wifi");

                // Load icon adapter
                batteryAdapter = new IconAdapter(context,"status_bar", "battery", batteryItems, new String[] {"preview.png"});
                signalAdapter = new IconAdapter(context,"status_bar", "signal", signalItems, new String[] {"stat_sys_signal_0.png", "stat_sys_signal_1.png",
                        "stat_sys_signal_2.png", "stat_sys_signal_3.png", "stat_sys_signal_4.png"});
                wifiAdapter = new IconAdapter(context,"status_bar", "wifi", wifiItems, new String[] {"stat_sys_wifi_signal_0.png", "stat_sys_wifi_signal_1.png",
                        "stat_sys_wifi_signal_2.png", "stat_sys_wifi_signal_3.png", "stat_sys_wifi_signal_4.png"});

                // Sent only after all three adapters exist.
                handler.sendEmptyMessage(0);

            }
        }).start();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves themeData untouched and discards any spinner changes.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores raw spinner positions, so 0 and 1 mean the current and stock rows rather
                // than expansion entries.
                MainActivity.themeData.batteryIndex = batterySpinner.getSelectedItemPosition();
                MainActivity.themeData.signalIndex = signalSpinner.getSelectedItemPosition();
                MainActivity.themeData.wifiIndex = wifiSpinner.getSelectedItemPosition();
                getFragmentManager().popBackStack();
            }
        });




        return rootView;
    }

    /**
     * Builds the spinner rows for one icon category. The expansion path of a preview is the item's
     * mFileName followed by a preview file name.
     */
    class IconAdapter extends BaseAdapter {

        /**
         * previewFiles holds the file names appended to an entry's mFileName; a length of 1, or of
         * more than 1, picks how the row is drawn.
         */
        private Context context;
        private String folder,name;
        private String[] previewFiles;
        private List<ZipEntryRO> items;

        IconAdapter(Context context, String folder, String name, List<ZipEntryRO> items, String[] previewFiles) {
            this.context = context;

            this.folder = folder;
            this.name = name;
            this.previewFiles = previewFiles;
            this.items = items;

        }

        /**
         * Two fixed rows come before the entries, so an empty list still gives two rows.
         */
        public int getCount() {
            return items.size() + 2; // Current + stock
        }

        public Object getItem(int pos) {
            return itemAt(pos);
        }

        /**
         * Maps a row to its entry: rows 0 and 1 give null, and row 4 gives items.get(2).
         */
        public ZipEntryRO itemAt(int pos) {
            return pos < 2 ? null : items.get(pos - 2);
        }

        /**
         * Every row reports id 0, so selections are read by position, as the Done button does.
         */
        public long getItemId(int pos) {
            return 0;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {

            // Fixed rows are plain centred TextViews 50dp high; a recycled TextView just gets its
            // text changed.
            if(pos == 0 || pos == 1)    {

                if(convertView instanceof TextView) {
                    ((TextView) convertView).setText(pos == 0 ? R.string.current_item : R.string.stock);
                    return convertView;
                }

                // Converts 50 dp into pixels using the screen density; at a density of 2 that is
                // 100 pixels.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(lp);

                if(pos == 0) {
                    tv.setText(R.string.current_item);
                } else

              {
                    tv.setText(R.string.stock);
                }

                return tv;
            }

            // Entry rows need the inflated icon layout, so a missing view, or a TextView left from
            // a fixed row, is replaced by a fresh one; other recycled views are reused.
            LayoutInflater inflater = LayoutInflater.from(context);
            if(convertView == null)
                convertView = inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);
            else if(convertView instanceof TextView)
                convertView = inflater.inflate(R.layout.sbar_icons_spinneritem, parent, false);

            // Single-preview rows replace the view with a freshly inflated
            // single_icons_spinneritem layout, whose imageView1 shows the entry's preview.
            if(previewFiles.length == 1) {
                ImageView imageView1 = convertView.findViewById(R.id.imageView1);

                try{
                    convertView = inflater.inflate(R.layout.single_icons_spinneritem, parent, false);
                    imageView1 = convertView.findViewById(R.id.imageView1);
                    try {
                        // A preview that is missing from the expansion or cannot be decoded
                        // gives no placeholder. The image is then cleared, so a recycled row
                        // shows no leftover picture.
                        Glide.with(context).load("")
                                .placeholder(FileUtils.loadDrawable(expansion, items.get(pos - 2).mFileName + previewFiles[0]))
                                .into(imageView1);
                    }catch(Exception ee){
                        imageView1.setImageDrawable(null);
                    }

                } catch (Exception e) {
                    imageView1.setImageDrawable(null);
                }
            }

            // Multi-preview rows fill imageView1 to imageView5 from previewFiles[0] to
            // previewFiles[4], so previewFiles must hold at least five names. Each image has its
            // own try, so a failing preview clears only its own view. Example: for a signal entry
            // whose mFileName is M, imageView3 gets M followed by stat_sys_signal_2.png.
            if(previewFiles.length > 1) {
                ImageView imageView1 = convertView.findViewById(R.id.imageView1);
                ImageView imageView2 = convertView.findViewById(R.id.imageView2);
                ImageView imageView3 = convertView.findViewById(R.id.imageView3);
                ImageView imageView4 = convertView.findViewById(R.id.imageView4);
                ImageView imageView5 = convertView.findViewById(R.id.imageView5);

                try {
                    Glide.with(context).load("")
                            .placeholder(FileUtils.loadDrawable(expansion, items.get(pos - 2).mFileName + previewFiles[0]))
                            .into(imageView1);
                }catch(Exception ee){
                    imageView1.setImageDrawable(null);
                }
                try {
                    Glide.with(context).load("")
                            .placeholder(FileUtils.loadDrawable(expansion, items.get(pos - 2).mFileName + previewFiles[1]))
                            .into(imageView2);
                }catch(Exception ee){
                    imageView2.setImageDrawable(null);
                }
                try {
                    Glide.with(context).load("")
                            .placeholder(FileUtils.loadDrawable(expansion, items.get(pos - 2).mFileName + previewFiles[2]))
                            .into(imageView3);
                }catch(Exception ee){
                    imageView3.setImageDrawable(null);
                }
                try {
                    Glide.with(context).load("")
                            .placeholder(FileUtils.loadDrawable(expansion, items.get(pos - 2).mFileName + previewFiles[3]))
                            .into(imageView4);
                }catch(Exception ee){
                    imageView4.setImageDrawable(null);
                }
                try {
                    Glide.with(context).load("")
                            .placeholder(FileUtils.loadDrawable(expansion, items.get(pos - 2).mFileName + previewFiles[4]))
                            .into(imageView5);
                }catch(Exception ee){
                    imageView5.setImageDrawable(null);
                }

            }

            // Returns the reused or newly inflated view with its images set.
            return convertView;
        }
    }
}
