package v2.app.v2apptool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;

import static android.view.View.TEXT_ALIGNMENT_CENTER;
import static android.view.View.TEXT_ALIGNMENT_TEXT_END;
import static android.view.View.TEXT_ALIGNMENT_TEXT_START;
import static android.view.View.TEXT_ALIGNMENT_VIEW_END;
import static v2.app.v2apptool.Utils.trovaTesto;

public class DetailsDeviceFragment extends Fragment {

    //variabili globali
    private String mAnnulla;
    private TextView mLblDeviceName;
    private Activity mActivity;
    private MainFrameLayout mMainFrameLayout;
    private RelativeLayout mRelativeLayoutUpdate;


    public DetailsDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment assumes its host Activity is a MainFrameLayout. The cast fails at attach
        // time with any other host, and all shared state is read through mMainFrameLayout.
        mActivity = (Activity) context;
        mMainFrameLayout = ((MainFrameLayout)mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //definiamo il layout da caricare
        View view;

        //stabiliamo quale layout caricare in base al dispositivo e all'orientamento
        if (!mMainFrameLayout.isTablet(mActivity)) {
            view = inflater.inflate(R.layout.activity_device_details, null);
        } else {
            view = inflater.inflate(R.layout.activity_device_details_tablet, null);
        }

        try {
            //chiamiamo la procedura per caricare e definire i componenti della view
            init();

            ImageView imageView;

            //RelativeLayout con le info di connessione
            RelativeLayout rl = view.findViewById(R.id.relativeLayoutDevice);
            imageView = rl.findViewById(R.id.imgBluetoothIcon);
            imageView.setImageResource(R.drawable.dispositivo_icon);

            imageView = rl.findViewById(R.id.imgBluetoothOnOff);
            imageView.setImageResource(R.drawable.flag_big_green);

            mLblDeviceName = rl.findViewById(R.id.lblDeviceName);
            mLblDeviceName.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            mLblDeviceName.setTextColor(Color.BLACK);
            mLblDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // setAutoSizeTextTypeUniformWithConfiguration exists on TextView from API 26. Older
            // versions use TextViewCompat. Both apply a range from 16 to 20 sp in steps of 1.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {             //v. dalla 26 in su
                mLblDeviceName.setAutoSizeTextTypeUniformWithConfiguration(16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                  //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mLblDeviceName, 16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }
            // The module version is appended only when it is non-null and not the "E.R.R" marker.
            // Otherwise only the device name is shown.
            if(mMainFrameLayout.mModuleVersion != null && !mMainFrameLayout.mModuleVersion.equals("E.R.R"))
                mLblDeviceName.setText(mMainFrameLayout.mBluetoothDeviceName + " - v. "+ mMainFrameLayout.mModuleVersion);
            else
                mLblDeviceName.setText(mMainFrameLayout.mBluetoothDeviceName);

            TextView lblControlunit = rl.findViewById(R.id.lblControlUnit);
            lblControlunit.setText(trovaTesto("lblControlUnit", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mControlUnitName);
            lblControlunit.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            lblControlunit.setTextColor(Color.BLACK);
            lblControlunit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {          //v. dalla 26 in su
                lblControlunit.setAutoSizeTextTypeUniformWithConfiguration(12, 16,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                  //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblControlunit, 12, 16,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //tolgo momentaneamente
            rl.findViewById(R.id.lblDateLastConnection).setVisibility(View.GONE);

            imageView = rl.findViewById(R.id.btnRenameBluetooth);
            //definiamo la gestione del click sull'immagine per rinominare il Device
            imageView.setOnClickListener(view1 -> {
                //richiamiamo la procedura per rinominare il dispositivo
                renameBluetoothModule();
            });

            //RelativeLayout con i parametri
            rl = view.findViewById(R.id.relativeLayoutParams);

            //assegnamo le dimensioni a seconda del dispositivo
            //impostiamo i parametri del layout
            ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();

            // On phones, the panel is set to 46% of the screen width and 21% of the height.
            // Integer division rounds down, so on a 1080x1920 screen this gives 496x403. On
            // tablets, the layout's own size is kept.
            if(!mMainFrameLayout.isTablet(mActivity)){
                //impostiamo larghezza al 46% dello schermo
                layoutParams.width = (Utils.getScreenWidth()*Constant.WIDTH_PERCENTAGE)/100;
                //impostiamo altezza al 21% dello schermo
                layoutParams.height = (Utils.getScreenHeight()*Constant.HEIGHT_PERCENTAGE)/100;
            }

            //impostiamo i parametri di layout
            rl.setLayoutParams(layoutParams);

            //definiamo la clickListener sul dispositivo relativo ai parametri
            rl.setOnClickListener(view1 -> {

                // A LoadingFragment is added to the back stack first, then caricaVettori runs and
                // the load index is reset to 0 before handleMessageLoad. This keeps loading
                // visible while the parameters are requested, starting from the first index.
                getFragmentManager().beginTransaction().add(new LoadingFragment(), "loading").addToBackStack(null).commit();
                mMainFrameLayout.caricaVettori(mMainFrameLayout.mXmlDefaultFileName, mMainFrameLayout.mXmlDefaultFilePath);
                mMainFrameLayout.mCountDownTimerLoadIndex = 0;
                mMainFrameLayout.mSendHandler.handleMessageLoad();
            });

            //cerchiamo l'id della label
            TextView lblConfiguration = rl.findViewById(R.id.lblConfiguration);
            lblConfiguration.setText(trovaTesto("lblParamConfiguration", mMainFrameLayout.mLanguageFile));
            lblConfiguration.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            lblConfiguration.setTextColor(Color.BLACK);
            lblConfiguration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            lblConfiguration.setGravity(Gravity.CENTER);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblConfiguration.setAutoSizeTextTypeUniformWithConfiguration(14, 18,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblConfiguration, 14, 18,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //cerchiamo l'id della label
            TextView lblParamNumber = rl.findViewById(R.id.lblParamNumber);

            //apriamo l'xml
            XmlParser xmlParser = new XmlParser(mActivity);
            // The default XML parameter file is parsed here only to count its parameters for the
            // label. If it is missing or can't be parsed, the label shows "-" and the rest of the
            // screen is still set up.
            int parametri = -1;
            try {
                FileInputStream fileInputStream = new FileInputStream(mMainFrameLayout.mXmlDefaultFile);
                //Quantifichiamo tutti i parametri
                parametri = xmlParser.parse(fileInputStream);
            }catch (Exception e){
                Log.e("DEBUG", "Errore");
                e.printStackTrace();
            }

            lblParamNumber.setText(parametri == -1 ? "-" : String.valueOf(parametri));
            lblParamNumber.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            lblParamNumber.setTextColor(Color.WHITE);
            lblParamNumber.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            lblParamNumber.setGravity(Gravity.CENTER_VERTICAL);
            lblParamNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblParamNumber.setAutoSizeTextTypeUniformWithConfiguration(13, 17,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblParamNumber, 13, 17,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //RelativeLayout con le LOG-Eventi
            rl = view.findViewById(R.id.relativeLayoutEvents);

            //assegnamo le dimensioni a seconda del dispositivo
            //impostiamo i parametri del layout
            layoutParams = rl.getLayoutParams();

            if(!mMainFrameLayout.isTablet(mActivity)){
                //impostiamo larghezza al 46% dello schermo
                layoutParams.width = (Utils.getScreenWidth()*Constant.WIDTH_PERCENTAGE)/100;
                //impostiamo altezza al 21% dello schermo
                layoutParams.height = (Utils.getScreenHeight()*Constant.HEIGHT_PERCENTAGE)/100;
            }

            //impostiamo i parametri di layout
            rl.setLayoutParams(layoutParams);

            //definiamo la clickListener sul dispositivo relativo ai LOG-Eventi
            rl.setOnClickListener(view1 -> {
                // mEventsIndex is set to 1 before the events history is requested, so retrieval
                // starts from the first event.
                mMainFrameLayout.mEventsIndex = 1;
                getFragmentManager().beginTransaction().add(new LoadingFragment(), "loading").addToBackStack(null).commit();
                mMainFrameLayout.mSendHandler.handleMessageRetrieveEventsHistory();
            });

            //cerchiamo l'id della label
            TextView lblLogEvents = rl.findViewById(R.id.lblLogEvents);
            lblLogEvents.setText(trovaTesto("lblEventHistory", mMainFrameLayout.mLanguageFile));
            lblLogEvents.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            lblLogEvents.setTextColor(Color.BLACK);
            lblLogEvents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblLogEvents.setAutoSizeTextTypeUniformWithConfiguration(14, 18,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblLogEvents, 14, 18,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //cerchiamo l'id della label
            TextView lblEventsNumber = rl.findViewById(R.id.lblEventsNumber);
            lblEventsNumber.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
            lblEventsNumber.setTextColor(Color.WHITE);
            lblEventsNumber.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            lblEventsNumber.setGravity(Gravity.CENTER_VERTICAL);
            lblEventsNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblEventsNumber.setAutoSizeTextTypeUniformWithConfiguration(13, 17, 1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                          //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblEventsNumber, 13, 17, 1, TypedValue.COMPLEX_UNIT_SP);
            }

            //definiamo il numero di Eventi
            if(mMainFrameLayout.mNumberOfEvents == - 1){
                rl.setEnabled(false);
                lblEventsNumber.setText("-");
            }else{
                rl.setEnabled(true);
                lblEventsNumber.setText(String.valueOf(mMainFrameLayout.mNumberOfEvents));
            }

            //definiamo la relative Layout di aggiornamento
            mRelativeLayoutUpdate = view.findViewById(R.id.relativeLayoutUpdate);

            //stabiliamo se devo far vedere o meno il RL di aggiornamento
            if((mMainFrameLayout.mNewVersion != null && mMainFrameLayout.mNewVersion.length() > 0) || mMainFrameLayout.mBackupFile.exists()){

                //cerchiamo l'id della label di titolo
                TextView lblUpdate = mRelativeLayoutUpdate.findViewById(R.id.lblUpdate);
                lblUpdate.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
                lblUpdate.setTextColor(Color.WHITE);
                lblUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                    lblUpdate.setAutoSizeTextTypeUniformWithConfiguration(16, 20,1, TypedValue.COMPLEX_UNIT_SP);
                }else{                                                                                         //v. fino alla 25
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblUpdate, 16, 20,1, TypedValue.COMPLEX_UNIT_SP);
                }

                //stabiliamo il titolo in base alla versione
                if(mMainFrameLayout.mNewVersion != null && mMainFrameLayout.mNewVersion.length() > 0)
                    lblUpdate.setText(trovaTesto("lblTitleUpdateControlUnit", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mNewVersion);
                else{
                    // This branch is reached only when mNewVersion is empty and the backup file
                    // exists. The title is then built from the name of mFileNewVersion, with the
                    // ".v2f" extension removed.
                    String version = mMainFrameLayout.mFileNewVersion.getName().replace(".v2f","");
                    // num1 and num2 are the digits after mControlUnitName in the file name (the
                    // first one, then the rest). They are joined with a dot to form the version
                    // shown in the title.
                    int inizio = version.indexOf(mMainFrameLayout.mControlUnitName) + mMainFrameLayout.mControlUnitName.length();
                    String num1 = version.substring(inizio, inizio + 1);
                    String num2 = version.substring(inizio + 1);
                    version = num1 + "." + num2;
                    lblUpdate.setText(trovaTesto("lblTitleUpdateControlUnit", mMainFrameLayout.mLanguageFile) + " " + version);
                }

                //cerchiamo l'id della label del sottotitolo
                TextView lblSubtitleUpdate = mRelativeLayoutUpdate.findViewById(R.id.lblSubtitleUpdate);
                lblSubtitleUpdate.setText(trovaTesto("lblSubtitleUpdateControlUnit", mMainFrameLayout.mLanguageFile));
                lblSubtitleUpdate.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
                lblSubtitleUpdate.setTextColor(Color.WHITE);
                lblSubtitleUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                    lblSubtitleUpdate.setAutoSizeTextTypeUniformWithConfiguration(12, 14,1, TypedValue.COMPLEX_UNIT_SP);
                }else{                                                                                         //v. fino alla 25
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleUpdate, 12, 14,1, TypedValue.COMPLEX_UNIT_SP);
                }

                mRelativeLayoutUpdate.setVisibility(View.VISIBLE);

                //definiamo la clickListener sul dispositivo relativo all'aggiornamento
                mRelativeLayoutUpdate.setOnClickListener(view1 -> {
                    // The connection type decides the path. Wi-Fi starts the update at once, while
                    // mobile data first asks the user through dialogAdviseConnection.
                    ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if(connectivityManager != null){

                        //in caso di minori di Android M (v. 23)
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                            //definiamo l'information network
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            if(activeNetwork != null && activeNetwork.isConnected()){
                                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                                    updateControlUnit();
                                else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                                    dialogAdviseConnection();
                            }else
                                mMainFrameLayout.dialogNoConnection();
                        }else{
                            //dalla v. M (23) in su
                            Network activeNetwork = connectivityManager.getActiveNetwork();
                            // As below API 23, no network (or none with capabilities) shows the
                            // no-connection dialog.
                            NetworkCapabilities networkCapabilities = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
                            if(networkCapabilities != null){
                                //controlliamo il WiFi
                                if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                                    updateControlUnit();
                                else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                                    dialogAdviseConnection();
                            }else
                                mMainFrameLayout.dialogNoConnection();

                        }

                    }
                });
            }else
                mRelativeLayoutUpdate.setVisibility(View.GONE);

            //RelativeLayout per effettuare il test del cancello
            rl = view.findViewById(R.id.relativeLayoutGateTest);

            //definiamo la clickListener sul dispositivo relativo al test del cancello
            rl.setOnClickListener(view1 -> showDialogGateTest());

            //cerchiamo l'id della label del title
            TextView lblGateTest = rl.findViewById(R.id.lblGateTest);
            lblGateTest.setText(trovaTesto("lblTitleGateTest", mMainFrameLayout.mLanguageFile));
            lblGateTest.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            lblGateTest.setTextColor(Color.BLACK);
            lblGateTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblGateTest.setAutoSizeTextTypeUniformWithConfiguration(16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblGateTest, 16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }


            //cerchiamo l'id della label del sottotitolo
            TextView lblSubtitleGateTest = rl.findViewById(R.id.lblSubtitleGateTest);
            lblSubtitleGateTest.setText(trovaTesto("lblSubtitleGateTest", mMainFrameLayout.mLanguageFile));
            lblSubtitleGateTest.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            lblSubtitleGateTest.setTextColor(Color.parseColor("#707070"));
            lblSubtitleGateTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                    //v. dalla 26 in su
                lblSubtitleGateTest.setAutoSizeTextTypeUniformWithConfiguration(12, 14,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                                          //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleGateTest, 12, 14,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //RelativeLayout per il cambio password
            rl = view.findViewById(R.id.relativeLayoutPassword);

            //definiamo la clickListener sul dispositivo relativo al cambio password
            rl.setOnClickListener(view1 -> changePassword());

            //cerchiamo l'id della label del title
            TextView lblPassword = rl.findViewById(R.id.lblPassword);
            lblPassword.setText(trovaTesto("lblTitleCode", mMainFrameLayout.mLanguageFile));
            lblPassword.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            lblPassword.setTextColor(Color.BLACK);
            lblPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            //v. dalla 26 in su
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lblPassword.setAutoSizeTextTypeUniformWithConfiguration(16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }
            //v. fino alla 25
            else{
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblPassword, 16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //cerchiamo l'id della label del sottotitolo
            TextView lblSubtitlePassword = rl.findViewById(R.id.lblSubtitlePassword);
            lblSubtitlePassword.setText(trovaTesto("lblSubtitleCode", mMainFrameLayout.mLanguageFile));
            lblSubtitlePassword.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            lblSubtitlePassword.setTextColor(Color.parseColor("#707070"));
            lblSubtitlePassword.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            //v. dalla 26 in su
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                lblSubtitlePassword.setAutoSizeTextTypeUniformWithConfiguration(12, 14,1, TypedValue.COMPLEX_UNIT_SP);
            }
            //v. fino alla 25
            else{
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitlePassword, 12, 14,1, TypedValue.COMPLEX_UNIT_SP);
            }

            //cerchiamo l'id del btn per rimuovere il bond
            Button btnRemoveBond = view.findViewById(R.id.btnRemoveBond);
            btnRemoveBond.setText(trovaTesto("btnRemoveBond", mMainFrameLayout.mLanguageFile));
            btnRemoveBond.setAllCaps(false);

            //definiamo il OnClickListener del bottone
            btnRemoveBond.setOnClickListener(view1 -> {
                //definiamo il builder
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                //rendiamo il dialog non cancellabile, un click è necessario
                builder.setCancelable(false);

                //definiamo il titolo
                builder.setTitle(trovaTesto("alertDialogMsgTitleRemoveBond", mMainFrameLayout.mLanguageFile));

                //definiamo il messaggio
                builder.setMessage(trovaTesto("alertDialogMsgRemoveBond", mMainFrameLayout.mLanguageFile));

                //definiamo l'evento del tasto Conferma (positivo)
                builder.setPositiveButton(trovaTesto("btnConfirmRemoveBond", mMainFrameLayout.mLanguageFile), (dialogInterface, i) -> {

                    //impostiamo il numero di tentativi di connessione a 5 per non farli riconnettere
                    //assegnamo il valore 5
                    mMainFrameLayout.mConnectionAttempt = 5;
                    mMainFrameLayout.mPhase = -1;
                    mMainFrameLayout.mSendHandler.handleMessage(Message.obtain(mMainFrameLayout.mSendHandler, Constant.MESSAGE_DISCONNECTED));

                    //facciamo il commit del Fragment e ritorniamo al precedente
                    AppCompatActivity activity = (AppCompatActivity) mActivity;
                    //carichiamo il BlueToothScanFragment
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, mMainFrameLayout.bluetoothScanFragment).commit();

                    //chiudiamo il dialogInterface
                    dialogInterface.cancel();
                    dialogInterface.dismiss();
                });

                //definiamo evento del tasto Annulla (negativo)
                builder.setNegativeButton(mAnnulla, (dialogInterface, i) -> {

                    //cancelliamo e chiudiamo il dialog
                    dialogInterface.cancel();
                    dialogInterface.dismiss();
                });

                //creiamo il dialog e lo mostriamo
                AlertDialog dialog = builder.create();
                // The AlertDialog buttons exist only after show, so they are styled after this
                // call. Before it, getButton would return no buttons.
                dialog.show();

                //personalizziamo i bottoni
                personalizzaBottonePositivo(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
                personalizzaBottoneNegativo(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            });

        }catch (Exception e){
            Log.e("DEBUG", "Errore");
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //definiamo la toolbar con il frame custom
        ActionBar actionBar = ((AppCompatActivity)mActivity).getSupportActionBar();
        actionBar.setCustomView(R.layout.custom_toolbar);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        //definiamo l'imageView di sinistra
        ImageView btnImgLeft = actionBar.getCustomView().findViewById(R.id.imgLeft);
        btnImgLeft.setImageResource(R.drawable.back_white);
        btnImgLeft.setOnClickListener(view -> {
            //impostiamo il numero di tentativi di connessione a 5 per non farli riconnettere
            //assegnamo il valore 5
            mMainFrameLayout.mConnectionAttempt = 5;
            mMainFrameLayout.mPhase = -1;
            mMainFrameLayout.mSendHandler.handleMessage(Message.obtain(mMainFrameLayout.mSendHandler, Constant.MESSAGE_DISCONNECTED));

            //torniamo indietro nel Fragment
            ((AppCompatActivity)mActivity).getSupportFragmentManager().popBackStack();
        });

        //definiamo l'imageView di destra
        ImageView btnImgRight = actionBar.getCustomView().findViewById(R.id.imgRight);
        btnImgRight.setImageResource(R.drawable.info_white);

        //definiamo l'evento al click dell'imagView di destra
        btnImgRight.setOnClickListener(view -> showControlUnitCharacteristic());

        //definiamo la label di titolo
        TextView lblToolbar = actionBar.getCustomView().findViewById(R.id.lblTitleToolbar);
        lblToolbar.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblToolbar.setText(trovaTesto("actionBarDetailsDevice", mMainFrameLayout.mLanguageFile));
        lblToolbar.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        lblToolbar.setTextColor(Color.WHITE);
        lblToolbar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                    //v. dalla 26 in su
            lblToolbar.setAutoSizeTextTypeUniformWithConfiguration(14, 18,1, TypedValue.COMPLEX_UNIT_SP);
        }else{
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblToolbar, 14, 18,1, TypedValue.COMPLEX_UNIT_SP);   //v. fino alla 25
        }
    }

    /*metodo che ci permette di mostrare tutte le caratteristiche della CU*/
    private void showControlUnitCharacteristic(){

        //definiamo il dialog con le info della CU, secondo il LayoutInflater attuale
        View view = this.getLayoutInflater().inflate(R.layout.dialog_control_unit_characteristic, null);

        //creiamo il dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        //rendiamo il dialog non cancellabile, cioè è necessario premere il tasto Ok per chiudere il dialog
        builder.setCancelable(false);

        //selezioniamo la view contenente il layout da visualizzare
        builder.setView(view);

        //recuperiamo il title e impostiamo le relative caratteristiche
        TextView lblTitle = view.findViewById(R.id.lblTitle);
        lblTitle.setText(trovaTesto("lblTitleControlUnitInformation", mMainFrameLayout.mLanguageFile));
        lblTitle.setTextColor(Color.BLACK);
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        lblTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblTitle.setAutoSizeTextTypeUniformWithConfiguration(18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                           //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitle, 18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //IMPOSTIAMO I VARI PARAMETRI DI INTERESSE DELLA CU, DA CARICARE SUL CONTENT DEL DIALOG
        TextView lblControlUnitName = view.findViewById(R.id.lblControlUnitName);
        lblControlUnitName.setText(trovaTesto("lblControlUnitName", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mControlUnitName);
        lblControlUnitName.setTextColor(Color.BLACK);
        lblControlUnitName.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        lblControlUnitName.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblControlUnitName.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                                //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblControlUnitName, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }



        TextView lblControlUnitVersion = view.findViewById(R.id.lblControlUnitVersion);
        lblControlUnitVersion.setText(trovaTesto("lblControlUnitVersion", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mControlUnitVersion);
        lblControlUnitVersion.setTextColor(Color.BLACK);
        lblControlUnitVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        lblControlUnitVersion.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblControlUnitVersion.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                                //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblControlUnitVersion, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }



        TextView lblControlUnitCode = view.findViewById(R.id.lblControlUnitCode);
        lblControlUnitCode.setText(trovaTesto("lblControlUnitCode", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mControlUnitCode);
        lblControlUnitCode.setTextColor(Color.BLACK);
        lblControlUnitCode.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        lblControlUnitCode.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblControlUnitCode.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                                //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblControlUnitCode, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }


        TextView lblControlUnitSerialNumber = view.findViewById(R.id.lblControlUnitSerialNumber);
        lblControlUnitSerialNumber.setText(trovaTesto("lblControlUnitSerialNumber", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mControlUnitSerialNumber);
        lblControlUnitSerialNumber.setTextColor(Color.BLACK);
        lblControlUnitSerialNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        lblControlUnitSerialNumber.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblControlUnitSerialNumber.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                                //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblControlUnitSerialNumber, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }


        
        TextView lblControlUnitCycles = view.findViewById(R.id.lblControlUnitCycles);
        lblControlUnitCycles.setTextColor(Color.BLACK);
        lblControlUnitCycles.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        lblControlUnitCycles.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblControlUnitCycles.setText(trovaTesto("lblControlUnitCycles", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mControlUnitCycles);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblControlUnitCycles.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                                //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblControlUnitCycles, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        
        //verifichiamo l'assenza dei cicli
        if(mMainFrameLayout.mNoCycles)
            lblControlUnitCycles.setVisibility(View.GONE);
         else
            lblControlUnitCycles.setVisibility(View.VISIBLE);

        // The dialog is created and shown before the Ok button is styled and before the window
        // background is made transparent, so these changes apply to the window that is actually
        // displayed.
        AlertDialog detailsDialog = builder.create();
        detailsDialog.show();

        Button btnOk = view.findViewById(R.id.btnOk);
        btnOk.setText("Ok");

        //definiamo la gestione del click sul bottone Ok
        btnOk.setOnClickListener(view1 -> {
            //cancelliamo e chiudiamo il dialog
            detailsDialog.cancel();
            detailsDialog.dismiss();
        });

        mMainFrameLayout.customPositiveButton(btnOk);

        //impostiamo il background trasparente del dialog
        detailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void init(){
        //valorizziamo le variabili di default
        initDefault();
    }

    /*in questa procedura andiamo a valorizzare le variabili di tipo stringa delle lingue e
     * altre variabili di default*/
    private void initDefault(){

        //recuperiamo il package contenente il file xml per importare i parametri
        mMainFrameLayout.mPackageName = mActivity.getPackageName();

        //definiamo il valore della variabile di annulla
        mAnnulla = trovaTesto("btnCancel", mMainFrameLayout.mLanguageFile);
    }

    /*Procedura per effettuare il test del cancello*/
    private void showDialogGateTest(){

        //definiamo e assegnamo il valore al TestFinished a false, non abbiamo ancora iniziato il Test
        mMainFrameLayout.mTestFinished = false;

        //definiamo la view vuota
        View view;

        //capiamo se è un tablet. In base al dispositivo carichiamo il layout corretto
        if(mMainFrameLayout.isTablet(mActivity)){
            //definiamo la view sempre con il LayoutInflater aggiornato, secondo il contesto di tablet
            view = this.getLayoutInflater().inflate(R.layout.dialog_gate_test_tablet_alternative, null);
        }else{
            //definiamo la view sempre con il LayoutInflater aggiornato, secondo il contesto di smartphone
            view = this.getLayoutInflater().inflate(R.layout.dialog_gate_test_alternative, null);
        }

        // The test view is published on MainFrameLayout so the receive side can update the
        // position label and progress bar while the dialog is open.
        mMainFrameLayout.viewGateTest = view;

        //definiamo il dialog a schermo intero
        Dialog testDialog = new Dialog(mActivity, R.style.fullscreen_dialog);
        testDialog.setContentView(view);

        //rendiamo il dialog non cancellabile con il bottone indietro
        testDialog.setCancelable(false);

        //definiamo e trovamo gli id di tutte le varie imageView del Test Cancello relativo agli eventi
        ImageView imgStart = view.findViewById(R.id.imgStart);
        ImageView imgPartialStart = view.findViewById(R.id.imgPartialStart);
        ImageView imgOpen = view.findViewById(R.id.imgOpen);
        ImageView imgClose = view.findViewById(R.id.imgClose);

        //definiamo il title del dialog
        TextView lblTitle = view.findViewById(R.id.lblTitleTestGate);
        lblTitle.setText(trovaTesto("lblTitleGateTest", mMainFrameLayout.mLanguageFile));
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        lblTitle.setTextColor(Color.BLACK);
        lblTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblTitle.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblTitle.setAutoSizeTextTypeUniformWithConfiguration(18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitle, 18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //definiamo il subtitle del TestGate
        TextView lblTitleStart = view.findViewById(R.id.lblSubtitleTestGate);
        lblTitleStart.setText(trovaTesto("lblTitleGateTest", mMainFrameLayout.mLanguageFile));
        lblTitleStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblTitleStart.setTextColor(Color.BLACK);
        lblTitleStart.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblTitleStart.setAutoSizeTextTypeUniformWithConfiguration(20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitleStart, 20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //definiamo il sottosubtitle del TestGate
        TextView lblSubtitleTitleStart = view.findViewById(R.id.lblSubtitleSubtitleTestGate);
        lblSubtitleTitleStart.setText(trovaTesto("lblSubtitleSubtitleGateTest", mMainFrameLayout.mLanguageFile));
        lblSubtitleTitleStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblSubtitleTitleStart.setTextColor(Color.parseColor("#707070"));
        lblSubtitleTitleStart.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblSubtitleTitleStart.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleTitleStart, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //definiamo la label di annulla
        TextView lblCancel = view.findViewById(R.id.lblCancel);
        lblCancel.setText(mAnnulla);
        lblCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblCancel.setTextColor(Color.parseColor("#707070"));
        lblCancel.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblCancel.setPaintFlags(lblCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //definiamo l'event del bottone di annulla
        lblCancel.setOnClickListener(view1 -> {

            //definiamo e assegnamo il valore al TestFinished a true, abbiamo terminato/interrotto il Test
            mMainFrameLayout.mTestFinished = true;
            // On cancel, the check timer and countdown timer are stopped and the Bluetooth queue
            // is cleared, so no pending writes or ticks act on the closed dialog. The countdown
            // timer is set to null so later code can check whether it is active.
            mMainFrameLayout.stopTimerCheck();
            //interrompiamo il CountDownTimer
            if(mMainFrameLayout.mCountDownTimer != null){
                mMainFrameLayout.mCountDownTimer.cancel();
                mMainFrameLayout.mCountDownTimer = null;
            }
            mMainFrameLayout.mBtSmartService.clearQueue();

            //cancelliamo e chiudiamo il dialog
            testDialog.cancel();
            testDialog.dismiss();
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblCancel.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblCancel, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //RelativeLayout per lo Start
        RelativeLayout relativeLayoutStart = view.findViewById(R.id.relativeLayoutStart);

        //assegnamo le dimensioni a seconda del dispositivo
        //impostiamo i parametri del layout
        ViewGroup.LayoutParams layoutParams = relativeLayoutStart.getLayoutParams();

        // On phones, each command tile is 46% wide and 18% high. On tablets, it is 20% in both
        // directions. For example, on a 1080x1920 phone screen a tile is 496x345.
        if(!mMainFrameLayout.isTablet(mActivity)){
            //impostiamo larghezza al 46% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE)/100;
            //impostiamo l'altezza al 18% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE)/100;
        }else{
            //impostiamo larghezza al 20% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE_TABLET)/100;
            //impostiamo l'altezza al 20% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE_TABLET)/100;
        }

        //impostiamo i parametri di layout
        relativeLayoutStart.setLayoutParams(layoutParams);
        // Each tile turns its own image red and the other three grey, so only the last chosen
        // command is highlighted, before its command string is sent through gestisciBottoni.
        relativeLayoutStart.setOnClickListener(v -> {
            //evidenziamo in rosso l'immagine scelta dall'utente sullo Start
            imgStart.setImageResource(R.drawable.start_modal_red);
            imgPartialStart.setImageResource(R.drawable.pedoni_modal_grey);
            imgOpen.setImageResource(R.drawable.apertura_modal_grey);
            imgClose.setImageResource(R.drawable.chiusura_modal_grey);

            mMainFrameLayout.gestisciBottoni(Constant.START);
        });

        //cerchiamo l'id della text
        TextView lblTest = view.findViewById(R.id.lblStart);
        lblTest.setTextColor(Color.BLACK);
        lblTest.setText(trovaTesto("lblStart", mMainFrameLayout.mLanguageFile));
        lblTest.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        lblTest.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if(!mMainFrameLayout.isTablet(mActivity)){
            // setTextSize without a unit is in sp, which matches the auto-size range that follows.
            lblTest.setTextSize(17);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {              //v. dalla 26 in su
                lblTest.setAutoSizeTextTypeUniformWithConfiguration(13, 17,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTest, 13, 17,1, TypedValue.COMPLEX_UNIT_SP);
            }
        }else{
            lblTest.setTextSize(20);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {              //v. dalla 26 in su
                lblTest.setAutoSizeTextTypeUniformWithConfiguration(16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTest, 16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }
        }

        //definiamo la TextView con la percentuale del Gate position
        TextView lblPercentagePosition = view.findViewById(R.id.lblPercentagePosition);
        lblPercentagePosition.setTextColor(Color.BLACK);
        lblPercentagePosition.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblPercentagePosition.setGravity(Gravity.CENTER);
        lblPercentagePosition.setBackgroundColor(Color.parseColor("#00000000"));

        if(!mMainFrameLayout.isTablet(mActivity)){
            lblPercentagePosition.setTextSize(17);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {              //v. dalla 26 in su
                lblPercentagePosition.setAutoSizeTextTypeUniformWithConfiguration(13, 17,1, TypedValue.COMPLEX_UNIT_SP);
            }else{
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblPercentagePosition, 13, 17,1, TypedValue.COMPLEX_UNIT_SP);   //v. fino alla 25
            }
        }else{
            lblPercentagePosition.setTextSize(20);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {              //v. dalla 26 in su
                lblPercentagePosition.setAutoSizeTextTypeUniformWithConfiguration(16, 20,1, TypedValue.COMPLEX_UNIT_SP);
            }else{
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblPercentagePosition, 16, 20,1, TypedValue.COMPLEX_UNIT_SP);   //v. fino alla 25
            }
        }

        //definiamo e impostiamo la progressBar
        ProgressBar pgbPosition = view.findViewById(R.id.pgbGatePosition);
        // The position progress bar works on a 0 to 100 scale and starts at 0 each time the dialog
        // opens.
        pgbPosition.setMax(100);
        pgbPosition.setProgress(0);

        //RelativeLayout per il Partial Start
        RelativeLayout relativeLayoutPartialStart = view.findViewById(R.id.relativeLayoutPartialStart);

        //assegnamo le dimensioni a seconda del dispositivo
        //impostiamo i parametri del layout
        layoutParams = relativeLayoutPartialStart.getLayoutParams();

        if(!mMainFrameLayout.isTablet(mActivity)){
            //impostiamo larghezza al 46% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE)/100;
            //impostiamo l'altezza al 18% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE)/100;
        }else{
            //impostiamo larghezza al 20% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE_TABLET)/100;
            //impostiamo l'altezza al 20% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE_TABLET)/100;
        }

        //impostiamo i parametri di layout
        relativeLayoutPartialStart.setLayoutParams(layoutParams);
        relativeLayoutPartialStart.setOnClickListener(new PartialStartClickListener(this, imgStart, imgPartialStart, imgOpen, imgClose));

        //cerchiamo l'id della text
        lblTest = view.findViewById(R.id.lblPartialStart);
        lblTest.setTextColor(Color.BLACK);
        lblTest.setTextSize(17);
        lblTest.setText(trovaTesto("lblPartialStart", mMainFrameLayout.mLanguageFile));
        lblTest.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        lblTest.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {              //v. dalla 26 in su
            lblTest.setAutoSizeTextTypeUniformWithConfiguration(13, 17,1, TypedValue.COMPLEX_UNIT_SP);
        }else{
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTest, 13, 17,1, TypedValue.COMPLEX_UNIT_SP);   //v. fino alla 25
        }

        //RelativeLayout per l'Open
        RelativeLayout relativeLayoutOpen = view.findViewById(R.id.relativeLayoutOpen);

        //assegnamo le dimensioni a seconda del dispositivo
        //impostiamo i parametri del layout
        layoutParams = relativeLayoutOpen.getLayoutParams();

        if(!mMainFrameLayout.isTablet(mActivity)){
            //impostiamo larghezza al 46% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE)/100;
            //impostiamo l'altezza al 18% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE)/100;
        }else{
            //impostiamo larghezza al 20% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE_TABLET)/100;
            //impostiamo l'altezza al 20% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE_TABLET)/100;
        }

        //impostiamo i parametri di layout
        relativeLayoutOpen.setLayoutParams(layoutParams);
        relativeLayoutOpen.setOnClickListener(new OpenClickListener(this, imgStart, imgPartialStart, imgOpen, imgClose));

        //cerchiamo l'id della text
        lblTest = view.findViewById(R.id.lblOpen);
        lblTest.setTextColor(Color.BLACK);
        lblTest.setTextSize(17);
        lblTest.setText(trovaTesto("lblOpen", mMainFrameLayout.mLanguageFile));
        lblTest.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        lblTest.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {              //v. dalla 26 in su
            lblTest.setAutoSizeTextTypeUniformWithConfiguration(13, 17,1, TypedValue.COMPLEX_UNIT_SP);
        }else{
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTest, 13, 17,1, TypedValue.COMPLEX_UNIT_SP);   //v. fino alla 25
        }

        //RelativeLayout per la Close
        RelativeLayout relativeLayoutClose = view.findViewById(R.id.relativeLayoutClose);

        //assegnamo le dimensioni a seconda del dispositivo
        //impostiamo i parametri del layout
        layoutParams = relativeLayoutClose.getLayoutParams();

        if(!mMainFrameLayout.isTablet(mActivity)){
            //impostiamo larghezza al 46% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE)/100;
            //impostiamo l'altezza al 18% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE)/100;
        }else{
            //impostiamo larghezza al 20% dello schermo
            layoutParams.width = (Utils.getScreenWidth()*Constant.DIALOG_TEST_WIDTH_PERCENTAGE_TABLET)/100;
            //impostiamo l'altezza al 20% dello schermo
            layoutParams.height = (Utils.getScreenHeight()*Constant.DIALOG_TEST_HEIGHT_PERCENTAGE_TABLET)/100;
        }

        //impostiamo i parametri di layout
        relativeLayoutClose.setLayoutParams(layoutParams);
        relativeLayoutClose.setOnClickListener(new CloseClickListener(this, imgStart, imgPartialStart, imgOpen, imgClose));

        //cerchiamo l'id della text
        lblTest = view.findViewById(R.id.lblClose);
        lblTest.setTextColor(Color.BLACK);
        lblTest.setTextSize(17);
        lblTest.setText(trovaTesto("lblClose", mMainFrameLayout.mLanguageFile));
        lblTest.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        lblTest.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {              //v. dalla 26 in su
            lblTest.setAutoSizeTextTypeUniformWithConfiguration(13, 17,1, TypedValue.COMPLEX_UNIT_SP);
        }else{
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTest, 13, 17,1, TypedValue.COMPLEX_UNIT_SP);   //v. fino alla 25
        }

        //mostriamo il DialogTest
        testDialog.show();

        //impostiamo il background trasparente del dialog
        testDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //impostare onClickListener alla X
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {

            //definiamo e assegnamo il valore al TestFinished a true, abbiamo terminato/interrotto il Test
            mMainFrameLayout.mTestFinished = true;

            //interrompiamo il CountDownTimer
            if(mMainFrameLayout.mCountDownTimer != null){
                mMainFrameLayout.mCountDownTimer.cancel();
                mMainFrameLayout.mCountDownTimer = null;
            }
            mMainFrameLayout.mBtSmartService.clearQueue();
            mMainFrameLayout.stopTimerCheck();

            //cancelliamo e chiudiamo il dialog
            testDialog.cancel();
            testDialog.dismiss();
        });

        //assegnamo una write al device, riferita alla caratteristica SERIAL_DATA_TRANSFER con il comando
        mMainFrameLayout.mBtSmartService.writeCharacteristicValue(Constant.REQUEST_GATE_POSITION, BtSmartService.BtSmartUuid.SERIAL_SERVICE.getUuid(), BtSmartService.BtSmartUuid.SERIAL_DATA_TRANSFER.getUuid(), Constant.COMMAND_READ_CONTROL_UNIT_POSITION.getBytes(), mMainFrameLayout.mReceiveHandler);
    }

    /** Tile PartialStart of the gate test (PartialStartClickListener) */
    void onPartialStartClick(ImageView imgStart, ImageView imgPartialStart, ImageView imgOpen, ImageView imgClose, View v) {
        //evidenziamo in rosso l'immagine scelta dall'utente sul Partial Start
        imgStart.setImageResource(R.drawable.start_modal_grey);
        imgPartialStart.setImageResource(R.drawable.pedoni_modal_red);
        imgOpen.setImageResource(R.drawable.apertura_modal_grey);
        imgClose.setImageResource(R.drawable.chiusura_modal_grey);

        mMainFrameLayout.gestisciBottoni(Constant.PARTIAL_START);
    }

    /** Tile Open of the gate test (OpenClickListener) */
    void onOpenClick(ImageView imgStart, ImageView imgPartialStart, ImageView imgOpen, ImageView imgClose, View v) {
        //evidenziamo in rosso l'immagine scelta dall'utente sull'OPEN
        imgStart.setImageResource(R.drawable.start_modal_grey);
        imgPartialStart.setImageResource(R.drawable.pedoni_modal_grey);
        imgOpen.setImageResource(R.drawable.apertura_modal_red);
        imgClose.setImageResource(R.drawable.chiusura_modal_grey);

        mMainFrameLayout.gestisciBottoni(Constant.OPEN);
    }

    /** Tile Close of the gate test (CloseClickListener) */
    void onCloseClick(ImageView imgStart, ImageView imgPartialStart, ImageView imgOpen, ImageView imgClose, View v) {
        //evidenziamo in rosso l'immagine scelta dall'utente sulla Close
        imgStart.setImageResource(R.drawable.start_modal_grey);
        imgPartialStart.setImageResource(R.drawable.pedoni_modal_grey);
        imgOpen.setImageResource(R.drawable.apertura_modal_grey);
        imgClose.setImageResource(R.drawable.chiusura_modal_red);

        mMainFrameLayout.gestisciBottoni(Constant.CLOSE);
    }

    /** Metodo che ci permette di personalizzare il bottone negativo dei dialog
     * @param btnNegativo bottone del dialog con il relativo id*/
    private void personalizzaBottoneNegativo(Button btnNegativo){
        // This styles a negative dialog button: grey text aligned to the start on a transparent
        // background.
        btnNegativo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnNegativo.setTextColor(Color.parseColor("#707070"));
        btnNegativo.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        btnNegativo.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        btnNegativo.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Metodo che ci permette di personalizzare il bottone positivo dei dialog
     * @param btnPositivo bottone del dialog con il relativo id */
    private void personalizzaBottonePositivo(Button btnPositivo){
        // This styles a positive dialog button: red text aligned to the end on a transparent
        // background.
        btnPositivo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnPositivo.setTextColor(Color.parseColor("#E53030"));
        btnPositivo.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        btnPositivo.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        btnPositivo.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * This builds the full-screen dialog for changing the control-unit code. The back button
     * cannot close it, and the old code is required only when a code other than the preset one is
     * stored.
     */
    private void changePassword(){

        //definiamo la view vuota
        View view;

        //capiamo se è un tablet. In base al dispositivo carichiamo il layout corretto
        if(mMainFrameLayout.isTablet(mActivity)){
            //definiamo la view sempre con il LayoutInflater aggiornato, secondo il contesto di tablet
            view = this.getLayoutInflater().inflate(R.layout.dialog_change_password_tablet, null);
        }else{
            //definiamo la view sempre con il LayoutInflater aggiornato, secondo il contesto di smartphone
            view = this.getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        }

        //definiamo il dialog a schermo intero
        Dialog testDialog = new Dialog(mActivity, R.style.fullscreen_dialog);
        testDialog.setContentView(view);

        //rendiamo il dialog non cancellabile con il bottone indietro
        testDialog.setCancelable(false);

        //definiamo il title del dialog
        TextView lblTitle = view.findViewById(R.id.lblTitleCode);
        lblTitle.setText(trovaTesto("lblTitleCode", mMainFrameLayout.mLanguageFile));
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        lblTitle.setTextColor(Color.BLACK);
        lblTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblTitle.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblTitle.setAutoSizeTextTypeUniformWithConfiguration(18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitle, 18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //definiamo il subtitle del cambio codice
        TextView lblSubtitleTitle = view.findViewById(R.id.lblSubtitleCode);
        lblSubtitleTitle.setText(trovaTesto("lblSubtitleCode", mMainFrameLayout.mLanguageFile));
        lblSubtitleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblSubtitleTitle.setTextColor(Color.BLACK);
        lblSubtitleTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblSubtitleTitle.setAutoSizeTextTypeUniformWithConfiguration(20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleTitle, 20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        
        //definiamo il sottosubtitle del cambio codice
        TextView lblSubtitleSubtitleTitle = view.findViewById(R.id.lblSubtitleSubtitleCode);
        lblSubtitleSubtitleTitle.setText(trovaTesto("lblSubtitleSubtitleCode", mMainFrameLayout.mLanguageFile));
        lblSubtitleSubtitleTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblSubtitleSubtitleTitle.setTextColor(Color.parseColor("#707070"));
        lblSubtitleSubtitleTitle.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblSubtitleSubtitleTitle.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleSubtitleTitle, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //cerchiamo tutti gli editText relativi al cambio password
        TextInputLayout editTextNewPassword = view.findViewById(R.id.textInputLayoutNewCode);
        TextInputLayout editTextConfirmPassword = view.findViewById(R.id.textInputLayoutConfirmNewCode);
        TextInputLayout editTextOldPassword = view.findViewById(R.id.textInputLayoutOldCode);
        editTextOldPassword.setHint(trovaTesto("lblOldCode", mMainFrameLayout.mLanguageFile));
        editTextNewPassword.setHint(trovaTesto("lblNewCode", mMainFrameLayout.mLanguageFile));
        editTextConfirmPassword.setHint(trovaTesto("lblConfirmNewCode", mMainFrameLayout.mLanguageFile));

        final EditText newPassword = view.findViewById(R.id.txtNewCode);
        final EditText oldPassword = view.findViewById(R.id.txtOldCode);
        final EditText confirmPassword = view.findViewById(R.id.txtConfirmNewCode);

        //right aligned o left aligned in base al file del lng
        if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))){
            newPassword.setGravity(Gravity.END);
            oldPassword.setGravity(Gravity.END);
            confirmPassword.setGravity(Gravity.END);
        }
        else{
            newPassword.setGravity(Gravity.START);
            oldPassword.setGravity(Gravity.START);
            confirmPassword.setGravity(Gravity.START);
        }

        // The fields are cleared each time because the layout is inflated fresh. This makes the
        // start state explicit for every opening.
        newPassword.setText("");
        oldPassword.setText("");
        confirmPassword.setText("");

        //definiamo una variabile booleana che vale true se il pin iniziale è default, false se si è cambiato il pin almeno 1 volta
        boolean userPinIsDefault = false;

        //recuperiamo il pin dal file di configurazione
        //definiamo il percorso del file
        String directory = "data/data/" + mMainFrameLayout.mPackageName + "/ble.v2k";

        //creiamo l'oggetto dal percorso
        File userPinFile = new File(directory);

        //se il pin è quello definito da programma, ABCDEF, allora mi aspetto di non chiedere di inserire
        //il vecchio pin
        if(trovaTesto("userPin", userPinFile).equals("ABCDEF")){
            //disabilitiamo il campo vecchio codice
            editTextOldPassword.setEnabled(false);
            userPinIsDefault = true;
        }

        Button buttonConfirm = view.findViewById(R.id.btnChangeCode);
        buttonConfirm.setText(trovaTesto("btnChangeCode", mMainFrameLayout.mLanguageFile));
        buttonConfirm.setTextColor(Color.WHITE);
        buttonConfirm.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        buttonConfirm.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));

        //definiamo a boolean finale il userPinIsDefault
        final boolean userPinIsDefaultFinal = userPinIsDefault;

        //definiamo il click listener sul btnConfirm
        buttonConfirm.setOnClickListener(v -> {

            //controlliamo se l'utente ha un pin differente da quello preimpostato
            if(!userPinIsDefaultFinal){

                //se tutti gli editText non sono vuoti
                if(oldPassword.getText().toString().trim().length() > 0 && newPassword.getText().toString().trim().length() > 0 && confirmPassword.getText().toString().trim().length() > 0){
                    //verifichiamo con il pin dell'utente
                    if(oldPassword.getText().toString().trim().equals(trovaTesto("userPin", new File("data/data/" + mMainFrameLayout.mPackageName + "/ble.v2k")))){
                        //controllare ora mettendo a confronto il pin di conferma e di riconferma che siano uguali
                        controlloTextBox(newPassword, confirmPassword, testDialog);
                    }else{
                        //caso contrario non sono uguali ed è necessario inviare un messaggio corrente tramite Toast
                        Toast.makeText(mActivity, trovaTesto("msgNotMatchCode", mMainFrameLayout.mLanguageFile),Toast.LENGTH_LONG).show();
                    }

                }else{
                    //caso contrario se almeno uno degli editText è vuoto è necessario inviare un messaggio corrente tramite Toast
                    Toast.makeText(mActivity, trovaTesto("msgEmptyField", mMainFrameLayout.mLanguageFile),Toast.LENGTH_LONG).show();
                }

            }
            //caso contrario, se il pin relativo al CU è quello preimpostato (non è mai stato modificato)
            else{
                //se entrambi gli editText non sono vuoti
                if(newPassword.getText().toString().trim().length() > 0 && confirmPassword.getText().toString().trim().length() > 0){
                    //controllare ora mettendo a confronto il pin di conferma e di riconferma che siano uguali
                    controlloTextBox(newPassword, confirmPassword, testDialog);
                }else{
                    //caso contrario se almeno uno dei due editText è vuoto è necessario inviare un messaggio corrente tramite Toast
                    Toast.makeText(mActivity, trovaTesto("msgEmptyField", mMainFrameLayout.mLanguageFile),Toast.LENGTH_LONG).show();
                }
            }
        });

        //mostriamo la view utilizzando il dialog
        testDialog.show();

        //impostiamo il background trasparente del dialog
        testDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //definiamo l'onClickListener per chiudere il Dialog
        view.findViewById(R.id.btnCancel).setOnClickListener(view1 -> {
            //interrompiamo il timer del check
            mMainFrameLayout.stopTimerCheck();

            //cancelliamo e chiudiamo il dialog
            testDialog.cancel();
            testDialog.dismiss();
        });

        TextView lblCancel = view.findViewById(R.id.lblCancel);
        lblCancel.setText(mAnnulla);
        lblCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblCancel.setTextColor(Color.parseColor("#707070"));
        lblCancel.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblCancel.setPaintFlags(lblCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //definiamo l'event del bottone di annulla
        lblCancel.setOnClickListener(view1 -> {

            //interrompiamo il timer del check
            mMainFrameLayout.stopTimerCheck();

            //cancelliamo e chiudiamo il dialog
            testDialog.cancel();
            testDialog.dismiss();
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblCancel.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblCancel, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //applichiamo il filtro sul newPassword
        newPassword.setFilters(new InputFilter[] {
                //esaminiamo il comportamento del filtro, quindi quando incontrano uno spazio, un carattere o un numero ecc...
                (source, start, end, dest, dstart, dend) -> {
                    //ogni carattere inserito deve essere alfanumerico o spazio
                    for (int i = start; i < end; i++)
                        if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isWhitespace(source.charAt(i))) {
                            //restituiamo un messaggio attraverso un Toast
                            Toast.makeText(mActivity,trovaTesto("msgInvalidCharacter", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                            return "";
                        }
                    return null;
                }
        });

        //applichiamo il filtro sul oldPassword
        oldPassword.setFilters(new InputFilter[] {
                //esaminiamo il comportamento del filtro, quindi quando incontrano uno spazio, un carattere o un numero ecc...
                (source, start, end, dest, dstart, dend) -> {
                    //ogni carattere inserito deve essere alfanumerico o spazio
                    for (int i = start; i < end; i++)
                        if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isWhitespace(source.charAt(i))) {
                            //restituiamo un messaggio attraverso un Toast
                            Toast.makeText(mActivity,trovaTesto("msgInvalidCharacter", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                            return "";
                        }
                    return null;
                }
        });

        //applichiamo il filtro sul confirmPassword
        confirmPassword.setFilters(new InputFilter[] {
                //esaminiamo il comportamento del filtro, quindi quando incontrano uno spazio, un carattere o un numero ecc...
                (source, start, end, dest, dstart, dend) -> {
                    //ogni carattere inserito deve essere alfanumerico o spazio
                    for (int i = start; i < end; i++)
                        if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isWhitespace(source.charAt(i))) {
                            //restituiamo un messaggio attraverso un Toast
                            Toast.makeText(mActivity,trovaTesto("msgInvalidCharacter", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                            return "";
                        }
                    return null;
                }
        });

        //right aligned o left aligned in base al file del lng
        if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))){
            editTextNewPassword.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
            editTextOldPassword.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
            editTextConfirmPassword.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
        }else{
            editTextNewPassword.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
            editTextOldPassword.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
            editTextConfirmPassword.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        }

    }

    /**
     * The change is confirmed only when the two new-code entries match. The send happens in a
     * second dialog so the user must confirm it.
     */
    private void controlloTextBox(EditText newPassword, EditText confirmPassword, DialogInterface testDialog){

        //controlliamo se il confirm password è uguale alla stringa del newPassword
        if(confirmPassword.getText().toString().equals(newPassword.getText().toString())){

            //richiediamo l'accesso alla risorsa dialog_message_confirm_change_code.xml, la carichiamo su una View
            View view = this.getLayoutInflater().inflate(R.layout.dialog_message_confirm_change_code, null);

            //creiamo un generatore della risorsa
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            //selezioniamo la view contenente il layout da visualizzare
            builder.setView(view);

            //rendiamo il dialog non cancellabile
            builder.setCancelable(false);

            //definiamo e impostiamo il title del dialog di conferma
            TextView lblTitleConfirm = view.findViewById(R.id.lblTitleConfirmChangeCode);
            lblTitleConfirm.setText(trovaTesto("alertDialogMsgTitleCode", mMainFrameLayout.mLanguageFile));
            lblTitleConfirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            lblTitleConfirm.setTextColor(Color.BLACK);
            lblTitleConfirm.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblTitleConfirm.setAutoSizeTextTypeUniformWithConfiguration(20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitleConfirm, 20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
            }

            //right aligned o left aligned in base al file del lng
            if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))){
                lblTitleConfirm.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
            }
            else{
                lblTitleConfirm.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
            }

            //definiamo e impostiamo il subtitle del dialog di conferma
            TextView lblSubtitleConfirm = view.findViewById(R.id.lblSubtitleConfirmChangeCode);
            lblSubtitleConfirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lblSubtitleConfirm.setTextColor(Color.BLACK);
            lblSubtitleConfirm.setText(trovaTesto("alertDialogMsgSubtitleCode", mMainFrameLayout.mLanguageFile));
            lblSubtitleConfirm.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
                lblSubtitleConfirm.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else{                                                                                         //v. fino alla 25
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleConfirm, 12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            }

            //creiamo il dialog dal generatore e lo mostriamo
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            //cerchiamo sulla view i bottoni per confermare l'azione e negarla
            Button btnConfirm = view.findViewById(R.id.btnConfirmChangeCode);
            Button btnCancel = view.findViewById(R.id.btnCancelConfirmChangeCode);

            //definiamo il testo del bottone di conferma
            btnConfirm.setText(trovaTesto("btnConfirm", mMainFrameLayout.mLanguageFile));

            //definiamo il click listener sul bottone di conferma
            btnConfirm.setOnClickListener(view1 -> {

                //definiamo la stringa relativa al nuovo codice
                mMainFrameLayout.mPassword = newPassword.getText().toString();

                //richiamiamo il sender per cambiare il pin della ControlUnit
                mMainFrameLayout.mSendHandler.handleMessageCambiaCodice();

                //cancelliamo e chiudiamo il dialog
                alertDialog.cancel();
                alertDialog.dismiss();

                //cancelliamo e chiudiamo il dialog relativi al cambio pin
                DialogInterface dialogInterface = testDialog;
                dialogInterface.cancel();
                dialogInterface.dismiss();
            });

            //definiamo il testo del bottone di cancellazione
            btnCancel.setText(mAnnulla);

            //definiamo il click listener sul bottone di cancellazione
            btnCancel.setOnClickListener(view1 -> {

                //cancelliamo e chiudiamo il dialog
                alertDialog.cancel();
                alertDialog.dismiss();
            });

            //personalizziamo i bottoni dell'AlertDialog
            personalizzaBottonePositivo(btnConfirm);
            personalizzaBottoneNegativo(btnCancel);

            //impostiamo il background trasparente del dialog
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        //caso contrario, il confirmPassword non è uguale al pin impostato sull'editText nuovo codice
        else{
            //attraverso un Toast comunichiamo all'utente l'errore
            Toast.makeText(mActivity, trovaTesto("msgCodeNotEquals", mMainFrameLayout.mLanguageFile),Toast.LENGTH_LONG).show();
        }
    }


    /*Procedura per rinominare il modulino Bluetooth*/
    private void renameBluetoothModule(){

        //creiamo il builder
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        //definiamo e carichiamo sulla view il layout dialog_device_rename
        View view = this.getLayoutInflater().inflate(R.layout.dialog_device_rename, null);

        //selezioniamo la view contenente il layout da visualizzare
        builder.setView(view);

        //rendiamo il dialog non cancellabile, cioè è necessario cliccare per forza su uno dei bottoni
        builder.setCancelable(false);

        //definiamo il messaggio con il titolo
        TextView lblTitleRename = view.findViewById(R.id.lblTitleRename);
        lblTitleRename.setText(trovaTesto("lblTitleRename", mMainFrameLayout.mLanguageFile));
        lblTitleRename.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        lblTitleRename.setTextColor(Color.argb(222, 0 , 0, 0));
        lblTitleRename.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblTitleRename.setAutoSizeTextTypeUniformWithConfiguration(20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                                //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitleRename, 20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //right aligned o left aligned in base al file del lng
        if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng",""))){
            lblTitleRename.setTextAlignment(TEXT_ALIGNMENT_VIEW_END);
        }
        else{
            lblTitleRename.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
        }

        //definiamo il messaggio con la descrizione
        TextView lblSubtitleRename = view.findViewById(R.id.lblSubtitleRename);
        lblSubtitleRename.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblSubtitleRename.setTextColor(Color.BLACK);
        lblSubtitleRename.setText(trovaTesto("lblSubtitleRename", mMainFrameLayout.mLanguageFile));
        lblSubtitleRename.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblSubtitleRename.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleRename, 12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //definiamo l'edittext relativo all'editor
        final EditText editText = view.findViewById(R.id.txtDeviceName);
        editText.setText("");

        //a destra o a sinistra in base al lng
        if(RTLUtils.isRTL(mMainFrameLayout.mLanguageFile.getName().replace(".lng","")))
            editText.setGravity(Gravity.END);
        else
            editText.setGravity(Gravity.START);

        //applichiamo il filtro
        editText.setFilters(new InputFilter[] {
                (source, start, end, dest, dstart, dend) -> {
                    //esaminiamo il comportamento del filtro, quindi quando incontrano uno spazio, un carattere o un numero ecc...
                    for (int i = start; i < end; i++) {
                        //esaminiamo l'inizio della posizione, quindi se questa è uguale o maggiore a 18
                        if (dstart >= 18) {
                            //restituiamo un messaggio attraverso un Toast
                            Toast.makeText(mActivity, trovaTesto("msgLimitCharacterName", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();

                            return "";
                        }
                        else{
                            //controlliamo se il carattere che incontriamo è alfanumerico
                            if (!source.equals("") && !Character.isLetterOrDigit(source.charAt(i))){
                                //restituiamo un messaggio attraverso un Toast
                                Toast.makeText(mActivity, trovaTesto("msgInvalidCharacter", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();

                                return "";
                            }
                        }
                    }
                    return null;
                }
        });

        //definiamo le caratteristiche di hint (scritta che si perde nel momento in cui si inizia a scrivere) dell'edittex
        editText.setHint(trovaTesto("lblHintRename", mMainFrameLayout.mLanguageFile));

        //definiamo la grandezza del testo nella casella
        editText.setTextSize(20);

        //creiamo il dialog dal generatore e lo mostriamo
        AlertDialog dialog = builder.create();
        dialog.show();

        //cerchiamo i bottoni sul dialog
        Button btnConfirm = view.findViewById(R.id.btnRename);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        //definiamo la stringa per il bottone "Conferma"
        btnConfirm.setText(trovaTesto("btnRename", mMainFrameLayout.mLanguageFile));

        //definiamo il click listener del bottone di conferma (btnRename)
        btnConfirm.setOnClickListener(view12 -> {
            // Any exception during the rename is logged and the dialog stays open, so the user can
            // retry or cancel.
            try{
                //controlliamo se il testo del campo di testo (editText) sia vuoto
                if(editText.getText().toString().trim().length() <= 0){
                    //attraverso un Toast scriviamo il messaggio di errore
                    Toast.makeText(mActivity, trovaTesto("msgEmptyFieldName", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                }
                //caso contrario, controlliamo che il testo non sia superiore a 18 caratteri
                else if(editText.getText().toString().trim().length() <= 18){

                    //impostiamo il nuovo nome del dispositivo nella variabile del Bluetooth
                    mMainFrameLayout.mBluetoothDeviceName = editText.getText().toString().trim();

                    //definiamo il nuovo nome anche sulla label che sta nel relative layout
                    mLblDeviceName.setText(editText.getText().toString().trim());

                    //richiamiamo il sender per passare il nome al modulino Bluetooth
                    mMainFrameLayout.mSendHandler.handleMessageNomeModulino();

                    //cancelliamo e chiudiamo il dialog
                    dialog.cancel();
                    dialog.dismiss();
                }
                else{
                    //attraverso un Toast scriviamo il messaggio di errore di sforamento numero caratteri
                    Toast.makeText(mActivity, trovaTesto("msgLimitCharacterName", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Log.e("DEBUG", "Errore");
                e.printStackTrace();
            }
        });

        //definiamo la stringa per il bottone di annulla ("Annulla")
        btnCancel.setText(mAnnulla);

        //definiamo il click listener del bottone di cancellazione (btnCancel)
        btnCancel.setOnClickListener(view13 -> {
            //cancelliamo e chiudiamo il dialog
            dialog.cancel();
            dialog.dismiss();
        });

        //personalizziamo i bottoni dell'AlertDialog
        personalizzaBottonePositivo(btnConfirm);
        personalizzaBottoneNegativo(btnCancel);

        //impostiamo il background trasparente del dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /*Procedura per aggiornare la Control Unit*/
    private void updateControlUnit(){

        Dialog testDialog = new Dialog(mActivity, R.style.fullscreen_dialog);

        //andiamo a cercare se è in uso la view e se sta in un parent, in tal caso ce lo togliamo e dopo lo richiamiamo
        if(mMainFrameLayout.viewUpdate.getParent()!= null)
            ((ViewGroup)mMainFrameLayout.viewUpdate.getParent()).removeView(mMainFrameLayout.viewUpdate);

        // Every listener and label below is set again on the shared view each time, because a
        // reused view keeps the state from the last update attempt.
        testDialog.setContentView(mMainFrameLayout.viewUpdate);

        //rendiamo il dialog non cancellabile con il bottone indietro
        testDialog.setCancelable(false);

        TextView lblTitleUpdate = mMainFrameLayout.viewUpdate.findViewById(R.id.lblTitleUpdate);
        lblTitleUpdate.setText(trovaTesto("lblTitleUpdate", mMainFrameLayout.mLanguageFile));
        lblTitleUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        lblTitleUpdate.setTextColor(Color.BLACK);
        lblTitleUpdate.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblTitleUpdate.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblTitleUpdate.setAutoSizeTextTypeUniformWithConfiguration(18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblTitleUpdate, 18, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        TextView lblSubtitleUpdate = mMainFrameLayout.viewUpdate.findViewById(R.id.lblSubtitleUpdate);
        lblSubtitleUpdate.setText(trovaTesto("lblSubtitleUpdate", mMainFrameLayout.mLanguageFile));
        lblSubtitleUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblSubtitleUpdate.setTextColor(Color.BLACK);
        lblSubtitleUpdate.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        lblSubtitleUpdate.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblSubtitleUpdate.setAutoSizeTextTypeUniformWithConfiguration(20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleUpdate, 20, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        TextView lblSubtitleSubtitleUpdate = mMainFrameLayout.viewUpdate.findViewById(R.id.lblSubtitleSubtitleUpdate);
        lblSubtitleSubtitleUpdate.setText(trovaTesto("lblSubtitleSubtitleUpdate", mMainFrameLayout.mLanguageFile));
        lblSubtitleSubtitleUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblSubtitleSubtitleUpdate.setTextColor(Color.parseColor("#707070"));
        lblSubtitleSubtitleUpdate.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblSubtitleSubtitleUpdate.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblSubtitleSubtitleUpdate.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblSubtitleSubtitleUpdate, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        TextView lblNewVersion = mMainFrameLayout.viewUpdate.findViewById(R.id.lblNewVersion);
        lblNewVersion.setText(trovaTesto("lblNewVersion", mMainFrameLayout.mLanguageFile) + " " + mMainFrameLayout.mNewVersion);
        lblNewVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblNewVersion.setTextColor(Color.BLACK);
        lblNewVersion.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblNewVersion.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblNewVersion, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        Button btnUpdate = mMainFrameLayout.viewUpdate.findViewById(R.id.btnUpdateControlUnit);
        btnUpdate.setText(trovaTesto("btnUpdate", mMainFrameLayout.mLanguageFile));
        btnUpdate.setTextColor(Color.WHITE);
        btnUpdate.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        btnUpdate.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        // The button is made visible and enabled again here because its click hides and disables
        // it. Without this reset, a second update dialog would open with no button.
        btnUpdate.setVisibility(View.VISIBLE);
        btnUpdate.setEnabled(true);

        btnUpdate.setOnClickListener(view -> {
            //nascondiamo il bottone e lo disabilitiamo
            btnUpdate.setVisibility(View.GONE);
            btnUpdate.setEnabled(false);
            //richiamiamo il metodo per convertire i file necessari all'aggiornamento
            mMainFrameLayout.convertiFile();
        });

        //mostriamo la view utilizzando il dialog
        testDialog.show();

        //impostiamo il background trasparente del dialog
        testDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //definiamo l'onClickListener per chiudere il Dialog
        mMainFrameLayout.viewUpdate.findViewById(R.id.btnCancel).setOnClickListener(view -> closeDialog(testDialog));

        //definiamo la progressBar
        ProgressBar pgb = mMainFrameLayout.viewUpdate.findViewById(R.id.progressBarUpdate);
        // The progress bar, phase label and percentage label start hidden. They are expected to be
        // shown by the update flow once the conversion begins.
        pgb.setVisibility(View.GONE);

        //definiamo la fase di aggiornamento
        TextView lblUpdatePhase = mMainFrameLayout.viewUpdate.findViewById(R.id.lblUpdatePhase);
        lblUpdatePhase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblUpdatePhase.setTextColor(Color.parseColor("#707070"));
        lblUpdatePhase.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblUpdatePhase.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblUpdatePhase.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblUpdatePhase, 12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        //definiamo la percentuale di caricamento
        TextView lblPercentage = mMainFrameLayout.viewUpdate.findViewById(R.id.lblPercentageUpdate);
        lblPercentage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblPercentage.setTextColor(Color.BLACK);
        lblPercentage.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Medium.ttf"));
        lblPercentage.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblPercentage.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblPercentage, 12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        TextView lblCancel = mMainFrameLayout.viewUpdate.findViewById(R.id.lblCancel);
        lblCancel.setText(mAnnulla);
        lblCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lblCancel.setTextColor(Color.parseColor("#707070"));
        lblCancel.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/WorkSans-Regular.ttf"));
        lblCancel.setPaintFlags(lblCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //definiamo l'event del bottone di annulla
        lblCancel.setOnClickListener(view14 -> closeDialog(testDialog));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {                 //v. dalla 26 in su
            lblCancel.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }else{                                                                                         //v. fino alla 25
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(lblCancel, 14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

    }

    /**Metodo per la chiusura del dialog utile per l'aggiornamento della Control Unit
     * @param testDialog Dialog di aggiornamento
     * */
    private void closeDialog(Dialog testDialog) {

        //controllare che vi sia un timer S19 attivo, in tal caso lo interrompiamo
        if (mMainFrameLayout.mCountDownTimerS19 != null) {
            mMainFrameLayout.mCountDownTimerS19.cancel();
            mMainFrameLayout.mCountDownTimerS19 = null;
        }

        //interrompiamo il timer del check
        mMainFrameLayout.stopTimerCheck();

        //definiamo la procedura da svolgere nel momento in cui il processo di aggiornamento non sia stato completato
        if (!mMainFrameLayout.mUpdateCompleted) {

            //usiamo il CountDownTimer per attendere 300 ms
            new CountDownTimer(Constant.RESET_CONTROL_UNIT_DELAY, Constant.RESET_CONTROL_UNIT_DELAY) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    //controllare la fase di aggiornamento nel quale siamo
                    if (mMainFrameLayout.mPhase >= 8 && mMainFrameLayout.mPhase <= 10) {
                        //richiamiamo il sender per resettare la CU
                        mMainFrameLayout.mSendHandler.handleMessageReset();
                    }
                }
            }.start();
        } else {
            // Once the update has completed, the update panel in the main view is hidden so the
            // same update cannot be started again from this screen.
            mRelativeLayoutUpdate.setVisibility(View.GONE);
        }

        //cancelliamo e chiudiamo il dialog
        testDialog.cancel();
        testDialog.dismiss();

    }

    /**
     * This asks the user before starting an update over a mobile data connection.
     */
    private void dialogAdviseConnection(){

        //creiamo il builder utile a costruire l'alertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        //rendiamo il dialog non cancellabile, cioè è necessario cliccare per forza su una scelta
        builder.setCancelable(false);

        //definiamo il messaggio del dialog
        builder.setMessage(trovaTesto("alertDialogMsgAdviseConnection", mMainFrameLayout.mLanguageFile));

        //definiamo l'evento del tasto Yes (positivo)
        builder.setPositiveButton(trovaTesto("btnYes", mMainFrameLayout.mLanguageFile), (dialogInterface, i) -> {

            //procediamo con l'aggiornamento anche su rete dati
            updateControlUnit();

            //chiudiamo il dialog
            dialogInterface.dismiss();
            dialogInterface.cancel();
        });

        //definiamo evento del tasto Annulla (negativo)
        builder.setNegativeButton(trovaTesto("btnCancel", mMainFrameLayout.mLanguageFile), (dialogInterface, i) -> {

            //chiudiamo il dialog
            dialogInterface.dismiss();
            dialogInterface.cancel();
        });

        //creiamo il dialog dal builder
        AlertDialog dialog = builder.create();
        // The buttons are styled only after show, because AlertDialog creates them when it is
        // shown.
        dialog.show();

        //personalizziamo i bottoni
        mMainFrameLayout.customPositiveButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        mMainFrameLayout.customNegativeButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));

        //definiamo il background del dialog
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_general_round_corners);
    }
}
