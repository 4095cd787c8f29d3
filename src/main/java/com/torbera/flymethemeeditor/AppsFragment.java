/*
 * Shows a grid of app sections, each cell drawn from a label and an icon resource at the same
 * array index. SectionAdapter feeds the grid, and the click listener maps a tapped position to the
 * editor fragment that MainActivity shows next. The back button pops the fragment back stack. The
 * arrays hold one section, so the grid has a single cell, and position 0 opens ContactsFragment.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppsFragment extends Fragment
{
    static class SectionAdapter extends BaseAdapter
    {
        private Context context;
        /**
         * labelIds and iconIds are parallel arrays, and getCount reads only labelIds. A section
         * added to one array must be added to the other at the same index, or getView indexes past
         * the end of iconIds.
         */
        private int[] labelIds = new int[] {R.string.com_android_contacts};
        private int[] iconIds = new int[] {R.drawable.com_android_contacts};
        SectionAdapter(Context context)
        {
            this.context = context;
        }
        @Override
        public int getCount()
        {
            return labelIds.length;
        }
        @Override
        public Object getItem(int position)
        {
            return labelIds[position];
        }
        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, because the click listener decides by position and never
            // reads the id.
            return 0;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // A recycled cell is reused as it is; only its image and text are reset below.
            if(view == null)
            {
                view = LayoutInflater.from(this.context).inflate(R.layout.section_gridviewitem, null);
            }

            ImageView iconImageView = (ImageView) view.findViewById(R.id.sectionImageView);
            TextView labelTextView = (TextView) view.findViewById(R.id.sectionTextView);

            iconImageView.setImageResource(iconIds[position]);
            labelTextView.setText(labelIds[position]);
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_applications, container, false);
        final Context context = getContext();

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setToolbarTitle(getResources().getString(R.string.apps));

        GridView sectionsGridView = (GridView)rootView.findViewById(R.id.sectionsGridView);
        final Button backButton = (Button)rootView.findViewById(R.id.backButton);

        sectionsGridView.setAdapter(new SectionAdapter(context));
        sectionsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each case number must match the section's index in labelIds. A tapped position
                // with no case does nothing.
                switch (position)
                {
                    case 0:
                        ((MainActivity)getActivity()).showFragment(new ContactsFragment(), true);
                        break;
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }
}
