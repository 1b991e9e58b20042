// Stand-in for the Google sign-in service (not rebuilt): the answer of its sign-in screen when
// the user accepts, an account that grants the Drive file scope, kept as the signed-in account.
package v2.app.v2apptool;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.drive.Drive;

public final class SignInStandIn {

    private SignInStandIn() {
    }

    public static Intent accept(Context context) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccountAndScopes(new Account("installer@example.com", "com.google"), Drive.SCOPE_FILE);
        // kept as play-services-auth 20.7.0 keeps it (the store behind GoogleSignIn.getLastSignedInAccount)
        zbn.zbc(context).zbe(new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(Drive.SCOPE_FILE).build(), account);
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** No account signed in. */
    public static void signOut(Context context) {
        zbn.zbc(context).zbd();
    }
}
