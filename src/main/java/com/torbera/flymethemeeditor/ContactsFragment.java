package com.torbera.flymethemeeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Menu screen for the contacts app parts of a theme. Each button opens one sub-editor.
 */
public class ContactsFragment extends Fragment {
    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Every id looked up below must exist in this layout, or findViewById returns null and
        // setting the listener fails.
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_com_android_contacts, container, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.com_android_contacts));

        Button CallButtonButton = rootView.findViewById(R.id.CallButtonButton);
        Button DialpadBackgroundButton = rootView.findViewById(R.id.DialpadBackgroundButton);
        Button DialpadButtonsButton = rootView.findViewById(R.id.DialpadButtonsButton);
        Button BackgroundButton = rootView.findViewById(R.id.BackgroundButton);
        Button ColorButton = rootView.findViewById(R.id.ColorButton);
        Button backButton = rootView.findViewById(R.id.backButton);
        Button ExtraButton = rootView.findViewById(R.id.ExtraButton);

        // A new fragment is created on each click, so a sub-editor keeps no view state between
        // visits.
        CallButtonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new CallButtonFragment(), true);
            }
        });

        DialpadBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new DialpadBackgroundFragment(), true);
            }
        });
        DialpadButtonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new DialpadFragment(), true);
            }
        });
        ColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new NotificationColorFragment(), true);
            }
        });


        BackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new ContactsBackgroundFragment(), true);
            }
        });

        ExtraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new ExtraFragment(), true);
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return rootView;
    }
}
