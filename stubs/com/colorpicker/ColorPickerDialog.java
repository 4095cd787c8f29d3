// Working replacement for the colour picker dialog: hands on to the served AmbilWarnaDialog
// (com.github.yukuku:ambilwarna) and passes the chosen colour to the listener; a cancel
// passes nothing.
package com.colorpicker;

import android.content.Context;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final AmbilWarnaDialog dialog;

    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        dialog = new AmbilWarnaDialog(context, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog d, int color) {
                listener.onColorSelected(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialog d) {
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
