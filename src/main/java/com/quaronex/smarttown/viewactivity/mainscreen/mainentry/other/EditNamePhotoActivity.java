/*
 * Hosts one edit dialog for a device's name, address, phone number or photo, chosen by which
 * extras the starting intent carries, and returns the edited value to the caller in a RESULT_OK
 * intent under the same extra key. Name and photo changes go to the server through ApiManager on a
 * background HandlerThread, which reports back to the UI thread through UIHandler with
 * SAVE_SUCCESS, SAVE_FAIL or DEV_NOT_EXIST. Address and phone are only checked locally. A photo
 * goes from the camera or gallery into temp.png behind photoUri, then through an external crop
 * activity that overwrites that file, into thumbnail.png written by DownloadThumbTask, and finally
 * through messages 27, 28 and 24, which upload it, look up its server file name and set it as the
 * device photo. The fields deviceId, uploadFilePath and downloadFileName carry state between these
 * steps, and viewTypeInt tells save() which result to return.
 */
package com.quaronex.smarttown.viewactivity.mainscreen.mainentry.other;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaronex.smarttown.R;
import com.quaronex.smarttown.server.ApiManager;
import com.quaronex.smarttown.server.object.CloudServerJson;
import com.quaronex.smarttown.util.Utility;
import com.quaronex.smarttown.viewactivity.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNamePhotoActivity extends BaseActivity {

    private static final String TAG = "EditNamePhotoActivity";
    /**
     * Base name of the one image file that the camera capture, the gallery copy and the crop all
     * share through photoUri.
     */
    private static final String IMG_FILE_NAME = "temp";
    /**
     * Base name of the PNG that DownloadThumbTask writes and whose absolute path is uploaded by
     * message 27.
     */
    private static final String THUMB_FILE_NAME = "thumbnail";
    /**
     * Result codes that the background requests send to UIHandler as message what values.
     */
    private static final int DEV_NOT_EXIST = 2;
    private static final int SAVE_SUCCESS = 1;
    private static final int SAVE_FAIL = 0;

    /**
     * Request code for the camera capture. UIHandler also accepts this value as a message that
     * saves and finishes without dismissing the dialog.
     */
    private static final int UPDATE_AVATAR = 3;
    /**
     * Request code for the crop activity, whose output is read back from photoUri.
     */
    private static final int CROP_PIC = 100;
    /**
     * The images directory under the app's internal files directory, which holds both temp.png and
     * thumbnail.png.
     */
    private File SpottDirectory;
    private UIHandler uiHandler;
    /**
     * Handler on the apiThread looper. Every ApiManager network call made here runs off the UI
     * thread.
     */
    private Handler apiHandler;
    /**
     * FileProvider content Uri for outputFile, handed to the camera and crop apps together with
     * grant flags so they can reach a file in internal storage.
     */
    private Uri photoUri;
    private TextView tvEditTitle;
    /**
     * Input of whichever dialog was built last. The name, address and phone dialogs all reuse it,
     * and save() reads it.
     */
    private EditText nameEdit;

    private File outputFile = null;

    private ApiManager apiManager;
    private Dialog mDialog;
    private String deviceId;
    /**
     * Server file name of the uploaded photo. Message 28 sets it, message 24 applies it and save()
     * returns it under "editDevPhoto".
     */
    private String downloadFileName;
    /**
     * Ordinal of the DialogType shown last. save() uses it to pick which extra to return.
     */
    private int viewTypeInt;
    private String mNameStr = "";
    private String mAddressStr;
    private String mPhoneStr;
    /**
     * Absolute path of thumbnail.png. DownloadThumbTask sets it before message 27 uploads that
     * file.
     */
    private String uploadFilePath;
    private boolean isFirst = true;

    /**
     * Only the ordinals are used. They are passed as ints to showCustomDialog and stored in
     * viewTypeInt.
     */
    private enum DialogType {
        EDIT_NAME,
        EDIT_PHOTO,
        EDIT_ADDRESS,
        EDIT_PHONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name_photo);

        initPhotoCache();
        getBundle();

        apiManager = new ApiManager(this);
        uiHandler = new UIHandler(this);
        // A dedicated looper thread takes the blocking ApiManager calls, so requests run one at a
        // time in the order they are sent. onDestroy stops it by quitting its looper.
        HandlerThread apiThread = new HandlerThread("apiThread");
        apiThread.start();
        apiHandler = new Handler(apiThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each request first posts message 0 to ApiManager's dialogHandler. UIHandler
                // posts 1 when a result comes back.
                apiManager.dialogHandler.sendEmptyMessage(0);
                CloudServerJson cJson;
                JSONObject json = null;
                String codeStr;
                switch (msg.what) {

                    // fetch the device event list to find the uploaded file name
                    case 28:
                        cJson = apiManager.getDeviceEventList(apiManager.getToken(), deviceId);
                        if (cJson != null) {
                            try {
                                json = (JSONObject) cJson.getJsonObj();
                                JSONArray jsonArray = json.getJSONArray("data");
                                // Takes the last element of "data": with three events it reads the
                                // "file" of index 2. An empty array asks for index -1, which
                                // throws JSONException and is reported as SAVE_FAIL.
                                downloadFileName = ((JSONObject) jsonArray.get(jsonArray.length() - 1)).getString("file");
                                Log.d(TAG, "GET_DEVICE_EVENT_LIST downloadFileName  : " + downloadFileName);
                                // Only a non-empty file name moves on to message 24, which sets
                                // the photo.
                                if (downloadFileName != null && !downloadFileName.equalsIgnoreCase("")) {
                                    apiHandler.sendEmptyMessage(24);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uiHandler.sendEmptyMessage(SAVE_FAIL);
                            }
                        } else {
                            uiHandler.sendEmptyMessage(SAVE_FAIL);
                        }
                        break;
                    // upload the cropped thumbnail
                    case 27:
                        cJson = apiManager.uploadPicture(apiManager.getToken(), deviceId, uploadFilePath);
                        if (cJson != null) {
                            // The upload reply is not parsed. The uploaded file's server name is
                            // found through the event list in message 28 instead.
                            apiHandler.sendEmptyMessage(28);
                        } else {
                            uiHandler.sendEmptyMessage(SAVE_FAIL);
                        }
                        break;
                    // set the uploaded file as the device photo
                    case 24:
                        cJson = apiManager.editPhoto(apiManager.getToken(), deviceId,
                                downloadFileName);
                        if (cJson != null) {
                            try {
                                json = (JSONObject) cJson.getJsonObj();
                                codeStr = json.getJSONObject("status").getString("code");
                                // The code is compared as a string, so "1464" maps to
                                // DEV_NOT_EXIST. Any other code, including one the server uses for
                                // an error, is treated as SAVE_SUCCESS.
                                if (codeStr.equalsIgnoreCase(String.valueOf(1464))) {
                                    uiHandler.sendEmptyMessage(DEV_NOT_EXIST);
                                } else {
                                    uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uiHandler.sendEmptyMessage(SAVE_FAIL);
                            }
                        } else {
                            uiHandler.sendEmptyMessage(SAVE_FAIL);
                        }
                        break;
                    // rename the device
                    case 23:
                        // Reads the EditText from the api thread. The save button has already
                        // validated the name before sending message 23.
                        cJson = apiManager.editName(apiManager.getToken(),
                                deviceId, nameEdit.getText().toString());
                        if (cJson != null) {
                            try {
                                json = (JSONObject) cJson.getJsonObj();
                                codeStr = json.getJSONObject("status").getString("code");
                                if (codeStr.equalsIgnoreCase(String.valueOf(1464))) {
                                    uiHandler.sendEmptyMessage(DEV_NOT_EXIST);
                                } else {
                                    uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uiHandler.sendEmptyMessage(SAVE_FAIL);
                            }
                        } else {
                            uiHandler.sendEmptyMessage(SAVE_FAIL);
                        }
                        break;
                }
                // Returning false lets Handler's own handleMessage run as well, and on a plain
                // Handler that does nothing.
                return false;
            }
        });
    }

    /**
     * Prepares the shared image file on each onCreate. The file is reused, so each new capture or
     * gallery copy overwrites the previous image. A createNewFile failure is only logged.
     * getUriForFile throws if the authority does not match a FileProvider configured for the app.
     */
    private void initPhotoCache() {
        SpottDirectory = new File(getFilesDir(), "images");
        if (!SpottDirectory.exists()) {
            SpottDirectory.mkdirs();
        }
        outputFile = new File(SpottDirectory, IMG_FILE_NAME + ".png");

        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        photoUri = FileProvider.getUriForFile(this, "com.smarttown.provider", outputFile);
    }

    /**
     * Each extra that is present opens its dialog. If several are present, each call replaces
     * mDialog and viewTypeInt, and the last one checked (in the order name, address, phone, photo)
     * decides what save() returns. deviceId is read after the dialogs, which works because it is
     * first used when a request runs.
     */
    private void getBundle() {
        Log.d(TAG, "getBundle");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString("editDevName") != null) {
                mNameStr = bundle.getString("editDevName");
                showCustomDialog(DialogType.EDIT_NAME.ordinal(), R.layout.view_edit_name);
            }

            if (bundle.getString("editDevAddress") != null) {
                mAddressStr = bundle.getString("editDevAddress");
                showCustomDialog(DialogType.EDIT_ADDRESS.ordinal(), R.layout.view_edit_name);
            }

            if (bundle.getString("editDevPhone") != null) {
                mPhoneStr = bundle.getString("editDevPhone");
                showCustomDialog(DialogType.EDIT_PHONE.ordinal(), R.layout.view_edit_name);
            }

            if (bundle.getString("editDevPhoto") != null) {
                showCustomDialog(DialogType.EDIT_PHOTO.ordinal(), R.layout.view_change_photo);
            }

            deviceId = bundle.getString("deviceGid");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiHandler.removeCallbacksAndMessages(apiHandler.obtainMessage());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends apiThread and drops any messages still queued on it.
        apiHandler.getLooper().quit();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Back is ignored at activity level. The screen closes through the dialog buttons or through
     * the dialog's dismiss listener.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Builds the dialog for one type on the given layout and wires its buttons. viewTypeInt is
     * stored first so that save() returns the matching extra. Every branch assigns mDialog before
     * the shared dismiss listener at the end is attached.
     */
    private void showCustomDialog(int viewTypeOrdinal, int layoutResID) {
        Log.d(TAG, "showCustomDialog");
        viewTypeInt = viewTypeOrdinal;
        if (viewTypeOrdinal == DialogType.EDIT_NAME.ordinal()) {
            mDialog = new Dialog(this, R.style.dialogStyle);
            mDialog.getWindow().setDimAmount((float) 0.6);
            mDialog.setContentView(layoutResID);
            mDialog.show();

            TextView textMsg = (TextView) mDialog.findViewById(R.id.txt_edit_name_msg);
            textMsg.setText(R.string.editNameMsg);

            nameEdit = (EditText) mDialog.findViewById(R.id.edit_reName);
            nameEdit.setText(mNameStr);
            nameEdit.setSelection(nameEdit.getText().length());

            Button cancelBtn = (Button) mDialog.findViewById(R.id.btn_edit_name_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // Finishes without calling setResult, so the caller receives the default
                    // RESULT_CANCELED unless a result was set earlier.
                    finish();
                }
            });
            Button saveBtn = (Button) mDialog.findViewById(R.id.btn_edit_name_save);
            saveBtn.setText(R.string.yes);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utility.isDeviceNameValid(nameEdit.getText().toString())) {
                        Utility.showAlertDialog(EditNamePhotoActivity.this, null,
                                getString(R.string.notValidDevicename),
                                getString(R.string.ok),
                                null);
                    } else if (nameEdit.length() >= 2 && nameEdit.length() <= 15) {
                        // Message 23 renames the device on the server; its SAVE_SUCCESS hands the
                        // name back to the caller through save(). Valid names pass
                        // isDeviceNameValid and have 2 to 15 characters, so "ab" passes and a 16
                        // character name is rejected.
                        apiHandler.sendEmptyMessage(23);
                    } else {
                        Utility.showAlertDialog(EditNamePhotoActivity.this, null,
                                getString(R.string.notValidDevicenameLength),
                                getString(R.string.ok),
                                null);
                    }
                }
            });
        } else if (viewTypeOrdinal == DialogType.EDIT_PHOTO.ordinal()) {
            Log.d(TAG, "EDIT_PHOTO");
            mDialog = new Dialog(this, R.style.dialogStyle);
            mDialog.getWindow().setDimAmount((float) 0.6);
            mDialog.setContentView(layoutResID);
            mDialog.show();

            TextView takePhotoBtn = (TextView) mDialog.findViewById(R.id.txt_take_photo);
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Continues only when Utility.checkPermissions returns true. Otherwise this
                    // tap starts nothing.
                    if (Utility.checkPermissions(EditNamePhotoActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // resolveActivity returns null when no installed app handles the capture
                        // intent, and that case shows the toast.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            // The grant flags let the camera app write the full-size image into
                            // the FileProvider Uri given as EXTRA_OUTPUT, so the image lands in
                            // temp.png.
                            intent.addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            startActivityForResult(intent, UPDATE_AVATAR);
                        } else {
                            Toast.makeText(EditNamePhotoActivity.this, "Device Not Support Camara",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            TextView galleryBtn = (TextView) mDialog.findViewById(R.id.txt_gallery);
            galleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Utility.checkPermissions(EditNamePhotoActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
                        // Request code 4 leads to the gallery branch of onActivityResult, which
                        // copies the chosen image into temp.png before cropping.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            TextView cancelBtn = (TextView) mDialog.findViewById(R.id.txt_change_photo_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    finish();

                }
            });

        } else if (viewTypeOrdinal == DialogType.EDIT_ADDRESS.ordinal()) {
            mDialog = new Dialog(this, R.style.dialogStyle);
            mDialog.getWindow().setDimAmount((float) 0.6);
            mDialog.setContentView(layoutResID);
            mDialog.show();

            TextView textMsg = (TextView) mDialog.findViewById(R.id.txt_edit_name_msg);
            textMsg.setText(R.string.editAddressMsg);
            nameEdit = (EditText) mDialog.findViewById(R.id.edit_reName);
            nameEdit.setText(mAddressStr);
            nameEdit.setSelection(nameEdit.getText().length());

            Button cancelBtn = (Button) mDialog.findViewById(R.id.btn_edit_name_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    finish();
                }
            });

            Button saveBtn = (Button) mDialog.findViewById(R.id.btn_edit_name_save);
            saveBtn.setText(R.string.yes);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Addresses longer than 50 characters are rejected, so 51 fails and 50 passes.
                    // An empty address skips the isDeviceNameValid check below and is saved as
                    // empty.
                    if (nameEdit.length() < 0 || nameEdit.length() > 50) {
                        Utility.showAlertDialog(EditNamePhotoActivity.this, null,
                                getString(R.string.notValidAddressLength),
                                getString(R.string.ok),
                                null);
                    } else if (nameEdit.length() > 0 && !Utility.isDeviceNameValid(nameEdit.getText().toString())) {
                        Utility.showAlertDialog(EditNamePhotoActivity.this, null,
                                getString(R.string.notValidAddress),
                                getString(R.string.ok),
                                null);
                    } else {
                        // The address is not sent to the server. SAVE_SUCCESS only hands it back
                        // to the caller through save().
                        uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                    }
                }
            });

        } else if (viewTypeOrdinal == DialogType.EDIT_PHONE.ordinal()) {
            mDialog = new Dialog(this, R.style.dialogStyle);
            mDialog.getWindow().setDimAmount((float) 0.6);
            mDialog.setContentView(layoutResID);
            mDialog.show();

            TextView textMsg = (TextView) mDialog.findViewById(R.id.txt_edit_name_msg);
            textMsg.setText(R.string.editPhoneMsg);
            nameEdit = (EditText) mDialog.findViewById(R.id.edit_reName);
            nameEdit.setText(mPhoneStr);
            nameEdit.setSelection(nameEdit.getText().length());
            // Limits typed characters to digits, space and ( ) - # +. getInputType returns a text
            // class so a normal text keyboard is shown.
            nameEdit.setKeyListener(new NumberKeyListener() {

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT;
                }

                @Override
                protected char[] getAcceptedChars() {
                    return new char[]{
                            '1', '2', '3', '4', '5', '6', '7', '8', '9',
                            '0', '(', '-', ')', '#', '+', ' '
                    };
                }
            });

            Button cancelBtn = (Button) mDialog.findViewById(R.id.btn_edit_name_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    finish();

                }
            });
            Button saveBtn = (Button) mDialog.findViewById(R.id.btn_edit_name_save);
            saveBtn.setText(R.string.yes);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the length is checked: 20 characters pass, 21 are rejected and an empty
                    // number is accepted. As with the address, saving is local.
                    if (nameEdit.length() < 0 || nameEdit.length() > 20) {
                        Utility.showAlertDialog(EditNamePhotoActivity.this, null,
                                getString(R.string.notValidPhoneLength),
                                getString(R.string.ok),
                                null);
                    } else {
                        uiHandler.sendEmptyMessage(SAVE_SUCCESS);
                    }
                }
            });

        }
        // Any dismissal, including back pressed while the dialog is showing or the dismiss in
        // SAVE_SUCCESS, ends the activity.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Only sets the result. UIHandler calls finish right after. The photo branch returns the
     * server file name, not a local path.
     */
    private void save() {
        Intent intent = new Intent();
        if (viewTypeInt == DialogType.EDIT_NAME.ordinal()) {
            Log.d(TAG, "dev name :" + nameEdit.getText().toString());
            intent.putExtra("editDevName", nameEdit.getText().toString());
        } else if (viewTypeInt == DialogType.EDIT_PHOTO.ordinal()) {
            Log.d(TAG, "downloadFileName  : " + downloadFileName);
            intent.putExtra("editDevPhoto", downloadFileName);
        } else if (viewTypeInt == DialogType.EDIT_PHONE.ordinal()) {
            intent.putExtra("editDevPhone", nameEdit.getText().toString());
        } else if (viewTypeInt == DialogType.EDIT_ADDRESS.ordinal()) {
            intent.putExtra("editDevAddress", nameEdit.getText().toString());
        }
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case UPDATE_AVATAR:
                Log.d(TAG, "PICK_PHOTO_FROM_CAMERA");
                if (resultCode == RESULT_OK) {
                    doCropPhoto(photoUri);
                }
                break;
            // picked from gallery
            case 4:
                if (resultCode == RESULT_OK) {
                    Uri pickPhotoUri = data.getData();
                    if (pickPhotoUri != null) {
                        // getRealPathFromURI returns "" when no path is found. With an empty path,
                        // opening the source throws, copyFile deletes temp.png, and the exists
                        // check below skips the crop.
                        String realPath = getRealPathFromURI(pickPhotoUri);
                        File srcFile = new File(realPath != null ? realPath : "");
                        copyFile(srcFile, outputFile);
                        Log.d(TAG, "photoUri :" + photoUri);
                        Log.d(TAG, "photoUri path:" + photoUri.getPath());
                        Log.d(TAG, "--------------------------------------------");
                        if (outputFile.exists()) {
                            doCropPhoto(photoUri);
                        }
                    }
                }
                break;
            case CROP_PIC:
                Log.d(TAG, "crop photo, resultCode = " + resultCode);
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The crop app overwrote temp.png, so the image is decoded from photoUri. A failed
                // decode returns null, and the user sees a toast instead.
                Bitmap bitmap = getBitmapFromUri(photoUri);
                if (bitmap != null) {
                    DownloadThumbTask downloadThumbTask = new DownloadThumbTask();
                    // Writing the thumbnail runs on an AsyncTask worker. Its onPostExecute then
                    // starts the upload chain with message 27.
                    downloadThumbTask.execute(bitmap);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditNamePhotoActivity.this, "Crop photo error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Any exception while decoding, such as a missing or unreadable file, yields null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        ContentResolver cr = getContentResolver();
        try {
            return MediaStore.Images.Media.getBitmap(cr, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes bmp as a PNG to photo, asks the media scanner to index that path and returns a file
     * Uri. Write errors are only logged, so the Uri is returned even when nothing was written.
     */
    private Uri getUriFromBitmap(File photo, Bitmap bmp) {
        FileOutputStream fopStream;
        try {
            fopStream = new FileOutputStream(photo);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fopStream);
            fopStream.flush();
            fopStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaScannerConnection.scanFile(this, new String[]{photo.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "Scanned " + path);
                        Log.d(TAG, "uri=" + uri);
                    }
                });
        return Uri.fromFile(photo);
    }

    /**
     * Queries the DATA column and reads it from the first row. The result stays "" when there is
     * no cursor, no row or no such column, and the cursor is closed in finally in every case.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String choosePicPath = "";
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    Log.d(TAG, "columnName :" + filePathColumn[0]);
                    choosePicPath = cursor.getString(columnIndex);
                    Log.d(TAG, "choosePicPath :" + choosePicPath);
                }
            } finally {
                cursor.close();
            }
        }
        return choosePicPath;
    }

    /**
     * Overwrites targetFile in 1 KB chunks. On an error targetFile is deleted, so the crop step
     * is skipped.
     */
    private void copyFile(File sourceFile, File targetFile) {
        // The finally block closes the streams on the exception path. On success they were already
        // closed in the try block, and closing them again has no effect.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);
            byte[] buff = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop. A 2500-byte file is copied as
            // chunks of 1024, 1024 and 452 bytes.
            while ((len = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, len);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            targetFile.delete();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends photoUri to the first activity that answers the CROP action and asks for a 540 by 540
     * square written back to the same Uri. If no such activity exists, it only logs, the photo
     * dialog stays open and nothing is saved.
     */
    private void doCropPhoto(Uri photoUri) {
        Log.d(TAG, "doCropPhoto");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        List<ResolveInfo> resInfoList = getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int cropCanActivityNumb = resInfoList.size();
        if (cropCanActivityNumb == 0) {
            Log.d(TAG, "Can not find image crop app");
        } else {
            intent.putExtra("outputX", 540);
            intent.putExtra("outputY", 540);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // With return-data false the bitmap is not put in the result intent. onActivityResult
            // reads the cropped image from photoUri instead.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Naming the first match makes the intent explicit, so no chooser appears and the Uri
            // grants go to that one app.
            intent.setComponent(new ComponentName(resInfoList.get(0).activityInfo.packageName,
                    resInfoList.get(0).activityInfo.name));
            startActivityForResult(intent, CROP_PIC);
        }
    }

    /**
     * Built in onCreate with no looper argument, so it runs on the main thread. It holds the
     * activity through a WeakReference so queued messages do not keep the activity reachable.
     */
    private static class UIHandler extends Handler {
        private WeakReference<EditNamePhotoActivity> refActivity;

        public UIHandler(EditNamePhotoActivity activity) {
            refActivity = new WeakReference<EditNamePhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final EditNamePhotoActivity activity = refActivity.get();
            super.handleMessage(msg);
            // Posts 1 to dialogHandler for every result, pairing with the 0 that each background
            // request posted.
            activity.apiManager.dialogHandler.sendEmptyMessage(1);

            switch (msg.what) {
                case SAVE_FAIL:
                    Utility.showToast(activity, activity.getString(R.string.dataSaveFail));
                    // No result is set on failure, so the caller gets whatever result was set
                    // before, or RESULT_CANCELED.
                    activity.finish();
                    break;

                case UPDATE_AVATAR:
                    activity.save();
                    activity.finish();
                    break;

                case SAVE_SUCCESS:
                    if (activity.mDialog.isShowing()) {
                        Log.d(TAG, "SAVE_SUCCESS");
                        activity.mDialog.dismiss();
                    }
                    // save() sets the result before finish, so the caller receives the new value
                    // with RESULT_OK.
                    activity.save();
                    activity.finish();
                    break;

                // The activity stays open behind the alert and finishes only when OK is pressed.
                case DEV_NOT_EXIST:
                    Utility.showAlertDialog(activity,
                            null,
                            activity.getString(R.string.trackerNotExist),
                            activity.getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                    break;
            }
        }
    }

    /**
     * Writes the cropped bitmap to thumbnail.png on a worker thread and records its path. Then,
     * from onPostExecute on the UI thread, it sends message 27 so the api thread uploads that
     * file.
     */
    private class DownloadThumbTask extends AsyncTask<Bitmap, Integer, Uri> {
        @Override
        protected Uri doInBackground(Bitmap... params) {
            File photo = new File(SpottDirectory, THUMB_FILE_NAME + ".png");
            if (!photo.exists()) {
                try {
                    photo.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream fopStream;
            try {
                fopStream = new FileOutputStream(photo);
                // PNG is lossless, so the quality value 100 does not change the output. Write
                // errors are only logged, and the upload still follows.
                params[0].compress(Bitmap.CompressFormat.PNG, 100, fopStream);
                fopStream.flush();
                fopStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "uploadFilePath : " + uploadFilePath);
            // Set in doInBackground, which finishes before onPostExecute sends 27, so the upload
            // reads this path.
            uploadFilePath = photo.getAbsolutePath();
            return Uri.fromFile(photo);
        }

        @Override
        protected void onPostExecute(Uri result) {
            // Message 27 uploads the file. Messages 28 and 24 then follow on the api thread and
            // end in a UIHandler result.
            apiHandler.sendEmptyMessage(27);
        }
    }
}
