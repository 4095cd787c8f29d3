/*
 * Lets the user pick, crop, remove and save up to five preview images for the selected theme (lock
 * screen, icons, home page, call, messaging), then writes them into
 * MainActivity.themeData.iconSettings when Done is tapped. When the view is built, it copies
 * matching images from the theme folder's "preview" subfolder into temp files and shows them with
 * Glide. Tapping an image either opens the system picker or offers cancel, remove or edit. A
 * picked image goes to UCrop, and onActivityResult puts the cropped file into that slot's field.
 * The five File fields are the state shared by the view setup, the click handlers, the crop
 * results and the Done worker thread, which reports back through a PausableHandler.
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

/**
 * Must be hosted by MainActivity, since onCreateView casts getActivity() to it and reads its
 * static appState and themeData.
 */
public class PreviewFragment extends Fragment {


        /**
         * Captured in onCreateView and reused by the dialogs, the Done handler and the background
         * thread, which have no other context at hand.
         */
        Context context;
    /**
     * Current image for each slot: a temp copy in appState.tempDir or a UCrop output file. Null
     * means the slot is empty. Done writes these five values, nulls included, into
     * themeData.iconSettings.
     */
    private File iconFile;
    private File lockscreenFile;
    private File homepageFile;
    private File callFile;
    private File mmsFile;
    /**
     * coverImageView and lockscreenImageView both render lockscreenFile; iconsImageView renders
     * iconFile, launcherImageView homepageFile, contactsImageView callFile and mmsImageView
     * mmsFile.
     */
    private ImageView coverImageView;
    private ImageView iconsImageView;
    private ImageView launcherImageView;
    private ImageView lockscreenImageView;
    private ImageView contactsImageView;
    private ImageView mmsImageView;
    /**
     * Created anew on each Done tap; its message codes are 0 for done, 1 for a failure carrying
     * the stack trace text, and 2 for progress text.
     */
    private PausableHandler handler=null;
    /**
     * Shown just before the save thread starts, so it is set by the time the handler processes any
     * of that thread's messages.
     */
    ProgressDialog progressDialog;

    public PreviewFragment() {
        // Required empty public constructor
    }

@Override
public View onCreateView(LayoutInflater inflater,
                         ViewGroup container, Bundle savedInstanceState) {
    // Clearing the slots each time the view is built means they are refilled only from the theme's
    // preview folder on disk below. They are not refilled from themeData.iconSettings, nor from
    // picks made in an earlier view of this fragment.
    iconFile=null;
    lockscreenFile=null;
    homepageFile=null;
    callFile=null;
    mmsFile=null;
    // Inflated with attachToRoot false; the cast assumes the layout's root is a LinearLayout.
    final LinearLayout view=(LinearLayout)inflater.inflate(R.layout.fragment_preview, container,false);

    ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.edit_preview_images));




    context = getContext();

    coverImageView=(ImageView)view.findViewById(R.id.coverImageView);
    iconsImageView=(ImageView)view.findViewById(R.id.iconsImageView);
    lockscreenImageView=(ImageView)view.findViewById(R.id.lockscreenImageView);
    launcherImageView=(ImageView)view.findViewById(R.id.launcherImageView);
    contactsImageView=(ImageView)view.findViewById(R.id.contactsImageView);
    mmsImageView=(ImageView)view.findViewById(R.id.mmsImageView);
    Button cancelButton=(Button)view.findViewById(R.id.cancelButton);
    Button doneButton=(Button)view.findViewById(R.id.doneButton);

    File[] previewFiles=new File[]{iconFile,lockscreenFile,homepageFile,callFile,mmsFile};
    // Runs only when the selected theme has a preview subfolder; without one, every slot starts
    // null.
    if(new File(MainActivity.appState.selectedThemeFile,"preview").exists()){
        File[] sourceFiles=new File(MainActivity.appState.selectedThemeFile,"preview").listFiles();
        // Each file is matched to at most one slot and copied into a new temp file, so the delete
        // calls in onActivityResult act on copies, not on the theme folder's files. If two files
        // match the same slot, the one listed later wins, and listFiles promises no order.
        for (File opFile:sourceFiles){
            // The lock screen test is exact and case-insensitive, with or without the space: "Lock
            // Screen.JPG" matches. A name like "lockscreen.png" falls through to the contains
            // checks below and matches no slot.
            if(opFile.getName().equalsIgnoreCase("lock screen.jpg")||opFile.getName().equalsIgnoreCase("lockscreen.jpg")){
                try {
                    // createTempFile makes an empty, uniquely named file in tempDir with this
                    // prefix and no suffix. The field is set only once copyFile returns normally.
                    File cacheFile = File.createTempFile("lockscreen", "", MainActivity.appState.tempDir);
                    FileUtils.copyFile(opFile, cacheFile);
                    lockscreenFile = cacheFile;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }else{
                try {
                    // These are case-sensitive substring checks taken in order. A name containing
                    // two keywords, e.g. "icons_call.jpg", lands in iconFile and never reaches the
                    // call test.
                    if (opFile.getName().contains("icons")){
                        File cacheFile=File.createTempFile("icons","", MainActivity.appState.tempDir);
                        FileUtils.copyFile(opFile, cacheFile);
                        iconFile=cacheFile;
                    }else if (opFile.getName().contains("mms")){
                        File cacheFile=File.createTempFile("mms","", MainActivity.appState.tempDir);
                        FileUtils.copyFile(opFile, cacheFile);
                        mmsFile=cacheFile;
                    }else if (opFile.getName().contains("homepage")){
                        File cacheFile=File.createTempFile("homepage","", MainActivity.appState.tempDir);
                        FileUtils.copyFile(opFile, cacheFile);
                        homepageFile=cacheFile;
                    }
                    else if (opFile.getName().contains("call")){
                        File cacheFile=File.createTempFile("call","", MainActivity.appState.tempDir);
                        FileUtils.copyFile(opFile, cacheFile);
                        callFile=cacheFile;
                    }



                } catch (IOException e) {
                    // A failed copy leaves that slot as it was, and the loop moves on to the next
                    // file.
                    e.printStackTrace();
                }
            }

        }
    }

    // Each slot is displayed only when its temp copy exists and is readable; otherwise the view
    // keeps whatever the layout gives it.
    if (lockscreenFile!=null){
        if (lockscreenFile.exists() && lockscreenFile.canRead()){
            // The lock screen image fills two views: the cover and the lock screen preview.
            Glide.with(this).load(lockscreenFile).into(coverImageView);
            Glide.with(this).load(lockscreenFile).into(lockscreenImageView);
        }
    }

    if (homepageFile!=null){
        if (homepageFile.exists() && homepageFile.canRead()){
            Glide.with(this).load(homepageFile).into(launcherImageView);
        }
    }


    if (mmsFile!=null){
        if (mmsFile.exists() && mmsFile.canRead()){
            Glide.with(this).load(mmsFile).into(mmsImageView);
        }
    }

    if (callFile!=null){
        if (callFile.exists() && callFile.canRead()){
            Glide.with(this).load(callFile).into(contactsImageView);
        }
    }


    if (iconFile!=null){
        if (iconFile.exists() && iconFile.canRead()){
            Glide.with(this).load(iconFile).into(iconsImageView);
        }
    }




    // Every slot's click handler follows one pattern. An empty slot opens the gallery picker
    // directly, and a filled one asks whether to cancel, remove or edit. Each slot has its own
    // even request code (0, 2, 4, 6, 8), so onActivityResult knows which slot the picked image is
    // for.
    coverImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {



            // The lock screen slot uses request code 0; its crop comes back as 1.
            if(lockscreenFile==null) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 0);
            }else{
                if(lockscreenFile!=null) {
                    // Not cancelable, so the user must press one of the three buttons to close it.
                    new AlertDialog.Builder(context)


                            .setMessage("Do you want to remove or edit the image?")
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Remove only drops the reference and shows the placeholder in
                                    // both lock screen views. The file stays on disk, and Done
                                    // will then store null for this preview.
                                    lockscreenFile=null;
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(coverImageView);
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(lockscreenImageView);


                                }
                            })
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                // Edit starts a fresh pick. The current file stays in the field
                                // until a crop result replaces it in onActivityResult; a picker or
                                // crop that is backed out of leaves it in place.
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    startActivityForResult(photoPickerIntent, 0);


                                }
                            }).show();

                }
            }



        }
    });

    // Icons slot: request code 2, crop result 3.
    iconsImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(iconFile==null) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 2);
            }else {
                if(iconFile!=null) {
                    new AlertDialog.Builder(context)

                            .setMessage("Do you want to remove or edit the image?")
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Same as the lock screen remove, but only iconsImageView
                                    // shows the placeholder.
                                    iconFile=null;
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(iconsImageView);


                                }
                            })
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    startActivityForResult(photoPickerIntent, 2);


                                }
                            }).show();

                }
            }



        }
    });

    // Home page slot, shown in launcherImageView: request code 4, crop result 5.
    launcherImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(homepageFile==null) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 4);
            }
            else {
                if(homepageFile!=null) {
                    new AlertDialog.Builder(context)

                            .setMessage("Do you want to remove or edit the image?")
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    homepageFile=null;
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(launcherImageView);


                                }
                            })
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    startActivityForResult(photoPickerIntent, 4);


                                }
                            }).show();

                }

            }

        }
    });

    // Call slot, shown in contactsImageView: request code 6, crop result 7.
    contactsImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(callFile==null) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 6);
            }else {
                if(callFile!=null) {
                    new AlertDialog.Builder(context)

                            .setMessage("Do you want to remove or edit the image?")
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    callFile=null;
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(contactsImageView);


                                }
                            })
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    startActivityForResult(photoPickerIntent, 6);


                                }
                            }).show();

                }
            }



        }
    });

    // Messaging slot: request code 8, crop result 9.
    mmsImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mmsFile==null) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 8);
            }else {
                if(mmsFile!=null) {
                    new AlertDialog.Builder(context)

                            .setMessage("Do you want to remove or edit the image?")
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    mmsFile=null;
                                    Glide.with(PreviewFragment.this).load(R.drawable.add_image).into(mmsImageView);


                                }
                            })
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    startActivityForResult(photoPickerIntent, 8);


                                }
                            }).show();

                }
            }



        }
    });

    // Cancel leaves themeData untouched, so picks made here are not saved. getFragmentManager
    // returns null once the fragment is no longer attached, hence the check.
    cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            if (getFragmentManager()!=null) {
        getFragmentManager().popBackStack();
    }

        }
    });





    // Done saves on a worker thread while a progress dialog covers the screen; the handler carries
    // the outcome back to processMessage.
    doneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Assigned before the dialog is shown and before the thread starts, so the thread
            // never sees a null handler.
            handler=new PausableHandler() {
                @Override
                protected void processMessage(Message msg) {
                    switch(msg.what) {
                        case 0:
                            // Success: the thread has already set themeData and asked for the back
                            // stack pop, so only the dialog is left to close.
                            progressDialog.dismiss();
                            break;
                        case 1:
                            // Failure: msg.obj is the stack trace text built from the exception,
                            // appended after the error label.
                            progressDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getString(R.string.error_happened)+" : "+msg.obj)
                                    .setCancelable(false)
                                    .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        case 2:
                            // Progress: the message text is appended directly after the
                            // please-wait string, with no separator.
                            progressDialog.setMessage(context.getString(R.string.please_wait)+msg.obj);
                            break;
                        default:
                    }
                }
            };
            // The last argument makes the progress indeterminate.
            progressDialog = ProgressDialog.show(context, context.getString(R.string.loading), context.getString(R.string.starting_process), true);

            final Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // obtainMessage(2, text) carries the text in msg.obj, which case 2 appends
                        // to the dialog message.
                        handler.sendMessage(handler.obtainMessage(2, context.getString(R.string.saving_data)));




                        // Every preview field in iconSettings is overwritten, so a slot removed
                        // here becomes null there. The File references are stored as they are;
                        // later crops in onActivityResult compare against these stored paths to
                        // decide whether an old file may be deleted.
                        MainActivity.themeData.iconSettings.iconsPreview=iconFile;
                        MainActivity.themeData.iconSettings.lockscreenPreview=lockscreenFile;
                        MainActivity.themeData.iconSettings.homepagePreview=homepageFile;
                        MainActivity.themeData.iconSettings.callPreview=callFile;
                        MainActivity.themeData.iconSettings.mmsPreview=mmsFile;

                        // The pop is requested from the worker thread, after the data is set and
                        // before the success message.
                        if (getFragmentManager()!=null) {
                            getFragmentManager().popBackStack();
                        }
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Any exception in the block, including one from the pop request, becomes
                        // message 1 with the stack trace text.
                        handler.sendMessage(handler.obtainMessage(1,FileUtils.stackTraceToString(e)));
                    }

                }
            });
            // Nothing waits for the thread; onClick returns at once, and the result arrives
            // through the handler.
            thread.start();

        }
    });


    return view;
}



@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);


    // Even request codes return from the image picker and start cropping, odd ones return the cropped image.
    if (requestCode == 0&&resultCode==Activity.RESULT_OK&&data!=null) {
        // Picker result for the lock screen slot; getData is the chosen image's content Uri, used
        // as the crop source. A result other than RESULT_OK with data, such as backing out of the
        // picker, matches no branch and changes nothing.
        Uri imageUri = data.getData();

        // Every crop uses the same options: JPEG output, a fixed 9:16 aspect ratio, and ARGB
        // colours for the crop screen's widgets, toolbar and status bar.
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setActiveWidgetColor(0xff4094f2);
        options.setToolbarColor(0xff4094f2);
        options.setStatusBarColor(0xff167df2);
        options.withAspectRatio(9, 16);
        try {
            // UCrop writes its output into this new empty temp file. Starting with request code 1
            // sends the crop result back to this fragment's onActivityResult.
            File cacheFile = File.createTempFile("lockscreen", "", MainActivity.appState.tempDir);
            if (cacheFile != null)
                UCrop.of(imageUri, Uri.fromFile(cacheFile))
                        .withOptions(options)
                        .start(context,this,1);
        } catch (Exception e) {

            // Reached when the temp file can't be created or the crop screen can't start; the slot
            // keeps its current image.
            Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();

        }


    }else if (requestCode==1&&resultCode==Activity.RESULT_OK && data != null){
        // UCrop.getOutput reads the destination Uri from the crop result, which here is the file
        // Uri made from the temp file above.
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null){

            try{
                // The previous file is deleted only when themeData doesn't hold it, i.e.
                // lockscreenPreview is null or has a different canonical path. Example: crop twice
                // without pressing Done; the first crop's file is not in themeData, so the second
                // crop deletes it. getCanonicalPath can throw IOException, and any failure here is
                // ignored so the new image is still set.
                if(lockscreenFile!=null){
                    if(MainActivity.themeData.iconSettings.lockscreenPreview==null||!lockscreenFile.getCanonicalPath().equals(MainActivity.themeData.iconSettings.lockscreenPreview.getCanonicalPath())){
                        lockscreenFile.delete();
                    }
                }
            }catch(Exception e){}

            try
            {
                // A file Uri's path is a filesystem path, so the field now names UCrop's output
                // file, and both lock screen views reload from it.
                lockscreenFile=new File(resultUri.getPath());
                Glide.with(this).load(lockscreenFile).into(coverImageView);
                Glide.with(this).load(lockscreenFile).into(lockscreenImageView);
            }catch (Exception e){
            }

        }

    }else if (requestCode == 2&&resultCode==Activity.RESULT_OK&&data!=null) {
        // Icons pick: same steps as code 0, cropping into a "preview_" temp file and returning as
        // code 3.
        Uri imageUri = data.getData();

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setActiveWidgetColor(0xff4094f2);
        options.setToolbarColor(0xff4094f2);
        options.setStatusBarColor(0xff167df2);
        options.withAspectRatio(9, 16);
        try{
            File cacheFile=File.createTempFile("preview_","",MainActivity.appState.tempDir);

            if (cacheFile != null)
                UCrop.of(imageUri, Uri.fromFile(cacheFile))
                        .withOptions(options)
                        .start(context,this,3);}catch (Exception e) {

            Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();

        }
    }else if (requestCode==3&&resultCode==Activity.RESULT_OK && data != null){
        // Icons crop: the old iconFile is deleted unless iconsPreview holds the same canonical
        // path, then the new file is shown in iconsImageView.
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null){


            try{
                if(iconFile!=null){
                    if(MainActivity.themeData.iconSettings.iconsPreview==null||!iconFile.getCanonicalPath().equals(MainActivity.themeData.iconSettings.iconsPreview.getCanonicalPath())){
                        iconFile.delete();
                    }
                }
            }catch(Exception e){}

            try {

                iconFile=new File(resultUri.getPath());
                Glide.with(this).load(iconFile).into(iconsImageView);
            }catch(Exception e){
            }
        }

    }else if (requestCode == 4&&resultCode==Activity.RESULT_OK&&data!=null) {
        // Home page pick; the crop returns as 5.
        Uri imageUri = data.getData();

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setActiveWidgetColor(0xff4094f2);
        options.setToolbarColor(0xff4094f2);
        options.setStatusBarColor(0xff167df2);
        options.withAspectRatio(9, 16);
        try{
            File cacheFile=File.createTempFile("preview_","",MainActivity.appState.tempDir);

            if (cacheFile != null)
                UCrop.of(imageUri, Uri.fromFile(cacheFile))
                        .withOptions(options)
                        .start(context,this,5);}catch (Exception e) {

            Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();

        }
    }else if (requestCode==5&&resultCode==Activity.RESULT_OK && data != null){
        // Home page crop: same replace-and-delete rule, checked against homepagePreview and shown
        // in launcherImageView.
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null){

            try{
                if(homepageFile!=null){
                    if(MainActivity.themeData.iconSettings.homepagePreview==null||!homepageFile.getCanonicalPath().equals(MainActivity.themeData.iconSettings.homepagePreview.getCanonicalPath())){
                        homepageFile.delete();
                    }
                }
            }catch(Exception e){}

            try {
                homepageFile=new File(resultUri.getPath());
                Glide.with(this).load(homepageFile).into(launcherImageView);
            }catch(Exception e){
            }
        }

    }


    else if (requestCode == 6&&resultCode==Activity.RESULT_OK&&data!=null) {
        // Call pick; the crop returns as 7.
        Uri imageUri = data.getData();

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setActiveWidgetColor(0xff4094f2);
        options.setToolbarColor(0xff4094f2);
        options.setStatusBarColor(0xff167df2);
        options.withAspectRatio(9, 16);
        try{
            File cacheFile=File.createTempFile("preview_","",MainActivity.appState.tempDir);

            if (cacheFile != null)
                UCrop.of(imageUri, Uri.fromFile(cacheFile))
                        .withOptions(options)
                        .start(context,this,7);}catch (Exception e) {

            Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();

        }
    }else if (requestCode==7&&resultCode==Activity.RESULT_OK && data != null){
        // Call crop: same rule, checked against callPreview and shown in contactsImageView.
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null){

            try{
                if(callFile!=null){
                    if(MainActivity.themeData.iconSettings.callPreview==null||!callFile.getCanonicalPath().equals(MainActivity.themeData.iconSettings.callPreview.getCanonicalPath())){
                        callFile.delete();
                    }
                }
            }catch(Exception e){}

            try {
                callFile=new File(resultUri.getPath());
                Glide.with(this).load(callFile).into(contactsImageView);
            }catch(Exception e){
            }
        }

    }else if (requestCode == 8&&resultCode==Activity.RESULT_OK&&data!=null) {
        // Messaging pick; the crop returns as 9.
        Uri imageUri = data.getData();

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setActiveWidgetColor(0xff4094f2);
        options.setToolbarColor(0xff4094f2);
        options.setStatusBarColor(0xff167df2);
        options.withAspectRatio(9, 16);
        try{
            File cacheFile=File.createTempFile("preview_","",MainActivity.appState.tempDir);

            if (cacheFile != null)
                UCrop.of(imageUri, Uri.fromFile(cacheFile))
                        .withOptions(options)
                        .start(context,this,9);}catch (Exception e) {

            Toast.makeText(context, R.string.bad_image_format, Toast.LENGTH_LONG).show();

        }
    }else if (requestCode==9&&resultCode==Activity.RESULT_OK && data != null){
        // Messaging crop: same rule, checked against mmsPreview and shown in mmsImageView.
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null){

            try{
                if(mmsFile!=null){
                    if(MainActivity.themeData.iconSettings.mmsPreview==null||!mmsFile.getCanonicalPath().equals(MainActivity.themeData.iconSettings.mmsPreview.getCanonicalPath())){
                        mmsFile.delete();
                    }
                }
            }catch(Exception e){}

            try {
                mmsFile=new File(resultUri.getPath());
                Glide.with(this).load(mmsFile).into(mmsImageView);
            }catch(Exception e){
            }
        }

    }



}

}
