/*
 * Copies the bundled data files into the app's data folder on first start, then loads the language
 * file that supplies every UI text. It owns the Bluetooth link through BtSmartService, whose
 * events go to mSendHandler. Parameter files are loaded into parallel lists indexed by display
 * row, which feed the configuration list and the saved XML files. A firmware update runs as a
 * phase machine from 8 to 11, advanced by each reply passed to rispostaAggiornamento. The gate
 * test polls the gate position through mReceiveHandler until mTestFinished is set.
 */
package v2.app.v2apptool;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity that hosts every fragment: the scan, the details of the connected control unit,
 * its configuration and events, the files and the settings. It holds the state that the fragments
 * share, the connection (mBtSmartService, mSendHandler) and the bottom menu.
 */
public class MainFrameLayout extends AppCompatActivity {

    // Lingua, package, connessione
    File mLanguageFile;
    String mPackageName;
    SendHandler mSendHandler;
    Handler mReceiveHandler;
    BtSmartService mBtSmartService;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mDevice;
    String mBluetoothDeviceName;
    GoogleSignInAccount mGoogleSignInAccount;
    BackupCloudRequestTask mBackupCloudRequestTask;
    /**
     * connectBluetooth resets this to 0. mostra and the check timer set it to 5 just before
     * sending MESSAGE_DISCONNECTED to mSendHandler.
     */
    int mConnectionAttempt;
    /**
     * Firmware update phase: 8 asks for the bootloader, 9 reads its pages, 10 sends records, 11
     * resets the unit, and -1 follows the reset reply.
     */
    int mPhase;
    // Dati del modulo e della centrale
    String mModuleVersion, mControlUnitName, mControlUnitVersion, mControlUnitCode, mControlUnitSerialNumber, mControlUnitCycles;
    boolean mNoCycles;
    int mNumberOfEvents;
    // Aggiornamento firmware
    String mNewVersion;
    File mBackupFile, mFileNewVersion;
    boolean mUpdateCompleted;
    CountDownTimer mCountDownTimerS19;
    View viewUpdate;
    // Parametri
    File mXmlDefaultFile, mXmlFile;
    String mXmlDefaultFileName, mXmlDefaultFilePath, mXmlFileName, mFilePath, mProdotto;
    /**
     * mParametri and mBuffer hold the full parameter tables of the loaded file. The mVis* lists
     * and mAlgoritmi, mLimiti and mTipo hold one entry per displayed row, ended by a row whose
     * mVisParametri entry is empty.
     */
    String[] mParametri = Utils.inizializzaVettore();
    String[] mBuffer = Utils.inizializzaVettore();
    ArrayList<String> mVisParametri = Utils.inizializzaLista(), mVisBuffer = Utils.inizializzaLista(), mVisDesc = Utils.inizializzaLista(),
            mAlgoritmi = Utils.inizializzaLista(), mLimiti = Utils.inizializzaLista(), mTipo = Utils.inizializzaLista();
    ArrayList<String> mParamValuesList = new ArrayList<>();
    ArrayList<HashMap<String, String>> mArrayListConfiguration = new ArrayList<>(), mArrayListEvents = new ArrayList<>();
    int mIndex, mSum, mFirstVisiblePosition, mCountDownTimerLoadIndex, mEventsIndex;
    ListView mListParams;
    boolean mListIsScrolling, mEdit, mDefault, mRepeat, mEmail;
    SQLiteAssetHelper mDatabase;
    // Test cancello e cambio codice
    boolean mTestFinished = true;
    /**
     * The pending gate-position timer. No new timer is started once mTestFinished is true.
     */
    CountDownTimer mCountDownTimer;
    String mPassword;
    View viewGateTest;
    Fragment bluetoothScanFragment;
    // Controllo della connessione: chiude un tentativo che non risponde
    private CountDownTimer mTimerCheck;
    private TextView mMenuScan, mMenuFiles, mMenuSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_frame_layout);
        // This is set first because fileDati and every data path below depend on the package name.
        mPackageName = getPackageName();
        // Must run before the language lookup on the next line, which reads settings.inf; a first
        // start creates that file here.
        copiaFileIniziali();
        // For example, settings.inf containing language=it gives languages/it.lng.
        mLanguageFile = fileDati("languages/" + Utils.trovaTesto("language", fileDati("settings/settings.inf")) + ".lng");
        mDatabase = new SQLiteAssetHelper(this, "dbApp.db", "data/data/" + mPackageName + "/databases", null, 1);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        mSendHandler = new SendHandler(this);
        // Replies to gate-position requests come to posizioneCancello instead of to mSendHandler.
        mReceiveHandler = new Handler(Looper.getMainLooper(), this::posizioneCancello);
        viewUpdate = getLayoutInflater().inflate(R.layout.dialog_update_control_unit, null);
        mBackupFile = fileDati("firmware/backup.v2f");
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        mBackupCloudRequestTask = new BackupCloudRequestTask(this);
        bluetoothScanFragment = new BluetoothScanFragment();

        mMenuScan = findViewById(R.id.menuScan);
        mMenuFiles = findViewById(R.id.menuFiles);
        mMenuSettings = findViewById(R.id.menuSettings);
        mMenuScan.setOnClickListener(v -> mostra(bluetoothScanFragment));
        mMenuFiles.setOnClickListener(v -> mostra(new FileManagerFragment()));
        mMenuSettings.setOnClickListener(v -> mostra(new SettingsFragment()));
        changeLanguageBottomMenu();
        // Only on a fresh start, not when the activity is recreated and its fragments are
        // restored, does an activity=scan intent extra open the scan screen.
        if (savedInstanceState == null && "scan".equals(getIntent().getStringExtra("activity")))
            mostra(bluetoothScanFragment);
    }

    // Bottom menu: a screen replaces the one shown, and the connection, if any, is closed
    private void mostra(Fragment fragment) {
        // A live connection is closed through the same path as a drop, with mConnectionAttempt set
        // to 5. handleMessage is called directly, so it runs before the screen changes.
        if (mBtSmartService != null) {
            mConnectionAttempt = 5;
            mSendHandler.handleMessage(Message.obtain(mSendHandler, Constant.MESSAGE_DISCONNECTED));
        }
        // The whole back stack is cleared, so the chosen screen becomes the only one.
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment).commit();
    }

    File fileDati(String nome) {
        // Builds "data/data/<package>/" + nome, the folder from which every data file of the app
        // is read and to which it is written.
        return new File("data/data/" + mPackageName + "/" + nome);
    }

    // First start: languages, settings.inf, ble.v2k and the default parameter files
    private void copiaFileIniziali() {
        XmlParser parser = new XmlParser(this);
        String cartella = "data/data/" + mPackageName;
        try {
            // Only missing assets are copied, so files already present, including any the user
            // edited, are kept on later starts.
            for (String dir : new String[]{"languages", "params", "firmware"})
                for (String nome : getAssets().list(dir))
                    if (!new File(cartella + "/" + dir + "/" + nome).exists())
                        parser.copyXmlFromAssets(cartella, dir + "/" + nome, dir + "/" + nome);
            if (!fileDati("ble.v2k").exists())
                parser.copyXmlFromAssets(cartella, "ble.v2k", "ble.v2k");
        } catch (Exception e) {
            Log.e("DEBUG", "Errore copia file iniziali");
            e.printStackTrace();
        }
        // Only when settings.inf is missing: the device language is used if a .lng file exists for
        // it, else en. For example, locale "de" with no de.lng gives en.lng.
        if (!fileDati("settings/settings.inf").exists()) {
            String lingua = Locale.getDefault().getLanguage();
            mLanguageFile = fileDati("languages/" + (fileDati("languages/" + lingua + ".lng").exists() ? lingua : "en") + ".lng");
            writeSettings(fileDati("settings/settings.inf").getPath());
        }
    }

    /**
     * settings.inf holds the chosen language as "language=tag".
     */
    void writeSettings(String path) {
        try {
            File file = new File(path);
            // The settings folder may not exist yet on first start.
            file.getParentFile().mkdirs();
            // false truncates the file, so it holds only the current language line.
            FileWriter writer = new FileWriter(file, false);
            // For example, languages/fr.lng writes "language=fr".
            writer.write("language=" + mLanguageFile.getName().replace(".lng", "") + "\n");
            writer.close();
        } catch (Exception e) {
            Log.e("DEBUG", "Errore scrittura settings");
            e.printStackTrace();
        }
    }

    void changeLanguageBottomMenu() {
        mMenuScan.setText(Utils.trovaTesto("actionBarBluetoothScan", mLanguageFile));
        mMenuFiles.setText(Utils.trovaTesto("actionBarFileManager", mLanguageFile));
        mMenuSettings.setText(Utils.trovaTesto("actionBarSettings", mLanguageFile));
    }

    boolean isTablet(Activity activity) {
        // A smallest width of at least 600dp counts as a tablet, in either orientation.
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    void customPositiveButton(Button button) {
        button.setBackground(new ColorDrawable(Color.TRANSPARENT));
        button.setTextColor(Color.parseColor("#E53030"));
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WorkSans-SemiBold.ttf"));
        button.setAllCaps(false);
    }

    void customNegativeButton(Button button) {
        button.setBackground(new ColorDrawable(Color.TRANSPARENT));
        button.setTextColor(Color.parseColor("#707070"));
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WorkSans-Regular.ttf"));
        button.setAllCaps(false);
    }

    // GET_ACCOUNTS granted: the account already signed in, if any
    void getContacts() {
        mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
    }

    boolean checkReadExternalStoragePermission() {
        // Below Android M permissions are granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location resolution (4) is started on the activity: its result goes to the scan
        if (requestCode == Constant.REQUEST_SERVICE_LOCATION && bluetoothScanFragment.isAdded())
            bluetoothScanFragment.onActivityResult(requestCode, resultCode, data);
    }

    /* CONNESSIONE */

    void connectBluetooth(BluetoothDevice device) {
        // A connection left open (system Back on the details) is closed first
        if (mBtSmartService != null)
            mBtSmartService.disconnect();
        mDevice = device;
        // Per-device state is reset: attempts start from 0, and there is no module version until
        // the unit reports one.
        mConnectionAttempt = 0;
        mModuleVersion = null;
        mBtSmartService = new BtSmartService(this, device, mSendHandler);
        mBtSmartService.connect();
        // Five periods of CONNECT_CHECK_TIMEOUT_MILLIS. Unless stopTimerCheck runs first, onFinish
        // forces a disconnection.
        mTimerCheck = new CountDownTimer(Constant.CONNECT_CHECK_TIMEOUT_MILLIS * 5, Constant.CONNECT_CHECK_TIMEOUT_MILLIS) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // No control unit answered: give up as Back on the loading overlay does
                Toast.makeText(MainFrameLayout.this, Utils.trovaTesto("noConnessione", mLanguageFile), Toast.LENGTH_LONG).show();
                // Set to 5 before MESSAGE_DISCONNECTED, the same way mostra does.
                mConnectionAttempt = 5;
                mSendHandler.handleMessage(Message.obtain(mSendHandler, Constant.MESSAGE_DISCONNECTED));
            }
        }.start();
    }

    void stopTimerCheck() {
        // Calling this when no timer is running does nothing.
        if (mTimerCheck != null) {
            mTimerCheck.cancel();
            mTimerCheck = null;
        }
    }

    // Comandi del test cancello: *1 start, *2 start pedonale, *6 apre, *7 chiude
    void gestisciBottoni(String comando) {
        mSendHandler.invia(Constant.REQUEST_CONFIGURATION_TEST, comando);
    }

    // Reply to the position request (6): the gate-test dialog shows it and asks again
    private boolean posizioneCancello(Message msg) {
        // Other messages, and replies that arrive after the test has ended, start no new timer,
        // which ends the polling loop.
        if (msg.what != Constant.MESSAGE_CHARACTERISTIC_VALUE || mTestFinished)
            return true;
        // The trimmed reply is read as hex, so "3C" shows 60 %. A reply that is not hex leaves the
        // display unchanged but still schedules the next request.
        String risposta = new String(msg.getData().getByteArray(Constant.EXTRA_VALUE)).trim();
        if (risposta.matches(Constant.HEXADECIMAL_REGEX)) {
            int posizione = Integer.parseInt(risposta, 16);
            ((TextView) viewGateTest.findViewById(R.id.lblPercentagePosition)).setText(posizione + " %");
            ((ProgressBar) viewGateTest.findViewById(R.id.pgbGatePosition)).setProgress(posizione);
        }
        // A single period, so onFinish runs once after PERCENTUALE_CANCELLO_TIMEOUT. The next
        // reply then schedules the following request.
        mCountDownTimer = new CountDownTimer(Constant.PERCENTUALE_CANCELLO_TIMEOUT, Constant.PERCENTUALE_CANCELLO_TIMEOUT) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (!mTestFinished)
                    mBtSmartService.writeCharacteristicValue(Constant.REQUEST_GATE_POSITION, BtSmartService.BtSmartUuid.SERIAL_SERVICE.getUuid(),
                            BtSmartService.BtSmartUuid.SERIAL_DATA_TRANSFER.getUuid(), Constant.COMMAND_READ_CONTROL_UNIT_POSITION.getBytes(), mReceiveHandler);
            }
        }.start();
        return true;
    }

    /* PARAMETRI */

    /**
     * Loads a parameter file into the shared lists; the descriptions come from the language file.
     */
    void caricaVettori(String fileName, String path) {
        XmlParser parser = new XmlParser(this);
        try {
            parser.parse(new FileInputStream(new File(path + "/" + fileName)));
        } catch (Exception e) {
            Log.e("DEBUG", "Errore caricamento " + fileName);
            e.printStackTrace();
            Toast.makeText(this, Utils.trovaTesto("msgErrorLoadParams", mLanguageFile), Toast.LENGTH_LONG).show();
            return;
        }
        // If parsing fails, the previous lists stay untouched. On success all of them are replaced
        // together, so their row indices stay aligned.
        mParametri = parser.mParametri;
        mBuffer = parser.mBuffer;
        mVisParametri = parser.mVisParametri;
        mVisBuffer = parser.mVisBuffer;
        mVisDesc = parser.descrizione;
        mAlgoritmi = parser.idAlgoritmo;
        mLimiti = parser.limite;
        mTipo = parser.tipo;
        mProdotto = parser.mIDProduct;
        // Each row's description is looked up with its index in mParametri as the key; a label at
        // index 12 reads the language entry "12". A label that is missing uses mParametri.length
        // as its key.
        for (int i = 0; !mVisParametri.get(i).equals(""); i++)
            mVisDesc.set(i, Utils.trovaTesto(String.valueOf(cercaIndice(mParametri, mVisParametri.get(i))), mLanguageFile));
    }

    // Both return the size when the label is missing
    int cercaIndice(String[] vettore, String label) {
        // Copies the array into a list so both overloads share one search.
        return cercaIndice(new ArrayList<>(Arrays.asList(vettore)), label);
    }

    int cercaIndice(ArrayList<String> lista, String label) {
        int i = lista.indexOf(label);
        // For example, a label missing from a list of 200 gives 200, one past the last index.
        return i < 0 ? lista.size() : i;
    }

    /**
     * Fills mArrayListConfiguration with each parameter's value label (the names of the set bits
     * for 183 and 184) and shows it in mListParams.
     */
    void loadConfigurationList() {
        mArrayListConfiguration = Utils.resettaListaHashMap(mArrayListConfiguration);
        mDatabase.createOrOpenDatabase(false);
        for (int i = 0; !mVisParametri.get(i).equals(""); i++) {
            // A row whose buffer is "\n" has no value and gets no list row, so list positions can
            // differ from row indices.
            if (mVisBuffer.get(i).equals("\n"))
                continue;
            HashMap<String, String> riga = new HashMap<>();
            int indice = cercaIndice(mParametri, mVisParametri.get(i));
            // The buffer holds the numeric value as text; Integer.parseInt throws on anything
            // else.
            int valore = Integer.parseInt(mVisBuffer.get(i));
            riga.put("paramName", mVisParametri.get(i));
            // Indices 183 and 184 show the names of their set bits; every other index shows the
            // database label for that value under the row's algorithm.
            riga.put("paramValues", indice == 183 || indice == 184 ? nomiBit(valore) : mDatabase.loadLabelValue(Integer.parseInt(mAlgoritmi.get(i)), valore));
            riga.put("paramDescription", mVisDesc.get(i));
            mArrayListConfiguration.add(riga);
        }
        mDatabase.close();
        mListParams.setAdapter(new SimpleAdapter(this, mArrayListConfiguration, R.layout.row, new String[]{"paramName", "paramValues", "paramDescription"},
                new int[]{R.id.params, R.id.value, R.id.description}));
        // Restores the scroll position kept in mFirstVisiblePosition after the adapter is
        // replaced.
        mListParams.setSelection(mFirstVisiblePosition);
    }

    /**
     * Joins, in enum order and separated by ", ", the names of the CustomBits whose valore shares
     * a bit with somma. With no match it returns NO's name. Entries with valore 0 are skipped
     * because they could never match.
     */
    private static String nomiBit(int somma) {
        StringBuilder nomi = new StringBuilder();
        for (CustomBits bit : CustomBits.values())
            if (bit.valore != 0 && (somma & bit.valore) != 0)
                nomi.append(nomi.length() > 0 ? ", " : "").append(bit);
        return nomi.length() > 0 ? nomi.toString() : CustomBits.NO.toString();
    }

    void loadEventsList(String code, String desc, String gateState) {
        // Each event becomes one list row, keyed by eventCode, eventDescription and
        // eventGateState, and is appended to mArrayListEvents.
        HashMap<String, String> evento = new HashMap<>();
        evento.put("eventCode", code);
        evento.put("eventDescription", desc);
        evento.put("eventGateState", gateState);
        mArrayListEvents.add(evento);
    }

    /* FILE */

    private String lingua() {
        // For example, it.lng gives "it", the language stored in saved files.
        return mLanguageFile.getName().replace(".lng", "");
    }

    /**
     * Lets the user pick a file of the folder: with mEmail it is shared, else (a configuration) its
     * values are written to the control unit.
     */
    void loadFile(File folder) {
        // list() gives null for a missing or unreadable folder. That case and an empty folder both
        // end with a toast.
        String[] nomi = folder.list();
        if (nomi == null || nomi.length == 0) {
            Toast.makeText(this, Utils.trovaTesto("msgLoadFileError", mLanguageFile), Toast.LENGTH_LONG).show();
            return;
        }
        // Sorted so the dialog lists names alphabetically; which indexes this same sorted array.
        Arrays.sort(nomi);
        new AlertDialog.Builder(this)
                .setTitle(Utils.trovaTesto(mEmail ? "menuEmail" : "menuUpload", mLanguageFile))
                .setItems(nomi, (dialog, which) -> {
                    if (mEmail) {
                        inviaEmail(new File(folder, nomi[which]));
                    } else {
                        // The chosen file replaces the loaded parameters before
                        // handleMessageDefault runs.
                        caricaVettori(nomi[which], folder.getPath());
                        mSendHandler.handleMessageDefault();
                    }
                })
                .setNegativeButton(Utils.trovaTesto("btnCancel", mLanguageFile), null)
                .show();
    }

    private void inviaEmail(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/xml");
        Uri uri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ? Uri.fromFile(file) : FileProvider.getUriForFile(this, "v2.app.v2apptool.provider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, Utils.trovaTesto("msgSendEmail", mLanguageFile)));
    }

    /**
     * Saves the configuration or the event log shown (mFilePath is its folder) under a name.
     */
    void dialogSaveFileWithName() {
        EditText txtNome = new EditText(this);
        txtNome.setHint(Utils.trovaTesto("lblHintRename", mLanguageFile));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(Utils.trovaTesto("menuSaveFileWithName", mLanguageFile))
                .setView(txtNome)
                .setPositiveButton(Utils.trovaTesto("btnConfirm", mLanguageFile), null)
                .setNegativeButton(Utils.trovaTesto("btnCancel", mLanguageFile), null)
                .show();
        // The listener is set after show, replacing the default one, so an empty name keeps the
        // dialog open instead of closing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nome = txtNome.getText().toString().trim();
            if (nome.isEmpty()) {
                Toast.makeText(this, Utils.trovaTesto("msgEmptyFieldName", mLanguageFile), Toast.LENGTH_LONG).show();
                return;
            }
            new File(mFilePath).mkdirs();
            XmlParser parser = new XmlParser(this);
            // The folder decides the format: a path containing "Eventi" saves the event log, and
            // any other path saves the configuration. Only the event branch shows the success
            // dialog here.
            if (mFilePath.contains("Eventi")) {
                parser.salvaFileEventiXml(nome + ".xml", mFilePath, mControlUnitName, mControlUnitVersion, mControlUnitCode, mArrayListEvents, lingua());
                dialogSaveCompleteSuccessfully();
            } else {
                parser.salvaFileXml(nome + ".xml", mFilePath, mControlUnitName, mControlUnitVersion, mControlUnitCode, mParametri, mVisParametri, mAlgoritmi, mLimiti,
                        mVisBuffer, mTipo, mProdotto, lingua(), "");
            }
            dialog.dismiss();
        });
        customPositiveButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        customNegativeButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /**
     * Saves the configuration opened on the files screen (mFilePath) with its edits. Its list holds
     * value labels, which go back to values here.
     */
    void dialogSaveFile() {
        // Works on a copy so the labels shown in mVisBuffer stay unchanged. Each label is mapped
        // back to its value under the row's algorithm, except "\n" rows and indices 183 and 184.
        ArrayList<String> valori = new ArrayList<>(mVisBuffer);
        mDatabase.createOrOpenDatabase(false);
        for (int i = 0; !mVisParametri.get(i).equals(""); i++) {
            int indice = cercaIndice(mParametri, mVisParametri.get(i));
            if (!valori.get(i).equals("\n") && indice != 183 && indice != 184)
                valori.set(i, mDatabase.cercaIndiceValore(valori.get(i), Integer.parseInt(mAlgoritmi.get(i))));
        }
        mDatabase.close();
        File file = new File(mFilePath);
        // The file is rewritten in place, with the same name in the parent folder of mFilePath.
        boolean salvato = new XmlParser(this).salvaFileXml(file.getName(), file.getParent(), mControlUnitName, mControlUnitVersion, mControlUnitCode, mParametri, mVisParametri,
                mAlgoritmi, mLimiti, valori, mTipo, mProdotto, lingua(), "");
        // The success dialog appears only for file names containing "_v_".
        if (salvato && file.getName().contains("_v_"))
            dialogSaveCompleteSuccessfully();
    }

    void dialogSaveCompleteSuccessfully() {
        messaggio(Utils.trovaTesto("msgSaveFileSuccess", mLanguageFile));
    }

    void dialogNoConnection() {
        messaggio(Utils.trovaTesto("noConnessione", mLanguageFile));
    }

    private void messaggio(String testo) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(testo).setPositiveButton("Ok", null).show();
        customPositiveButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /* AGGIORNAMENTO FIRMWARE */

    // Record S19 del firmware e indice del prossimo da inviare
    private ArrayList<String> mRecordS19 = new ArrayList<>();
    private int mIndiceS19;

    /**
     * After the connection: the firmware at hand for this unit is firmware/<name><digits>.v2f
     * (digits 105 = version 1.05); mNewVersion is set when it is newer than the unit's.
     */
    void cercaAggiornamento() {
        // Cleared first, so a unit with no newer file shows no update.
        mNewVersion = null;
        // The backup is kept per unit name: firmware/<name>.bak.
        mBackupFile = fileDati("firmware/" + mControlUnitName + ".bak");
        String[] nomi = fileDati("firmware").list();
        for (String nome : nomi == null ? new String[0] : nomi) {
            // Matches only this unit's name followed by two or more digits and ".v2f". The name is
            // quoted so its characters match literally.
            if (!nome.matches(java.util.regex.Pattern.quote(mControlUnitName) + "[0-9]{2,}\\.v2f"))
                continue;
            mFileNewVersion = fileDati("firmware/" + nome);
            // The digits between the name and the extension: "X105.v2f" for unit X gives "105",
            // then "1.05".
            String cifre = nome.substring(mControlUnitName.length(), nome.length() - 4);
            String versione = cifre.charAt(0) + "." + cifre.substring(1);
            // Versions are compared as decimal numbers. Unit version "1.04" against file X105.v2f
            // gives 1.05 > 1.04, so mNewVersion becomes "1.05".
            if (Double.parseDouble(versione) > Double.parseDouble(mControlUnitVersion))
                mNewVersion = versione;
        }
    }

    /**
     * Starts the update: the S19 records of the firmware file (a backup copy is kept until the
     * update completes), the bootloader, its pages, the records, then the reset.
     */
    void convertiFile() {
        try {
            // The backup copy is made only once. Records are always read from it, so an
            // interrupted update restarts from the same data, and the copy is deleted only after a
            // successful reset.
            if (!mBackupFile.exists())
                Utils.writeExtractedFileToDisk(new FileInputStream(mFileNewVersion), new java.io.FileOutputStream(mBackupFile));
            // Records are split on whitespace; a file of three lines gives three records, each
            // sent as one request.
            mRecordS19 = new ArrayList<>(Arrays.asList(Utils.convertStreamToString(new FileInputStream(mBackupFile)).trim().split("\\s+")));
        } catch (Exception e) {
            Log.e("DEBUG", "Errore lettura firmware");
            e.printStackTrace();
            return;
        }
        mUpdateCompleted = false;
        mIndiceS19 = 0;
        for (int id : new int[]{R.id.progressBarUpdate, R.id.lblUpdatePhase, R.id.lblPercentageUpdate})
            viewUpdate.findViewById(id).setVisibility(View.VISIBLE);
        // Phase 8 asks for the bootloader first; every later step follows from each reply in
        // rispostaAggiornamento.
        faseAggiornamento(8, Constant.REQUEST_CONTROL_UNIT_BOOTLOADER, Constant.COMMAND_CONTROL_UNIT_BOOTLOADER);
    }

    private void faseAggiornamento(int fase, int requestId, String comando) {
        // Progress is the share of records already sent: 50 of 200 gives 25 %, with integer
        // division rounding down. With no command, the phase only updates the display.
        mPhase = fase;
        ((TextView) viewUpdate.findViewById(R.id.lblUpdatePhase)).setText(Utils.trovaTesto("lblUpdatePhase" + fase, mLanguageFile));
        ((ProgressBar) viewUpdate.findViewById(R.id.progressBarUpdate)).setProgress(mIndiceS19 * 100 / mRecordS19.size());
        ((TextView) viewUpdate.findViewById(R.id.lblPercentageUpdate)).setText(mIndiceS19 * 100 / mRecordS19.size() + " %");
        if (comando != null)
            mSendHandler.invia(requestId, comando);
    }

    // Next record after TICK_PARAMETRI; a cancel (closeDialog) stops mCountDownTimerS19
    private void inviaRecordS19() {
        // A single-period timer delays each record by TICK_PARAMETRI. The record at mIndiceS19 is
        // sent with a trailing \r.
        mCountDownTimerS19 = new CountDownTimer(Constant.TICK_PARAMETRI, Constant.TICK_PARAMETRI) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                mSendHandler.invia(Constant.REQUEST_SEND_S19, mRecordS19.get(mIndiceS19) + "\r");
            }
        }.start();
    }

    void rispostaAggiornamento(int requestId, String risposta) {
        // Only an exact "OK" counts as acceptance.
        boolean ok = risposta.equals("OK");
        if (requestId == Constant.REQUEST_RESET_CONTROL_UNIT) {
            // The update completes only on an OK reset reply in phase 11. A reset sent after an
            // error just ends the update, with mPhase -1.
            if (mPhase == 11 && ok) {
                // The unit restarts on the new firmware: the backup is no longer needed
                mUpdateCompleted = true;
                // The unit now runs the new firmware, so the backup copy is no longer needed.
                mBackupFile.delete();
                mControlUnitVersion = mNewVersion;
                mNewVersion = null;
            }
            mPhase = -1;
        } else if (mPhase == 8 && ok) {
            // Phase 9 needs a hex page count above zero, such as "0A". A reply of "00" or plain
            // text falls to the error branch.
            faseAggiornamento(9, Constant.REQUEST_CONTROL_UNIT_BOOTLOADER, Constant.COMMAND_READ_BOOTLOADER_PAGES);
        } else if (mPhase == 9 && risposta.matches(Constant.HEXADECIMAL_REGEX) && Integer.parseInt(risposta, 16) > 0) {
            faseAggiornamento(10, 0, null);
            inviaRecordS19();
        } else if (mPhase == 10 && ok) {
            // A null timer means the update was stopped, so a late OK is ignored.
            if (mCountDownTimerS19 == null)
                return;
            mIndiceS19++;
            // With 200 records, the OK to the last one raises the index to 200 and starts the
            // reset.
            if (mIndiceS19 < mRecordS19.size()) {
                faseAggiornamento(10, 0, null);
                inviaRecordS19();
            } else {
                faseAggiornamento(11, Constant.REQUEST_RESET_CONTROL_UNIT, Constant.COMMAND_RESET_CONTROL_UNIT);
            }
        } else {
            // Refused by the unit: it is reset, and the update can start again
            Toast.makeText(this, Utils.trovaTesto("msgErrorUpdate", mLanguageFile), Toast.LENGTH_LONG).show();
            // Nulling the timer makes any later phase-10 OK be ignored.
            mCountDownTimerS19 = null;
            mSendHandler.handleMessageReset();
        }
    }
}
