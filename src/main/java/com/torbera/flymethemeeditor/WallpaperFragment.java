/*
 * Edits the theme's wallpaper on a private temp copy held in wallpaperFile. The copy starts from
 * MainActivity.themeData.wallpaperFile. Browse replaces it through a gallery pick followed by a
 * 9:16 UCrop crop, and Remove sets it to null. Done stores it back into themeData from a
 * background thread while a progress dialog shows. Cancel pops the back stack and leaves themeData
 * as it was.
 */
package com.torbera.flymethemeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class WallpaperFragment extends Fragment {

    ImageView previewView;
    Context context;
    /**
     * The working selection, where null means no wallpaper; it reaches themeData only when Done
     * runs.
     */
    File wallpaperFile = null;
    ProgressDialog progressDialog;
    private PausableHandler handler = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_wallpaper, container, false);

        context = getContext();

        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_wallpaper));

        previewView = rootView.findViewById(R.id.selectedImageView);
        Button removeButton = rootView.findViewById(R.id.removeButton);
        Button browseButton = rootView.findViewById(R.id.browseButton);
        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        Button doneButton = rootView.findViewById(R.id.doneButton);

        // Starts from the theme's current file, which may be null.
        wallpaperFile = MainActivity.themeData.wallpaperFile;

        if(wallpaperFile != null && wallpaperFile.exists()) {
            try {
                // Works on a copy in tempDir, so replacing the selection later deletes the copy
                // and not the theme's own file.
                File cacheFile = File.createTempFile("wallpaper", "", MainActivity.appState.tempDir);
                FileUtils.copyFile(wallpaperFile,cacheFile);
                wallpaperFile = cacheFile;
                Glide.with(context).load(wallpaperFile).into(previewView); //Photo
            }catch (IOException e){
                // Without a copy the theme's own file stays selected, so Done keeps it.
                Glide.with(context).load(wallpaperFile).into(previewView); //Photo
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 marks the gallery pick, which onActivityResult hands on to the
                // cropper.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only the working selection is cleared; no file is deleted, and themeData changes
                // only if Done is pressed.
                wallpaperFile = null;
                Glide.with(context).load(R.drawable.no_pic).into(previewView);
            }
        });

        // Cancel neither restores nor deletes anything; the temp copy stays in tempDir.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Message 0 closes the dialog. Message 1 closes it and shows msg.obj, a stack
                // trace, in an error dialog. Message 2 replaces the dialog text with please-wait
                // plus msg.obj.
                handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message msg) {
                        switch(msg.what)	   {
                            case 0:
                                progressDialog.dismiss();

                                break;
                            case 1:
                                progressDialog.dismiss();


                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened)+" : " + msg.obj)
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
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

                // Shown before the thread starts, so progressDialog is set when the handler's
                // messages arrive.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process),true);
                new Thread(new Runnable(){
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // Stores the working selection, possibly null, in the theme; nothing
                            // is copied on disk, so the theme now points at the temp file.
                            MainActivity.themeData.wallpaperFile = wallpaperFile;
                            getFragmentManager().popBackStack();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception is reported through message 1, with the full stack
                            // trace as text.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                }).start();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Two steps share this callback: code 0 is the gallery result, which starts a crop, and
        // code 1 is the crop result, which becomes the new selection. Cancelled or empty results
        // do nothing.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && null != data) {

            Uri imageUri = data.getData();

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(Color.argb(255,64,148,242));
            options.setToolbarColor(Color.argb(255,64,148,242));
            options.setStatusBarColor(Color.argb(255,22,125,242));
            // Fixes the crop frame at a 9:16 portrait ratio; the output is JPEG.
            options.withAspectRatio(9, 16);

            try {

                File cacheFile = File.createTempFile("wallpaper", "", MainActivity.appState.tempDir);

                if(cacheFile != null) {
                    // Passing this fragment routes the crop result back to onActivityResult here,
                    // with request code 1.
                    UCrop.of(imageUri, Uri.fromFile(cacheFile)).withOptions(options).start(context, this, 1);
                }

            }catch(Exception ee){
                Toast.makeText(context,R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }

        }else if (requestCode == 1 && resultCode == Activity.RESULT_OK && null != data) {
            final Uri resultUri = UCrop.getOutput(data);

            if(resultUri != null) {

                // Delete prev?
                try {
                    // The previous working copy is deleted unless it is the theme's own file,
                    // compared by canonical path; failures here are ignored.
                    if(wallpaperFile != null)
                        if(MainActivity.themeData.wallpaperFile == null ||
                                !wallpaperFile.getCanonicalPath().equals(MainActivity.themeData.wallpaperFile.getCanonicalPath()))
                            wallpaperFile.delete();
                } catch(Exception ee){

                }

                try {
                    // The crop output is copied into a new temp file, and the preview loads from
                    // that copy; a failure shows a toast and leaves wallpaperFile unchanged.
                    File cacheFile = File.createTempFile("wallpaper", "", MainActivity.appState.tempDir);
                    FileUtils.copyFile(new File(resultUri.getPath()),cacheFile);
                    wallpaperFile = cacheFile;
                    Glide.with(context).load(Uri.fromFile(wallpaperFile)).into(previewView); //Photo
                }catch(Exception ee){
                    Toast.makeText(context,R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
