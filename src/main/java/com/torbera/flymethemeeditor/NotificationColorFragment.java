/*
 * Edits the five colors held in MainActivity.themeData.contactsColors together with the
 * editContactsColors switch. The current values are copied into fields, and each row's button
 * opens a ColorPickerDialog seeded with that field. A chosen color updates both the field and that
 * row's swatch. Done copies all five fields and the checkbox state into themeData and pops the
 * back stack; Cancel pops it without copying anything.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.colorpicker.ColorPickerDialog;

public class NotificationColorFragment extends Fragment
{
    /**
     * Staged copies of the five ColorSettings values, seeded from themeData.contactsColors and
     * changed by the pickers. They reach themeData only in the Done handler.
     */
    int dialerTitleColor, twelveKeyColor, bottomBarColor, missedCallColor, otherTextColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The toolbar title is set on the hosting MainActivity each time this view is created, so
        // coming back to the fragment restores it.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setToolbarTitle(getResources().getString(R.string.edit_notification_text_color));
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_contacts_color, container, false);

        final Context context = getContext();
        final CheckBox chkEditColors = (CheckBox) rootView.findViewById(R.id.chkEditColors);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.view);
        Button btnDialerTitle = (Button) rootView.findViewById(R.id.btn_dialer_title_bg);
        final EditText colorDialerTitle = (EditText) rootView.findViewById(R.id.color_dialer_title_bg);
        Button btnTwelveKey = (Button) rootView.findViewById(R.id.btn_twelve_key_digits_bg);
        final EditText colorTwelveKey = (EditText) rootView.findViewById(R.id.color_twelve_key_digits_bg);
        Button btnBottomBar = (Button) rootView.findViewById(R.id.btn_dialer_bottom_bar_bg);
        final EditText colorBottomBar = (EditText) rootView.findViewById(R.id.color_dialer_bottom_bar_bg);
        Button btnMissedCall = (Button) rootView.findViewById(R.id.btn_missed_call_text);
        final EditText colorMissedCall = (EditText) rootView.findViewById(R.id.color_missed_call_text);
        Button btnOtherText = (Button) rootView.findViewById(R.id.btn_other_text);
        final EditText colorOtherText = (EditText) rootView.findViewById(R.id.color_other_text);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);

        // The checkbox and scroll view start from the saved editContactsColors flag. Toggling
        // shows or hides the color rows at once, but the flag itself is saved only on Done.
        chkEditColors.setChecked(MainActivity.themeData.editContactsColors);
        scrollView.setVisibility(MainActivity.themeData.editContactsColors ? View.VISIBLE : View.GONE);

        // The listener changes visibility only and does not touch themeData, so unchecking and
        // then pressing Cancel keeps the saved flag.
        chkEditColors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                scrollView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // When contactsColors still holds ColorSettings' defaults, the title and twelve-key fields
        // start at 0xFFFFFFFF and the bottom bar at 0xFF777777, and the swatches below show those
        // colors.
        dialerTitleColor = MainActivity.themeData.contactsColors.dialerTitleBg;
        twelveKeyColor = MainActivity.themeData.contactsColors.twelveKeyBg;
        bottomBarColor = MainActivity.themeData.contactsColors.dialerBottomBarBg;
        missedCallColor = MainActivity.themeData.contactsColors.missedCallText;
        otherTextColor = MainActivity.themeData.contactsColors.otherText;

        // Each EditText acts as a color swatch through its background, not as a text field.
        colorTwelveKey.setBackgroundColor(MainActivity.themeData.contactsColors.twelveKeyBg);
        colorDialerTitle.setBackgroundColor(MainActivity.themeData.contactsColors.dialerTitleBg);
        colorBottomBar.setBackgroundColor(MainActivity.themeData.contactsColors.dialerBottomBarBg);
        colorMissedCall.setBackgroundColor(MainActivity.themeData.contactsColors.missedCallText);
        colorOtherText.setBackgroundColor(MainActivity.themeData.contactsColors.otherText);

        btnDialerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The picker opens on the staged color, so reopening it after a choice starts from
                // that choice rather than the saved value.
                new ColorPickerDialog(context, dialerTitleColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorDialerTitle.setBackgroundColor(color);
                        // The swatch and the staged field are updated together, so what Done saves
                        // matches what the swatch shows.
                        dialerTitleColor = color;
                    }
                }).show();
            }
        });

        btnTwelveKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                new ColorPickerDialog(context, twelveKeyColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorTwelveKey.setBackgroundColor(color);
                        twelveKeyColor = color;
                    }
                }).show();
            }
        });

        btnBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                new ColorPickerDialog(context, bottomBarColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorBottomBar.setBackgroundColor(color);
                        bottomBarColor = color;
                    }
                }).show();
            }
        });

        btnMissedCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                new ColorPickerDialog(context, missedCallColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorMissedCall.setBackgroundColor(color);
                        missedCallColor = color;
                    }
                }).show();
            }
        });

        btnOtherText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                new ColorPickerDialog(context, otherTextColor, new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        colorOtherText.setBackgroundColor(color);
                        otherTextColor = color;
                    }
                }).show();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // All five colors are written, whether or not the checkbox is ticked; the checkbox
                // decides only editContactsColors.
                MainActivity.themeData.contactsColors.dialerTitleBg = dialerTitleColor;
                MainActivity.themeData.contactsColors.twelveKeyBg = twelveKeyColor;
                MainActivity.themeData.contactsColors.dialerBottomBarBg = bottomBarColor;
                MainActivity.themeData.contactsColors.missedCallText = missedCallColor;
                MainActivity.themeData.contactsColors.otherText = otherTextColor;
                // applied is set true on every Done, even when no color changed.
                MainActivity.themeData.contactsColors.applied = true;
                MainActivity.themeData.editContactsColors = chkEditColors.isChecked();

                getFragmentManager().popBackStack();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Cancel leaves themeData untouched, so the staged colors and the checkbox state
                // are dropped with the fragment.
                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }
}
