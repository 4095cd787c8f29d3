/*
 * Lets the user edit the theme's name, author and note, which are held in the shared
 * MainActivity.description object. The three fields start from the current values. Done creates a
 * PausableHandler and shows a progress dialog, then starts a worker thread. That thread copies the
 * field texts into description and reports back with message codes: 2 for progress text, 0 for
 * success and 1 for an error carrying a stack trace. It then pops the back stack. Cancel pops
 * without touching description.
 */
package com.torbera.flymethemeeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DescriptionFragment extends Fragment {

    Context context;
    /**
     * Shared between the Done click handler and processMessage; it is assigned before the worker
     * thread starts, so every message the thread sends finds a dialog to update or dismiss.
     */
    ProgressDialog progressDialog;

    /**
     * A new handler replaces this one on each Done tap, and the worker thread reads whichever
     * instance is current.
     */
    private PausableHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();

        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_desc));

        final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_description, container, false);

        final EditText titleEditText = (EditText) root.findViewById(R.id.titleEditText);
        final EditText authorEditText = (EditText) root.findViewById(R.id.authorEditText);
        final EditText descriptionEditText = (EditText) root.findViewById(R.id.descriptionEditText);

        Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
        Button doneButton = (Button) root.findViewById(R.id.doneButton);


        // Pre-filling from description means that fields the user leaves alone are written back
        // unchanged when Done runs.
        titleEditText.setText(MainActivity.description.getThemeName());
        authorEditText.setText(MainActivity.description.getThemeAuthor());
        descriptionEditText.setText(MainActivity.description.getThemeNote());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message codes are 0 (finished: close the dialog), 1 (failed: close the dialog
                // and show msg.obj in an alert) and 2 (progress: append msg.obj to the please-wait
                // text).
                handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // For code 1, msg.obj is the stack trace text built by
                                // FileUtils.stackTraceToString in the worker's catch block.
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            // The OK button has no action of its own; tapping it
                                            // only closes the non-cancelable alert.
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                                builder.create().show();
                                break;
                            case 2:
                                progressDialog.setMessage(context.getString(R.string.please_wait) + msg.obj);
                                break;
                        }
                    }
                };
                // The final argument makes the dialog indeterminate, because the save reports no
                // measurable progress.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process),
                        true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // This produces the code-2 message, so the dialog text becomes the
                            // please-wait prefix followed by the saving-data string.
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));


                            MainActivity.description.setThemeName(titleEditText.getText().toString());
                            MainActivity.description.setThemeAuthor(authorEditText.getText().toString());
                            MainActivity.description.setThemeNote(descriptionEditText.getText().toString());

                            // The dismiss message goes out before the back stack is popped, so the
                            // dialog is closed once this fragment leaves.
                            handler.sendEmptyMessage(0);
                            getFragmentManager().popBackStack();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception from the setters or from popping the stack becomes a
                            // code-1 message, and the user sees it in an alert.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel skips the worker thread entirely, so description keeps its earlier
                // values.
                getFragmentManager().popBackStack();
            }
        });

        return root;

    }
}
