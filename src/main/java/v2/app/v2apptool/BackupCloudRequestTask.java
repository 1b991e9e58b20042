/*
 * Uploads one file from external storage into the root of the signed-in account's Drive on a
 * background thread, then reports the outcome with a toast. doInBackground blocks on each Drive
 * task in turn with Tasks.await. It gets the root folder, creates one folder per directory segment
 * of the relative path, fills new contents from the local file, and creates the file as text/xml
 * in the innermost folder. onPostExecute then shows the success or error text on the main thread.
 */
package v2.app.v2apptool;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;

/**
 * Backs a saved file up in the Drive of the signed-in account (mGoogleSignInAccount), at the
 * same path it has below the external storage: "<app folder>/<unit>/Configurations/<file>".
 */
class BackupCloudRequestTask extends AsyncTask<String, Void, Boolean> {

    private final MainFrameLayout mMainFrameLayout;

    BackupCloudRequestTask(MainFrameLayout mainFrameLayout) {
        mMainFrameLayout = mainFrameLayout;
    }

    @Override
    protected Boolean doInBackground(String... percorso) {
        try {
            DriveResourceClient client = Drive.getDriveResourceClient(mMainFrameLayout, mMainFrameLayout.mGoogleSignInAccount);
            DriveFolder cartella = Tasks.await(client.getRootFolder());
            String[] parti = percorso[0].split("/");
            // Every segment but the last becomes a folder inside the previous one:
            // "A/B/Configurations/x.xml" creates three folders and then the file x.xml. The code
            // never looks up existing folders, so each run creates new ones.
            for (int i = 0; i < parti.length - 1; i++)
                cartella = Tasks.await(client.createFolder(cartella, new MetadataChangeSet.Builder().setTitle(parti[i]).build()));
            DriveContents contenuto = Tasks.await(client.createContents());
            try (FileInputStream file = new FileInputStream(new File(Environment.getExternalStorageDirectory(), percorso[0]))) {
                Utils.writeExtractedFileToDisk(file, contenuto.getOutputStream());
            }
            Tasks.await(client.createFile(cartella, new MetadataChangeSet.Builder().setTitle(parti[parti.length - 1]).setMimeType("text/xml").build(), contenuto));
            return true;
        } catch (Exception e) {
            Log.e("DEBUG", "Backup non riuscito");
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean riuscito) {
        Toast.makeText(mMainFrameLayout, Utils.trovaTesto(riuscito ? "msgSaveFileSuccess" : "msgErrorFileSave", mMainFrameLayout.mLanguageFile), Toast.LENGTH_LONG).show();
    }
}
