// Stand-in for play-services-drive (see Drive): the contents of a file being created.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;

public class DriveContents {
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

    public ByteArrayOutputStream getOutputStream() {
        return mOutput;
    }
}
