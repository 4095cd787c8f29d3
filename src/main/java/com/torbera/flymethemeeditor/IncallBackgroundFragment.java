/*
 * Edits the in-call background image on a working copy held in backgroundFile, which Done writes
 * to MainActivity.themeData.incallBackground. Browse opens the gallery with request code 0, and
 * onActivityResult sends the picked image to UCrop as a 9:16 JPEG with request code 1. The cropped
 * output is copied into a fresh temp file that becomes the working copy. Remove sets the working
 * copy to null, so Done then clears the stored background. Done shows a progress dialog and saves
 * on a background thread that reports through a PausableHandler by message code.
 */
package com.torbera.flymethemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

public class IncallBackgroundFragment extends Fragment {
    Context context;
    ImageView selectedImageView;
    /**
     * Created in Done before the worker thread starts, and dismissed by the handler on codes 0 and
     * 1.
     */
    ProgressDialog progressDialog;
    File backgroundFile = null;
    /**
     * Assigned in Done before the thread that sends to it is started.
     */
    private PausableHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_incall_bg, container, false);
        context = getContext();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_incall_bg));
        selectedImageView = (ImageView) root.findViewById(R.id.selectedImageView);
        Button removeButton = (Button) root.findViewById(R.id.removeButton);
        Button browseButton = (Button) root.findViewById(R.id.browseButton);
        Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
        Button doneButton = (Button) root.findViewById(R.id.doneButton);
        // The current background is copied first, so crop and remove never touch the stored file.
        // If the copy fails, the stored file stays selected, so Done keeps it.
        backgroundFile = MainActivity.themeData.incallBackground;
        if (backgroundFile != null && backgroundFile.exists()) {
            try {
                File tmpFile = File.createTempFile("incallBG", "", MainActivity.appState.tempDir);
                FileUtils.copyFile(backgroundFile, tmpFile);
                backgroundFile = tmpFile;
                // Either way the preview shows whichever file backgroundFile points to after this
                // step.
                Glide.with(context).load(backgroundFile).into(selectedImageView);
            } catch (IOException ignored) {
                Glide.with(context).load(backgroundFile).into(selectedImageView);
            }
        }
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery pick; the result arrives in onActivityResult with request code 0.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null working copy means no background: Done writes null to themeData, and the
                // crop branch skips its delete step.
                backgroundFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(selectedImageView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        // Message codes from the worker: 0 means finished, 1 means failed with the
                        // stack trace text in obj, and 2 carries progress text appended to the
                        // please-wait string.
                        switch (msg.what) {
                            case 0:
                                progressDialog.dismiss();
                                break;
                            case 1:
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            // The OK button has an empty listener, so it only
                                            // closes the error dialog.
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
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The worker first posts progress code 2, then stores the working copy
                            // and pops the screen, and ends with code 0; any exception sends code
                            // 1 with the trace instead.
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            MainActivity.themeData.incallBackground = backgroundFile;
                            getFragmentManager().popBackStack();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the gallery pick: the image is cropped to a 9:16 JPEG in an empty temp
        // file, and UCrop reports back with request code 1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            options.withAspectRatio(9, 16);
            File cropFile;
            try {
                cropFile = File.createTempFile("incallBG", "", MainActivity.appState.tempDir);
                if (cropFile != null) {
                    UCrop.of(imageUri, Uri.fromFile(cropFile))
                            .withOptions(options)
                            .start(context, this, 1);
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // UCrop.getOutput gives the cropped file's URI; a null URI leaves the current working
            // copy in place.
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                try {
                    // The old working copy is deleted only when it differs from the stored
                    // background. Comparing canonical paths covers the case where the startup copy
                    // failed and backgroundFile is still the stored file. Any error here is
                    // ignored.
                    if (backgroundFile != null && (MainActivity.themeData.incallBackground == null || !backgroundFile.getCanonicalPath().equals(MainActivity.themeData.incallBackground.getCanonicalPath())))
                        backgroundFile.delete();
                } catch (Exception ignored) {
                }

                // A failed temp-file creation or copy is reported with a toast; backgroundFile is
                // reassigned only after the copy succeeds.
                try {
                    File tmpFile = File.createTempFile("incallBG", "", MainActivity.appState.tempDir);
                    // resultUri.getPath() is read as a local file path, which fits the file URI
                    // given to UCrop.of in the request 0 branch.
                    FileUtils.copyFile(new File(resultUri.getPath()), tmpFile);
                    backgroundFile = tmpFile;
                    Glide.with(context).load(backgroundFile).into(selectedImageView);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
