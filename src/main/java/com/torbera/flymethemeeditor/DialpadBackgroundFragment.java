/*
 * Lets the user choose, crop or clear the dialpad background, staging the choice in backgroundFile
 * until Done writes it to themeData.dialpadBackground. The saved image is first copied into
 * appState.tempDir for preview. Browse opens the gallery under request code 0. onActivityResult
 * turns that pick into a uCrop session under request code 1, then copies the crop into a new temp
 * file and previews it. Cancel leaves themeData as it was; Remove stages null.
 */
package com.torbera.flymethemeeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

public class DialpadBackgroundFragment extends Fragment {

    ImageView preview;
    Context context;
    /**
     * Staged image shown in preview. It is null after Remove, and after a crop it points at the
     * newest temp copy.
     */
    File backgroundFile = null;
    private PausableHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.fragment_dialpad_bg, container, false);

        context = getContext();

        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setToolbarTitle(getResources().getString(R.string.edit_dialpad_background));

        preview = (ImageView)rootView.findViewById(R.id.selectedImageView);

        Button removeButton = (Button)rootView.findViewById(R.id.removeButton);
        Button browseButton = (Button)rootView.findViewById(R.id.browseButton);
        Button cancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        Button doneButton = (Button)rootView.findViewById(R.id.doneButton);

        // Starts from the saved dialpad image; the block below swaps in a temp copy when one can
        // be made.
        backgroundFile = MainActivity.themeData.dialpadBackground;

        // The current background is copied into the temp dir so edits never touch the file
        // themeData points to. If the copy fails, that file stays selected, so Done keeps it.
        if (backgroundFile != null && backgroundFile.exists())
        {
            try
            {
                final File newFile = File.createTempFile("dialerBG", "", MainActivity.appState.tempDir);
                FileUtils.copyFile(backgroundFile, newFile);
                backgroundFile = newFile;

                Glide.with(context).load(backgroundFile).into(preview);
            }
            catch (IOException e)
            {
                Glide.with(context).load(backgroundFile).into(preview);
            }
        }

        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The picked image returns to onActivityResult under request code 0.
                startActivityForResult(intent, 0);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundFile = null;
                // Only the preview and the staged value change here; themeData still holds its
                // file until Done.
                Glide.with(context).load(R.drawable.no_pic).into(preview);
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

                // The staged file itself is stored, so a file in appState.tempDir becomes the
                // theme's dialpad image.
                MainActivity.themeData.dialpadBackground = backgroundFile;

                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null)
        {
            final Uri source = data.getData();
            UCrop.Options options = new UCrop.Options();

            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
            options.setActiveWidgetColor(0xFFFF6C00);
            options.setToolbarColor(0xFFFF6C00);
            options.setStatusBarColor(0xFFF65024);
            // A 9:6 ratio is 3:2 landscape, for example a 1080 by 720 crop box, unlike the 9:16
            // portrait box used for the contacts background.
            options.withAspectRatio(9, 6);

            try
            {
                // An empty temp file serves as uCrop's output target. If creating it or launching
                // the crop throws, the user only sees a toast.
                File file = File.createTempFile("dialerBG", "", MainActivity.appState.tempDir);
                if (file != null)
                {
                    // Launching through the fragment brings the crop result back to this method
                    // under request code 1.
                    UCrop.of(source, Uri.fromFile(file))
                            .withOptions(options)
                            .start(context, this, 1);
                }
            } catch (Exception ex)
            {
                Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
            }
        }

        else if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {

            final Uri resultUri = UCrop.getOutput(data);

            if (resultUri != null) {

                try {
                    // The old staged file is removed only when its canonical path differs from
                    // themeData.dialpadBackground, so the saved image survives. Any exception here
                    // is swallowed and that file stays on disk.
                    if (backgroundFile != null && (MainActivity.themeData.dialpadBackground == null || !backgroundFile.getCanonicalPath().equals(MainActivity.themeData.dialpadBackground.getCanonicalPath())))
                        backgroundFile.delete();
                }
                catch (Exception ex)
                {
                }

                try
                {
                    // The crop output is copied into another temp file before it is assigned. A
                    // failed copy is reported with a toast.
                    final File newFile = File.createTempFile("dialerBG", "", MainActivity.appState.tempDir);
                    // The crop output's URI path is used directly as a file path, matching the
                    // file URI given to uCrop.
                    FileUtils.copyFile(new File(resultUri.getPath()), newFile);
                    backgroundFile = newFile;
                    Glide.with(context).load(backgroundFile).into(preview);
                }
                catch (Exception ex)
                {
                    Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
