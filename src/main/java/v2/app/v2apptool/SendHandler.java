/*
 * Drives the Bluetooth exchange with the control unit through MainFrameLayout's BtSmartService.
 * Each command goes out through invia tagged with a request id, and handleMessage routes the reply
 * with that id to risposta. risposta stores the reply in MainFrameLayout's fields and often sends
 * the next command, so multi-step reads and writes advance one reply at a time. After a
 * connection, letturaCentrale logs in and, only on a first connection, walks LETTURA using mPasso.
 * Parameter loads, default writes and event reads keep their position in MainFrameLayout's index
 * fields or in mDaScrivere and mIndiceScrittura, and a reply error ends in a toast with the
 * loading screen closed.
 */
package v2.app.v2apptool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Sends the commands of Constant to the control unit through BtSmartService and handles the
 * replies: the request code of Constant is the client request id of each command. It also gets
 * the connection messages of BtSmartService (MESSAGE_CONNECTED, MESSAGE_DISCONNECTED, ...).
 * Numbers in the replies are hexadecimal; "OK" confirms a command.
 */
class SendHandler extends Handler {

    private final MainFrameLayout mMain;
    // Passo della lettura che segue la connessione, indice dei comandi in lettura/scrittura
    private int mPasso, mIndiceScrittura;
    /**
     * True while handling a connection whose module version was never read; it decides whether the
     * LETTURA reads and the details screen follow a successful login.
     */
    private boolean mPrimaLettura;
    /**
     * Indexes into mBuffer still to write for a default or uploaded configuration, filled by
     * handleMessageDefault and consumed one per "OK" reply at mIndiceScrittura.
     */
    private ArrayList<Integer> mDaScrivere = new ArrayList<>();

    SendHandler(MainFrameLayout mainFrameLayout) {
        // Bound to the main looper, so replies run on the UI thread, where this class shows toasts
        // and commits fragment transactions.
        super(Looper.getMainLooper());
        mMain = mainFrameLayout;
    }

    // Comandi letti dopo la password del modulo, nell'ordine
    private static final String[] LETTURA = {Constant.COMMAND_MODULE_FIRMWARE_VERSION, Constant.COMMAND_CONTROL_UNIT_CODE, Constant.COMMAND_CONTROL_UNIT_FIRMWARE_VERSION,
            Constant.COMMAND_CONTROL_UNIT_SERIAL_NUMBER, Constant.COMMAND_CONTROL_UNIT_TOTAL_CYCLES, Constant.COMMAND_CONTROL_UNIT_TOTAL_EVENTS};

    void invia(int requestId, String comando) {
        // With no service the command is dropped and no reply arrives, so a sequence waiting on
        // that reply goes no further.
        if (mMain.mBtSmartService != null)
            mMain.mBtSmartService.writeCharacteristicValue(requestId, BtSmartService.BtSmartUuid.SERIAL_SERVICE.getUuid(),
                    BtSmartService.BtSmartUuid.SERIAL_DATA_TRANSFER.getUuid(), comando.getBytes(), this);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Constant.MESSAGE_CONNECTED:
                // Login with the pin of ble.v2k; after a reconnection only the login is repeated
                mPrimaLettura = mMain.mModuleVersion == null;
                // Step 0 tells letturaCentrale that the next reply answers the login.
                mPasso = 0;
                invia(Constant.REQUEST_CONTROL_UNIT_CHARACTERISTIC, Constant.COMMAND_MODULE_PASSWORD + Utils.trovaTesto("userPin", mMain.fileDati("ble.v2k")) + "\r");
                break;
            case Constant.MESSAGE_DISCONNECTED:
            case Constant.MESSAGE_DESCRIPTOR_FAILED:
                // A lost link and a failed descriptor both go through the same
                // reconnect-or-give-up logic.
                disconnessione();
                break;
            case Constant.MESSAGE_REQUEST_FAILED:
                Log.e("DEBUG", "Request " + msg.getData().getInt(Constant.EXTRA_CLIENT_REQUEST_ID) + " failed");
                break;
            case Constant.MESSAGE_CHARACTERISTIC_VALUE:
                // Surrounding whitespace such as line ends is trimmed, so the reply can be
                // compared with "OK" or parsed as hex.
                String risposta = new String(msg.getData().getByteArray(Constant.EXTRA_VALUE)).trim();
                try {
                    // Any RuntimeException while handling a reply (a non-hex number, a missing
                    // comma, a write not confirmed) ends up in this catch instead of escaping the
                    // handler.
                    risposta(msg.getData().getInt(Constant.EXTRA_CLIENT_REQUEST_ID), risposta);
                } catch (RuntimeException e) {
                    Log.e("DEBUG", "Risposta non valida: " + risposta);
                    e.printStackTrace();
                    // The loading screen is closed so the user is not left waiting on a sequence
                    // that has stopped.
                    chiudiCaricamento();
                    Toast.makeText(mMain, Utils.trovaTesto("msgErrorLoadParams", mMain.mLanguageFile), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // Reconnects while mConnectionAttempt is below 5, else closes and goes back to the scan
    private void disconnessione() {
        // The check timer is stopped before any retry or give-up.
        mMain.stopTimerCheck();
        if (mMain.mBtSmartService == null)
            return;
        mMain.mBtSmartService.disconnect();
        // mConnectionAttempt counts reconnects; letturaCentrale sets it to 5 to force the give-up
        // branch.
        if (mMain.mConnectionAttempt < 5) {
            mMain.mConnectionAttempt++;
            mMain.mBtSmartService.connect();
            return;
        }
        // With the service cleared, invia drops every later command; popping all back-stack
        // entries leaves the first screen.
        mMain.mBtSmartService = null;
        mMain.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void risposta(int requestId, String risposta) throws RuntimeException {
        switch (requestId) {
            case Constant.REQUEST_CONTROL_UNIT_CHARACTERISTIC:
                letturaCentrale(risposta);
                break;
            case Constant.REQUEST_CHANGE_CODE:
                // Only after "OK" does the new pin replace the whole content of ble.v2k, so the
                // next login sends it; any other reply keeps the old pin.
                if (risposta.equals("OK"))
                    scriviFile(mMain.fileDati("ble.v2k"), "userPin=" + mMain.mPassword + "\n");
                break;
            case Constant.REQUEST_LOAD_PARAMS:
                // mCountDownTimerLoadIndex is the position in the shown list; cercaIndice maps
                // that parameter to its index in mParametri, which is also its slot in mBuffer.
                int indice = mMain.cercaIndice(mMain.mParametri, mMain.mVisParametri.get(mMain.mCountDownTimerLoadIndex));
                // The reply is hexadecimal and is stored in decimal: "3C" becomes "60". A non-hex
                // reply throws NumberFormatException, which handleMessage catches, and the load
                // stops there.
                String valore = String.valueOf(Integer.parseInt(risposta, 16));
                mMain.mBuffer[indice] = valore;
                mMain.mVisBuffer.set(mMain.mCountDownTimerLoadIndex, valore);
                mMain.mCountDownTimerLoadIndex++;
                // The next read is sent, or the configuration screen opens once the list's end
                // marker is reached.
                handleMessageLoad();
                break;
            case Constant.REQUEST_MODIFY_PARAMETER_VALUE:
            case Constant.REQUEST_LOAD_DEFAULT_CONFIGURATION:
                // A reply other than "OK" aborts the write or the default sequence through the
                // catch in handleMessage.
                if (!risposta.equals("OK"))
                    throw new IllegalStateException(risposta);
                // The configuration is marked as changed; the tests show that going back saves a
                // file only after such a write.
                mMain.mEdit = true;
                // For defaults, mIndiceScrittura points at the next entry of mDaScrivere. After
                // the last one, or after a single modify, the configuration list is refreshed if
                // its screen exists.
                if (requestId == Constant.REQUEST_LOAD_DEFAULT_CONFIGURATION && mIndiceScrittura < mDaScrivere.size())
                    scriviParametro(Constant.REQUEST_LOAD_DEFAULT_CONFIGURATION, mDaScrivere.get(mIndiceScrittura++));
                else if (mMain.mListParams != null)
                    mMain.loadConfigurationList();
                break;
            case Constant.REQUEST_LOG_EVENTS_HISTORY:
                // The reply is "event code,gate state", and each part picks a text by the key
                // prefixes evt and gateState. A reply without a comma makes evento[1] throw, which
                // handleMessage catches.
                String[] evento = risposta.split(",");
                mMain.loadEventsList(evento[0], Utils.trovaTesto("evt" + evento[0], mMain.mLanguageFile), Utils.trovaTesto("gateState" + evento[1], mMain.mLanguageFile));
                mMain.mEventsIndex++;
                handleMessageRetrieveEventsHistory();
                break;
            case Constant.REQUEST_CONTROL_UNIT_BOOTLOADER:
            case Constant.REQUEST_SEND_S19:
            case Constant.REQUEST_RESET_CONTROL_UNIT:
                // Firmware-update replies are passed to MainFrameLayout unchanged.
                mMain.rispostaAggiornamento(requestId, risposta);
                break;
        }
    }

    // Login, then the module and control-unit data, then the details screen
    private void letturaCentrale(String risposta) {
        // Only the login reply (step 0) must be "OK"; later steps accept any text.
        if (mPasso == 0 && !risposta.equals("OK")) {
            // Wrong module password: the connection is refused
            Toast.makeText(mMain, Utils.trovaTesto("msgNotMatchCode", mMain.mLanguageFile), Toast.LENGTH_LONG).show();
            // Setting the counter to 5 makes disconnessione give up instead of reconnecting with
            // the same wrong pin.
            mMain.mConnectionAttempt = 5;
            chiudiCaricamento();
            disconnessione();
            return;
        }
        // mPasso is already one past the command being answered. LETTURA[0] is sent as mPasso goes
        // from 0 to 1, so its reply lands in case 1, while step 0 (the login) stores nothing.
        switch (mPasso) {
            case 1:
                // Only digits and dots are accepted as a version; any other text is kept as
                // "E.R.R".
                mMain.mModuleVersion = risposta.matches("[0-9.]+") ? risposta : "E.R.R";
                break;
            case 2:
                mMain.mControlUnitCode = risposta;
                // The unit code names the default XML file, placed in the "params" data folder.
                mMain.mXmlDefaultFileName = risposta + ".xml";
                mMain.mXmlDefaultFilePath = mMain.fileDati("params").getPath();
                mMain.mXmlDefaultFile = new File(mMain.mXmlDefaultFilePath, mMain.mXmlDefaultFileName);
                break;
            case 3:
                // The reply "name,version" is split at its first comma. Without a comma,
                // substring(0, -1) throws and the reply is handled as invalid.
                mMain.mControlUnitName = risposta.substring(0, risposta.indexOf(','));
                mMain.mControlUnitVersion = risposta.substring(risposta.indexOf(',') + 1);
                break;
            case 4:
                // The serial number arrives in hex and is kept in decimal as a Long, so it can
                // exceed the int range.
                mMain.mControlUnitSerialNumber = String.valueOf(Long.parseLong(risposta, 16));
                break;
            case 5:
                // A cycle reply that is not hex marks the unit as having no cycle count and leaves
                // the text empty.
                mMain.mNoCycles = !risposta.matches(Constant.HEXADECIMAL_REGEX);
                mMain.mControlUnitCycles = mMain.mNoCycles ? "" : String.valueOf(Long.parseLong(risposta, 16));
                break;
            case 6:
                // A zero or non-hex count becomes -1, so handleMessageRetrieveEventsHistory sees 1
                // <= -1 as false and opens the log without reading any event.
                int eventi = risposta.matches(Constant.HEXADECIMAL_REGEX) ? Integer.parseInt(risposta, 16) : 0;
                mMain.mNumberOfEvents = eventi > 0 ? eventi : -1;
                break;
        }
        // On a first connection the six LETTURA commands go out one per reply; the reply to the
        // sixth arrives with mPasso 6 and falls to the else branch. On a reconnection the login
        // reply goes there at once.
        if (mPrimaLettura && mPasso < LETTURA.length) {
            invia(Constant.REQUEST_CONTROL_UNIT_CHARACTERISTIC, LETTURA[mPasso++]);
        } else {
            mMain.stopTimerCheck();
            // After a reconnection only the timer is stopped and the current screen stays.
            if (!mPrimaLettura)
                return;
            mPrimaLettura = false;
            // Only on a first connection: the connection date is recorded, an update is looked
            // for, and the details screen opens.
            scriviDataConnessione();
            mMain.cercaAggiornamento();
            apriFragment(new DetailsDeviceFragment());
        }
    }

    // devices.dev: one line "MAC=date" a device, this connection's date replaces the old one
    private void scriviDataConnessione() {
        // devices.dev lives in a data folder named after the app's label.
        File file = mMain.fileDati(mMain.getString(mMain.getApplicationInfo().labelRes) + "/devices.dev");
        String indirizzo = mMain.mDevice.getAddress();
        StringBuilder contenuto = new StringBuilder();
        try {
            // A missing or empty file has length 0 and is not read. Lines for this address and
            // lines without "=" are dropped, so each address keeps a single line.
            if (file.length() > 0)
                for (String riga : Utils.convertStreamToString(new java.io.FileInputStream(file)).split("\n"))
                    if (!riga.startsWith(indirizzo + "=") && riga.contains("="))
                        contenuto.append(riga).append("\n");
        } catch (Exception e) {
            Log.e("DEBUG", "Errore lettura " + file);
            e.printStackTrace();
            // After a read error nothing is written, so the old file is not replaced by one
            // holding only this device.
            return;
        }
        // This device's line goes last, with the date formatted as dd/MM/yyyy HH:mm.
        contenuto.append(indirizzo).append("=").append(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN).format(Calendar.getInstance().getTime())).append("\n");
        scriviFile(file, contenuto.toString());
    }

    private void scriviFile(File file, String testo) {
        try {
            // Missing folders are created first because FileWriter does not create them; append
            // false replaces the whole file.
            file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, false);
            writer.write(testo);
            writer.close();
        } catch (Exception e) {
            Log.e("DEBUG", "Errore scrittura " + file);
            e.printStackTrace();
        }
    }

    private void chiudiCaricamento() {
        FragmentManager fragmentManager = mMain.getSupportFragmentManager();
        // At most one entry is popped, and only when a fragment tagged "loading" is present, so
        // calling this without a loading screen does nothing.
        if (fragmentManager.findFragmentByTag("loading") != null)
            fragmentManager.popBackStack();
    }

    private void apriFragment(Fragment fragment) {
        chiudiCaricamento();
        // The new screen goes on the back stack, so back returns to the previous one.
        mMain.getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment).addToBackStack(null).commit();
    }

    private void scriviParametro(int requestId, int indice) {
        // The write command is followed by the index and the value, each as at least two hex
        // digits: index 6 with value 2 gives "0602", and index 184 with value 9 gives "B809".
        invia(requestId, String.format(Locale.ROOT, "%s%02X%02X\r", Constant.COMMAND_WRITE_PARAMETER, indice, Integer.parseInt(mMain.mBuffer[indice])));
    }

    /**
     * Writes mBuffer[mIndex], just chosen on the configuration screen.
     */
    void handleMessageCharac() {
        // mIndex is the slot in mBuffer that the configuration screen has just changed.
        scriviParametro(Constant.REQUEST_MODIFY_PARAMETER_VALUE, mMain.mIndex);
    }

    /**
     * Writes every value of the configuration loaded by caricaVettori (the default one, or a
     * saved file to upload).
     */
    void handleMessageDefault() {
        // A new list each call, so a new default or upload never resumes an old one.
        mDaScrivere = new ArrayList<>();
        // mVisParametri ends at its first "" entry. Entries whose shown value is "\n" are left
        // out, so they are not written.
        for (int i = 0; !mMain.mVisParametri.get(i).equals(""); i++)
            if (!mMain.mVisBuffer.get(i).equals("\n"))
                mDaScrivere.add(mMain.cercaIndice(mMain.mParametri, mMain.mVisParametri.get(i)));
        // Entry 0 is sent below, so after its "OK" risposta continues with entry 1.
        mIndiceScrittura = 1;
        // With nothing to write no command goes out and no reply will come.
        if (!mDaScrivere.isEmpty())
            scriviParametro(Constant.REQUEST_LOAD_DEFAULT_CONFIGURATION, mDaScrivere.get(0));
    }

    /**
     * Reads the parameter at mCountDownTimerLoadIndex of the loaded list, then the next one; at the
     * end opens the configuration screen.
     */
    void handleMessageLoad() {
        // An empty name marks the end of the loaded list.
        if (!mMain.mVisParametri.get(mMain.mCountDownTimerLoadIndex).equals("")) {
            int indice = mMain.cercaIndice(mMain.mParametri, mMain.mVisParametri.get(mMain.mCountDownTimerLoadIndex));
            // The read command carries the mParametri index as at least two hex digits: index 183
            // gives "B7".
            invia(Constant.REQUEST_LOAD_PARAMS, String.format(Locale.ROOT, "%s%02X\r", Constant.COMMAND_READ_PARAMETER, indice));
            return;
        }
        // Cleared so the freshly read configuration counts as unedited until a write is confirmed.
        mMain.mEdit = false;
        apriFragment(new ControlUnitConfigurationFragment());
    }

    /**
     * Reads the event at mEventsIndex, then the next one up to mNumberOfEvents; at the end opens
     * the event log.
     */
    void handleMessageRetrieveEventsHistory() {
        // A retrieval starting at event 1 first empties the previous event list.
        if (mMain.mEventsIndex == 1)
            mMain.mArrayListEvents = Utils.resettaListaHashMap(mMain.mArrayListEvents);
        if (mMain.mEventsIndex <= mMain.mNumberOfEvents) {
            // Events are numbered from 1 to mNumberOfEvents inclusive, and each number is sent as
            // at least two hex digits.
            invia(Constant.REQUEST_LOG_EVENTS_HISTORY, String.format(Locale.ROOT, "%s%02X\r", Constant.COMMAND_CONTROL_UNIT_EVENTS, mMain.mEventsIndex));
            return;
        }
        apriFragment(new EventsHistoryFragment());
    }

    void handleMessageCambiaCodice() {
        // The reply is handled under REQUEST_CHANGE_CODE, where "OK" saves mPassword as the new
        // pin.
        invia(Constant.REQUEST_CHANGE_CODE, Constant.COMMAND_CHANGE_MODULE_PASSWORD + mMain.mPassword + "\r");
    }

    void handleMessageNomeModulino() {
        // No case in risposta handles REQUEST_MODULE_NAME, so the reply is received and ignored.
        invia(Constant.REQUEST_MODULE_NAME, Constant.COMMAND_RENAME_MODULE + mMain.mBluetoothDeviceName + "\r");
    }

    void handleMessageReset() {
        // The reset reply goes to rispostaAggiornamento with the update replies.
        invia(Constant.REQUEST_RESET_CONTROL_UNIT, Constant.COMMAND_RESET_CONTROL_UNIT);
    }
}
