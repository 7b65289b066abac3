/*
 * Stand-in for Google's sign-in service (a host that can't be had here). It takes the place of
 * the platform's credential service behind android.credentials.CredentialManager, which
 * androidx.credentials finds on Android 14 and later: a Robolectric shadow, registered in
 * robolectric.properties. It answers a sign-in request with a Google ID token credential for
 * the account a test (choose) or the run (system property qruitend.google_account, an email)
 * set; with none set it answers as the service does when no account is chosen.
 */
package standin.signin;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Answers every credential request with a Google ID token credential for the email set by choose
 * or the qruitend.google_account property, else with a no-credential error, and counts clears.
 */
@Implements(value = CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowCredentialService {

    private static String email, name;
    /** How many times the app cleared its credential state (at log out). */
    public static int cleared;

    /** The account the next sign-in answers with; a null email means none is chosen. */
    public static void choose(String chosenEmail, String chosenName) {
        email = chosenEmail;
        name = chosenName;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
                                 CancellationSignal cancellationSignal, Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // The request and cancellation signal are ignored here, whereas the platform matches
        // credentials to the request's options.
        String account = email != null ? email : System.getProperty("qruitend.google_account");
        if (account == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account was chosen")));
            return;
        }
        String shown = name != null ? name : account.substring(0, account.indexOf('@'));
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId(account)
                .setIdToken(idToken(account, shown))
                .setDisplayName(shown)
                .setProfilePictureUri(Uri.parse("https://photos.example/" + account.hashCode() + ".jpg"))
                .build();
        Credential credential = new Credential(google.getType(), google.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request,
                                        CancellationSignal cancellationSignal, Executor executor,
                                        OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Only counts and reports success; unlike the platform, no provider is told to clear
        // anything.
        cleared++;
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT whose claims name the account, which the stand-in backend reads. */
    private static String idToken(String account, String shown) {
        try {
            JSONObject claims = new JSONObject().put("iss", "signin-stand-in").put("email", account)
                    .put("name", shown).put("sub", String.valueOf(Math.abs(account.hashCode())));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".standin";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
