// Stand-in for play-services-drive (see Drive): folders and files of the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveResourceClient {
    private final File mRoot;

    DriveResourceClient(File root) {
        mRoot = root;
    }

    public Task<DriveFolder> getRootFolder() {
        mRoot.mkdirs();
        return Tasks.forResult(new DriveFolder(mRoot));
    }

    /**
     * A folder with the same title is reused here, whereas the Drive API would create a second
     * folder.
     */
    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        File folder = new File(parent.mFile, changeSet.mTitle);
        return folder.isDirectory() || folder.mkdirs() ? Tasks.forResult(new DriveFolder(folder)) : Tasks.forException(new IOException("Cannot create " + folder));
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents());
    }

    /**
     * A file with the same title is overwritten here, whereas the Drive API would add another
     * file.
     */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(parent.mFile, changeSet.mTitle);
        try (FileOutputStream out = new FileOutputStream(file)) {
            contents.getOutputStream().writeTo(out);
            return Tasks.forResult(new DriveFile(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
