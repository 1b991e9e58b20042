/*
 * Every GATT callback arrives on a binder thread and is reposted to the main looper. There it is
 * ignored unless its gatt is still mGatt, so late events from a closed or replaced connection drop
 * out. Because of this, the queue, mInCorso and mRisposta are only touched on the main thread and
 * need no locking. A write is sent only when no request is in progress, and each complete reply
 * line sends the next one. A failure to send reports MESSAGE_REQUEST_FAILED to the request's own
 * handler and moves on.
 */
package v2.app.v2apptool;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Il livello GATT dell'app: connessione al modulo Bluetooth della centrale, scoperta del servizio
 * seriale, notifiche sulla sua caratteristica e una coda di richieste. Ogni richiesta e' una riga
 * ASCII; la risposta della centrale e' una riga chiusa da "\r" (anche in piu' notifiche), che va
 * all'handler della richiesta con MESSAGE_CHARACTERISTIC_VALUE. Una richiesta alla volta: la
 * successiva parte quando arriva la risposta della precedente.
 * Lo stato della connessione va all'handler passato al costruttore (MESSAGE_CONNECTED,
 * MESSAGE_DISCONNECTED, MESSAGE_DESCRIPTOR_FAILED).
 */
class BtSmartService {

    /**
     * The UUIDs of the serial service, its data characteristic and the standard client
     * characteristic configuration descriptor, each parsed once when the enum loads.
     */
    enum BtSmartUuid {
        SERIAL_SERVICE("0000fff0-0000-1000-8000-00805f9b34fb"),
        SERIAL_DATA_TRANSFER("0000fff1-0000-1000-8000-00805f9b34fb"),
        CLIENT_CHARACTERISTIC_CONFIG("00002902-0000-1000-8000-00805f9b34fb");

        private final UUID mUuid;

        BtSmartUuid(String uuid) {
            mUuid = UUID.fromString(uuid);
        }

        UUID getUuid() {
            return mUuid;
        }
    }

    // Una richiesta in coda
    private static class Richiesta {
        /**
         * The caller's request id, copied into every bundle so the caller's handler can tell one
         * reply from another.
         */
        final int mId;
        final UUID mServizio, mCaratteristica;
        final byte[] mValore;
        final Handler mHandler;

        Richiesta(int id, UUID servizio, UUID caratteristica, byte[] valore, Handler handler) {
            mId = id;
            mServizio = servizio;
            mCaratteristica = caratteristica;
            mValore = valore;
            mHandler = handler;
        }
    }

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mHandler;
    // The GATT callbacks come on a binder thread: everything runs on the main thread instead
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests not yet written, in FIFO order. mInCorso is the one already written and waiting for
     * its reply; it is null when the service is idle.
     */
    private final LinkedList<Richiesta> mCoda = new LinkedList<>();
    /**
     * Characters of the current reply, gathered across notifications. It is cleared before each
     * write and after each complete line.
     */
    private final StringBuilder mRisposta = new StringBuilder();
    private BluetoothGatt mGatt;
    private Richiesta mInCorso;

    BtSmartService(Context context, BluetoothDevice device, Handler handler) {
        mContext = context;
        mDevice = device;
        mHandler = handler;
    }

    void connect() {
        // autoConnect is false, so this is a direct connection attempt; its outcome arrives in
        // onConnectionStateChange.
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Closes the connection; nothing more is reported after it.
     */
    void disconnect() {
        // mGatt is cleared before close, so callbacks already posted to the main thread fail their
        // gatt == mGatt check and report nothing.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        clearQueue();
        mInCorso = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    void writeCharacteristicValue(int requestId, UUID service, UUID characteristic, byte[] value, Handler handler) {
        mCoda.add(new Richiesta(requestId, service, characteristic, value, handler));
        // Only an idle service starts a write. Otherwise the request waits until the reply to the
        // one in progress calls inviaProssima.
        if (mInCorso == null)
            inviaProssima();
    }

    /**
     * Drops the requests not sent yet; the one already sent still gets its reply.
     */
    void clearQueue() {
        mCoda.clear();
    }

    private void inviaProssima() {
        // Polling the next request also marks it as in progress. With an empty queue mInCorso
        // becomes null, which is the idle state that writeCharacteristicValue checks.
        mInCorso = mCoda.poll();
        if (mInCorso == null || mGatt == null)
            return;
        BluetoothGattService service = mGatt.getService(mInCorso.mServizio);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(mInCorso.mCaratteristica);
        // The buffer is reset so that bytes left from an earlier line cannot prefix this reply.
        mRisposta.setLength(0);
        // Any of the three steps failing fails the request at once. A true from
        // writeCharacteristic only means the write was started; onCharacteristicWrite can still
        // fail it later.
        if (characteristic == null || !characteristic.setValue(mInCorso.mValore) || !mGatt.writeCharacteristic(characteristic))
            richiestaFallita();
    }

    private void richiestaFallita() {
        Log.e("DEBUG", "Richiesta " + mInCorso.mId + " non inviata");
        Message msg = Message.obtain(mInCorso.mHandler, Constant.MESSAGE_REQUEST_FAILED);
        msg.setData(bundle(mInCorso, null));
        msg.sendToTarget();
        // The failed request is dropped and the next one is tried at once, so one failure does not
        // stall the queue. Several failures in a row recurse through inviaProssima.
        inviaProssima();
    }

    private static Bundle bundle(Richiesta richiesta, byte[] valore) {
        Bundle bundle = new Bundle();
        bundle.putString(Constant.EXTRA_SERVICE_UUID, richiesta.mServizio.toString());
        bundle.putString(Constant.EXTRA_CHARACTERISTIC_UUID, richiesta.mCaratteristica.toString());
        // valore is null for a failed request and holds the reply bytes otherwise.
        bundle.putByteArray(Constant.EXTRA_VALUE, valore);
        bundle.putInt(Constant.EXTRA_CLIENT_REQUEST_ID, richiesta.mId);
        return bundle;
    }

    // Collects the reply until its "\r" and hands it to the handler of the request in progress
    private void ricevi(byte[] valore) {
        // One notification can hold part of a line, one line or several, and each \r closes a
        // line. Example: "OK\rA" followed by "B\r" gives "OK" to the first request, writes the
        // next one, then gives it "AB".
        for (byte b : valore) {
            if (b != '\r') {
                mRisposta.append((char) b);
                continue;
            }
            String riga = mRisposta.toString();
            mRisposta.setLength(0);
            // A line that arrives with no request in progress is discarded.
            if (mInCorso == null)
                continue;
            Message msg = Message.obtain(mInCorso.mHandler, Constant.MESSAGE_CHARACTERISTIC_VALUE);
            msg.setData(bundle(mInCorso, riga.getBytes()));
            msg.sendToTarget();
            // The reply completes the request, so the next queued request is written now.
            inviaProssima();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Reposted to the main thread. The gatt != mGatt check skips events from a connection
            // that was already closed or replaced.
            mMainHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // MESSAGE_CONNECTED is not sent here; it comes only after service discovery
                    // and the descriptor write.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A dropped link discards the pending work, so no reply can be delivered to a
                    // request from before the drop.
                    mInCorso = null;
                    mCoda.clear();
                    mHandler.sendEmptyMessage(Constant.MESSAGE_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMainHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                BluetoothGattService service = gatt.getService(BtSmartUuid.SERIAL_SERVICE.getUuid());
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(BtSmartUuid.SERIAL_DATA_TRANSFER.getUuid());
                // A failed discovery, a missing serial characteristic or a refused local
                // notification setting all count as a descriptor failure.
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                    mHandler.sendEmptyMessage(Constant.MESSAGE_DESCRIPTOR_FAILED);
                    return;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid());
                // Without a configuration descriptor, the link is reported as connected right
                // away.
                if (descriptor == null) {
                    mHandler.sendEmptyMessage(Constant.MESSAGE_CONNECTED);
                    return;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // When the write starts, MESSAGE_CONNECTED or the failure comes later from
                // onDescriptorWrite.
                if (!gatt.writeDescriptor(descriptor))
                    mHandler.sendEmptyMessage(Constant.MESSAGE_DESCRIPTOR_FAILED);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mMainHandler.post(() -> {
                if (gatt == mGatt)
                    mHandler.sendEmptyMessage(status == BluetoothGatt.GATT_SUCCESS ? Constant.MESSAGE_CONNECTED : Constant.MESSAGE_DESCRIPTOR_FAILED);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mMainHandler.post(() -> {
                // Only failures are handled here; a successful write waits for its reply through
                // notifications.
                if (gatt == mGatt && mInCorso != null && status != BluetoothGatt.GATT_SUCCESS)
                    richiestaFallita();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic object is shared with later notifications, so its value is copied
            // on the binder thread before the post.
            byte[] valore = characteristic.getValue().clone();
            mMainHandler.post(() -> {
                if (gatt == mGatt)
                    ricevi(valore);
            });
        }
    };
}
