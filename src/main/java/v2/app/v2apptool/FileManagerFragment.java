/*
 * Browses a folder named after the app label on external storage, opens the XML files found there
 * and shows them in a single ListView whose adapter is swapped between folder entries, events and
 * editable parameters. Once storage permissions are settled in onActivityCreated,
 * loadFileManagerList lists the root, and taps go through getListFilesOfCurrentDirectory, which
 * either descends into a folder or hands a file to caricaVettori. Parameter taps go through
 * loadDialogValues to the value dialog in showParamValues, which writes back into the buffers and
 * redraws with loadParamsList. The current location lives in mMainFrameLayout.mFilePath on the
 * host activity, which also holds the parsed parallel lists, the value buffers and the database
 * these methods share; a toolbar menu saves, shares, duplicates or deletes the open file.
 */
package v2.app.v2apptool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileManagerFragment extends Fragment {

    /**
     * Host activity as set in onAttach; it supplies the context, assets, system services and
     * dialog owner used throughout.
     */
    private Activity mActivity;

    /**
     * The same host object as mActivity, cast to MainFrameLayout; it carries the state shared with
     * this fragment: current path, open file name, parallel parameter lists, value buffers,
     * database and language file.
     */
    private MainFrameLayout mMainFrameLayout;

    /**
     * Localised text of the cancel button, read once in initDefault and reused by showParamValues.
     */
    private String mAnnulla;
    /**
     * Name of the parameter whose dialog is open; set in loadDialogValues and read by
     * showParamValues and its listeners to find the parameter's row in mVisParametri by name.
     */
    private String mSelectedParam;
    /**
     * Application label; it names the root folder under external storage and is the toolbar title
     * there, so checkVisibilityButtons compares the last path segment against it to recognise the
     * root.
     */
    private String mAppName;

    /**
     * First visible row saved before a parameter dialog opens, so loadParamsList can scroll back
     * to it after replacing the adapter.
     */
    private int mFirstVisiblePosition;

    //List View
    private ListView mLstFileManager;
    /**
     * Message label that loadFileManagerList fills and shows when the root folder yields no
     * entries and the read permission check fails.
     */
    private TextView mLblNoFileError;

    /**
     * Toolbar title; it shows the last segment of mFilePath while browsing and the app name at the
     * root.
     */
    private TextView mLblTitleToolbar;

    //Bits
    private CustomBits mBits[];

    /**
     * Back arrow; its click handler moves one folder up, and deleteFile triggers it through
     * performClick.
     */
    private ImageView mImgToolbarLeft;
    /**
     * Menu icon that opens the bottom menu of file actions.
     */
    private ImageView mImgToolbarRight;

    //List
    private ArrayList<HashMap<String, String>> mFiles;

    //Adapter
    private FileListAdapter mFileListAdapter;

    /**
     * Sets the ListView's own height to the sum of all its rows: each row is built through the
     * adapter, measured without a height limit, and the heights are added with one divider between
     * each pair of rows. Every caller runs it right after setAdapter, since the height depends on
     * the current rows. With no rows the height set is minus the divider height.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null)
            // Pre-condition
            return;

        View listItem = null;
        int totalHeight = 0;
        int row = 0;
        // The width spec takes the list's current width, 0 before the list has been laid out, in
        // UNSPECIFIED mode, so rows are measured without a width constraint.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        while (row < listAdapter.getCount()) {
            // The previous row view goes back in as convertView, so SimpleAdapter rebinds one view
            // per row instead of inflating a new one, and the layout params set on row 0 stay on
            // it for the rest of the loop.
            listItem = listAdapter.getView(row, listItem, listView);

            // Dobbiamo avere una listView caricata per calcolare l'altezza
            // corretta.
            if (row == 0)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            listItem.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
            row++;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows measured at 120, 120 and 96 pixels with a 2-pixel divider give 336 +
        // 2 × 2 = 340 pixels.
        params.height = totalHeight + listView.getDividerHeight()
                * (listAdapter.getCount() - 1);

        listView.setLayoutParams(params);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be both an Activity and a MainFrameLayout; both fields point at the same
        // object, and any other host makes one of these casts throw ClassCastException.
        mActivity = (Activity) context;
        mMainFrameLayout = (MainFrameLayout) mActivity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; init only touches host state and orientation,
        // so it can run before the list and label are looked up.
        View view = inflater.inflate(R.layout.activity_file_manager, null);

        init();

        mLblNoFileError = view.findViewById(R.id.lblNoFileError);

        mLstFileManager = view.findViewById(R.id.lstFileManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The custom toolbar view is looked up once here, and its back arrow, menu icon and title
        // are kept in fields for later navigation updates.
        ActionBar toolbar = ((AppCompatActivity) mActivity).getSupportActionBar();
        toolbar.setCustomView(R.layout.custom_toolbar);

        toolbar.setDisplayShowTitleEnabled(false);
        toolbar.setDisplayShowCustomEnabled(true);

        mImgToolbarLeft = toolbar.getCustomView().findViewById(R.id.imgLeft);
        mImgToolbarLeft.setImageResource(R.drawable.back_white);
        // Both toolbar icons start hidden and disabled; checkVisibilityButtons turns them on
        // depending on where mFilePath points.
        mImgToolbarLeft.setVisibility(View.INVISIBLE);
        mImgToolbarLeft.setEnabled(false);

        // Goes one level up by cutting mFilePath at its last slash, for example from
        // /storage/AppName/Unit/p.xml to /storage/AppName/Unit, then lists that folder with a
        // fresh adapter and sets the title to the new last segment.
        mImgToolbarLeft.setOnClickListener(view -> {

            // Go up to the parent directory
            mMainFrameLayout.mFilePath = mMainFrameLayout.mFilePath.substring(0, mMainFrameLayout.mFilePath.lastIndexOf("/"));

            // The folder is read again from disk, so a duplicate or a deleted file shows up;
            // mFiles is replaced before the adapter is built because FileListAdapter reads mFiles
            // directly by position.
            mFiles = caricaListaFile(new File(mMainFrameLayout.mFilePath).listFiles());
            mFileListAdapter = new FileListAdapter(mActivity,
                    mFiles, R.layout.listview_file, new String[]{"filename"},
                    new int[]{R.id.lblFileName});
            mLstFileManager.setAdapter(mFileListAdapter);
            setListViewHeightBasedOnChildren(mLstFileManager);

            // update the title of the page based on the filename
            mLblTitleToolbar.setText(mMainFrameLayout.mFilePath.substring(mMainFrameLayout.mFilePath.lastIndexOf("/") + 1));

            // The item click listener is attached again because opening a file replaced it:
            // caricaVettori clears it for events and loadParamsList points it at parameter
            // editing.
            mLstFileManager.setOnItemClickListener((parent, view1, position, id) -> {
                getListFilesOfCurrentDirectory(position);
            });

            // Passes the new last segment, for example Unit, so the back arrow stays on below the
            // root, and the menu icon is hidden unless that segment equals mXmlFileName.
            checkVisibilityButtons(mMainFrameLayout.mFilePath.substring(mMainFrameLayout.mFilePath.lastIndexOf("/") + 1).trim());

        });

        mImgToolbarRight = toolbar.getCustomView().findViewById(R.id.imgRight);
        mImgToolbarRight.setImageResource(R.drawable.menu_white);
        mImgToolbarRight.setVisibility(View.INVISIBLE);
        mImgToolbarRight.setEnabled(false);

        // Builds and shows a new bottom dialog on each tap, with four entries that each close it
        // after their action: save, share, duplicate and delete, all acting on mFilePath and
        // mXmlFileName as they stand when the entry is tapped.
        mImgToolbarRight.setOnClickListener(view -> {

            View viewGroup = getLayoutInflater().inflate(R.layout.popup_bottom_menu, null);
            // The dialog gets the DialogSlideAnim style through a ContextThemeWrapper and is
            // created anew on every tap, so its listeners capture this dialog instance.
            Dialog dialog = new Dialog(new ContextThemeWrapper(mActivity, R.style.DialogSlideAnim));
            dialog.setContentView(viewGroup);
            dialog.setCancelable(true);

            TextView lblBottomSheetTitle = viewGroup.findViewById(R.id.lblTitleBottomMenu);
            lblBottomSheetTitle.setTextColor(Color.parseColor("#707070"));
            lblBottomSheetTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            lblBottomSheetTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lblBottomSheetTitle.setText(Utils.trovaTesto("menuTitle", mMainFrameLayout.mLanguageFile));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                lblBottomSheetTitle.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        lblBottomSheetTitle,
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            // The first entry saves through the host's dialogSaveFile; whether it is shown is
            // decided just below.
            RelativeLayout layout = viewGroup.findViewById(R.id.relativeLayoutFirstItem);
            // Setting click action
            layout.setOnClickListener(view1 -> {

                // Save File
                mMainFrameLayout.dialogSaveFile();

                dialog.cancel();
                dialog.dismiss();

            });

            // Saving is hidden when the path contains Eventi, the same test caricaVettori uses to
            // read a file as an event list, so it is offered for parameter files.
            if (mMainFrameLayout.mFilePath.contains("Eventi")) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }

            ImageView imgSalva = viewGroup.findViewById(R.id.imgFirstItem);
            imgSalva.setImageResource(R.drawable.salva_sheet_red);

            // Instance the Bottom Sheet lblFirstItem
            TextView lblBottomSheetFirstItem = viewGroup.findViewById(R.id.lblFirstItem);
            lblBottomSheetFirstItem.setTextColor(Color.BLACK);
            lblBottomSheetFirstItem.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            lblBottomSheetFirstItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lblBottomSheetFirstItem.setText(Utils.trovaTesto("menuSaveFile", mMainFrameLayout.mLanguageFile));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                lblBottomSheetFirstItem.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        lblBottomSheetFirstItem,
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            RelativeLayout layoutRelativeLayoutSecondItem = viewGroup.findViewById(R.id.relativeLayoutSecondItem);
            // Setting click action
            layoutRelativeLayoutSecondItem.setOnClickListener((View view1) -> {
                // Check data
                ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active, which the check
                // below treats like a disconnected network.
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                    Toast.makeText(mActivity, Utils.trovaTesto("noConnessione", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                } else {

                    // Up to API 21 the file is attached as a plain file URI built from mFilePath;
                    // from API 22 it goes through the FileProvider below.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/xml");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + mMainFrameLayout.mFilePath));

                        startActivity(Intent.createChooser(intent, Utils.trovaTesto("msgSendEmail", mMainFrameLayout.mLanguageFile)));

                    } else {

                        // mFilePath is the open file's full path here, the same value the delete
                        // entry removes.
                        File file = new File(mMainFrameLayout.mFilePath);

                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/xml");

                            // Use a FileProvider because apps can't share a file:/// url and universal access to
                            // external storage is no longer supported by default.
                            Uri uriForFile = FileProvider.getUriForFile(mMainFrameLayout, "v2.app.v2apptool.provider", file);
                            // The read grant lets the app picked in the chooser open the content
                            // URI without holding storage permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);

                            startActivity(Intent.createChooser(intent, Utils.trovaTesto("msgSendEmail", mMainFrameLayout.mLanguageFile)));

                        } catch (IllegalArgumentException e) {
                            // FileProvider.getUriForFile throws IllegalArgumentException when the
                            // file lies outside the roots configured for that authority; the share
                            // is then dropped with only a log entry.
                            Log.e("File Selector", "The selected file can't be shared: " + file);
                            e.printStackTrace();
                        } catch (Exception ex) {
                            Log.e("DEBUG", "Errore");
                            ex.printStackTrace();
                        }
                    }

                }

                // The dialog closes in every case: no connection, a started share or a caught
                // error.
                dialog.cancel();
                dialog.dismiss();

            });

            ImageView imgInviaEmail = viewGroup.findViewById(R.id.imgSecondItem);
            imgInviaEmail.setImageResource(R.drawable.mail_sheet_red);

            // Instance the Bottom Sheet lblSecondItem
            TextView lblBottomSheetSecondItem = viewGroup.findViewById(R.id.lblSecondItem);
            lblBottomSheetSecondItem.setTextColor(Color.BLACK);
            lblBottomSheetSecondItem.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            lblBottomSheetSecondItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lblBottomSheetSecondItem.setText(Utils.trovaTesto("menuEmail", mMainFrameLayout.mLanguageFile));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                lblBottomSheetSecondItem.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        lblBottomSheetSecondItem,
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            RelativeLayout layoutRelativeLayoutThirdItem = viewGroup.findViewById(R.id.relativeLayoutThirdItem);
            // Setting click action
            layoutRelativeLayoutThirdItem.setOnClickListener((View view1) -> {
                try {
                    // The folder is derived by deleting the file name from mFilePath, so
                    // /storage/AppName/Unit/p.xml with name p.xml becomes /storage/AppName/Unit/;
                    // the doubled slash duplicateFile then adds is collapsed by java.io.File. Any
                    // exception, such as a missing source, ends in the error toast.
                    duplicateFile(mMainFrameLayout.mFilePath.replace(mMainFrameLayout.mXmlFileName, ""), mMainFrameLayout.mXmlFileName);
                } catch (Exception ex) {
                    Log.e("DEBUG", "Error during duplication file");
                    ex.printStackTrace();
                    Toast.makeText(mActivity, Utils.trovaTesto("msgErrorDuplicationFile", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                }

                dialog.cancel();
                dialog.dismiss();

            });

            ImageView imgDuplicaFile = viewGroup.findViewById(R.id.imgThirdItem);
            imgDuplicaFile.setImageResource(R.drawable.copia_sheet_red);

            // Instance the Bottom Sheet lblThirdItem
            TextView lblBottomSheetThirdItem = viewGroup.findViewById(R.id.lblThirdItem);
            lblBottomSheetThirdItem.setTextColor(Color.BLACK);
            lblBottomSheetThirdItem.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            lblBottomSheetThirdItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lblBottomSheetThirdItem.setText(Utils.trovaTesto("menuDuplicateFile", mMainFrameLayout.mLanguageFile));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                lblBottomSheetThirdItem.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        lblBottomSheetThirdItem,
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            RelativeLayout layoutRelativeLayoutFourthItem = viewGroup.findViewById(R.id.relativeLayoutFourthItem);
            // Setting click action
            layoutRelativeLayoutFourthItem.setOnClickListener((View view1) -> {

                // The menu closes at once while the confirmation dialog from showConfirmDeleteFile
                // stays on screen; nothing is deleted until its confirm button is pressed.
                showConfirmDeleteFile();

                dialog.cancel();
                dialog.dismiss();
            });

            ImageView imgEliminaFile = viewGroup.findViewById(R.id.imgFourthItem);
            imgEliminaFile.setImageResource(R.drawable.elimina_sheet_grey);

            // Instance the Bottom Sheet lblFourthItem
            TextView lblBottomSheetFourthItem = viewGroup.findViewById(R.id.lblFourthItem);
            lblBottomSheetFourthItem.setTextColor(Color.BLACK);
            lblBottomSheetFourthItem.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            lblBottomSheetFourthItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lblBottomSheetFourthItem.setText(Utils.trovaTesto("menuDeleteFile", mMainFrameLayout.mLanguageFile));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                lblBottomSheetFourthItem.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        lblBottomSheetFourthItem,
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);

            }

            dialog.show();
            // Full width, wrapped height and bottom gravity make the dialog sit along the lower
            // screen edge like a sheet.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        });

        // Until a folder or file is opened the title shows the localised file manager label;
        // loadFileManagerList replaces it with the app name when the root has entries.
        mLblTitleToolbar = toolbar.getCustomView().findViewById(R.id.lblTitleToolbar);
        mLblTitleToolbar.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        mLblTitleToolbar.setText(Utils.trovaTesto("actionBarFileManager", mMainFrameLayout.mLanguageFile));
        mLblTitleToolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mLblTitleToolbar.setTextColor(Color.WHITE);
        mLblTitleToolbar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        // From API 26 read permission is requested first, with request code 0, and write
        // permission next, with code 1. A missing permission loads the list once it is granted,
        // in onRequestPermissionsResult. Below API 23 permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Check storage permission for Android version >= 8
            if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            } else if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                // Every needed permission is already held, so the root folder is listed at once.
                loadFileManagerList();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check storage permission for Android version >= 6
            if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                // Load File Manager List
                loadFileManagerList();
            }

        } else {
            loadFileManagerList();
        }

    }

    /**
     * Check Permission.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the two storage request codes are handled; each case reads grantResults[0], the
        // single permission asked in that request.
        switch (permsRequestCode) {

            case Constant.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:

                // A read grant chains into the write request, or loads the list at once when
                // writing is already granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.w("DEBUG", "Read External Storage permission granted");

                    // Check secondary storage permission
                    if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                    } else {
                        // Write permission was already held, so the read grant is enough to list
                        // the root folder now.
                        loadFileManagerList();
                    }

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // A denied read shows a non-cancellable explanation; its Ok button still asks
                    // for write permission when that is missing, and a write grant then loads the
                    // list through the case below.
                    AlertDialog.Builder dialogMessageDeniedPermission = new AlertDialog.Builder(mActivity);
                    dialogMessageDeniedPermission.setCancelable(false);

                    dialogMessageDeniedPermission.setTitle(Utils.trovaTesto("msgPermessoTitolo", mMainFrameLayout.mLanguageFile));

                    dialogMessageDeniedPermission.setMessage(Utils.trovaTesto("msgPermessoStorage", mMainFrameLayout.mLanguageFile));

                    dialogMessageDeniedPermission.setPositiveButton("Ok", (dialogInterface, i) -> {
                        // Check secondary storage permission
                        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                        }
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                    });

                    dialogMessageDeniedPermission.show();

                }

                break;

            case Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:

                // A write grant is the last step of both permission chains started in
                // onActivityCreated, so the list is loaded here.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Load File Manager List
                    Log.d("DEBUG", "WRITE_EXTERNAL_STORAGE permission granted");
                    loadFileManagerList();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // After a denied write only this message appears; the list is not loaded and
                    // stays empty.
                    AlertDialog.Builder dialogMessageDeniedPermission = new AlertDialog.Builder(mActivity);
                    dialogMessageDeniedPermission.setCancelable(false);

                    dialogMessageDeniedPermission.setTitle(Utils.trovaTesto("alertDialogMsgTitlePermission", mMainFrameLayout.mLanguageFile));

                    dialogMessageDeniedPermission.setMessage(Utils.trovaTesto("alertDialogMsgStoragePermission", mMainFrameLayout.mLanguageFile));

                    dialogMessageDeniedPermission.setPositiveButton("Ok", (dialogInterface, i) -> {
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                    });

                    dialogMessageDeniedPermission.show();

                }
        }
    }

    /**
     * Destroy.
     */

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Logic.
     */

    private void init() {

        // Defaults come first so the host's value list and the bit array exist before any file is
        // opened.
        initDefault();

        // Screens whose smallest width is at least 600dp are held in landscape, smaller ones in
        // portrait, each still following the sensor within that orientation.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            // Set Landscape Orientation
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

    }

    /**
     * Resets state each time the view is created: mFiles, the host's value list that the parameter
     * dialogs fill, the bit array, the cancel label and the app name that names the root folder.
     */
    private void initDefault() {

        // Instantiate mFiles
        mFiles = new ArrayList<>();

        // Allocate the memory
        mMainFrameLayout.mParamValuesList = new ArrayList<>();

        // Instantiate array of bits
        mBits = CustomBits.values();

        // Set the "Cancel" button
        mAnnulla = Utils.trovaTesto("btnCancel", mMainFrameLayout.mLanguageFile);

        // Get string app name resource
        mAppName = getString(mActivity.getApplicationInfo().labelRes);

    }

    /**
     * Filemanager.
     */

    // Carica i parametri salvati su file nei vettori relativi
    private void caricaVettori(String strFileName, String strPath) {

        // Loads strPath/strFileName into the host's shared lists and shows it: a path containing
        // Eventi is read as an event list, any other as a parameter file whose raw values are
        // turned into display labels. Every failure, from opening to parsing to a missing
        // sentinel, ends in the catch at the end, which closes the database and shows an error
        // toast.
        XmlParser parser = new XmlParser(mActivity.getApplicationContext());

        if (!mMainFrameLayout.mVisDesc.isEmpty()) {
            mMainFrameLayout.mVisDesc = Utils.resettaLista(mMainFrameLayout.mVisDesc);
        }

        try {

            FileInputStream fis = new FileInputStream(new File(strPath + "/" + strFileName));

            // Se sto parsando il file degli eventi
            if (strPath.contains("Eventi")) {

                // The parser's three event lists are read in parallel by index; entries with an
                // empty code are skipped, and the host's event list is reset before loading.
                parser.parseEventi(fis);
                mMainFrameLayout.mArrayListEvents = Utils.resettaListaHashMap(mMainFrameLayout.mArrayListEvents);

                // Assegno al vettore gli eventi da visualizzare
                for (int i = 0; i < parser.codiceEventi.size(); i++) {

                    // Se l'evento non è nullo
                    if (!parser.codiceEventi.get(i).equals("")) {

                        // Carico l'evento
                        mMainFrameLayout.loadEventsList(parser.codiceEventi.get(i), parser.descrizioneEventi.get(i), parser.statoCentrale.get(i));

                    }

                }

                // Events get their own adapter, and the list is scrolled to the top and sized to
                // the new rows.
                EventListAdapter eventListAdapter = new EventListAdapter(mActivity, mMainFrameLayout.mArrayListEvents, R.layout.events_row,
                        new String[]{"eventCode", "eventDescription", "eventGateState"}, new int[]{R.id.eventCode, R.id.eventDescription, R.id.eventGateState});
                mLstFileManager.setAdapter(eventListAdapter);
                mLstFileManager.setSelection(0);
                setListViewHeightBasedOnChildren(mLstFileManager);

                // Clearing the click listener keeps taps on event rows from reaching
                // getListFilesOfCurrentDirectory, which would index mFiles with an event position;
                // the back arrow attaches it again.
                mLstFileManager.setOnItemClickListener(null);

            } else {

                // Parso il file dei parametri
                parser.parse(fis);

                // The parser's lists are handed to the host by reference, where loadParamsList,
                // loadDialogValues and showParamValues all index them with the same row number.
                mMainFrameLayout.mParametri = parser.mParametri;
                mMainFrameLayout.mAlgoritmi = parser.idAlgoritmo;
                mMainFrameLayout.mLimiti = parser.limite;
                mMainFrameLayout.mTipo = parser.tipo;
                mMainFrameLayout.mVisDesc = parser.descrizione;
                mMainFrameLayout.mVisParametri = parser.mVisParametri;
                mMainFrameLayout.mVisBuffer = parser.mVisBuffer;
                mMainFrameLayout.mAlgoritmi = parser.idAlgoritmo;
                mMainFrameLayout.mProdotto = parser.mIDProduct;

                mMainFrameLayout.mControlUnitCode = parser.mControlUnitCode;
                mMainFrameLayout.mControlUnitVersion = parser.mVersion;

                // Istanzio l'oggetto database
                mMainFrameLayout.mDatabase.createOrOpenDatabase(false);

                int j;
                // mVisBuffer ends with an empty-string sentinel: the loop stops at the first empty
                // entry, and if none exists get throws IndexOutOfBoundsException, which the catch
                // below handles.
                for (j = 0; !mMainFrameLayout.mVisBuffer.get(j).equals(""); j++) {

                    // Entries equal to a newline are separator rows with no parameter behind them
                    // and are left as they are.
                    if (!mMainFrameLayout.mVisBuffer.get(j).equals("\n")) {

                        // Salvo cosa devo cercare (DebugInfo)
                        mMainFrameLayout.mIndex = cercaIndice(mMainFrameLayout.mParametri, mMainFrameLayout.mVisParametri.get(j));

                        // mIndex is the parameter's position in mParametri and also its slot in
                        // mBuffer; the values at 183 and 184 are bit sums that loadLabelValue
                        // turns into bit names, every other value becomes the database label for
                        // its algorithm id and raw number.
                        if (mMainFrameLayout.mIndex == 183 || mMainFrameLayout.mIndex == 184) {

                            // Both the displayed list and mBuffer receive the label text rather
                            // than the number read from the file; a value that is not a whole
                            // number throws NumberFormatException and aborts the whole load.
                            mMainFrameLayout.mVisBuffer.set(j, loadLabelValue(Integer.parseInt(mMainFrameLayout.mVisBuffer.get(j))));
                            mMainFrameLayout.mBuffer[mMainFrameLayout.mIndex] = mMainFrameLayout.mVisBuffer.get(j);

                        } else {

                            // Converte il valore letto da file nella relativa etichetta
                            mMainFrameLayout.mVisBuffer.set(j,
                                    mMainFrameLayout.mDatabase
                                            .loadLabelValue(Integer.parseInt(mMainFrameLayout.mAlgoritmi.get(j)), Integer.parseInt(mMainFrameLayout.mVisBuffer.get(j))));
                            mMainFrameLayout.mBuffer[mMainFrameLayout.mIndex] = mMainFrameLayout.mVisBuffer.get(j);

                        }

                    }

                }

                // The database stays open only for the label lookups. After an exception inside the
                // loop, the catch below closes it.
                mMainFrameLayout.mDatabase.close();

                // Controllo eventuali update descrizione
                mMainFrameLayout.mVisDesc = checkDescLanguage(mMainFrameLayout.mVisDesc);

                loadParamsList();
            }

        } catch (Exception e) {
            // The database may still be open when the loop fails, so it is closed here too.
            mMainFrameLayout.mDatabase.close();
            Toast.makeText(mActivity, Utils.trovaTesto("msgErrorLoadParams", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
            Log.e("DEBUG", "Errore durante caricamento parametri");
            e.printStackTrace();
        }

    }

    // Controlla eventuali update per la descrizione dei parametri
    private ArrayList<String> checkDescLanguage(ArrayList<String> paramDescriptions) {

        // Replaces each description in place with the language text keyed by the parameter's index
        // in mParametri, for example key 12 for the parameter found at index 12, and returns the
        // same list. For one control unit name, indexes 2, 3, 32 and 67 use keys 193 to 196
        // instead. It stops at the empty-string sentinel, and an exception ends the pass with the
        // earlier entries already replaced.
        int i = 0, index;

        try {

            for (i = 0; !paramDescriptions.get(i).equals(""); i++) {

                if (!paramDescriptions.get(i).equals("\n")) {

                    // Salvo cosa devo cercare
                    index = cercaIndice(mMainFrameLayout.mParametri, mMainFrameLayout.mVisParametri.get(i));

                    // Allinea il parametro corrente con il file tradotto
                    paramDescriptions.set(i, Utils.trovaTesto(String.valueOf(index), mMainFrameLayout.mLanguageFile));

                    // mControlUnitName is the name of the folder holding the open file, set in
                    // getListFilesOfCurrentDirectory before caricaVettori runs.
                    if (mMainFrameLayout.mControlUnitName.equals("City1SMART")) {

                        switch (index) {
                            case 2:
                                paramDescriptions.set(i, Utils.trovaTesto(String.valueOf(193), mMainFrameLayout.mLanguageFile));
                                break;
                            case 3:
                                paramDescriptions.set(i, Utils.trovaTesto(String.valueOf(194), mMainFrameLayout.mLanguageFile));
                                break;
                            case 32:
                                paramDescriptions.set(i, Utils.trovaTesto(String.valueOf(195), mMainFrameLayout.mLanguageFile));
                                break;
                            case 67:
                                paramDescriptions.set(i, Utils.trovaTesto(String.valueOf(196), mMainFrameLayout.mLanguageFile));
                                break;
                            default:
                                break;
                        }

                    }

                }

            }

        } catch (Exception e) {
            Log.e("DEBUG", "Errore controllaLinguaDescrizione");
            e.printStackTrace();
        }

        return paramDescriptions;

    }


    // Metodo per visualizzare i parametri
    private void loadParamsList() {

        // Reset the list
        if (!mMainFrameLayout.mArrayListConfiguration.isEmpty()) {
            // Rebuilds the rows from mVisParametri, mVisBuffer and mVisDesc, read in parallel
            // until the empty-string name ending mVisParametri, so a value written into mVisBuffer
            // shows after the next call. Newline entries produce no row, which makes list
            // positions differ from the indexes of the parallel lists.
            mMainFrameLayout.mArrayListConfiguration = Utils.resettaListaHashMap(mMainFrameLayout.mArrayListConfiguration);
        }

        HashMap<String, String> hashParam;

        // Salvo i parametri sul menu
        for (int i = 0; !mMainFrameLayout.mVisParametri.get(i).equals(""); i++) {

            if (!mMainFrameLayout.mVisBuffer.get(i).equals("\n")) {

                // Istanzio l'hashmap
                hashParam = new HashMap<>();

                hashParam.put("paramName", mMainFrameLayout.mVisParametri.get(i));

                // CUS1 and CUS2: a value that is a sum (digits, after an edit) is shown as the
                // names of its bits.
                if (mMainFrameLayout.mVisParametri.get(i).equals("CUS1") || mMainFrameLayout.mVisParametri.get(i).equals("CUS2")) {

                    // Check if the first character of mVisBuffer is a number
                    if (Character.isDigit((mMainFrameLayout.mVisBuffer.get(i).substring(0, 1).toCharArray())[0])) {
                        // An empty value under these names would throw
                        // StringIndexOutOfBoundsException at the substring; a digit-first value
                        // such as 5 goes through loadLabelValue, while text that already names
                        // bits is shown unchanged.
                        hashParam.put("paramValues", loadLabelValue(Integer.parseInt(mMainFrameLayout.mVisBuffer.get(i))));
                    } else {
                        hashParam.put("paramValues", mMainFrameLayout.mVisBuffer.get(i));
                    }

                } else {
                    hashParam.put("paramValues", mMainFrameLayout.mVisBuffer.get(i));
                }

                hashParam.put("paramDescription", mMainFrameLayout.mVisDesc.get(i));

                mMainFrameLayout.mArrayListConfiguration.add(hashParam);
            }

        }

        // Adapter of the list of params
        ListParamAdapter adapter = new ListParamAdapter(mActivity, mMainFrameLayout.mArrayListConfiguration, R.layout.row,
                new String[]{"paramName", "paramValues", "paramDescription"}, new int[]{R.id.params, R.id.value, R.id.description});
        // A new adapter on each call resets the scroll, so the saved first visible row is restored
        // and the height recalculated for the new rows.
        mLstFileManager.setAdapter(adapter);

        mLstFileManager.setSelection(mFirstVisiblePosition);
        setListViewHeightBasedOnChildren(mLstFileManager);

        // Listener click item of list params
        mLstFileManager.setOnItemClickListener((parent, view, position, id) -> {
            // The position is a row of mArrayListConfiguration, not an index into the parallel
            // lists; loadDialogValues maps it back through the parameter's name.
            loadDialogValues(position);
        });

    }

    // Carica il valore e lo restituisce racchiuso nella stringa "value"
    private String loadLabelValue(int value) {

        // Turns a bit sum into the comma-separated text of the mBits entries it contains, scanning
        // from the last entry down to index 1 and subtracting each valore that still fits. With no
        // entry taken, the leftover value indexes mBits directly, so 0 yields the text of
        // mBits[0].
        StringBuilder result = new StringBuilder();

        // Istanzio l'array di bit
        mBits = CustomBits.values();
        // Reloading from CustomBits.values() also replaces the shared mBits field that the
        // checkbox listeners in showParamValues read and change.
        int i = mBits.length - 1;
        int column = 1;

        // Entry 0 is never subtracted, and the scan ends as soon as value reaches 0.
        while ((i >= 1) && (value > 0)) {

            if (mBits[i].valore <= value) {

                value = value - mBits[i].valore;

                // Example with five matched entries: the first three are followed by ", ", ", "
                // and ",\n", the next two by ", ", giving three names on the first line and two on
                // the second, then four per line after the first.
                if (column == 3) {
                    result.append(mBits[i]).append(",\n");
                    column = 0;
                } else {
                    result.append(mBits[i]).append(", ");
                    column++;
                }

            }

            i--;

        }

        if ((result.toString()).trim().length() > 0) {
            // Cutting at the last comma removes the separator after the final name, whichever of
            // the two forms it took.
            result = new StringBuilder(result.substring(0, result.lastIndexOf(",")).trim());
        } else {
            // Mi permette di vedere i messaggi di errori di comunicazione
            result = new StringBuilder(mBits[value].toString().trim());
        }

        return result.toString();

    }

    /**
     * Shows the choices in mParamValuesList for mSelectedParam: checkboxes whose ids add up to a
     * bit sum for indexes 183 and 184, radio buttons with checkedParamValue preselected for every
     * other parameter. It relies on loadDialogValues having set mIndex, mSelectedParam and
     * mParamValuesList first.
     */
    private void showParamValues(int checkedParamValue) {

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Instance layout
        View rootDialogView = getLayoutInflater().inflate(R.layout.dialog_list_value, null);
        // Set the layout
        builder.setView(rootDialogView);
        // Neither the back key nor outside taps close it, so the dialog ends through one of its
        // two buttons and the bit reset they run is not skipped.
        builder.setCancelable(false);

        TextView lblParam = rootDialogView.findViewById(R.id.lblParam);
        lblParam.setText(mSelectedParam);
        lblParam.setTextColor(Color.BLACK);
        lblParam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblParam.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Logic for SDK Version 26 and above
            lblParam.setAutoSizeTextTypeUniformWithConfiguration(
                    20, 24, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Logic for SDK Versions below 26
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    lblParam,
                    20, 24, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }

        TextView lblDescription = rootDialogView.findViewById(R.id.lblDescription);
        // The description comes from mVisDesc at the parameter's position in mVisParametri, found
        // by name through the host's own cercaIndice.
        lblDescription.setText(mMainFrameLayout.mVisDesc.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));
        lblDescription.setTextColor(Color.BLACK);
        lblDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblDescription.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Logic for SDK Version 26 and above
            lblDescription.setAutoSizeTextTypeUniformWithConfiguration(
                    14, 18, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Logic for SDK Versions below 26
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    lblDescription,
                    14, 18, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }

        // The same group holds checkboxes for the bit parameters and radio buttons otherwise;
        // children are looked up by position, so child i is entry i of mParamValuesList.
        RadioGroup rdgParamValue = rootDialogView.findViewById(R.id.rdgParamValues);

        // Parameters 183 and 184 allow multiple selection
        if ((mMainFrameLayout.mIndex == 183) || (mMainFrameLayout.mIndex == 184)) {

            // Reset the sum on multiple selection screen
            mMainFrameLayout.mSum = 0;

            // mSum starts at 0 for each opening and no box is pre-ticked, so the sum saved on
            // confirm covers only the boxes ticked in this dialog.
            RadioGroup finalRdgParamValue = rdgParamValue;

            rdgParamValue.setOnCheckedChangeListener((radioGroup, id) -> {

                if (id == 0) {

                    if ((radioGroup.getChildAt(id)).isSelected()) {

                        // Reset the checkbox by default
                        for (int i = 1; i < mMainFrameLayout.mParamValuesList.size(); i++) {
                            // Reset checked items
                            ((CheckBox) finalRdgParamValue.getChildAt(i)).setChecked(false);
                        }

                    }

                }

            });

            CheckBox checkBox;

            // Carico i valori
            for (int i = 0; i < mMainFrameLayout.mParamValuesList.size(); i++) {

                // Creo una checkbox
                checkBox = new CheckBox(mActivity);
                checkBox.setText(mMainFrameLayout.mParamValuesList.get(i));

                if (i == 0) {
                    checkBox.setId(0);
                } else {
                    // Box 0 is None with id 0; box i from 1 up gets id 2^(i-1), so entries 1, 2,
                    // 3, 4 carry ids 1, 2, 4, 8 and ticked ids add up to a bit sum; log2 maps each
                    // id back to its position i.
                    checkBox.setId((int) (Math.pow(2, i - 1)));
                }

                checkBox.setTextColor(Color.BLACK);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                checkBox.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));

                RadioGroup finalRdgParamValue1 = rdgParamValue;

                // Set custom listener on checkbox
                checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {

                    int checkBoxId = compoundButton.getId();

                    if (checked) {

                        // Ticking None sets the sum to 0; the branch further down then restores
                        // the bits and unticks the others, whose uncheck events find mSum at 0 and
                        // subtract nothing.
                        if (checkBoxId == 0) {

                            // Set the first item of checkbox (None) as default
                            mMainFrameLayout.mSum = 0;

                        } else if (mMainFrameLayout.mSum <= 31) {

                            // An id is added only while the sum is at most 31 and its slot's
                            // valore is still non-zero; ticking then zeroes that valore, so each
                            // box adds once. Example: ticking ids 1 and 4 gives 5, unticking 4
                            // brings it back to 1.
                            if (mBits[log2(checkBoxId)].valore != 0) {
                                mMainFrameLayout.mSum += checkBoxId;
                            }

                        }

                        if (checkBoxId != 0) {

                            // Uncheck all values (None)
                            ((CheckBox) finalRdgParamValue1.getChildAt(0)).setChecked(false);

                            // log2(1) is 1 as well, so both branches zero the slot matching the
                            // box's position.
                            if (checkBoxId == 1) {
                                mBits[checkBoxId].valore = 0;
                            } else {
                                mBits[log2(checkBoxId)].valore = 0;
                            }

                        } else {

                            // Restore the bits at the beginning
                            CustomBits.restoreBits();

                            // Uncheck all values (None)
                            for (int i1 = 1; i1 < mMainFrameLayout.mParamValuesList.size(); i1++) {
                                ((CheckBox) finalRdgParamValue1.getChildAt(i1)).setChecked(false);
                            }

                        }

                    } else {

                        // Unchecking takes the id back out of the sum and restores that one slot.
                        // Checking None has already set the sum to 0, and it stays there.
                        if (mMainFrameLayout.mSum > 0)
                            mMainFrameLayout.mSum = mMainFrameLayout.mSum - checkBoxId;

                        // Restore the bit at the index and set the value corresponding to the index
                        mBits = CustomBits.restoreBit(mBits, log2(checkBoxId));

                    }

                });

                // Every box, None included, gets a 40-pixel top margin; setMargins takes pixels.
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 40, 0, 0);
                checkBox.setLayoutParams(layoutParams);

                rdgParamValue.addView(checkBox);

            }

        } else {

            RadioButton radioButton;
            // For a single choice the change listener writes the checked text straight into
            // mBuffer at mIndex and into mVisBuffer at the parameter's row, so a choice is stored
            // as soon as it is made; cancel does not take it back and confirm only redraws.
            RadioGroup finalRdgParamValue1 = rdgParamValue;

            // Change Listener: controlla il toggle e ne carica il valore
            rdgParamValue.setOnCheckedChangeListener((radioGroup, id) -> {

                // Recupero la risposta
                RadioButton checkedButton = finalRdgParamValue1.findViewById(id);

                // findViewById returns null for an id with no button, such as the -1 a RadioGroup
                // reports when its selection is cleared.
                if (checkedButton != null) {
                    String auxiliary = checkedButton.getText().toString();
                    // Salvo su buffer il valore corrente
                    mMainFrameLayout.mBuffer[mMainFrameLayout.mIndex] = auxiliary;
                    // Salvo il valore da visualizzare nel file
                    mMainFrameLayout.mVisBuffer.set(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam), auxiliary);
                }

            });

            for (int i = 0; i < mMainFrameLayout.mParamValuesList.size(); i++) {

                // Creo un radiobutton
                radioButton = new RadioButton(mActivity);
                radioButton.setText(mMainFrameLayout.mParamValuesList.get(i));
                // Ids mIndex + i are distinct within the group, and the button at
                // checkedParamValue, the current value's position in the choice list, starts
                // checked.
                radioButton.setId(mMainFrameLayout.mIndex + i);
                radioButton.setTextColor(Color.BLACK);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                radioButton.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));

                if (i == checkedParamValue) {
                    radioButton.setChecked(true);
                }

                // Every radio button after the first gets a 30-pixel top margin.
                if (i > 0) {
                    RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 30, 0, 0);
                    radioButton.setLayoutParams(layoutParams);
                }

                rdgParamValue.addView(radioButton);

            }

        }

        AlertDialog dialogListValue = builder.create();
        dialogListValue.show();

        // The buttons come from the dialog's own layout and are wired after show; the builder's
        // standard buttons are not used.
        Button btnConfirmList = rootDialogView.findViewById(R.id.btnConfirm);
        btnConfirmList.setText(Utils.trovaTesto("btnConfirm", mMainFrameLayout.mLanguageFile));
        btnConfirmList.setOnClickListener(view -> {

            // Save the current item into mBuffer
            if ((mMainFrameLayout.mIndex == 183) || (mMainFrameLayout.mIndex == 184)) {
                // The sum is stored as decimal text in both buffers, for example 5; loadParamsList
                // turns digit-first text into bit names only for rows named CUS1 or CUS2, and
                // mBuffer keeps the number.
                mMainFrameLayout.mBuffer[mMainFrameLayout.mIndex] = String.valueOf(mMainFrameLayout.mSum);
                mMainFrameLayout.mVisBuffer.set(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam), String.valueOf(mMainFrameLayout.mSum));
                CustomBits.restoreBits();
            }

            // Redrawing rebuilds every row from the buffers, showing the new value for both kinds
            // of choice.
            loadParamsList();

            dialogListValue.cancel();
            dialogListValue.dismiss();

        });

        Button btnCancelListValue = rootDialogView.findViewById(R.id.btnCancel);
        btnCancelListValue.setText(mAnnulla);
        // Cancel leaves mSum and the buffers as they are; for radio choices the buffers already
        // hold whatever was checked.
        btnCancelListValue.setOnClickListener(view -> {
            dialogListValue.cancel();
            dialogListValue.dismiss();

            // Restore the bits at the beginning
            CustomBits.restoreBits();

        });

        mMainFrameLayout.customPositiveButton(btnConfirmList);
        mMainFrameLayout.customNegativeButton(btnCancelListValue);

        dialogListValue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    // Posizione in mBits del bit corrispondente a val
    private int log2(int val) {

        // Gives the mBits slot of a power-of-two checkbox id: the floor of log base 2, plus one.
        // Examples: 1 gives 1, 2 gives 2, 4 gives 3, 8 gives 4, matching the checkbox positions.
        int result = (int) (Math.log(val) / Math.log(2));

        return (result == 0) ? 1 : result + 1;

    }

    // Cerca l'indice di un certo parametro (restituisce la lunghezza del vettore se non trovato)
    private int cercaIndice(String[] vett, String label) {

        // Linear search returning the first index where vett equals label, or vett.length when
        // absent, for example 2 for a two-element array without a match; a null element throws
        // NullPointerException at equals.
        int i;

        for (i = 0; i < vett.length && !vett[i].equals(label); i++) {
        }

        return i;

    }

    /**
     * File Manager.
     */

    private ArrayList<HashMap<String, String>> caricaListaFile(final File[] paths) {

        // Initialize an ArrayList of HashMaps
        ArrayList<HashMap<String, String>> mListFiles = new ArrayList<>();

        // Check if there are files
        if (paths != null && paths.length > 0) {

            // Sort the paths in ascending order by name
            Arrays.sort(paths, (File o1, File o2) -> (o1.getName().compareTo(o2.getName())));

            // Rows keep only the last path segment under the key filename. A null listing, which
            // File.listFiles returns for a missing or unreadable folder, gives an empty list,
            // never null. The array is first sorted in place with the case-sensitive
            // String.compareTo on names, so A, B and a come out as A, B, a.
            for (File path : paths) {

                // Position of the last separator (/) in the path
                int index = path.getPath().lastIndexOf(File.separator) + 1;

                // Initialize a HashMap
                HashMap<String, String> hashFiles = new HashMap<>();

                hashFiles.put("filename", path.getPath().substring(index));
                mListFiles.add(hashFiles);

            }

        }

        // Return mListFiles
        return mListFiles;
    }

    /**
     * Lists the root folder, the app label under the external storage directory, and resets
     * mFilePath to it, dropping any deeper location. With entries it installs the file adapter and
     * tap handling; without, it shows the error label when
     * mMainFrameLayout.checkReadExternalStoragePermission() returns false and otherwise leaves the
     * list empty.
     */
    private void loadFileManagerList() {

        // Carica la lista dei file
        mFiles = caricaListaFile(new File(Environment.getExternalStorageDirectory() + "/" + mAppName).listFiles());

        // Save the main file path
        mMainFrameLayout.mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mAppName;

        // Control mFiles
        if (mFiles != null && mFiles.size() > 0) {

            mLblNoFileError.setVisibility(View.GONE);

            // Create a custom adapter for your listview that takes the filename strings and populates they in your listview
            mFileListAdapter = new FileListAdapter(mActivity, mFiles, R.layout.listview_file, new String[]{"filename"}, new int[]{R.id.lblFileName});

            // Set mFileListAdapter to the listview
            mLstFileManager.setAdapter(mFileListAdapter);
            // Height is recalculated for the new adapter's rows.
            setListViewHeightBasedOnChildren(mLstFileManager);

            // Set the title of the toolbar
            mLblTitleToolbar.setText(mAppName);

            // Check if the language is RTL
            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                // The layout direction follows the language file's name with .lng removed.
                mLstFileManager.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                mLstFileManager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            // Add a listener to the list item
            mLstFileManager.setOnItemClickListener((parent, view, position, id) -> {
                getListFilesOfCurrentDirectory(position);
            });

        } else {

            if (!mMainFrameLayout.checkReadExternalStoragePermission()) {

                mLblNoFileError.setText(Utils.trovaTesto("msgLoadFileError", mMainFrameLayout.mLanguageFile));
                mLblNoFileError.setTextColor(Color.BLACK);
                mLblNoFileError.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                mLblNoFileError.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
                mLblNoFileError.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                mLblNoFileError.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Logic for SDK Version 26 and above
                    mLblNoFileError.setAutoSizeTextTypeUniformWithConfiguration(
                            14, 18, 1,
                            TypedValue.COMPLEX_UNIT_SP);
                } else {
                    // Logic for SDK Versions below 26
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            mLblNoFileError,
                            14, 18, 1,
                            TypedValue.COMPLEX_UNIT_SP);
                }

            }

        }


    }

    /**
     * Shows the back arrow except where the last path segment equals mAppName, and the menu icon
     * when that segment equals mXmlFileName. Example: /storage/AppName hides the arrow;
     * /storage/AppName/Unit/p.xml with mXmlFileName p.xml shows both.
     */
    private void checkVisibilityButtons(String strTitle) {

        if (!strTitle.equals(mAppName)) {
            mImgToolbarLeft.setVisibility(View.VISIBLE);
            mImgToolbarLeft.setEnabled(true);
        } else {
            mImgToolbarLeft.setVisibility(View.INVISIBLE);
            mImgToolbarLeft.setEnabled(false);
        }

        if (strTitle.equals(mMainFrameLayout.mXmlFileName)) {
            mImgToolbarRight.setVisibility(View.VISIBLE);
            mImgToolbarRight.setEnabled(true);
        } else {
            mImgToolbarRight.setVisibility(View.INVISIBLE);
            mImgToolbarRight.setEnabled(false);
        }


    }

    // Check what the user has clicked and set the index!
    private void loadDialogValues(int index) {

        // Prepares the value dialog for row index of mArrayListConfiguration: finds the parameter
        // by name, loads its choices from the database with that row's algorithm and limit,
        // locates the current value among them, redraws and calls showParamValues. A failure at
        // any step lands in the catch, which closes the database, and no dialog opens.
        try {

            // Rows with an empty value or name are not editable and open nothing.
            if (mMainFrameLayout.mArrayListConfiguration.get(index).get("paramValues").equals("")
                    || (mMainFrameLayout.mArrayListConfiguration.get(index).get("paramName").equals(""))) {
                return;
            }

            // Save current position
            mFirstVisiblePosition = mLstFileManager.getFirstVisiblePosition();

            // Get the selected param name
            mSelectedParam = mMainFrameLayout.mArrayListConfiguration.get(index).get("paramName");

            // Check the index
            mMainFrameLayout.mIndex = cercaIndice(mMainFrameLayout.mParametri, mSelectedParam);

            // Clear the list values
            mMainFrameLayout.mParamValuesList.clear();

            // Create (or Open) the database
            mMainFrameLayout.mDatabase.createOrOpenDatabase(false);

            // Carico gli algoritmi e i limiti
            int algoritmo = Integer.parseInt(mMainFrameLayout.mAlgoritmi.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));
            // Algorithm and limit are taken at the parameter's index in mVisParametri, not at the
            // list position, since separator entries make the two differ; a non-numeric entry
            // throws and ends in the catch.
            int limite = Integer.parseInt(mMainFrameLayout.mLimiti.get(mMainFrameLayout.cercaIndice(mMainFrameLayout.mVisParametri, mSelectedParam)));

            // Get the values
            mMainFrameLayout.mParamValuesList = mMainFrameLayout.mDatabase.getListValue(limite, algoritmo);

            // Close the database
            mMainFrameLayout.mDatabase.close();

            // Get the selected param value
            int position = mMainFrameLayout.cercaIndice(mMainFrameLayout.mParamValuesList, mMainFrameLayout.mArrayListConfiguration.get(index).get("paramValues"));

            // The list is redrawn before the dialog opens, restoring the scroll to
            // mFirstVisiblePosition.
            loadParamsList();

            // Display the mParamValues of the selected mParameter in the list
            showParamValues(position);

            // Return to the item on which the lstViewParam is positioned
            mLstFileManager.setSelection(mFirstVisiblePosition);

        } catch (Exception ex) {

            Log.e("DEBUG", "Errore all'avvio");
            ex.printStackTrace();

            // Closed again here in case the failure came between opening and closing the database.
            mMainFrameLayout.mDatabase.close();
        }

    }

    // Get list of files of current directory
    private void getListFilesOfCurrentDirectory(int position) {

        // Check if the name of the file doesn't contain .xml, so it's a folder
        if (!(mFiles.get(position).get("filename").contains(".xml"))) {

            // Names without .xml count as folders and are entered; names with it count as files
            // and go to caricaVettori. For a folder, mFiles is replaced by its listing, and an
            // empty or unreadable folder shows a toast and lists the current folder again, so
            // mFiles matches the adapter in both cases. Example: tapping Unit at /storage/AppName
            // moves to /storage/AppName/Unit.
            String directory = mFiles.get(position).get("filename");
            mFiles = caricaListaFile(new File(mMainFrameLayout.mFilePath + "/" + directory).listFiles());

            if (mFiles.size() > 0) {

                // The path grows only when the folder has entries, so an empty folder never
                // becomes the current location.
                mMainFrameLayout.mFilePath += "/" + directory;
                mFileListAdapter = new FileListAdapter(mActivity, mFiles, R.layout.listview_file, new String[]{"filename"}, new int[]{R.id.lblFileName});
                mLblTitleToolbar.setText(directory);

            } else {

                Toast.makeText(mActivity, Utils.trovaTesto("msgLoadFileError", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();

                mFiles = caricaListaFile(new File(mMainFrameLayout.mFilePath).listFiles());
                mFileListAdapter = new FileListAdapter(mActivity, mFiles, R.layout.listview_file, new String[]{"filename"}, new int[]{R.id.lblFileName});

            }

            // Both branches end with a new adapter built on the current mFiles, which
            // FileListAdapter reads by position.
            mLstFileManager.setAdapter(mFileListAdapter);
            setListViewHeightBasedOnChildren(mLstFileManager);

        } else {

            // Split everything after "/"
            mMainFrameLayout.mControlUnitName = mMainFrameLayout.mFilePath.substring(mMainFrameLayout.mFilePath.lastIndexOf("/") + 1);

            // Save the name of the selected file
            mMainFrameLayout.mXmlFileName = mFiles.get(position).get("filename");

            // Load the list of params
            caricaVettori(mMainFrameLayout.mXmlFileName, mMainFrameLayout.mFilePath);

            // The name is appended only after caricaVettori, which takes the folder and the name
            // separately; mFilePath then names the file itself, the path that share, duplicate and
            // delete use, and it advances even when the load failed.
            mMainFrameLayout.mFilePath += "/" + mMainFrameLayout.mXmlFileName;
            mLblTitleToolbar.setText(mMainFrameLayout.mXmlFileName);

            mImgToolbarRight.setEnabled(true);
            mImgToolbarRight.setVisibility(View.VISIBLE);

        }

        // For a file the last segment equals mXmlFileName, so the menu icon stays on; for a folder
        // it is turned off unless the folder's name equals mXmlFileName.
        checkVisibilityButtons(mMainFrameLayout.mFilePath.substring(mMainFrameLayout.mFilePath.lastIndexOf("/") + 1).trim());

    }

    /**
     * Writes "Copy_" plus the file name into the same folder, replacing an existing copy. Errors
     * propagate to the menu handler, which shows a toast.
     */
    private void duplicateFile(String inputFile, String outputFile) throws Exception {

        // Output
        File file = new File(inputFile + "/" + "Copy_" + outputFile);

        // Create new file
        file.getParentFile().mkdirs();
        // createNewFile returns false when a copy already exists; the FileWriter below, opened
        // without append, then truncates it.
        file.createNewFile();

        BufferedReader reader = new BufferedReader(new FileReader(new File(inputFile + "/" + outputFile)));

        String buffer;
        FileWriter writer = new FileWriter(file, false);

        // readLine returns lines without their terminators, so each one is written back.
        while ((buffer = reader.readLine()) != null) {
            // Example: a source with lines a and b ending in CRLF is written as a, newline, b,
            // newline, and a last line without terminator gains one.
            writer.write(buffer + "\n");
        }

        // Both streams are closed after the copy loop, and only then is success reported.
        writer.close();
        reader.close();

        Log.w("DEBUG", "File duplicato correttamente!");
        Toast.makeText(mActivity, Utils.trovaTesto("msgDuplicationFileSuccess", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();

    }

    // mFilePath contiene il path + / + nomefile
    private void deleteFile(String mFilePath) {

        // From the confirm dialog the argument is the open file's full path; File.delete returns
        // false instead of throwing an IOException, which selects the failure toast. On success
        // the back arrow's handler runs through performClick, moving to the parent folder and
        // listing it, so the deleted file drops out of view.
        File auxFile = new File(mFilePath);

        if (auxFile.delete()) {

            Toast.makeText(mActivity, Utils.trovaTesto("msgDeleteFileSuccess", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
            Log.w("DEBUG", "File eliminato");

            // Return to the parent directory
            mImgToolbarLeft.performClick();

        } else {

            Toast.makeText(mActivity, Utils.trovaTesto("msgDeleteFileFail", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
            Log.w("DEBUG", "File non eliminato");
        }

    }

    // Show confirm msg to delete file
    private void showConfirmDeleteFile() {

        // Instance layout message confirm centrale
        View rootDialogView = getLayoutInflater().inflate(R.layout.dialog_message_confirm_change_code, null);
        // Non-cancellable confirmation; only its confirm button calls deleteFile, reading
        // mFilePath at click time.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(rootDialogView);
        builder.setCancelable(false);

        // Set the title
        TextView lblTitle = rootDialogView.findViewById(R.id.lblTitleConfirmChangeCode);
        lblTitle.setText(Utils.trovaTesto("alertDialogMsgTitleDeleteFile", mMainFrameLayout.mLanguageFile));
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblTitle.setTextColor(Color.BLACK);
        lblTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Logic for SDK Version 26 and above
            lblTitle.setAutoSizeTextTypeUniformWithConfiguration(
                    20, 24, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Logic for SDK Versions below 26
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    lblTitle,
                    20, 24, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }

        // Right-to-left languages align the title to the view's end.
        if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
            lblTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        } else {
            lblTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }

        // Set the subtitle
        TextView lblSubtitle = rootDialogView.findViewById(R.id.lblSubtitleConfirmChangeCode);
        lblSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblSubtitle.setTextColor(Color.BLACK);
        lblSubtitle.setText(Utils.trovaTesto("alertDialogMsgSubtitleDeleteFile", mMainFrameLayout.mLanguageFile));
        lblSubtitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Logic for SDK Version 26 and above
            lblSubtitle.setAutoSizeTextTypeUniformWithConfiguration(
                    12, 16, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Logic for SDK Versions below 26
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    lblSubtitle,
                    12, 16, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }

        AlertDialog alertDialogMessageConfirmChangeCode = builder.create();
        alertDialogMessageConfirmChangeCode.show();

        // Instance Change Code and Cancel button of alertDialogMessageConfirmChangeCode
        Button btnConfirm = rootDialogView.findViewById(R.id.btnConfirmChangeCode);
        Button btnCancel = rootDialogView.findViewById(R.id.btnCancelConfirmChangeCode);

        // Set text for btnConfirm
        btnConfirm.setText(Utils.trovaTesto("btnDeleteFile", mMainFrameLayout.mLanguageFile));
        btnConfirm.setOnClickListener(view -> {

            deleteFile(mMainFrameLayout.mFilePath);

            alertDialogMessageConfirmChangeCode.cancel();
            alertDialogMessageConfirmChangeCode.dismiss();

        });

        // Set text for btnCancel
        btnCancel.setText(Utils.trovaTesto("btnCancel", mMainFrameLayout.mLanguageFile));
        btnCancel.setOnClickListener(view -> {
            alertDialogMessageConfirmChangeCode.cancel();
            alertDialogMessageConfirmChangeCode.dismiss();
        });

        mMainFrameLayout.customPositiveButton(btnConfirm);
        mMainFrameLayout.customNegativeButton(btnCancel);

        alertDialogMessageConfirmChangeCode.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /* EVENT LIST ADAPTER */

    private class EventListAdapter extends SimpleAdapter {

        EventListAdapter(Context context, List<? extends Map<String, String>> eventList, int resource, String[] from, int[] to) {
            super(context, eventList, resource, from, to);
        }

        @NonNull
        @Override
        public View getView(int positionEvent, View convertViewEvent, @NonNull ViewGroup parentEvent) {

            // SimpleAdapter binds code, description and gate state from the row's map first; the
            // styling and alignment are applied on top on every call.
            View view = super.getView(positionEvent, convertViewEvent, parentEvent);

            TextView eventCode = view.findViewById(R.id.eventCode);
            eventCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            eventCode.setTextColor(Color.BLACK);
            eventCode.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                eventCode.setAutoSizeTextTypeUniformWithConfiguration(
                        16, 20, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        eventCode,
                        16, 20, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            // In right-to-left languages the text is aligned to the view's end but keeps
            // left-to-right text direction.
            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                eventCode.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                eventCode.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                eventCode.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            TextView eventGateStatus = view.findViewById(R.id.eventGateState);
            eventGateStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            eventGateStatus.setTextColor(Color.BLACK);
            // The prefix is added to the text SimpleAdapter has just bound from eventGateState, so
            // recycled rows do not collect repeated prefixes.
            eventGateStatus.setText(" - " + eventGateStatus.getText().toString());
            eventGateStatus.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                eventGateStatus.setAutoSizeTextTypeUniformWithConfiguration(
                        12, 16, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        eventGateStatus,
                        12, 16, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                eventGateStatus.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                eventGateStatus.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                eventGateStatus.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            TextView eventDescription = view.findViewById(R.id.eventDescription);
            eventDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            eventDescription.setTextColor(Color.parseColor("#707070"));
            eventDescription.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Bold.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                eventDescription.setAutoSizeTextTypeUniformWithConfiguration(
                        12, 14, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        eventDescription,
                        12, 14, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                eventDescription.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                eventDescription.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                eventDescription.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            return view;

        }

    }

    /* LIST PARAM ADAPTER */

    private class ListParamAdapter extends SimpleAdapter {

        ListParamAdapter(Context context, List<? extends Map<String, String>> list, int resource, String[] from, int[] to) {
            super(context, list, resource, from, to);
        }

        @NonNull
        @Override
        public View getView(int positionParam, View convertViewParam, @NonNull ViewGroup parentParam) {

            // Styles the three texts SimpleAdapter has just bound: name in semibold black, value
            // in bold red, description in grey, each auto-sized within the given sp bounds.
            View view = super.getView(positionParam, convertViewParam, parentParam);

            TextView params = view.findViewById(R.id.params);
            params.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            params.setTextColor(Color.BLACK);
            params.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                params.setAutoSizeTextTypeUniformWithConfiguration(
                        18, 22, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        params,
                        18, 22, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                params.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                params.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                params.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            TextView value = view.findViewById(R.id.value);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            //Set Color Red
            value.setTextColor(Color.parseColor("#E53030"));
            value.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Bold.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                value.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        value,
                        14, 18, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                value.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                value.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            TextView description = view.findViewById(R.id.description);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            description.setTextColor(Color.parseColor("#707070"));
            description.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                description.setAutoSizeTextTypeUniformWithConfiguration(
                        12, 14, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        description,
                        12, 14, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                description.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                description.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                description.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            return view;

        }

    }

    /**
     * Row adapter for folder listings: SimpleAdapter binds filename, while icon, modification date
     * and styling are worked out per row from mFiles and mFilePath.
     */
    private class FileListAdapter extends SimpleAdapter {

        FileListAdapter(Context context, List<? extends Map<String, String>> list, int resource, String[] from, int[] to) {
            super(context, list, resource, from, to);
        }

        @Override
        public View getView(int positionFile, View convertViewFile, @NonNull ViewGroup parentFile) {

            View view = super.getView(positionFile, convertViewFile, parentFile);

            // The icon is chosen from the outer mFiles field at this position, not from the
            // adapter's own list, so mFiles must hold the rows the adapter was built with.
            ImageView imgFileIcon = view.findViewById(R.id.imgFileIcon);

            // Check if there is a .xml string
            if (mFiles.get(positionFile).get("filename").contains(".xml")) {
                imgFileIcon.setImageResource(R.drawable.file_icon);
            } else {
                imgFileIcon.setImageResource(R.drawable.folder_icon);
            }

            TextView fileName = view.findViewById(R.id.lblFileName);
            fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            fileName.setTextColor(Color.BLACK);
            fileName.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                fileName.setAutoSizeTextTypeUniformWithConfiguration(
                        12, 20, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        fileName,
                        12, 20, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                fileName.setGravity(Gravity.CENTER_VERTICAL);
                fileName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                fileName.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                fileName.setGravity(Gravity.CENTER_VERTICAL);
                fileName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            // The date is the last modification of mFilePath plus the row's name;
            // File.lastModified returns 0 for a missing file, which prints as the epoch start in
            // local time.
            File mFile = new File(mMainFrameLayout.mFilePath + "/" + mFiles.get(positionFile).get("filename"));
            long lastModified = mFile.lastModified();

            // The pattern prints day/month/year, a dash, then hour:minute on a 24-hour clock, with
            // the Italian locale fixed regardless of the language file.
            String date = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.ITALIAN).format(lastModified);

            // To see dateLastModified
            TextView dateLastModified = view.findViewById(R.id.lblDateLastModified);
            dateLastModified.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            dateLastModified.setTextColor(Color.parseColor("#707070"));
            dateLastModified.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            dateLastModified.setText(Utils.trovaTesto("lblLastEdit", mMainFrameLayout.mLanguageFile) + " " + date);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Logic for SDK Version 26 and above
                dateLastModified.setAutoSizeTextTypeUniformWithConfiguration(
                        12, 13, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            } else {
                // Logic for SDK Versions below 26
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        dateLastModified,
                        12, 13, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }

            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", ""))) {
                dateLastModified.setGravity(Gravity.CENTER_VERTICAL);
                dateLastModified.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                dateLastModified.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                dateLastModified.setGravity(Gravity.CENTER_VERTICAL);
                dateLastModified.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            ImageView imgArrow = view.findViewById(R.id.imgArrowFileManager);
            imgArrow.setVisibility(View.VISIBLE);

            return view;

        }

    }

}
