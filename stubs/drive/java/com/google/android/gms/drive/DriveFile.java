// Stand-in for play-services-drive (see Drive): a file of the local Drive folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {
    final File mFile;

    DriveFile(File file) {
        mFile = file;
    }
}
