/*
 * Runs the final export screen. It loads the theme name and output directory from
 * MainActivity.appState and keeps them in sync through two checkboxes, a text watcher and a
 * directory picker. On Finish it runs ThemeBuilder.applyTheme on a worker thread. Worker threads
 * report through PausableHandler instances created on the main thread: what=0 means success,
 * what=1 means failure with stack-trace text in obj, and what=2 carries progress text. After a
 * successful export the user can install the default theme or decline; both paths end, once
 * confirmed, in an app-data reset on another thread and a return home. exportHandler is paused in
 * onPause and resumed in onResume.
 */
package com.torbera.flymethemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;

public class ThemeExportFragment extends Fragment {

    /**
     * Cached in onCreateView; activity is used only to call resetToHome after app data has been
     * cleared.
     */
    FragmentActivity activity;
    /**
     * Passed to applyTheme on the worker thread and used to build dialogs and read string
     * resources.
     */
    Context context;
    /**
     * Kept as a field because onActivityResult writes the picked directory into it.
     */
    EditText pathField;
    /**
     * progressDialog covers export and install, and clearingDialog covers the app-data reset. Each
     * is shown just before its thread starts, so the matching handler has a dialog to dismiss or
     * update.
     */
    ProgressDialog progressDialog, clearingDialog;
    /**
     * Opened once per view creation and handed to applyTheme by the export thread.
     */
    ZipResourceFile expansionFile = null;

    /**
     * Replaced on each Finish and again by installTheme; onPause and onResume act on whichever
     * handler is current at that moment.
     */
    private PausableHandler exportHandler = null;
    /**
     * Receives the results of the app-data reset; onPause and onResume do not pause or resume it.
     */
    private PausableHandler clearHandler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.export_theme));
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_output, container, false);
        context = getContext();
        activity = getActivity();

        try {
            // On IOException expansionFile stays null and is still passed to applyTheme.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, com.torbera.flymethemeeditor.Expansion.ExpansionConfig.mainVersion, com.torbera.flymethemeeditor.Expansion.ExpansionConfig.patchVersion);
        } catch (IOException e) {
            // Only the trace is logged; the screen still builds and the user sees no message.
            e.printStackTrace();
        }



        // The views are final locals so the anonymous listeners below can capture them.
        final CheckBox editNameCheckBox = (CheckBox) rootView.findViewById(R.id.chkEditFileName);
        final EditText nameField = (EditText) rootView.findViewById(R.id.nameEditText);
        final CheckBox defaultPathCheckBox = (CheckBox) rootView.findViewById(R.id.defaultPathCheckBox);
        pathField = (EditText) rootView.findViewById(R.id.pathEditText);
        final Button pathButton = (Button) rootView.findViewById(R.id.pathButton);
        final Button backButton = (Button) rootView.findViewById(R.id.backButton);
        final Button finishButton = (Button) rootView.findViewById(R.id.finishButton);

        // Falls back to <external storage>/Customize/Themes only when no directory is set yet.
        // appState is static, so an earlier choice survives leaving and returning to this screen.
        if(MainActivity.appState.outputDirectory==null){
            MainActivity.appState.outputDirectory = new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes").getAbsolutePath());
        }

        // The name is reloaded from MainActivity.description on every view creation, which
        // replaces any name typed on an earlier visit.
        MainActivity.appState.themeName = MainActivity.description.getThemeName();

        // These setText calls run before the watcher is attached, so they do not update appState
        // through it.
        nameField.setText(MainActivity.appState.themeName);
        pathField.setText(MainActivity.appState.outputDirectory.getAbsolutePath());

        // Turning editing off disables every name and path control. Turning it on re-enables the
        // name field and the default-path box, while the path field and picker button take the
        // opposite of the default-path box. Example: editing on with default checked leaves the
        // path controls disabled.
        editNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                nameField.setEnabled(isChecked);
                defaultPathCheckBox.setEnabled(isChecked);
                pathField.setEnabled(isChecked ? !defaultPathCheckBox.isChecked() : false);
                pathButton.setEnabled(isChecked ? !defaultPathCheckBox.isChecked() : false);
            }
        });
        // Only this listener and the picker result copy a path into outputDirectory; typing in
        // pathField changes nothing until this box is toggled.
        defaultPathCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pathField.setEnabled(!isChecked);
                pathButton.setEnabled(!isChecked);
                if (isChecked) {
                    // Checking the box always reapplies the default directory, whatever the path
                    // field shows.
                    MainActivity.appState.outputDirectory = new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes").getAbsolutePath());
                } else {
                    // An unchecked box with an empty path field also falls back to the default, so
                    // this listener never sets outputDirectory to null.
                    if (pathField.getText().toString().isEmpty()) {
                        MainActivity.appState.outputDirectory = new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes").getAbsolutePath());
                    } else {
                        // A non-empty path is taken as typed; it is not checked for existence or
                        // writability here.
                        MainActivity.appState.outputDirectory = new File(pathField.getText().toString());
                    }
                }
            }
        });

        // Keeps appState.themeName equal to the field after every edit; the Finish check reads
        // that value, not the field.
        nameField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                MainActivity.appState.themeName = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        pathButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras use the file-picker library's keys: one selection only, creating
                // folders allowed, starting at the external storage root.
                Intent intent = new Intent(getActivity(), FilePickerActivity.class);
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                // Directory selection mode
                intent.putExtra("nononsense.intent.MODE", 1);
                intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
                // Request code 0 is the value that onActivityResult checks for.
                startActivityForResult(intent, 0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the previous screen; the name and directory in appState are left as
                // they are.
                getFragmentManager().popBackStack();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty name shows an alert and stops. The check is an exact match, so a name
                // made of spaces passes.
                if (MainActivity.appState.themeName.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.not_valid_theme_name).setCancelable(false)
                            .setPositiveButton(context.getResources().getString( R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        // The empty handler only lets the button close the dialog;
                                        // the screen stays as it was.
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (MainActivity.appState.outputDirectory == null) {
                    // The same alert pattern is used for a missing output directory.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(context.getResources().getString(R.string.not_valid_output_directory)).setCancelable(false)
                            .setPositiveButton(context.getResources().getString( R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {

                    ((MainActivity) getActivity()).initPageInterstitialAd();

                    // Built on the main thread, so the no-argument Handler constructor binds it to
                    // the main Looper and processMessage runs there even though the worker posts
                    // from another thread. It is assigned before the thread starts because the
                    // thread reads this field.
                    exportHandler = new PausableHandler() {
                        @Override
                        protected void processMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    // what=0: the export finished. The dialog offers to install
                                    // the default theme or to decline and reset.
                                    progressDialog.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.theme_saved_reapply).setCancelable(false)
                                            .setPositiveButton(context.getResources().getString(R.string.install_theme),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Runs on the main thread from the dialog click;
                                                            // installTheme replaces exportHandler with its own
                                                            // handler.
                                                            installTheme();
                                                        }
                                                    }).setNegativeButton(context.getResources().getString(R.string.no),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();

                                                    // Decline path: these appState directories are reset
                                                    // on the main thread before the background data
                                                    // reset begins.
                                                    FileUtils.resetDirectory(MainActivity.appState.selectedThemeFile);
                                                    FileUtils.resetDirectory(MainActivity.appState.tempDir);
                                                    FileUtils.resetDirectory(MainActivity.appState.dataDir);

                                                    // Uses the same what protocol as exportHandler: 0
                                                    // returns home, 1 shows the error, 2 updates the
                                                    // wait text.
                                                    clearHandler = new PausableHandler() {
                                                        @Override
                                                        protected void processMessage(Message msg) {
                                                            switch (msg.what) {
                                                                case 0:
                                                                    clearingDialog.dismiss();
                                                                    ((MainActivity) activity).resetToHome();
                                                                    break;
                                                                case 1:
                                                                    clearingDialog.dismiss();
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                    // msg.obj holds the stack-trace text that FileUtils
                                                                    // built on the worker thread.
                                                                    builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false)
                                                                            .setPositiveButton(context.getResources().getString(R.string.ok),
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                                        }
                                                                                    });
                                                                    AlertDialog alert = builder.create();
                                                                    alert.show();
                                                                    break;
                                                                case 2:
                                                                    // The progress text in obj is appended right after
                                                                    // the please-wait string.
                                                                    clearingDialog.setMessage(context.getResources().getString(R.string.please_wait) + msg.obj);
                                                                    break;
                                                            }

                                                        }
                                                    };
                                                    // Shown before the thread starts, so clearHandler
                                                    // always finds a dialog to dismiss.
                                                    clearingDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.clearing_data), true);
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                // resetAppData runs off the main thread; success is
                                                                // reported only if it returns without throwing.
                                                                ThemeBuilder.resetAppData();
                                                                clearHandler.sendEmptyMessage(0);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                // The message is obtained from exportHandler, but
                                                                // sendMessage retargets it to clearHandler, so it
                                                                // arrives at case 1 of clearHandler.
                                                                clearHandler.sendMessage(exportHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    break;
                                // what=1: the export failed. The dialog only reports the trace,
                                // and the user stays on this screen with Finish still available.
                                case 1:
                                    progressDialog.dismiss();
                                    AlertDialog.Builder failureBuilder = new AlertDialog.Builder(getActivity());
                                    failureBuilder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                    AlertDialog failureAlert = failureBuilder.create();
                                    failureAlert.show();
                                    break;
                                case 2:
                                    // what=2: obj is appended to the please-wait string to show
                                    // progress.
                                    progressDialog.setMessage(getResources().getString(R.string.please_wait) + msg.obj);
                                    break;
                            }

                        }
                    };
                    // Shown before the worker starts, so a fast what=0 or what=1 finds this run's
                    // dialog in progressDialog.
                    progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.starting_process), true);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                ThemeBuilder themeBuilder = new ThemeBuilder();
                                // applyTheme receives exportHandler, which gives it a path to post
                                // what=2 progress; expansionFile is passed even when it is null.
                                themeBuilder.applyTheme(context, expansionFile, exportHandler);
                                // Reached only if applyTheme returns normally.
                                exportHandler.sendEmptyMessage(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Catching Exception turns checked and runtime failures alike into
                                // a what=1 message carrying the trace text.
                                exportHandler.sendMessage(exportHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                            }
                        }
                    }).start();
                }
            }
        });
        // The watcher is attached by now, so this setText also writes the same name back into
        // appState.themeName.
        nameField.setText(MainActivity.appState.themeName);
        try {
            // Canonical paths are compared, so another spelling of the default directory, for
            // example through '..' or a symlink, still counts as the default.
            if (MainActivity.appState.outputDirectory.getCanonicalPath().equals(new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes").getAbsolutePath()).getCanonicalPath())) {
                // The checkbox listener is already attached, so a change of state here also runs
                // it and rewrites outputDirectory.
                defaultPathCheckBox.setChecked(true);
            } else {
                defaultPathCheckBox.setChecked(false);
                // getPath shows the directory as stored rather than forcing an absolute form.
                pathField.setText(MainActivity.appState.outputDirectory.getPath());
            }
        } catch (Exception e) {
            // getCanonicalPath can throw IOException; the default-path state is then assumed.
            defaultPathCheckBox.setChecked(true);
        }
        // Checkbox listeners do not fire for the initial state, so the enabled states are set here
        // by hand to match the rules in the editing listener.
        if (editNameCheckBox.isChecked()) {
            nameField.setEnabled(true);
            if (!defaultPathCheckBox.isChecked()) {
                pathField.setEnabled(true);
                pathButton.setEnabled(true);
            } else {
                pathField.setEnabled(false);
                pathButton.setEnabled(false);
            }
        } else {
            nameField.setEnabled(false);
            defaultPathCheckBox.setEnabled(false);
            pathField.setEnabled(false);
            pathButton.setEnabled(false);
        }
        return rootView;
    }


    @Override
    public void onPause() {
        // Paused before super.onPause, so no export result is processed from this point on; held
        // messages are replayed in onResume.
        if (exportHandler != null) exportHandler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed after super.onResume, so queued results open their dialogs on a resumed screen.
        if (exportHandler != null) exportHandler.resume();
    }

    /**
     * The picker returns a file URI, and the library's getFileForUri turns it into a File for both
     * the field and appState.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker leaves the path unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            pathField.setText(com.nononsenseapps.filepicker.Utils.getFileForUri(uri).getPath());
            // outputDirectory is set directly, without consulting the default-path checkbox.
            MainActivity.appState.outputDirectory = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);

        }
    }

    /**
     * Called on the main thread from the export success dialog. It swaps in a new exportHandler
     * and shows progressDialog. A worker thread then removes any existing default theme package
     * under Customize/Themes and calls ThemeBuilder.exportDefaultTheme. The success dialog and the
     * failure dialog both lead, on OK, to the app-data reset and a return home.
     */
    public void installTheme() {
        {
            // Reassigning the field moves onPause/onResume pausing onto this handler; the earlier
            // export handler has already delivered its what=0.
            exportHandler = new PausableHandler() {
                @Override
                protected void processMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            // what=0: installation finished, and the OK button starts the data
                            // reset.
                            progressDialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(R.string.theme_installed).setCancelable(false)
                                    .setPositiveButton(context.getResources().getString( R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // This is the same three-message reset flow as on
                                                    // the decline path, except that the appState
                                                    // directories are not reset first.
                                                    clearHandler = new PausableHandler() {
                                                        @Override
                                                        protected void processMessage(Message msg) {
                                                            switch (msg.what) {
                                                                case 0:
                                                                    clearingDialog.dismiss();
                                                                    ((MainActivity)activity).resetToHome();
                                                                    break;
                                                                case 1:
                                                                    clearingDialog.dismiss();
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                    builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false)
                                                                            .setPositiveButton(context.getResources().getString(R.string.ok),
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int id) {

                                                                                        }

                                                                                    });
                                                                    AlertDialog alert = builder.create();
                                                                    alert.show();
                                                                    break;
                                                                case 2:
                                                                    clearingDialog.setMessage(context.getResources().getString(R.string.please_wait) + msg.obj);
                                                                    break;
                                                            }

                                                        }
                                                    };
                                                    // Shown before the thread starts, so clearHandler
                                                    // has a dialog to dismiss.
                                                    clearingDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.clearing_data), true);
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                ThemeBuilder.resetAppData();
                                                                clearHandler.sendEmptyMessage(0);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                // sendMessage retargets the message obtained from
                                                                // exportHandler to clearHandler, as in the decline
                                                                // path.
                                                                clearHandler.sendMessage(exportHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        case 1:
                            progressDialog.dismiss();

                            AlertDialog.Builder failureBuilder = new AlertDialog.Builder(getActivity());
                            // what=1 is reported with the already-installed text followed by the
                            // trace; OK still resets app data and returns home.
                            failureBuilder.setMessage(context.getResources().getString(R.string.theme_alredy_installed) + " : " + msg.obj).setCancelable(false)
                                    .setPositiveButton(context.getResources().getString( R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // Same reset flow as after a successful install.
                                                    clearHandler = new PausableHandler() {
                                                        @Override
                                                        protected void processMessage(Message msg) {
                                                            switch (msg.what) {
                                                                case 0:
                                                                    clearingDialog.dismiss();
                                                                    ((MainActivity)activity).resetToHome();
                                                                    break;
                                                                case 1:
                                                                    clearingDialog.dismiss();
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                    builder.setMessage(context.getResources().getString(R.string.error_happened) + " : " + msg.obj).setCancelable(false)
                                                                            .setPositiveButton(getResources().getString( R.string.ok),
                                                                                    new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int id) {

                                                                                        }

                                                                                    });
                                                                    AlertDialog alert = builder.create();
                                                                    alert.show();
                                                                    break;
                                                                case 2:
                                                                    clearingDialog.setMessage(getResources().getString(R.string.please_wait) + msg.obj);
                                                                    break;
                                                            }

                                                        }
                                                    };
                                                    clearingDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.clearing_data), true);
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                ThemeBuilder.resetAppData();
                                                                clearHandler.sendEmptyMessage(0);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                // As above, the message goes to clearHandler despite
                                                                // being obtained from exportHandler.
                                                                clearHandler.sendMessage(exportHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                                                            }
                                                        }
                                                    }).start();

                                                }
                                            });
                            AlertDialog failureAlert = failureBuilder.create();
                            failureAlert.show();
                            break;
                        case 2:
                            // what=2 updates the install progress text.
                            progressDialog.setMessage(context.getResources().getString(R.string.please_wait) + msg.obj);
                            break;
                    }

                }
            };
            // Shown before the thread starts, as in the export flow, so the handler finds this
            // dialog.
            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.loading), context.getResources().getString(R.string.installing_theme), true);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The target file name is fixed, and any existing copy is removed before
                        // exportDefaultTheme runs.
                        File defaultThemeFile = new File(new File(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Customize"), "Themes"), "com.meizu.theme.model.default.mtpk");
                        if (defaultThemeFile.exists()) {
                            FileUtils.deleteRecursively(defaultThemeFile);
                        }
                        ThemeBuilder.exportDefaultTheme();
                        exportHandler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including one from the delete, becomes a what=1 message.
                        exportHandler.sendMessage(exportHandler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                    }
                }
            }).start();
        }
    }


}
