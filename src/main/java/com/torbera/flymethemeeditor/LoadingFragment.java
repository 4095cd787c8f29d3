/*
 * Shows a loading screen while theme data is loaded on a worker thread, then switches to the theme
 * editor. When the activity is created, the app's first signing certificate is compared against a
 * fixed value, and the process is killed if it differs or the package lookup fails. A
 * PausableHandler then carries progress text from ThemeLoader.initializeData to the loading label.
 * Meanwhile a modal dialog asks for the Flyme UI version, stores it in MainActivity.appState and
 * saves it to preferences. The handler is paused and resumed with the fragment's lifecycle.
 */
package com.torbera.flymethemeeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class LoadingFragment extends Fragment {

    /**
     * These three are set in onActivityCreated, not in onCreateView, and are read later by the
     * worker thread and the dialogs.
     */
    Context context;
    TextView loadingText;
    FragmentActivity activity;
    /**
     * Stays null until onActivityCreated creates it, which is why onPause and onResume check for
     * null.
     */
    private PausableHandler handler = null;

    public LoadingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_loading, container, false);
        // Message 0 from the handler writes here; the view already exists by then because
        // onCreateView runs before onActivityCreated.
        loadingText = (TextView)rootView.findViewById(R.id.txtLoading1);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        activity = getActivity();

        try {
            // Only the first certificate, signatures[0], is checked; a failed package lookup
            // throws NameNotFoundException and is handled below with the same kill.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // The certificate's hex form is lowercased and must match the fixed string exactly;
            // any other value ends the process before the loader or the dialog starts.
            if(!signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }

        // Only what == 0 is handled; it sets the label to String.valueOf(obj), so a null obj shows
        // as "null". Other codes are ignored.
        handler = new PausableHandler() {
            @Override
            protected void processMessage(Message message) {
                switch (message.what) {
                    case 0: // set message to loading text view
                        loadingText.setText(String.valueOf(message.obj));
                        break;
                }
            }
        };

        // onActivityCreated already runs on the UI thread, so this Runnable runs right away; it
        // only starts a worker thread, and loading never blocks the UI.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Thread((new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flag is true only while initializeData runs; if it throws, the
                            // reset below is skipped and the flag stays true.
                            MainActivity.initialized = true;
                            // Blocks this worker until loading ends, posting progress through
                            // handler; any exception skips the switch to ThemeFragment and goes to
                            // the error dialog.
                            ThemeLoader.initializeData(context, activity, handler);
                            MainActivity.initialized = false;
                            // show theme editor fragment
                            ((MainActivity) activity).showFragment(new ThemeFragment(), false);
                        }
                        catch (final Exception e) {
                            // The dialog has to be built on the UI thread, so the catch posts back
                            // to it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    // The full stack trace is shown; the dialog can't be
                                    // cancelled, and OK ends the process with System.exit(0).
                                    builder.setMessage("An error happened while loading data\r\n : " + FileUtils.stackTraceToString(e))
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    System.exit(0);
                                                }
                                            });
                                    builder.create().show();
                                }
                            });
                        }
                    }
                })).start();
            }
        });
        // Modal version picker; because setCancelable(false) is set, Done is the only way to close
        // it.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.ui_version_dialog);
        dialog.setTitle(context.getResources().getString(R.string.ui_version));
        dialog.setCancelable(false);

        BaseAdapter adapter = new BaseAdapter() {
            // Label order matters: positions 0 to 3 map to uiVersion 7 down to 4 in the Done
            // handler.
            String[] labels = {"Flyme v7", "Flyme v6", "Flyme v5", "Flyme v4"};
            @Override
            public int getCount() {
                return labels.length;
            }

            @Override
            public Object getItem(int position) {
                return labels[position];
            }

            @Override
            public long getItemId(int position) {
                // Every row has id 0; only positions are used to read the choice.
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                TextView textView = (TextView) view;

                // Recycled views are reused as they are. Only new views get full width, a 50dp
                // height converted to pixels and truncated (at density 2.75, 137.5 becomes 137),
                // 20dp text and centred gravity.
                if (textView == null) {
                    textView = new TextView(viewGroup.getContext());
                    textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, viewGroup.getContext().getResources().getDisplayMetrics())));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    textView.setGravity(Gravity.CENTER);
                }

                textView.setText(labels[position]);

                return textView;
            }
        };

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.ui_version_spinner);
        Button doneButton = (Button) dialog.findViewById(R.id.doneButton);
        spinner.setAdapter(adapter);
        // Preselects "Flyme v7", so pressing Done straight away stores 7.
        spinner.setSelection(0);

        try {
            // The same certificate check runs again before the Done handler is wired.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if(!signatures[0].toCharsString().toLowerCase().equals("308203ab30820293a003020102020400d9a126300d06092a864886f70d01010b0500308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d2044617277697368301e170d3136303631303232353331305a170d3431303630343232353331305a308185310b3009060355040613024547311830160603550408130f4b616672204573682d736869656b683110300e06035504071307446573736f756b31183016060355040a130f4d69784170706c69636174696f6e7331183016060355040b130f4d69784170706c69636174696f6e73311630140603550403130d49736c616d204461727769736830820122300d06092a864886f70d01010105000382010f003082010a02820101009a1f50475207aa4a7d10dcb0bb5f5519e23295ecf243c0c234d58bd1c8884cadf4465f3dba5509da9bc6fb01ec3de440b99cf23da9f5297008b695c98fff16690d2a3145e12ff4e35a3fd3acb197864afd62adaa2c31a7c47efbc031f0d91f0f166810c70e5610092d612a63a8469e56de5eb3ac75eca7e302774dceabb026b69440593685bdc0b91b8c45ec2e1e2b144cb702cc9650885a3d559ea3665e0e9e6eae4314a7333d6d732b968f605ea94946492e624369e560fe2df77048fde346f734e8879bfae1ad0b96f53dbd0a7455087968239fcfb7a01f330c7ad63f2fdebfebceb53fea0c44f35cc2cf9725971a566716e259fd5050a6b761179bc1ed5d0203010001a321301f301d0603551d0e04160414172b191bf6e4542c07e19bd0425c4b8a48bdd7a8300d06092a864886f70d01010b05000382010100493b022a7195dd1e2e3927412606d5b4979e9def7274f4a454ce934556734b038252d06be31c4d41ae1750022f4f470f5195e5e180820a059a39fc2d9992c90e6d7dfbe989bc7137fbe29a44a87734c93cea51f6f6d7c94ed5b59d6f5394bdc4d181026a42e5db711f348f671bfafbebc549920d795b64432da6f3f0e1e804070ace6245ce7d00003198f06cfb0255b83c0bb7ee3194ae133ae46e4466ce954bc5938a9a9d65f7745868316489846cd77238928ea03fcecf514b5cb8554bab648c5d58df87ef1c4fe9fe3047f070db3e420f0bb883cf523ba48620542b0038aa1da11288e9eea9d0fd2e73043060ddd768453331862efb4dd520ea6b055fcccb")) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Process.killProcess(Process.myPid());
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position to version: 0→7, 1→6, 2→5, 3→4; any other position leaves uiVersion as
                // it was.
                switch (spinner.getSelectedItemPosition()){
                    case 0:
                        MainActivity.appState.uiVersion = 7;
                        break;
                    case 1:
                        MainActivity.appState.uiVersion = 6;
                        break;
                    case 2:
                        MainActivity.appState.uiVersion = 5;
                        break;
                    case 3:
                        MainActivity.appState.uiVersion = 4;
                        break;
                }
                // Stored under "appData.uiVersion" in the private "flyme_theme_editor"
                // preferences.
                Prefs.initialize(context, "flyme_theme_editor", Context.MODE_PRIVATE);
                // Saves the value set just above, for example 6 when "Flyme v6" was picked.
                Prefs.putGson("appData.uiVersion", MainActivity.appState.uiVersion);

                // Only closes the dialog; loading goes on separately in the worker thread.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onPause() {
        // The handler can still be null if the fragment pauses before onActivityCreated.
        if (handler != null) handler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same null guard; this pairs with pause() in onPause.
        if (handler != null) handler.resume();
    }
}
