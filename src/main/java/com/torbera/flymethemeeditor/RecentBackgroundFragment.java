/*
 * Screen for choosing, cropping, removing and saving the image stored in
 * MainActivity.themeData.recentBackground. onCreateView copies any stored image into a temp file
 * and wires the buttons. Browse starts a gallery pick with request 0, and onActivityResult sends
 * that pick to the UCrop cropper, which returns as request 1. The cropped output is then copied
 * into a new temp file that becomes the selection. Every edit works on the selectedFile field
 * only, and nothing reaches themeData until Done writes it on a worker thread and leaves the
 * screen; Cancel leaves without writing.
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

public class RecentBackgroundFragment extends Fragment {

    Context context;
    ImageView previewView;
    /**
     * Working copy being edited: a temp copy of the stored image, a cropped result, or null after
     * Remove.
     */
    File selectedFile = null;
    ProgressDialog progressDialog;
    /**
     * Replaced on every press of Done, so the worker thread posts to the handler created for that
     * press.
     */
    private PausableHandler messageHandler = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater
                .inflate(R.layout.fragment_recent_task_bg, container, false);
        context=this.getContext();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.edit_recent_bg));

        previewView = (ImageView) rootView.findViewById(R.id.selectedImageView);

        Button removeButton = (Button) rootView.findViewById(R.id.removeButton);
        Button browseButton = (Button) rootView.findViewById(R.id.browseButton);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);

        // Editing a temp copy means later crops can delete the working file without touching the
        // stored one.
        selectedFile = MainActivity.themeData.recentBackground;
        if(selectedFile!=null && selectedFile.exists())
        {
            try {
                File storedFile = selectedFile;
                // Prefix recentBG with an empty suffix gives a file in tempDir named recentBG
                // followed by generated digits, with no extension.
                selectedFile= File.createTempFile("recentBG", "",MainActivity.appState.tempDir);
                FileUtils.copyFile(storedFile,selectedFile);
                Glide.with(context).load(selectedFile).into(previewView);
            }
            catch (IOException e)
            {
                // If the copy fails, the stored file stays selected, so Done keeps it.
                selectedFile=MainActivity.themeData.recentBackground;
                Glide.with(context).load(selectedFile).into(previewView);
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Request code 0 marks the gallery pick; onActivityResult turns its result into a
                // crop request with code 1.
                startActivityForResult(intent, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field is cleared. The temp file stays on disk, and themeData keeps its
                // value until Done stores the null.
                selectedFile=null;
                Glide.with(context).load(R.drawable.no_pic).into(previewView);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without Done discards the working file, and themeData.recentBackground
                // keeps its earlier value.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageHandler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {

                        // Message codes from the worker: 0 dismisses the dialog, 1 dismisses it
                        // and shows the error text carried in msg.obj, and 2 appends msg.obj to
                        // the wait message.
                        switch (msg.what) {
                            case 0:
                                //process done
                                progressDialog.dismiss();
                                break;
                            case 1: {
                                //error
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened) + " : "+ msg.obj )
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                builder.create().show();
                            }
                            break;
                            case 2: {
                                //progress
                                progressDialog.setMessage(context.getString(R.string.please_wait)+msg.obj);
                            }
                            break;
                            default:
                                //do nothing
                                break;
                        }

                    }
                };
                // The dialog is created here, so case 0 or 1 of the handler always has a dialog to
                // dismiss.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading),
                        context.getString(R.string.starting_process), true);


                // The worker stores the selection, reports progress and completion through the
                // handler, and passes any exception's stack trace to it as message 1 instead of
                // throwing.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            messageHandler.sendMessage(messageHandler.obtainMessage(2,context.getString(R.string.saving_data)));
                            // A null selectedFile clears the background.
                            MainActivity.themeData.recentBackground=selectedFile;
                            getFragmentManager().popBackStack();
                            messageHandler.sendEmptyMessage(0);

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                            messageHandler.sendMessage(messageHandler.obtainMessage(1,FileUtils.stackTraceToString(e)));
                        }
                    }
                });

                thread.start();

            }
        });

    return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 0 is the gallery result. It is sent to the cropper with a fixed 9:16 aspect
        // ratio and JPEG output, written into a new temp file, and the crop comes back as request
        // 1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && null != intent) {
            Uri imageUri = intent.getData();
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            options.withAspectRatio(9,16);
            File temp;
            try {
                temp = File.createTempFile("recentBG", "",MainActivity.appState.tempDir);
                if(temp!=null)
                {
                    UCrop.of(imageUri, Uri.fromFile(temp))
                            .withOptions(options)
                            .start(context,this,1);
                }
            } catch (Exception e) {
                // A failure creating the temp file or starting the cropper only shows a toast, and
                // selectedFile is unchanged.
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        }else if(requestCode == 1 && resultCode == Activity.RESULT_OK && null != intent){
            Uri resultUri = UCrop.getOutput(intent);
            if (resultUri != null) {
                try {
                    // The previous working file is deleted unless it is the stored image itself,
                    // compared by canonical path. A failed comparison or delete is ignored.
                    if(selectedFile!=null && (MainActivity.themeData.recentBackground==null || !selectedFile.getCanonicalPath().equals(MainActivity.themeData.recentBackground.getCanonicalPath())))
                    {
                        selectedFile.delete();
                    }
                }catch (Exception e)
                {
                }
                try {
                    // The cropped output is copied into a new temp file. If the copy fails, a toast
                    // says so and selectedFile keeps its previous value.
                    File temp=File.createTempFile("recentBG", "",MainActivity.appState.tempDir);
                    // The cropper's output file is not kept as the selection; only this copy is,
                    // and the preview reloads from it.
                    FileUtils.copyFile(new File(resultUri.getPath()),temp);
                    selectedFile = temp;
                    Glide.with(context).load(selectedFile).into(previewView);
                }
                catch (Exception e){
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


}
