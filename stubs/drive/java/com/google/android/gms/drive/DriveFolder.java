// Stand-in for play-services-drive (see Drive): a folder of the local Drive folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {
    final File mFile;

    DriveFolder(File file) {
        mFile = file;
    }
}
