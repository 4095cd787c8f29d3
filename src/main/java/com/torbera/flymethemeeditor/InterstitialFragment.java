/*
 * Builds the section menu of the theme editor. A grid shows the sections from SectionAdapter, and
 * a tap opens the editing fragment at that grid position through MainActivity.showFragment. Next
 * opens the export screen and Back pops the stack. Each time the view is created, the fragment
 * also checks the app's signing certificate and updates the pro state in MainActivity from the
 * list in purchasedProducts.
 */
package com.torbera.flymethemeeditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class InterstitialFragment extends Fragment {
    Context context;
    FragmentActivity activity = null;
    /**
     * Kept as a field so the grid and its adapter share one instance for the life of the view.
     */
    SectionAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.select_to_edit));

        context = getContext();

        activity = (MainActivity) getActivity();

        final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_edit, container, false);

        GridView gridView = (GridView) root.findViewById(R.id.grid);
        Button backButton = (Button) root.findViewById(R.id.backButton);
        Button nextButton = (Button) root.findViewById(R.id.nextButton);

        adapter = new SectionAdapter(context);
        gridView.setAdapter(adapter);

        // Kill the app if it is not signed with the expected certificate
        try {
            // Compares the lowercased string form of the first signing certificate with an
            // embedded value; any difference ends the process immediately.
            if (!context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().toLowerCase()
                    .equals(
                            "308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb".toLowerCase()))
                android.os.Process.killProcess(android.os.Process.myPid());


        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, the process is ended in the same way
            // as on a certificate mismatch.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        ((MainActivity) activity).purchasedProducts = ((MainActivity) activity).billingProcessor.e();

        // A null list calls neither onProPurchased nor onProNotPurchased. Otherwise the loop stops
        // at the first ID equal, ignoring case, to the pro product ID, and calls onProPurchased.
        // If no entry matches, onProNotPurchased runs once, on the last index. For example, a
        // 3-item list without the ID calls it at i = 2.
        if (((MainActivity) activity).purchasedProducts != null) {
            for (int i = 0; i < ((MainActivity) activity).purchasedProducts.size(); i++) {
                String s = ((MainActivity) activity).purchasedProducts.get(i);

                if (s.equalsIgnoreCase("com.torbera.flymethemeeditor.getpro")) {
                    ((MainActivity) activity).onProPurchased();
                    break;

                }
                else if (i == ((MainActivity) activity).purchasedProducts.size() - 1 || ((MainActivity) activity).purchasedProducts.size() == 0) {
                    ((MainActivity) activity).onProNotPurchased();
                }
            }
            // An empty list never enters the loop body, so the not-purchased case is handled here.
            if (((MainActivity) activity).purchasedProducts.size() == 0) {
                ((MainActivity) activity).onProNotPurchased();
            }
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions must stay in the same order as sectionTitles and sectionIcons in
                // SectionAdapter; positions beyond 9 are ignored.
                switch (position) {
                    case 0:
                        ((MainActivity) getActivity()).showFragment(new DescriptionFragment(), true);
                        break;
                    case 1:
                        ((MainActivity) getActivity()).showFragment(new IconsFragment(), true);
                        break;
                    case 2:
                        ((MainActivity) getActivity()).showFragment(new StatusBarFragment(), true);
                        break;
                    case 3:
                        ((MainActivity) getActivity()).showFragment(new NotificationShortcutsFragment(), true);
                        break;
                    case 4:
                        ((MainActivity) getActivity()).showFragment(new WallpaperFragment(), true);
                        break;
                    case 5:
                        ((MainActivity) getActivity()).showFragment(new LockScreenFragment(), true);
                        break;
                    case 6:
                        ((MainActivity) getActivity()).showFragment(new PreviewFragment(), true);
                        break;
                    case 7:
                        ((MainActivity) getActivity()).showFragment(new RecentBackgroundFragment(), true);
                        break;
                    case 8:
                        ((MainActivity) getActivity()).showFragment(new IncallBackgroundFragment(), true);
                        break;
                    case 9:
                        ((MainActivity) getActivity()).showFragment(new AppsFragment(), true);
                        break;

                }
            }
        });

        // Export is pushed on top of this menu, so Back from export returns here.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showFragment(new ThemeExportFragment(), true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves the menu by popping the stack, the same way the edit screens return
                // to it.
                getFragmentManager().popBackStack();
            }
        });

        return root;

    }

    /**
     * Supplies one grid cell per section from two parallel arrays indexed by position.
     */
    class SectionAdapter extends BaseAdapter {

        private Context context;

        /**
         * The order of these titles sets the grid positions that the click switch maps to
         * fragments.
         */
        private int[] sectionTitles = {
                R.string.description,
                R.string.icons,
                R.string.status_bar,
                R.string.notifications_panel,
                R.string.wallpaper,
                R.string.lock_screen,
                R.string.preview,
                R.string.recent_background,
                R.string.incall_background,
                R.string.apps

        };

        /**
         * Must have the same length and order as sectionTitles, because getView indexes both
         * arrays with the same position.
         */
        private int[] sectionIcons = {
                R.drawable.ic_description,
                R.drawable.ic_icons,
                R.drawable.ic_statusbar,
                R.drawable.ic_notificationspanel,
                R.drawable.ic_wallpaper,
                R.drawable.ic_lockscreen,
                R.drawable.ic_preview,
                R.drawable.ic_recent,
                R.drawable.ic_incall,
                R.drawable.ic_apps

        };

        SectionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count comes from the titles array alone, which is one more reason the icons
            // array must be at least as long.
            return sectionTitles.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is a string resource ID, not the title text itself.
            return sectionTitles[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click listener relies only on position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View root;

            // A recycled cell is reused as it is, and both of its views are overwritten below, so
            // no old section data remains visible.
            if (convertView == null) {
                root = LayoutInflater.from(context).inflate(R.layout.section_gridviewitem, null);
            } else {
                root = convertView;
            }

            ImageView sectionImageView = (ImageView) root.findViewById(R.id.sectionImageView);
            TextView sectionTextView = (TextView) root.findViewById(R.id.sectionTextView);

            // The icon for this position is handed to Glide as the placeholder drawable for the
            // request into the image view.
            Glide.with(context).load("").placeholder(sectionIcons[position]).diskCacheStrategy(DiskCacheStrategy.RESULT).into(sectionImageView);
            sectionTextView.setText(sectionTitles[position]);

            return root;
        }
    }
}
