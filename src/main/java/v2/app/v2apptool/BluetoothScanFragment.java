/*
 * Lists nearby Bluetooth LE devices that pass an address and name filter, and lets the user tap
 * one to connect through the hosting MainFrameLayout. On creation it registers a receiver for
 * adapter state changes. If the launching intent carries a "pathFile" extra, it also starts a
 * Drive backup, signing in first when the account lacks the Drive file scope. Once the activity
 * exists, it sets up the toolbar and runs a runtime-permission chain that ends in checkBluetooth,
 * which asks for Bluetooth or location to be enabled and then starts a timed scan. KitKat uses the
 * legacy startLeScan, later versions use BluetoothLeScanner; scanRunning prevents overlapping
 * scans, and a Handler timeout clears it. Accepted devices go into mScanResults and
 * mScanAddresses, which ScanResultsAdapter shows with a last-connection date read from a
 * devices.dev file.
 */
package v2.app.v2apptool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;

@SuppressLint("InlinedApi,NewApi")
public class BluetoothScanFragment extends Fragment
{
    /**
     * Host activity, set in onAttach; used for context, permission checks, toasts and posting list
     * updates onto the UI thread.
     */
    private Activity mActivity;

    /**
     * The same object as mActivity, cast to MainFrameLayout, so onAttach throws ClassCastException
     * for any other host; it holds the shared Bluetooth adapter, language file, chosen device and
     * Google account.
     */
    private MainFrameLayout mMainFrameLayout;

    /**
     * True after the user cancelled the enable-Bluetooth request; while set, onResume does not ask
     * again, and onPause clears it when pause is set.
     */
    private boolean mRefused;

    /**
     * Set when Bluetooth turns off or when onPause runs with pause set, cleared when the ON
     * broadcast arrives; onResume re-runs checkBluetooth while it is true and mRefused is false.
     */
    private boolean mCheckBt;

    /**
     * Application label, used in init as the marker where the backup path starts.
     */
    private String nomeApp;

    /**
     * Path handed to the backup task; empty after initDefault until init copies it from the
     * "pathFile" extra.
     */
    private String mPercorsoFileDrive;

    /**
     * Rows shown in the list; ScanResultsAdapter holds this same list, so additions appear after
     * notifyDataSetChanged.
     */
    private ArrayList<ScanInfo> mScanResults;

    /**
     * Addresses already present in mScanResults, kept in step with it so each device is listed
     * once per scan.
     */
    private HashSet<String> mScanAddresses;

    /**
     * Scanner fetched by the latest scanDevice call; null before the first such scan and after
     * onDestroy.
     */
    private BluetoothLeScanner mScanner;

    /**
     * Created lazily by scanCallback() and then reused for every start and stop.
     */
    private ScanCallback mScanCallback;

    /**
     * Created in initDefault on the thread that runs onCreate, and used only to post and remove
     * the scan timeouts.
     */
    private Handler handler;

    /**
     * True from the start of a scan until its timeout runnable runs; a start request while it is
     * true shows the msgScanError toast instead.
     */
    private boolean scanRunning;

    /**
     * Records whether mReceiver is registered, so onDestroy unregisters it at most once.
     */
    private boolean receiver;

    /**
     * When true, onPause stops the running scan and sets mCheckBt; checkBluetooth sets it false
     * before asking to enable Bluetooth, and onActivityResult sets it true.
     */
    private boolean pause;

    /**
     * True when the permission chain was started by the toolbar refresh button;
     * requestPermissions() resets it to false for the initial chain.
     */
    private boolean refreshScan;

    /**
     * Built in init over mScanResults and attached to the ListView in onCreateView; nulled in
     * onDestroy.
     */
    private ScanResultsAdapter mScanResultsAdapter;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Request codes 0–3 form a chain. 0 is read storage, then location. 2 is location, then
        // write storage, unless this is a refresh from the toolbar. 1 is write storage, then
        // accounts. 3 is accounts, after which Bluetooth is always checked. Each step asks for the
        // next permission only while it is still missing, else checks Bluetooth. An interrupted
        // request brings empty results and counts as cancelled.
        if (grantResults.length == 0)
            return;

        // Results are matched on request code alone, and only the first entry of grantResults is
        // read, since each request asks for one permission.
        switch (requestCode)
        {
            case Constant.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                /* READ_EXTERNAL_STORAGE Permission */
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.w("DEBUG", "READ_EXTERNAL_STORAGE permission granted");

                    if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constant.REQUEST_PERMISSION_FINE_LOCATION_SERVICE);
                    else
                        checkBluetooth();
                }
                else
                if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    // On denial, a dialog that cannot be dismissed by back or outside taps is
                    // shown; its Ok button continues the chain exactly as a grant would, so a
                    // refusal does not stop the flow toward scanning.
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

                    alertDialog.setCancelable(false);

                    alertDialog.setTitle(Utils.trovaTesto("alertDialogMsgTitlePermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setMessage(Utils.trovaTesto("alertDialogMsgStoragePermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setPositiveButton("Ok", (dialog, which) -> {
                        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constant.REQUEST_PERMISSION_FINE_LOCATION_SERVICE);
                        else
                            checkBluetooth();

                        dialog.cancel();

                        dialog.dismiss();
                    });

                    alertDialog.show();
                }
                break;

            case Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
                /* WRITE_EXTERNAL_STORAGE Permission */
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("DEBUG", "WRITE_EXTERNAL_STORAGE permission granted");

                    if (mActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, Constant.REQUEST_PERMISSION_GET_ACCOUNTS);
                    else
                        checkBluetooth();
                }
                else
                if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

                    alertDialog.setCancelable(false);

                    alertDialog.setTitle(Utils.trovaTesto("alertDialogMsgTitlePermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setMessage(Utils.trovaTesto("alertDialogMsgStoragePermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setPositiveButton("Ok", (dialog, which) -> {
                        dialog.cancel();

                        dialog.dismiss();

                        if (mActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, Constant.REQUEST_PERMISSION_GET_ACCOUNTS);
                        else
                            checkBluetooth();
                    });

                    alertDialog.show();
                }
                break;

            case Constant.REQUEST_PERMISSION_FINE_LOCATION_SERVICE:
                /* ACCESS_FINE_LOCATION Permission */
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("DEBUG", "ACCESS_FINE_LOCATION permission granted");

                    // With refreshScan set, a missing write-storage permission is not requested,
                    // and the refresh goes straight to the Bluetooth check.
                    if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && !refreshScan)
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                    else
                        checkBluetooth();
                }
                else
                if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

                    alertDialog.setCancelable(false);

                    alertDialog.setTitle(Utils.trovaTesto("alertDialogMsgTitlePermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setMessage(Utils.trovaTesto("alertDialogMsgLocationPermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setPositiveButton("Ok", (dialog, which) -> {
                        dialog.cancel();

                        dialog.dismiss();

                        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && !refreshScan)
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                        else
                            checkBluetooth();
                    });

                    alertDialog.show();
                }
                break;

            case Constant.REQUEST_PERMISSION_GET_ACCOUNTS:
                /* GET_ACCOUNTS Permission */
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("DEBUG", "GET_ACCOUNTS permission granted");

                    // Contacts are read only when this permission was granted; the Bluetooth check
                    // below runs in both outcomes.
                    mMainFrameLayout.getContacts();
                }
                else
                if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

                    alertDialog.setCancelable(false);

                    alertDialog.setTitle(Utils.trovaTesto("alertDialogMsgTitlePermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setMessage(Utils.trovaTesto("alertDialogMsgAccountPermission", mMainFrameLayout.mLanguageFile));

                    alertDialog.setPositiveButton("Ok", (dialog, which) -> {
                        dialog.cancel();

                        dialog.dismiss();
                    });

                    alertDialog.show();
                }

                // On denial, this runs right after the dialog is shown, not after Ok is pressed,
                // because the Ok button here only closes the dialog.
                checkBluetooth();
                break;
        }
    }

    /**
     * Legacy scan callback, started by scanLeDevice on KitKat and stopped by scanLeTimeout,
     * onPause or onDestroy.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() 
    {
        @Override
        public void onLeScan(BluetoothDevice dev, int rssi, byte[] scanRecord)
        {
            // If the adapter is gone or no longer on, the callback unregisters itself; scanRunning
            // stays true until scanLeTimeout runs.
            if (mMainFrameLayout.mBluetoothAdapter == null || mMainFrameLayout.mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
            {
                if (mMainFrameLayout.mBluetoothAdapter != null)
                    mMainFrameLayout.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                return;
            }

            // Read here, off the UI thread, and captured by the lambda below, which filters on it.
            String deviceName = dev.getName();

            // A device is listed only if its address contains the given prefix, its name is
            // non-null and not blank, its name does not contain "V2_GO", and its address has not
            // been seen yet. The HashSet stops a device that advertises repeatedly from adding
            // duplicate rows. This callback comes on a binder thread, so the list is changed on
            // the UI thread.
            mActivity.runOnUiThread(() -> {
                if (dev.getAddress().contains("8C:14:7D:8") && deviceName != null && deviceName.trim().length() > 0 && !deviceName.contains("V2_GO") && mScanAddresses != null && !mScanAddresses.contains(dev.getAddress()))
                {
                    // Overwritten by each newly accepted device, so it holds the most recently
                    // listed one; a tap connects by the tapped row's address instead.
                    mMainFrameLayout.mDevice = dev;

                    ScanInfo result = new ScanInfo(dev.getName(), dev.getAddress());

                    // The address and the row are added together, so the set and the list stay the
                    // same size.
                    mScanAddresses.add(dev.getAddress());
                    mScanResults.add(result);

                    mScanResultsAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Both fields point to the same host; a host that is not a MainFrameLayout fails the cast
     * here.
     */
    public void onAttach(Context context)
    {
        super.onAttach(context);

        mActivity = (Activity) context;

        mMainFrameLayout = (MainFrameLayout) mActivity;
    }

    /**
     * init runs before super.onCreate, using the mActivity and mMainFrameLayout set in onAttach.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        init();

        super.onCreate(savedInstanceState);
    }

    /**
     * Posted by scanLeDevice with a delay of Constant.SCAN_PERIOD_MILLIS and removed again in
     * onPause and onDestroy.
     */
    private Runnable scanLeTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // The scan is only stopped when the adapter is still on. scanRunning is reset either
            // way, so a scan can start again after Bluetooth was switched off during the window.
            if (mMainFrameLayout.mBluetoothAdapter != null && mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
            {
                mMainFrameLayout.mBluetoothAdapter.stopLeScan(mLeScanCallback);

                Log.w("DEBUG", "Scansione terminata");

                mActivity.setProgressBarIndeterminateVisibility(false);
            }

            scanRunning = false;
        }
    };

    /**
     * Posted by scanDevice with a delay of Constant.SCAN_PERIOD_MILLIS and removed again in
     * onPause and onDestroy.
     */
    private Runnable scanTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // This has the same rule as scanLeTimeout: with the adapter off or no scanner, only
            // scanRunning is reset.
            if (mMainFrameLayout.mBluetoothAdapter != null && mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && mScanner != null)
            {
                // scanCallback() returns the instance passed to startScan, which stopScan needs to
                // find the running scan.
                mScanner.stopScan(scanCallback());

                Log.w("DEBUG", "Scansione terminata");

                mActivity.setProgressBarIndeterminateVisibility(false);
            }

            scanRunning = false;
        }
    };

    // The same instance is returned every time so that stopScan() matches the running scan
    private ScanCallback scanCallback()
    {
        // Built on first use only, so every later call, including those from stop paths, gets the
        // same object.
        if (mScanCallback == null)
        {
            mScanCallback = new ScanCallback()
            {
                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    // Unlike the legacy callback, this one does not stop the scan when the adapter
                    // is off; it only ignores the result, and it changes the list directly without
                    // posting to the UI thread.
                    if (mMainFrameLayout.mBluetoothAdapter != null && mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                    {
                        BluetoothDevice dev = result.getDevice();

                        String deviceName = dev.getName();

                        // Same filter as the legacy path: for example, a device named "   " is
                        // skipped because trim leaves length 0, as is any name containing "V2_GO"
                        // or an address already in mScanAddresses.
                        if (dev.getAddress().contains("8C:14:7D:8") && deviceName != null && deviceName.trim().length() > 0 && !deviceName.contains("V2_GO") && mScanAddresses != null && !mScanAddresses.contains(dev.getAddress()))
                        {
                            mMainFrameLayout.mDevice = dev;

                            ScanInfo results = new ScanInfo(dev.getName(), dev.getAddress());

                            mScanAddresses.add(dev.getAddress());
                            mScanResults.add(results);

                            mScanResultsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
        }

        return mScanCallback;
    }

    /**
     * Registered in init for ACTION_STATE_CHANGED and unregistered in onDestroy; any exception in
     * handling, such as a null action, is logged and swallowed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                // Defaults to BluetoothAdapter.ERROR when the extra is absent, which matches
                // neither the OFF nor the ON branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    // Turning Bluetooth off empties the list, and mCheckBt makes the next onResume
                    // ask again.
                    if (state == BluetoothAdapter.STATE_OFF)
                    {
                        clearScanResults();

                        mCheckBt = true;
                    }
                    else
                    if (state == BluetoothAdapter.STATE_ON)
                    {
                        mCheckBt = false;

                        // Only on Lollipop does the ON broadcast start a scan itself; other
                        // versions start nothing from here.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                        {
                            scanDevice();

                            if (Settings.Secure.getInt(mActivity.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF)
                                scanDevice();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("DEBUG", "Error on broadcast receiver");

                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_scan, container, false);

        ListView mScanDeviceList = rootView.findViewById(R.id.scanListBluetoothDevice);
        // The adapter was built during onCreate, so it already exists when the view is created.
        mScanDeviceList.setAdapter(mScanResultsAdapter);

        // A tap pushes LoadingFragment onto the back stack before connecting, so Back removes the
        // loading overlay.
        mScanDeviceList.setOnItemClickListener((parent, view, position, id) -> {
            getFragmentManager().beginTransaction()
                    .add(new LoadingFragment(), "loading")
                    .addToBackStack(null)
                    .commit();

            ScanInfo mScanResult = (ScanInfo) mScanResultsAdapter.getItem(position);

            Log.w("DEBUG", "Position of selected item -> " + String.valueOf(position));

            // The trimmed name is stored on the host before connecting, for example "Dev " becomes
            // "Dev".
            mMainFrameLayout.mBluetoothDeviceName = mScanResult.name.trim();

            // The device is looked up again by the row's stored address rather than taken from
            // mDevice.
            mMainFrameLayout.connectBluetooth(mMainFrameLayout.mBluetoothAdapter.getRemoteDevice(mScanResult.address));
        });

        TextView lblFoundDevice = rootView.findViewById(R.id.lblFoundBluetoothDevice);
        lblFoundDevice.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        lblFoundDevice.setTextColor(Color.parseColor("#707070"));
        lblFoundDevice.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblFoundDevice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        lblFoundDevice.setText(Utils.trovaTesto("lblFoundBluetoothDevice", mMainFrameLayout.mLanguageFile));

        // Text auto-sizes between 16 and 20 sp in 1 sp steps, natively from Android O and through
        // TextViewCompat below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            lblFoundDevice.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblFoundDevice, 16, 20, 1, TypedValue.COMPLEX_UNIT_SP);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Requires an AppCompatActivity host with a support action bar; a null action bar would
        // throw on the next line.
        ActionBar actionBar = ((AppCompatActivity) mActivity).getSupportActionBar();

        actionBar.setCustomView(R.layout.custom_toolbar);

        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);

        ImageView imgButtonLeft = actionBar.getCustomView().findViewById(R.id.imgLeft);
        // Made INVISIBLE rather than GONE, so it still takes its space and the title stays
        // centred.
        imgButtonLeft.setVisibility(View.INVISIBLE);

        ImageView imgRefreshScan = actionBar.getCustomView().findViewById(R.id.imgRight);
        imgRefreshScan.setImageResource(R.drawable.refresh_white);
        // From Android M on, refreshScan is set and a missing location permission is requested
        // first; that result then goes through checkBluetooth. Otherwise, or below M, the scan is
        // refreshed at once.
        imgRefreshScan.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                refreshScan = true;

                if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constant.REQUEST_PERMISSION_FINE_LOCATION_SERVICE);
                else
                    refreshBluetoothScan();
            }
            else
                refreshBluetoothScan();
        });

        TextView lblText = actionBar.getCustomView().findViewById(R.id.lblTitleToolbar);
        lblText.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblText.setText(Utils.trovaTesto("actionBarBluetoothScan", mMainFrameLayout.mLanguageFile));
        lblText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        lblText.setTextColor(Color.WHITE);
        lblText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            lblText.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        else
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblText, 16, 20, 1, TypedValue.COMPLEX_UNIT_SP);

        // Started after the toolbar is built; the chain ends in checkBluetooth, either directly or
        // through onRequestPermissionsResult.
        requestPermissions();
    }

    /**
     * One list row; a name is only accepted after the callbacks checked that it is non-null and
     * not blank.
     */
    private class ScanInfo
    {
        String name;

        String address;

        ScanInfo(String name, String address)
        {
            this.name = name;

            this.address = address;
        }
    }

    /**
     * Reads the list it was given by reference, so it always shows the current contents of
     * mScanResults.
     */
    private class ScanResultsAdapter extends BaseAdapter
    {
        Activity activity;

        ArrayList<ScanInfo> data;

        LayoutInflater inflater;

        ScanResultsAdapter(Activity activity, ArrayList<ScanInfo> data)
        {
            this.activity = activity;

            this.data = data;

            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return data.size();
        }

        public Object getItem(int pos)
        {
            return data.get(pos);
        }

        public long getItemId(int pos)
        {
            // The position doubles as the id, since rows have no stable key.
            return pos;
        }

        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ScanInfo mItem = data.get(pos);
            // Read from devices.dev on every bind; an empty string means the address is not in the
            // file, and "---" means the read failed.
            String mDate = retrieveDateLastConnection(mItem.address);

            // A recycled row is reused, and every text, image and gravity below is set again so no
            // value from the previous row remains.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.scan_list_row, null);

            TextView deviceName = convertView.findViewById(R.id.lblDeviceName);
            deviceName.setText(mItem.name);
            deviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            deviceName.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            deviceName.setTextColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                deviceName.setAutoSizeTextTypeUniformWithConfiguration(16, 20, 1, TypedValue.COMPLEX_UNIT_SP);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(deviceName, 16, 20, 1, TypedValue.COMPLEX_UNIT_SP);

            TextView lastConnection = convertView.findViewById(R.id.lblDateLastConnection);
            // Shows the localized label, a space, then the date value, for example the label
            // followed by "---" after a read error.
            lastConnection.setText(Utils.trovaTesto("lblLastConnection", mMainFrameLayout.mLanguageFile) + " " + mDate);
            lastConnection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            lastConnection.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            lastConnection.setTextColor(Color.parseColor("#707070"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                lastConnection.setAutoSizeTextTypeUniformWithConfiguration(13, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            else
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lastConnection, 13, 16, 1, TypedValue.COMPLEX_UNIT_SP);

            ImageView bluetoothImage = convertView.findViewById(R.id.imgBluetoothIcon);
            bluetoothImage.setImageResource(R.drawable.dispositivo_icon);

            ImageView bluetoothState = convertView.findViewById(R.id.imgBluetoothOnOff);
            bluetoothState.setImageResource(R.drawable.flag_big_green);

            // The language file's name without ".lng" is passed to RTLUtils; for example "xx.lng"
            // is checked as "xx", and right-to-left languages align the texts to the end.
            if (RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng", "")))
            {
                deviceName.setGravity(Gravity.END);
                lastConnection.setGravity(Gravity.END);
            }
            else
            {
                deviceName.setGravity(Gravity.START);
                lastConnection.setGravity(Gravity.START);
            }

            return convertView;
        }
    }

    /**
     * Order of checks: a Bluetooth state of exactly OFF asks to enable it; otherwise, location
     * mode off asks for location; otherwise, a scan starts. Intermediate states such as turning on
     * therefore go on to the location check. A SettingNotFoundException or a null adapter is
     * caught and logged.
     */
    private void checkBluetooth()
    {
        try
        {
            if (mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
            {
                // Cleared so that the pause caused by the enable dialog does not stop scans or set
                // mCheckBt.
                pause = false;

                //RICHIEDO ATTIVAZIONE BLUETOOTH
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Constant.REQUEST_SERVICE_BLUETOOTH);
            }
            else
            if (Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF)
            {
                //RICHIEDO ATTIVAZIONE LOCATION MODE
                showSettingsAlert();
            }
            else
                refreshBluetoothScan();
        }
        catch (Exception e)
        {
            Log.e("DEBUG", e.getMessage());

            e.printStackTrace();
        }
    }

    /**
     * Below Android M, nothing is asked at run time. From O on, the chain starts with read
     * storage, and with that permission held it goes straight to checkBluetooth. On M to N, it
     * asks for location, write storage and accounts in that order, and only when all are held
     * reads contacts before checking Bluetooth.
     */
    private void requestPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            checkBluetooth();

            return;
        }

        // Reset so the location step in onRequestPermissionsResult goes on to request write
        // storage.
        refreshScan = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            else
                checkBluetooth();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constant.REQUEST_PERMISSION_FINE_LOCATION_SERVICE);
            else if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            else if (mActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, Constant.REQUEST_PERMISSION_GET_ACCOUNTS);
            else
            {
                mMainFrameLayout.getContacts();

                checkBluetooth();
            }
        }
    }

    /**
     * Re-runs the Bluetooth and location checks on return, for example after Bluetooth was turned
     * off elsewhere, unless the user already declined enabling it.
     */
    public void onResume()
    {
        super.onResume();

        try
        {
            if (mCheckBt && !mRefused)
                checkBluetooth();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Settings lookups throw SettingNotFoundException, which is the only exception caught here;
     * any other exception propagates.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            switch (requestCode)
            {
                // Result of the location resolution dialog: a cancel with Bluetooth off sets pause
                // and starts nothing; every other outcome refreshes the scan, which shows a toast
                // if Bluetooth is still off.
                case Constant.REQUEST_SERVICE_LOCATION:
                    if (resultCode == Activity.RESULT_CANCELED)
                    {
                        if (mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
                        {
                            pause = true;

                            return;
                        }
                    }

                    refreshBluetoothScan();
                    break;

                case Constant.REQUEST_SERVICE_BLUETOOTH:
                    // A cancel stops onResume from asking again until onPause clears the flag.
                    mRefused = resultCode == Activity.RESULT_CANCELED;

                    // With location off, the location dialog follows; with location on, no scan
                    // starts here, and pause makes the next onPause stop any scan and set
                    // mCheckBt.
                    if (Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF)
                        showSettingsAlert();
                    else
                        pause = true;
                    break;

                case Constant.REQUEST_GOOGLE_SIGN_IN:
                    // Sign-in with the Drive file scope: then the backup of mPercorsoFileDrive
                    Task<GoogleSignInAccount> signIn = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // The backup runs only when sign-in succeeded and the Drive file scope was
                    // granted; isSuccessful is checked first, so getResult is not reached on a
                    // failed task.
                    if (signIn.isSuccessful() && signIn.getResult().getGrantedScopes().contains(Drive.SCOPE_FILE))
                    {
                        mMainFrameLayout.mGoogleSignInAccount = signIn.getResult();
                        mMainFrameLayout.mBackupCloudRequestTask.execute(mPercorsoFileDrive);
                    }
                    break;
            }
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless pause is set; then it stops the scan that matches the API level and
     * removes its pending timeout.
     */
    public void onPause()
    {
        super.onPause();

        if (pause)
        {
            mRefused = false;

            // Lollipop and later scan through mScanner, which is only stopped while the adapter is
            // on; older versions use the legacy callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (mMainFrameLayout.mBluetoothAdapter != null && mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                {
                    if (mScanner != null)
                    {
                        mScanner.stopScan(scanCallback());

                        handler.removeCallbacks(scanTimeout);
                    }
                }
            }
            else
            {
                if (mMainFrameLayout.mBluetoothAdapter != null)
                {
                    mMainFrameLayout.mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    handler.removeCallbacks(scanLeTimeout);
                }
            }

            mCheckBt = true;
        }
    }

    /**
     * Stops the scan for the current API level, cancels its timeout and unregisters the receiver,
     * all inside one catch so a failure does not escape onDestroy.
     */
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (mMainFrameLayout.mBluetoothAdapter != null && mMainFrameLayout.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                    if (mScanner != null)
                        mScanner.stopScan(scanCallback());

                handler.removeCallbacks(scanTimeout);
            }
            else
            {
                if (mMainFrameLayout.mBluetoothAdapter != null)
                    mMainFrameLayout.mBluetoothAdapter.stopLeScan(mLeScanCallback);

                handler.removeCallbacks(scanLeTimeout);
            }

            if (receiver)
            {
                mActivity.unregisterReceiver(mReceiver);

                receiver = false;
            }

            // These are nulled after the receiver is gone. A late scan callback then skips its add
            // because of the mScanAddresses null check.
            mScanResults = null;
            mScanAddresses = null;
            mScanResultsAdapter = null;
            mScanner = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties the list and the address set together, so a device seen in an earlier scan can be
     * listed again.
     */
    private void clearScanResults()
    {
        mScanResults.clear();
        mScanAddresses.clear();

        mScanResultsAdapter.notifyDataSetChanged();
    }

    /**
     * The timeout is posted before the scan starts and the list is cleared, so each run begins
     * with an empty list and ends after Constant.SCAN_PERIOD_MILLIS.
     */
    private void scanLeDevice()
    {
        if (!scanRunning)
        {
            scanRunning = true;

            handler.postDelayed(scanLeTimeout, Constant.SCAN_PERIOD_MILLIS);

            clearScanResults();

            mActivity.setProgressBarIndeterminateVisibility(true);

            mMainFrameLayout.mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else
            Toast.makeText(mActivity, Utils.trovaTesto("msgScanError", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
    }

    /**
     * Scans with no filters in balanced mode, so every advertiser reaches the callback, which does
     * all the filtering.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanDevice()
    {
        if (!scanRunning)
        {
            scanRunning = true;

            handler.postDelayed(scanTimeout, Constant.SCAN_PERIOD_MILLIS);

            clearScanResults();

            mActivity.setProgressBarIndeterminateVisibility(true);

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            // Fetched from the host's adapter on every start, replacing any earlier scanner.
            mScanner = mMainFrameLayout.mBluetoothAdapter.getBluetoothLeScanner();

            mScanner.startScan(null, settings, scanCallback());
        }
        else
            Toast.makeText(mActivity, Utils.trovaTesto("msgScanError", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks Play services whether the high-accuracy location request below can be met. Success
     * refreshes the scan; a ResolvableApiException shows the system dialog under
     * REQUEST_SERVICE_LOCATION; any other failure is only logged.
     */
    private void showSettingsAlert()
    {
        new GoogleApiClient.Builder(mActivity).addApi(LocationServices.API).build().connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // These 10000 ms and 5000 ms intervals only describe the request that is checked; no
        // location updates are requested here.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(mActivity);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                Log.w("DEBUG", "Location settings are satisfied.");

                refreshBluetoothScan();
            }
        });

        task.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                Log.w("DEBUG", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                if (e instanceof ResolvableApiException)
                {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try
                    {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mActivity, Constant.REQUEST_SERVICE_LOCATION);
                    }
                    catch (IntentSender.SendIntentException sendEx)
                    {
                        Log.e("DEBUG", "Error");

                        sendEx.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Defaults must be set first, because the adapter built below wraps mScanResults. Any
     * exception, including a failed path cut or sign-in launch, is logged and leaves the fragment
     * otherwise set up.
     */
    private void init()
    {
        try
        {
            initDefault();

            Configuration cfg = getResources().getConfiguration();

            // A smallest width of at least 600 dp selects sensor landscape, otherwise sensor
            // portrait; for example, 800 dp gives landscape and 411 dp gives portrait.
            int orientation = (cfg.smallestScreenWidthDp >= 600) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

            mActivity.setRequestedOrientation(orientation);

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            mActivity.registerReceiver(mReceiver, filter);

            receiver = true;

            // Wraps the same list object the scan callbacks fill.
            mScanResultsAdapter = new ScanResultsAdapter(mActivity, mScanResults);

            // mPercorsoFileDrive was just set empty by initDefault, so the extra is read whenever
            // it is present.
            if (mActivity.getIntent().hasExtra("pathFile") && mPercorsoFileDrive.equals(""))
            {
                mPercorsoFileDrive = mActivity.getIntent().getExtras().get("pathFile").toString();
                // Keeps the path from the first occurrence of the app label, for example
                // "/sdcard/App/x.bak" with label "App" becomes "App/x.bak"; without the label,
                // indexOf gives -1 and substring throws into the catch below.
                mPercorsoFileDrive = mPercorsoFileDrive.substring(mPercorsoFileDrive.indexOf(nomeApp));

                // Sign-in is started when no account is stored or it lacks the Drive file scope;
                // the backup then runs from onActivityResult. Otherwise it runs at once.
                if (mMainFrameLayout.mGoogleSignInAccount == null || !mMainFrameLayout.mGoogleSignInAccount.getGrantedScopes().contains(Drive.SCOPE_FILE))
                {
                    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(Drive.SCOPE_FILE).build();
                    startActivityForResult(GoogleSignIn.getClient(mActivity.getApplicationContext(), signInOptions).getSignInIntent(), Constant.REQUEST_GOOGLE_SIGN_IN);
                }
                else
                    mMainFrameLayout.mBackupCloudRequestTask.execute(mPercorsoFileDrive);
            }
        }
        catch (Exception e)
        {
            Log.e("DEBUG", "Errore");

            e.printStackTrace();
        }
    }

    /**
     * Resets all scan state and creates fresh collections; it also stores the package name on the
     * host, which retrieveDateLastConnection uses to build the file path.
     */
    private void initDefault()
    {
        mScanResults = new ArrayList<>();

        scanRunning = false;

        mRefused = false;

        mCheckBt = false;

        mScanAddresses = new HashSet<>();

        mScanResultsAdapter = null;

        mScanner = null;

        // Bound to the looper of the calling thread, so the timeouts run on that thread.
        handler = new Handler();

        mPercorsoFileDrive = "";

        nomeApp = getString(mActivity.getApplicationInfo().labelRes);

        mMainFrameLayout.mPackageName = mActivity.getPackageName();
    }

    /**
     * Uses the adapter from BluetoothManager rather than the host's field. KitKat scans with the
     * legacy API, Lollipop with the scanner regardless of location, and M or later only with
     * location mode on, otherwise doing nothing. With Bluetooth off, a toast is shown:
     * msgBluetooth below M, msgScan from M on.
     */
    private void refreshBluetoothScan()
    {
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        try
        {
            if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
            {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    scanLeDevice();
                else
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                    scanDevice();
                else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (Settings.Secure.getInt(mActivity.getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF)
                        scanDevice();
                }
            }
            else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    Toast.makeText(mActivity, Utils.trovaTesto("msgBluetooth", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mActivity, Utils.trovaTesto("msgScan", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            Log.e("DEBUG", "Error during refresh scan");

            e.printStackTrace();
        }
    }

    private String retrieveDateLastConnection(String address)
    {
        String data = "";

        // Any failure while reading the file, such as a missing file, makes the row show "---".
        // Reading to the end without a match returns an empty string instead.
        try
        {
            // Relative path built from the package name and app label, for example
            // "data/data/<package>/<label>/devices.dev".
            String path = "data/data/" + mMainFrameLayout.mPackageName + "/" + getString(mActivity.getApplicationInfo().labelRes) + "/devices.dev";

            File file = new File(path);

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));

            String inputLine;

            while ((inputLine = mBufferedReader.readLine()) != null)
            {
                // Each line is read as key=value; a line without "=" becomes its own key, so it
                // matches only if it equals the address exactly.
                String v[] = inputLine.split("=");

                if (address.equals(v[0]))
                {
                    // The value is everything after the first "=", so "K=a=b" gives "a=b", and the
                    // first matching line wins.
                    data = inputLine.substring(inputLine.indexOf("=") + 1);

                    break;
                }
            }

            mBufferedReader.close();
        }
        catch (Exception e)
        {
            Log.e("DEBUG", "Error during retrieve the last connection date of a bluetooth device");

            e.printStackTrace();

            data = "---";
        }

        return data;
    }
}
