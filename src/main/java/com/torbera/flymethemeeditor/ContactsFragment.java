/*
 * Builds the contacts editing menu. Each button opens a sub-editor fragment through the hosting
 * MainActivity, and the back button pops the fragment back stack. The fragment assumes its
 * activity is a MainActivity, since every handler casts getActivity() to it.
 */
package com.torbera.flymethemeeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ContactsFragment extends Fragment {
    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the cast requires the layout's root to be a LinearLayout.
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_com_android_contacts, container, false);

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.com_android_contacts));

        // Every one of these IDs must exist in the layout, since each button is used below without
        // a null check.
        Button callButtonButton = rootView.findViewById(R.id.CallButtonButton);
        Button dialpadBackgroundButton = rootView.findViewById(R.id.DialpadBackgroundButton);
        Button dialpadButtonsButton = rootView.findViewById(R.id.DialpadButtonsButton);
        Button backgroundButton = rootView.findViewById(R.id.BackgroundButton);
        Button colorButton = rootView.findViewById(R.id.ColorButton);
        Button backButton = rootView.findViewById(R.id.backButton);
        Button extraButton = rootView.findViewById(R.id.ExtraButton);

        // The cast runs at click time, so the fragment must still be attached to a MainActivity
        // when the button is tapped; each click creates a new fragment instance.
        callButtonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new CallButtonFragment(), true);
            }
        });

        dialpadBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new DialpadBackgroundFragment(), true);
            }
        });
        dialpadButtonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new DialpadFragment(), true);
            }
        });
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new NotificationColorFragment(), true);
            }
        });


        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new ContactsBackgroundFragment(), true);
            }
        });

        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(new ExtraFragment(), true);
            }
        });


        // Back returns to whichever screen opened this menu; this screen holds no state of its
        // own, so there is nothing to save.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        return rootView;
    }
}
