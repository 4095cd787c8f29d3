/*
 * Shows the icon-editing menu: a checkbox bound to MainActivity.themeData.hidden and buttons that
 * open the mask, icon pack, custom icon and extras screens through MainActivity.showFragment. A
 * back button pops this screen.
 */
package com.torbera.flymethemeeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class IconsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_icons));

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_icons, container, false);

        CheckBox removeOldCheckBox = layout.findViewById(R.id.removeOldCheckBox);
        Button iconMaskButton = layout.findViewById(R.id.iconMaskButton);
        Button iconPackButton = layout.findViewById(R.id.iconPackButton);
        Button iconCustomButton = layout.findViewById(R.id.iconCustomButton);
        Button iconSizeButton = layout.findViewById(R.id.iconSizeButton);
        Button backButton = layout.findViewById(R.id.backButton);

        // Each change is written straight to themeData, with no separate save step.
        removeOldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.themeData.hidden = isChecked;
            }
        });

        iconMaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(new IconsMaskFragment(), true);
            }
        });

        iconPackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(new IconPackFragment(), true);
            }
        });

        iconCustomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(new IconPickerFragment(), true);
            }
        });

        // The icon size button opens ExtrasFragment, which edits the text colour and the two
        // switches.
        iconSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showFragment(new ExtrasFragment(), true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Set after the listener is attached, so a change here fires it and writes the same value
        // back to themeData.hidden.
        removeOldCheckBox.setChecked(MainActivity.themeData.hidden);

        return layout;
    }
}
