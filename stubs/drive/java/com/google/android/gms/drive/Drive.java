// Stand-in for the Drive API of play-services-drive, which no registry serves: only the members
// that the app calls. The user's Drive is a local folder, files/drive of the app.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope(Scopes.DRIVE_FILE);

    private Drive() {
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        if (account == null || !account.getGrantedScopes().contains(SCOPE_FILE))
            throw new SecurityException("The account has not granted " + Scopes.DRIVE_FILE);
        return new DriveResourceClient(new File(context.getFilesDir(), "drive"));
    }
}
