/*
 * Edits three icon-text options of the shared MainActivity.themeData: a text colour and two
 * switches. onCreateView copies the current theme values into static working fields, and the
 * controls change only those fields. Done copies them back on a worker thread while a progress
 * dialog follows it through messages sent to a handler. Cancel leaves the theme untouched and just
 * pops the screen.
 */
package com.torbera.flymethemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ExtrasFragment extends Fragment {
    ProgressDialog progressDialog;
    Context context;
    /**
     * Working copies of the edited values, static so every instance shares them. They are
     * overwritten from themeData each time the view is created, so no edit survives a cancel.
     */
    static String textColor;
    static boolean drawDate;
    static boolean drawIconShadow;

    private PausableHandler messageHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_icons_extras, container, false);
        ((MainActivity)getActivity()).setToolbarTitle(context.getString(R.string.extras));

        Switch drawDateSwitch = layout.findViewById(R.id.switchDrawDate);
        Switch drawIconShadowSwitch = layout.findViewById(R.id.switchDrawIconShadow);
        Button colorButton = layout.findViewById(R.id.btn_icon_text_color);
        final TextView colorBox = layout.findViewById(R.id.color_icon_text_color);
        Button doneButton = layout.findViewById(R.id.doneButton);
        Button cancelButton = layout.findViewById(R.id.cancelButton);

        // drawDate and drawIconShadow are loaded from themeData.autoSize and themeData.wrapText,
        // and Done writes them back to the same two fields.
        textColor = MainActivity.themeData.colorHex;
        drawDate = MainActivity.themeData.autoSize;
        drawIconShadow = MainActivity.themeData.wrapText;

        // Color.parseColor throws IllegalArgumentException unless colorHex is a valid colour
        // string such as "#FFFFFF".
        colorBox.setBackgroundColor(Color.parseColor(textColor));
        drawDateSwitch.setChecked(drawDate);
        drawIconShadowSwitch.setChecked(drawIconShadow);

        drawDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                drawDate = isChecked;
            }
        });
        drawIconShadowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                drawIconShadow = isChecked;
            }
        });

        // The picker opens at the current working colour; choosing a colour updates both the
        // preview box and textColor.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.colorpicker.ColorPickerDialog(ExtrasFragment.this.context, Color.parseColor(textColor), new com.colorpicker.ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorBox.setBackgroundColor(color);
                        // Masking drops the alpha byte, so the stored string is always #RRGGBB;
                        // for example 0x803366CC becomes "#3366CC".
                        textColor = String.format("#%06X", (0xFFFFFF & color));
                    }
                }).show();
            }
        });

        // Popping without writing back discards the switch and colour changes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handles messages from the worker thread: what 2 sets the progress text to the
                // please-wait string followed by msg.obj, 0 closes the progress dialog, and 1
                // closes it and shows the error text carried in msg.obj.
                messageHandler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened)  + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.create().show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                            default:
                                break;
                        }
                    }
                };
                // The dialog is shown before the worker thread starts, because every handler case
                // dismisses or updates progressDialog.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Message 2 makes the progress text read the please-wait string
                            // followed by the saving-data string.
                            messageHandler.sendMessage(messageHandler.obtainMessage(2, context.getString(R.string.saving_data)));

                            // The three working values reach themeData only here. Any exception is
                            // reported through message 1 with its stack trace as text, and the
                            // screen stays open.
                            MainActivity.themeData.autoSize = drawDate;
                            MainActivity.themeData.colorHex = textColor;
                            MainActivity.themeData.wrapText = drawIconShadow;

                            getFragmentManager().popBackStack();
                            messageHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            messageHandler.sendMessage(messageHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });

        colorBox.setBackgroundColor(Color.parseColor(textColor));

        return layout;
    }
}
