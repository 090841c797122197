/*
 * Shows a driver's profile and lets the driver edit their first name, last name and photo. The
 * screen starts read-only, fetches the profile from the server and fills the fields and the
 * Picasso image. In edit mode, saving first validates the names, then uploads a newly cropped
 * photo if there is one and uses the returned path in the profile update request. A successful
 * update is merged into the cached user JSON and confirmed in a dialog; dismissing it copies the
 * uploaded file into a local folder and returns to read-only mode, which fetches the profile
 * again.
 */
package com.talleren.driver;

import com.talleren.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.filedownload.FileLoadAsyncTaskListDelegate;
import com.talleren.fileupload.FileUploadApiDelegate;
import com.talleren.fileupload.FileUploadAsyncTask;
import com.talleren.model.BankDetailsModel;
import com.talleren.model.CityModel;
import com.talleren.model.MessageModel;
import com.talleren.model.StateModel;
import com.talleren.model.UserModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.FileUtils;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class DriverProfileActivity extends AbstractFragmentActivity {
    private EditText etFirstNameDriver, etLastNameDriver, etEmailProfile, etMobile;
    private Activity activity;
    private AlertDialogMessage alertDialogMessage = new AlertDialogMessage();
    /**
     * False means read-only profile mode, true means edit mode; changeEditableState picks the UI
     * from this flag, so set it before calling that method.
     */
    private boolean isEditProfile;
    private ImageView imgDriver;
    private DialogDelegate dialogDelegate;
    private UserModel userModel;
    private ApiCallAsyncTask apiCallAsyncTask, driveProfileApiCallAsyncTask;
    private String firstNameDriver, lastNameDriver;

    /**
     * Server-side photo path: it comes from the fetched profile or the upload response and is sent
     * with the profile update.
     */
    private String driverImagePhotoPath;
    private static final int REQUEST_TAKE_PHOTO = 128;
    private static final int SELECT_PICTURE_FROM_GALLERY = 64;
    private static final int PIC_CROP = 32;
    private FileUploadAsyncTask fileUploadAsyncTask;
    /**
     * Local path of the last cropped photo still waiting to be uploaded; null means no new photo,
     * so saving skips the upload.
     */
    private String filePathToUpload;
    /**
     * Shared by the camera and crop steps: the output file for the camera, then replaced by the
     * crop output file that the PIC_CROP result reads.
     */
    private Uri imageLocalPathUri;
    private String imageFileName;
    private ArrayList<CityModel> cityList;
    private ArrayList<StateModel> stateList;
    private boolean isChecked;

    public enum SwitchResult {
        Mailing, Billing, SelectMailing, SelectBilling;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_driver_profile);
        initUI();

    }

    @Override
    public void initUI() {
        super.initUI();
        activity = this;

        txtNotificationCount.setVisibility(View.GONE);
        dialogDelegate = new DialogDelegate();
        imgDriver = (ImageView) findViewById(R.id.img_driver_pic);
        etFirstNameDriver = (EditText) findViewById(R.id.et_firstname_driver);
        etLastNameDriver = (EditText) findViewById(R.id.et_lastname_driver);
        etEmailProfile = (EditText) findViewById(R.id.et_email_profile);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        // Must be created before the view state's setProfileUI, because loadDriverImage reads it
        // before the server profile arrives.
        userModel = new UserModel();
        setHeaderTypeface();
        // isEditProfile is still false here, so the screen opens in read-only mode and starts the
        // profile fetch.
        changeEditableState();
        setListeners();
        setStatusBar();
    }


    /**
     * Works as a two-step toggle: the first click switches to edit mode, and a later click
     * validates and saves.
     */
    public class SaveProfileButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            if (!isEditProfile) {
                isEditProfile = true;
                changeEditableState();
            } else {

                if (validationsForEditProfile()) {
                    // With a new photo, the profile update waits until the upload finishes (see
                    // UserImageUploadDelegate.postExecute). Without one, the existing server photo
                    // path is reused. If neither a new photo nor an existing path is set, nothing
                    // is sent.
                    if (filePathToUpload != null) {

                        fileUploadAsyncTask = new FileUploadAsyncTask(new UserImageUploadDelegate(), null);
                        fileUploadAsyncTask.addFilePart("fileName", filePathToUpload);
                        fileUploadAsyncTask.setFileUploadUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.USER_IMAGE_UPLOAD);
                        fileUploadAsyncTask.setActivity(activity);
                        fileUploadAsyncTask.execute(fileUploadAsyncTask);
                    } else if (driverImagePhotoPath != null) {
                        updateUserDataOnServer();
                    }
                }

            }


        }
    }

    private void changeEditableState() {
        if (isEditProfile) {
            setEditProfileUI();
        } else {
            setProfileUI();
        }
    }

    /**
     * Fills the fields from the current userModel and sets the header and right button for
     * editing.
     */
    private void setEditProfileUI() {
        txtHeader.setText(activity.getResources().getString(R.string.edit_profile));
        ibtnRight.setImageResource(R.drawable.btn_done);
        ibtnRight.setVisibility(View.INVISIBLE);
        changeUI(true);
        setData(userModel);
        checkForSameAsAddress();

    }

    /**
     * Toggles only the photo and the two name fields; email and mobile keep whatever enabled state
     * the layout gives them.
     */
    private void changeUI(boolean value) {
        imgDriver.setEnabled(value);
        etFirstNameDriver.setEnabled(value);
        etFirstNameDriver.setFocusable(value);
        etFirstNameDriver.setFocusableInTouchMode(value);
        etLastNameDriver.setEnabled(value);
        etLastNameDriver.setFocusable(value);
        etLastNameDriver.setFocusableInTouchMode(value);

        etFirstNameDriver.setFocusable(value);

    }

    /**
     * The fetch runs in the background, so loadDriverImage here uses the userModel already in
     * memory. The fetch callback loads the image again once the server data arrives.
     */
    private void setProfileUI() {

        txtHeader.setText(activity.getResources().getString(R.string.profile));
        ibtnRight.setImageResource(R.drawable.icon_edit_profile);
        ibtnRight.setVisibility(View.INVISIBLE);
        changeUI(false);
        getDriverInfo();
        loadDriverImage(userModel);
    }

    private void setListeners() {

        //Profile screen
        ibtnLeft.setOnClickListener(new LeftButtonOnClickListener());
        imgDriver.setOnClickListener(new DriverImgOnClickListener());
    }

    private class LeftButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            onBackPressed();
        }

    }

    /**
     * Fetches the profile asynchronously; the result arrives in GetDriverProfileApiCallResult.
     */
    private void getDriverInfo() {

        driveProfileApiCallAsyncTask = AsyncTaskForRequest.getUserInfoAsyncTask(activity, new GetDriverProfileApiCallResult());
        driveProfileApiCallAsyncTask.execute(driveProfileApiCallAsyncTask);
    }

    private class GetDriverProfileApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {

            // A response that cannot be parsed gives null and leaves the current model and fields
            // as they were.
            UserModel fetchedUserModel = responseParser.getUserModel(result);
            Logger.debug("user Details--->> " + result);
            if (fetchedUserModel != null) {
                userModel = fetchedUserModel;
                setData(userModel);
                loadDriverImage(userModel);
            }
        }

    }

    /**
     * Any exception while filling the fields is swallowed, so a partly filled form is possible.
     */
    private void setData(UserModel userModel) {

        try {

            etFirstNameDriver.setText(userModel.getFirstName());
            etLastNameDriver.setText(userModel.getLastName());
            etEmailProfile.setText(userModel.getEmail());
            etMobile.setText(userModel.getPhoneNo());
            // Keeps the previous photo path when the profile has none, so a save without a new
            // photo can still send the old path.
            if (userModel.getPhotoUrl() != null)
                driverImagePhotoPath = userModel.getPhotoUrl();


        } catch (Exception e) {

        }

    }

    private void checkForSameAsAddress() {
        if (isMailingAndBillingAddressSame()) {

        }
    }

    /**
     * Reads the cached user JSON from preferences instead of userModel, and compares address line
     * one, line two, city id and country id, ignoring case.
     */
    private boolean isMailingAndBillingAddressSame() {
        UserModel userModel = new Gson().fromJson(appPreferenceManager.getUserData(), UserModel.class);

        if (userModel.getMailAddressLineOne().equalsIgnoreCase(userModel.getBillAddressLineOne())
                && userModel.getMailAddressLineTwo().equalsIgnoreCase(userModel.getBillAddressLineTwo())
                && userModel.getMailCityId().equalsIgnoreCase(userModel.getBillCityId())
                && userModel.getMailCountryId().equalsIgnoreCase(userModel.getBillCountryId())) {
            return true;
        }
        return false;
    }

    private void loadDriverImage(UserModel userModel) {
        // Builds the full URL as server base, project name and the profile's relative photo path.
        // Picasso shows the icon_profile placeholder until the image loads.
        String driverPhotoPath = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + userModel.getPhotoUrl();

        if (driverPhotoPath != null && !driverPhotoPath.equals("")) {
            String imageName = driverPhotoPath;
            Picasso.with(activity).load(imageName).placeholder(R.drawable.icon_profile).into(imgDriver);
        }
    }

    private class DriverProfileImageResult implements FileLoadAsyncTaskListDelegate {

        private String imageLocalPath;

        public DriverProfileImageResult(String imageLocalPath) {
            super();
            this.imageLocalPath = imageLocalPath;
        }

        @Override
        public void imageLoadAsyncTaskListUpdates(String imagePath) {
            // Decodes the local file given to the constructor, not the path the callback passes
            // in, down-sampled for roughly 200x200.
            imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(imageLocalPath, 200, 200));
        }

        @Override
        public void imageLoadAsyncTaskListOnComplete() {

        }
    }

    /**
     * Uses the external cache directory when one is available and the internal cache directory
     * otherwise, with driver_profile appended.
     */
    private String getDirectory() {
        return getExternalCacheDir() == null ? getCacheDir() + "driver_profile" : getExternalCacheDir() + "driver_profile";


    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String communication) {
            // Only the success dialog from the profile update uses the edit_profile tag.
            // Validation and upload error dialogs pass an empty tag, so closing them leaves edit
            // mode and pending files untouched.
            if (communication.equalsIgnoreCase("edit_profile")) {
                copyImageFileInImageUrlDirectory();
                isEditProfile = false;
                changeEditableState();

            }

        }

    }

    private class MaillingAddressStreet1TextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (isChecked) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    private class MaillingAddressStreet2TextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (isChecked) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    private class MaillingAddressZipTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (isChecked) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }


    /**
     * In edit mode, Back leaves edit mode and reloads the profile instead of closing the screen.
     */
    @Override
    public void onBackPressed() {

        if (isEditProfile) {

            isEditProfile = false;
            changeEditableState();

        } else
            super.onBackPressed();
    }


    /**
     * Replaces the activity's userModel with a new one that holds only the validated names and the
     * photo path. The next switch to read-only mode fetches the full profile again.
     */
    private void updateUserDataOnServer() {
        userModel = new UserModel();

        userModel.setFirstName(firstNameDriver);

        userModel.setLastName(lastNameDriver);

        userModel.setPhotoUrl(driverImagePhotoPath);


        // The request always carries a bank details object with every field set to an empty
        // string.
        BankDetailsModel bankDetailsModel = new BankDetailsModel();
        bankDetailsModel.setBankName("");
        bankDetailsModel.setAccountNumber("");
        bankDetailsModel.setRoutingNumber("");
        bankDetailsModel.setAccountName("");
        bankDetailsModel.setType("");
        userModel.setDriverBankDetails(bankDetailsModel);

        apiCallAsyncTask = AsyncTaskForRequest.getDriverEditProfileApiTask(userModel, activity, new EditProfileApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);

    }

    /**
     * Handles the profile update response; only a parsed message whose type equals SUCCESS
     * (ignoring case) leads to the cache update and dialog.
     */
    private class EditProfileApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {

            MessageModel response = responseParser.getSuccessModel(result);


            if (response != null && response.getType().equalsIgnoreCase("SUCCESS")) {

                // Starts from the cached user JSON rather than the reduced request model, so
                // fields that were not edited stay in the stored copy.
                UserModel userModel1 = responseParser.getUserModel(appPreferenceManager.getUserData());
                userModel1.setFirstName(firstNameDriver);
                userModel1.setLastName(lastNameDriver);
                userModel1.setPhotoUrl(driverImagePhotoPath);
                Gson gson = new Gson();
                appPreferenceManager.setUserData(gson.toJson(userModel1));
                Logger.debug("userModel" + gson.toJson(userModel1));


                // Shows the first server message. Tagging it edit_profile means pressing OK runs
                // DialogDelegate, which finishes the save flow.
                CommonInfoDialog commntDialog = new CommonInfoDialog(
                        activity, activity
                        .getResources().getString(
                                R.string.ok), response.getMessages()[0],
                        "edit_profile", dialogDelegate);
                commntDialog.show();
                // Not cancelable, so the driver must press OK, which delivers the edit_profile
                // callback.
                commntDialog.setCancelable(false);
            }
        }

    }

    /**
     * Runs only when a newly cropped photo was uploaded. It names the local copy after the server
     * URL, so the file can later be matched to driverImagePhotoPath.
     */
    private void copyImageFileInImageUrlDirectory() {
        if (filePathToUpload != null) {
            File srcFile = new File(filePathToUpload);
            String imageNameFromServer = FileUtils.generateFileNameFromUrl(driverImagePhotoPath);
            String imageLocalPath = getDirectory() + File.separator + imageNameFromServer;
            File destFile = new File(imageLocalPath);
            try {
                FileUtils.copy(srcFile, destFile);

            } catch (IOException e) {
                e.printStackTrace();
            }
            // After the copy, the external cache directory, where the camera and crop temp files
            // are created when it exists, is passed to deleteDir. Clearing filePathToUpload keeps
            // a later save from uploading the same file again.
            File dir = null;
            if (getExternalCacheDir() != null) {
                dir = getExternalCacheDir();
            }
            FileUtils.deleteDir(dir);
            filePathToUpload = null;
        }
    }

    /**
     * Checks the first name first and stops at the first problem. The last name is read and
     * checked only after the first name passes. Each failure shows a cancelable dialog and focuses
     * the field at fault. On success, firstNameDriver and lastNameDriver hold the values used by
     * the update request and by the cache merge.
     */
    private boolean validationsForEditProfile() {
        ValidationRule validationRule = new ValidationRule();

        boolean result = true;
        firstNameDriver = etFirstNameDriver.getText().toString();
        if (firstNameDriver == null || firstNameDriver.equalsIgnoreCase("")) {
            CommonInfoDialog commntDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), activity.getResources().getString(R.string.msg_first_name), "", dialogDelegate);
            commntDialog.show();
            commntDialog.setCancelable(true);
            etFirstNameDriver.requestFocus();
            result = false;

        } else if (!validationRule.isValidFullName(firstNameDriver)) {
            CommonInfoDialog commntDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), activity.getResources().getString(R.string.invalid_first_name), "", dialogDelegate);
            commntDialog.show();
            commntDialog.setCancelable(true);
            etFirstNameDriver.requestFocus();
            result = false;
        } else {
            lastNameDriver = etLastNameDriver.getText().toString();
            if (lastNameDriver == null || lastNameDriver.equalsIgnoreCase("")) {
                CommonInfoDialog commntDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), activity.getResources().getString(R.string.msg_last_name), "", dialogDelegate);
                commntDialog.show();
                commntDialog.setCancelable(true);
                etLastNameDriver.requestFocus();
                result = false;

            } else if (!validationRule.isValidFullName(lastNameDriver)) {
                CommonInfoDialog commntDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), activity.getResources().getString(R.string.invalid_last_name), "", dialogDelegate);
                commntDialog.show();
                commntDialog.setCancelable(true);
                etLastNameDriver.requestFocus();
                result = false;
            }
        }
        return result;
    }

    /**
     * Offers two choices: index 0 opens the camera and index 1 opens the gallery. Any other index
     * does nothing.
     */
    private class DriverImgOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.pick_picture));
            String[] items = {activity.getResources().getString(R.string.pick_camera), activity.getResources().getString(R.string.pick_gallery)};
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Logger.debug("Camera is clicked");
                        takePictureFromCamera();
                    }
                    if (which == 1) {
                        Logger.debug("Gallery is clicked");
                        takePictureFromGallery();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * Results other than RESULT_OK, such as a cancelled camera, gallery or crop, are ignored and
     * leave the current photo and pending upload unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera writes to the file passed as EXTRA_OUTPUT, so the crop starts from
                // imageLocalPathUri rather than from the result intent.
                case REQUEST_TAKE_PHOTO:
                    cropPicture(imageLocalPathUri);
                    break;
                case PIC_CROP:
                    // imageLocalPathUri now points at the crop output file set in cropPicture. It
                    // is shown right away and becomes the pending upload.
                    imgDriver.setImageBitmap(FileUtils.decodeSampledBitmapFromPath(imageLocalPathUri.getPath(), 200, 200));
                    filePathToUpload = imageLocalPathUri.getPath();
                    break;
                case SELECT_PICTURE_FROM_GALLERY:
                    // The gallery returns the chosen image's content Uri in the result intent, and
                    // that Uri is sent straight to cropping.
                    Uri selectedImageUri = data.getData();
                    cropPicture(selectedImageUri);
                    break;
            }
        }

    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; the camera and crop steps quietly do
     * nothing otherwise.
     */
    private boolean isSDCARDMounted() {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }


    private void takePictureFromCamera() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!isSDCARDMounted())
            return;
        // The camera always writes to the same file name in the cache directory, so each new shot
        // replaces the last one.
        imageFileName = "taxijetcamera.jpeg";
        imageLocalPathUri = getTempUri(imageFileName);
        Log.d("uri", imageLocalPathUri.getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageLocalPathUri);

        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void takePictureFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_FROM_GALLERY);
    }


    private Uri getTempUri(String title) {
        return Uri.fromFile(getTempFile(title));
    }

    /**
     * Returns null when external storage is not mounted. Otherwise it returns a file in the
     * external cache directory, or the internal one if there is no external cache, creating the
     * file if needed and ignoring creation errors.
     */
    private File getTempFile(String title) {
        File imagePath = null;
        if (isSDCARDMounted()) {

            if (getExternalCacheDir() != null)
                imagePath = new File(getExternalCacheDir(),
                        title);
            else
                imagePath = new File(getCacheDir(),
                        title);

            try {
                imagePath.createNewFile();
            } catch (IOException e) {
            }
        }
        return imagePath;
    }

    /**
     * Sends the image to the system crop action and asks for a square 1:1 crop scaled to 128x128.
     * The result is written to a new temp file and comes back with request code PIC_CROP.
     */
    private void cropPicture(Uri picUri) {
        if (!isSDCARDMounted())
            return;

        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        cropIntent.setDataAndType(picUri, "image/*");

        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);

        cropIntent.putExtra("outputX", 128);
        cropIntent.putExtra("outputY", 128);
        cropIntent.putExtra("return-data", true);
        // Adds the current time in milliseconds to the name, so each crop writes to its own file
        // and never replaces a file that may still be waiting for upload.
        imageFileName = "taxijetcrop"  + new Date().getTime() + ".jpeg";
        imageLocalPathUri = getTempUri(imageFileName);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageLocalPathUri);
        startActivityForResult(cropIntent, PIC_CROP);

    }


    /**
     * Receives the upload callbacks; only the success and error callbacks do anything.
     */
    private class UserImageUploadDelegate implements FileUploadApiDelegate {

        @Override
        public void preExecute() {


        }

        @Override
        public void publishProgress(Integer... values) {


        }

        @Override
        public void postExecute(String result) {


            // Takes the server path of the uploaded image from the response, then sends the
            // profile update, so the new photo path goes out with the names.
            driverImagePhotoPath = responseParser.getUserImageUploadResponseModel(result);
            Logger.debug("imageUrl" + driverImagePhotoPath);
            updateUserDataOnServer();

        }

        /**
         * Shows the upload error text in a cancelable dialog with an empty tag. The driver stays
         * in edit mode and the pending file is kept for another try.
         */
        @Override
        public void onError(String result) {
            CommonInfoDialog commntDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), result, "", dialogDelegate);
            commntDialog.show();
            commntDialog.setCancelable(true);

        }

    }


}
