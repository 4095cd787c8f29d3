/*
 * Lets the user pick, crop, clear or keep a lock screen wallpaper for the theme being edited. When
 * the view is created, the theme's current file (held in MainActivity.themeData.ringtoneFile) is
 * copied into tempDir and previewed with Glide. Browse opens the gallery (request 0), and the
 * picked image goes to UCrop with a 9:16 ratio (request 1); the cropped result is copied to a new
 * temp file that becomes wallpaperFile. Done writes wallpaperFile back to themeData on a worker
 * thread, while a PausableHandler drives a progress dialog.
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

public class LockScreenFragment extends Fragment {

    /**
     * The working selection: null means no wallpaper, and Done stores this exact value into
     * themeData.
     */
    File wallpaperFile = null;
    Context context;
    /**
     * A new handler is created on each Done click.
     */
    private PausableHandler handler = null;
    ProgressDialog progressDialog;
    ImageView preview;

    public LockScreenFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_lock_screen, container, false);
        // Captured once here and used by all the listeners and by onActivityResult.
        context = getContext();
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_lock_screen));
        preview = (ImageView)rootView.findViewById(R.id.selectedImageView);
        Button removeButton = (Button)rootView.findViewById(R.id.removeButton);
        Button browseButton = (Button)rootView.findViewById(R.id.browseButton);
        Button cancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button)rootView.findViewById(R.id.doneButton);

        // The working copy lives in tempDir. If copying fails, the theme's own file stays
        // selected.
        wallpaperFile = MainActivity.themeData.ringtoneFile;

        // If there is no file or it is missing, nothing is loaded into the preview, and
        // wallpaperFile keeps the theme's reference unchanged.
        if (wallpaperFile != null && wallpaperFile.exists()){
            try {
                // Because the suffix is empty, the temp name starts with "wallpaper" and has no
                // extension.
                File newFile = File.createTempFile("wallpaper", "", MainActivity.appState.tempDir);
                FileUtils.copyFile(wallpaperFile, newFile);
                wallpaperFile = newFile;
                Glide.with(context)
                        .load(wallpaperFile)
                        .into(preview);
            } catch (IOException e) {
                // Without a copy the theme's own file stays selected, so Done keeps it.
                Glide.with(context)
                        .load(wallpaperFile)
                        .into(preview);
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 0 sends the picked image to the first branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only drops the reference; no file is deleted, and Done will store null.
                wallpaperFile = null;
                Glide.with(context)
                        .load(R.drawable.no_pic)
                        .into(preview);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves themeData unchanged; any temp copy stays in tempDir.
                getFragmentManager().popBackStack();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For case 2, obj is appended straight after the please-wait text with no
                // separator. The error dialog's OK does nothing beyond closing it.
                handler = new PausableHandler() {
                    @Override
                    protected void processMessage(Message message) {
                        switch (message.what) {
                            case 0: // finished
                                progressDialog.dismiss();
                                break;
                            case 1: // error
                                progressDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(context.getString(R.string.error_happened)+" : " + String.valueOf(message.obj))
                                        .setCancelable(false)
                                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                builder.create().show();
                                break;
                            case 2: // set progress dialog message
                                progressDialog.setMessage(context.getString(R.string.please_wait)+ String.valueOf(message.obj));
                                break;
                        }
                    }};
                // Created before the thread starts, since every handler case dismisses or updates
                // it.
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

                // start thread
                new Thread((new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));
                            // The whole save is this one assignment; on success, message 0 closes
                            // the progress dialog.
                            MainActivity.themeData.ringtoneFile = wallpaperFile;
                            getFragmentManager().popBackStack();
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception sends its stack trace as message 1 to the error
                            // dialog.
                            handler.sendMessage(handler.obtainMessage(1, FileUtils.stackTraceToString(e)));
                        }
                    }
                })).start();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result matches neither branch and changes nothing.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            Uri uri = data.getData();

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setActiveWidgetColor(0xFF4094F2);
            options.setToolbarColor(0xFF4094F2);
            options.setStatusBarColor(0xFF167DF2);
            // Fixes the crop frame at 9 wide to 16 high, a portrait shape.
            options.withAspectRatio(9,16);

            try {
                // UCrop writes its JPEG output into this empty temp file; request code 1 brings
                // the result back to the second branch.
                File cachedImage = File.createTempFile("lockscreen", "", MainActivity.appState.tempDir);

                if (cachedImage != null) {
                    UCrop.of(uri, Uri.fromFile(cachedImage))
                            .withOptions(options)
                            .start(context, this, 1);
                }

            } catch (Exception ex){
                // Any failure creating the file or starting UCrop only shows a toast; the current
                // selection stays as it was.
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            Uri resultUri = UCrop.getOutput(data);

            if (resultUri != null){

                try {
                    // The previous working file is deleted unless it is the theme's own file,
                    // compared by canonical path, so the theme's original is never removed here;
                    // errors are ignored.
                    if (wallpaperFile != null && (MainActivity.themeData.ringtoneFile == null || !wallpaperFile.getCanonicalPath().equals(MainActivity.themeData.ringtoneFile.getCanonicalPath()))){
                        //noinspection ResultOfMethodCallIgnored
                        wallpaperFile.delete();
                    }
                } catch (Exception e){
                }

                try {
                    // The cropped image is copied into another temp file, which becomes the
                    // working wallpaper. If the copy fails, a toast says so.
                    File newFile = File.createTempFile("lockscreen", "", MainActivity.appState.tempDir);
                    // getPath() is used as a filesystem path, which fits the file URI given to
                    // UCrop above; the cropped file itself is left in place.
                    FileUtils.copyFile(new File(resultUri.getPath()), newFile);
                    // wallpaperFile is replaced only after the copy succeeds.
                    wallpaperFile = newFile;
                    Glide.with(context)
                            .load(Uri.fromFile(wallpaperFile))
                            .into(preview);
                } catch (Exception e){
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }

            }
        }
    }
}
