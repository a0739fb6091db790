/*
 * Shared base for activities that pick or capture media, sign users in with Google through
 * Firebase and the app's backend, gate actions on account state, and upload images or files to S3.
 * Picker and camera requests go out through startActivityForResult and come back to
 * onActivityResult, which decodes, orients and size-checks the media and hands it to the
 * registered CaptureListener. Google sign-in runs Google account, then Firebase credential, then a
 * fresh Firebase ID token, then a backend register or login call, then a push-token update, and
 * ends in done(), with progress shown along the way. Subclasses must call setupProgress after
 * setContentView for the progress overlay to exist; until then showProgress and hideProgress do
 * nothing.
 */
package com.solvonex.animesik.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.RequestManager;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.KeyObjectListener;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.fragment.ShopFragment;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.AwsS3Manager;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.DisplayUtils;
import com.solvonex.animesik.util.KeyboardUtils;
import com.solvonex.animesik.util.LocaleWrapper;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PermissionUtils;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.StorageUtils;
import com.solvonex.animesik.util.SystemInfo;
import com.solvonex.animesik.util.UriUtils;
import com.solvonex.animesik.util.VoidCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds per-activity state for sign-in (mAuth, mGoogleSignInClient, dateOfBirth,
 * signInRequestCode), the progress overlay views and the message listeners. mediaType and
 * bitmapOrientation are static, so every instance shares them. Being abstract, only subclasses can
 * be instantiated.
 */
public abstract class BaseMediaActivity extends AppCompatActivity {

    /**
     * Request code for the login flow; onActivityResult routes it to handleLoginResult, while
     * GOOGLE_SIGN_IN (505) routes to the registration flow.
     */
    public static final int GOOGLE_LOGIN = 515;

    /**
     * Activity-result code for the file picker, also passed to PermissionUtils as the permission
     * request code; since it equals PERMISSIONS_GALLERY (both 3), a granted storage permission
     * reopens the picker in onRequestPermissionsResult.
     */
    public static final int SELECT_FILE = 3;
    /**
     * Permission request code for the camera path; a grant seen in onRequestPermissionsResult
     * calls takeAPhoto again.
     */
    private static final int PERMISSIONS_TAKE_PHOTO = 312;

    public static final String REGISTER_DATE = "register_date";

    public static final String LOGIN_DATA = "login_data";
    public static final int REQUEST_CAMERA = 223;
    public static final int NICKNAME_REQUEST_CODE = 5;
    private static final String TAG = SignInActivity.class.getSimpleName();
    /**
     * Limit in megabytes for GIF and video picks; onActivityResult turns it into bytes as 10 ×
     * 1024 × 1024 = 10,485,760.
     */
    public static final int VIDEO_SIZE_LIMIT = 10;
    public static final int MINIMAL_LEVEL_GIF = 7;
    public static final int MINIMAL_LEVEL_VIDEO = 10;
    /**
     * getCorrectlyOrientedImage downsamples whenever either side, measured after rotation, exceeds
     * this.
     */
    private static final int MAX_IMAGE_DIMENSION = 2000; // maximum dimension allowed for image


    public static final int PERMISSIONS_GALLERY = 3;
    public static final int SIGN_IN_REQUEST_CODE = 4;
    /**
     * MIME filter of the most recent gallery request; onActivityResult reads it to choose image
     * decoding or the GIF and video checks, with null treated as image. Being static, a request
     * made from one instance governs how a result is handled in another.
     */
    private static String mediaType;
    protected static InterstitialAd mInterstitialAd;
    protected com.google.android.gms.auth.api.signin.GoogleSignInClient mGoogleSignInClient;
    public static final int GOOGLE_SIGN_IN = 505;
    protected FirebaseAuth mAuth;
    /**
     * Angle in degrees (0, 90, 180, 270, or -1 when MediaStore had no single row) found by the
     * last decode, written by getCorrectlyOrientedImage and rotateImageIfRequired and shared by
     * all instances.
     */
    public static int bitmapOrientation;
    /**
     * Receives decoded bitmaps through onCapture (null from the Remove items) and checked GIF or
     * video files through onSelect; while unset, results are dropped.
     */
    CaptureListener captureListener;
    protected FirebaseAnalytics firebaseAnalytics;
    protected TextView loading;
    /**
     * Prefix joined to the S3 key to form the public URL handed back when an upload completes.
     */
    private final String bucketUrl = AwsS3Manager.getMediaUrl();
    protected RequestManager requestManager;
    /**
     * Remembered by checkSignedIn so the re-check after SignInActivity returns can reuse the same
     * code.
     */
    protected int signInRequestCode;
    protected AppPreferences prefs;
    /**
     * progressBar and linearLayout are created together in setupProgress, as are blockLayout and
     * loading, so a null check on one of each pair covers its partner.
     */
    protected View progressBar;
    protected View blockLayout;
    protected LinearLayout linearLayout;
    /**
     * Time of the last accepted tap from SystemClock.elapsedRealtime; starts at 0.
     */
    private long mLastClickTime;
    /**
     * Kept in a field so the resend link inside the dialog's own message can dismiss it.
     */
    private Dialog emailVerificationDialog;
    /**
     * Modes for showProgress(int): spinner only; spinner over an invisible touch-blocking layer;
     * spinner and loading text over a semi-transparent black layer.
     */
    public static final int PROGRESS_TYPE_NO_BLOCK = 0;
    public static final int PROGRESS_TYPE_BLOCK_TRANSPARENT = 1;
    public static final int PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT = 2;
    /**
     * Set by registerGoogle and read when the Google result returns; while it is null, a
     * GOOGLE_SIGN_IN result is ignored.
     */
    private String dateOfBirth;
    private String activityName;
    /**
     * Called in insertion order by sendMessage; duplicates are not filtered, so a listener added
     * twice hears each message twice.
     */
    private List<KeyObjectListener> listeners = new ArrayList<>();
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    private String placementId = "anime_android_every_5th_transition";

    /**
     * Starts NicknameActivity for NICKNAME_REQUEST_CODE; the Boolean passed from the dialog
     * callback in checkSignedIn is not read.
     */
    private void openNicknameActivity(Boolean result) {

        Intent nicknameActivity = new Intent(this, NicknameActivity.class);
        startActivityForResult(nicknameActivity, NICKNAME_REQUEST_CODE);
    }

    /**
     * Registration half of Google sign-in: exchanges the Google ID token for a Firebase
     * credential, signs in to Firebase, fetches a fresh Firebase ID token and sends it with
     * dateOfBirth to the backend register call. Progress shown by handleSignInResult is hidden on
     * the Firebase failure, on a failed token fetch and on either backend outcome; a successful
     * registration continues through pushToken.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct, String dateOfBirth) {
        Log.d(TAG, "signInDate" + ":" + dateOfBirth);

        // Get auth credentials from the user for Firebase authentication
        AuthCredential mAuthCredential =
                GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        // mAuth is set only in loginGoogle and registerGoogle, which launch the intent whose
        // result leads here.
        if (mAuth != null) {
            // Passing this scopes the listener to the activity, so the Task API drops it if the
            // activity stops before the sign-in completes.
            mAuth.signInWithCredential(mAuthCredential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
                    if (task.isSuccessful()) {

                        // getIdToken(true) forces a refresh, so the backend receives a newly
                        // minted Firebase token rather than a cached one.
                        mAuth.getCurrentUser().getIdToken(true)
                                .addOnSuccessListener(result -> registerAccount(dateOfBirth, result))
                                .addOnFailureListener(e -> handleError(e));

                    } else {
                        // If sign in fails, display a message to the user.
                        Toast.makeText(BaseMediaActivity.this, "Login failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                }

                // Sends the stored account token, the Firebase ID token and the birth date to the
                // backend. On error a message is shown only for the account_already_registered
                // code, and then both Firebase and Google are signed out so neither keeps the
                // account the backend refused.
                private void registerAccount(String dateOfBirth, GetTokenResult user) {

                        getRequestManager().register(prefs.getAccount().getToken(), user.getToken(), dateOfBirth, new LogListener<String>(String.class) {
                            @Override
                            public void error(VolleyError err, String string) {
                                hideProgress();
                                if (string != null && string.equals("account_already_registered")) {
                                    Toast.makeText(BaseMediaActivity.this, R.string.account_already_exist, Toast.LENGTH_LONG).show();
                                }

                                if (mAuth != null) {
                                    mAuth.signOut();
                                }
                                mGoogleSignInClient.signOut()
                                        .addOnCompleteListener(BaseMediaActivity.this, new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {

                                            }
                                        });

                            }

                            @Override
                            public void response(String responseString) {

                                hideProgress();

                                // The register reply wraps the account under an account key,
                                // unlike the login call, whose listener parses straight into
                                // AccountResponse.
                                JsonObject response = (new JsonParser()).parse(responseString).getAsJsonObject();
                                AnalyticsLogger.logSimpleEvent(BaseMediaActivity.this, "google_sign_up");
                                AccountResponse account = (new Gson()).fromJson(response.get("account"), AccountResponse.class);

                                // Replaces the stored account; pushToken reads its token and
                                // stored push token next.
                                prefs.setAccount(account);

                                KeyboardUtils.hideKeyboard(BaseMediaActivity.this);

                                // User properties are logged only for accounts that already have a
                                // nickname, and the flag records that they were sent.
                                if (account.getNickname() != null) {
                                    AnalyticsLogger.logUserProperties(BaseMediaActivity.this, "nickname", account.getNickname(),
                                            "account_id", String.valueOf(account.getId()),
                                            "createdAt", String.valueOf(account.getCreatedAt()),
                                            "premium", String.valueOf(prefs.hasActiveSubscription()),
                                            "editor_mode", String.valueOf(prefs.isEasyMode()),
                                            "theme", SystemInfo.getUiTheme(BaseMediaActivity.this));
                                    prefs.setSetUserProperties(true);
                                }

                                // Continues to the push-token update, which ends in done() on
                                // success.
                                pushToken();
                            }
                        });

                }

                // A failed token fetch only hides progress; the Firebase sign-in is left in place.
                private void handleError(Exception e) {

                    hideProgress();

                }
            });
        }

    }

    /**
     * Decodes an image from a URI with its EXIF or MediaStore orientation applied, downsampling
     * when either side after rotation exceeds MAX_IMAGE_DIMENSION. The URI is opened three times:
     * for orientation, for bounds only, and for the real decode. onActivityResult falls back to
     * tryGetFromInternet when this returns null or throws IOException.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {

        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        dbo.inJustDecodeBounds = true;
        int rotatedWidth, rotatedHeight;
        int orientation;

        // API 21 and later read EXIF straight from the stream; older versions ask MediaStore first
        // and read EXIF only when the query yields no cursor.
        if (Build.VERSION.SDK_INT >= 21) {
            orientation = getRotation(is);
        } else {
            orientation = getOrientation(context, photoUri, is);
        }

        if (is != null) {
            // The orientation read may have consumed the stream, so the bounds come from a fresh one.
            is.close();
            is = context.getContentResolver().openInputStream(photoUri);
            BitmapFactory.decodeStream(is, null, dbo);
            is.close();
        }

        // A 90 or 270 degree turn swaps the sides, so the limit is checked against the size the
        // image will have once rotated.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        // Recorded before decoding, so callers can read the angle that was applied even though the
        // returned bitmap is already upright.
        bitmapOrientation = orientation;
        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        // Example: a 4000×3000 photo with orientation 90 becomes 3000×4000; the ratios are 1.5 and
        // 2.0, so inSampleSize is 2 and the decode yields 2000×1500 before rotation.
        if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
            float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
            float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
            float maxRatio = Math.max(widthRatio, heightRatio);

            // Create the bitmap from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four and has no alpha, halving memory
            // for large photos.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The cast truncates and BitmapFactory rounds non-powers of two down, so a ratio of
            // 1.5 samples at 1 and 3.2 samples at 2; a 3000×2000 image therefore decodes at full
            // size.
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }

        if (is != null) {
            is.close();
        }
        /*
         * if the orientation is not 0 (or -1, which means we don't know), we
         * have to do a rotation.
         */
        if (orientation > 0) {
            // Rotation runs after decoding, so only the sampled bitmap is copied; the true flag
            // filters the rotated pixels.
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
                    srcBitmap.getWidth(), srcBitmap.getHeight(), matrix,
                    true);
        }

        return srcBitmap;
    }

    /**
     * Reads the orientation column MediaStore keeps for the URI. Returns -1 when the query does
     * not give exactly one row, which getCorrectlyOrientedImage treats as no rotation, and reads
     * EXIF from the stream when the resolver returns no cursor.
     */
    public static int getOrientation(Context context, Uri photoUri, InputStream is) {

        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor != null) {

            if (cursor.getCount() != 1) {

                cursor.close();
                return -1;
            }

            cursor.moveToFirst();

            int orientation = cursor.getInt(0);
            cursor.close();
            return orientation;
        } else {
            return getRotation(is);
        }
    }

    /**
     * Reads EXIF orientation from the file at the URI's path, so it fits file URIs such as the one
     * camera() builds. Only the three pure rotations map to degrees; mirrored and other EXIF
     * values, and any IOException, yield 0.
     */
    private static int getRotation(Context context, Uri photoUri) {

        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(photoUri.getPath());
            // EXIF orientation tag, defaulting to "normal" (1)
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;

    }

    /**
     * Login path for a GOOGLE_LOGIN result: unwraps the Google account and blocks touches with a
     * transparent layer before the Firebase step. A failed or cancelled Google sign-in throws
     * ApiException, which is only logged, so no progress is shown and nothing else happens.
     */
    private void handleLoginResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);
            showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
            firebaseLoginAuthWithGoogle(account);
        } catch (com.google.android.gms.common.api.ApiException e) {
            // The status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Same as handleLoginResult, but continues to firebaseAuthWithGoogle with the birth date saved
     * by registerGoogle.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, String dateOfBirth) {
        try {
            GoogleSignInAccount account = completedTask.getResult(com.google.android.gms.common.api.ApiException.class);
            showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
            firebaseAuthWithGoogle(account, dateOfBirth);
        } catch (com.google.android.gms.common.api.ApiException e) {
            // The status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Login half of Google sign-in: the same Firebase exchange as firebaseAuthWithGoogle, then the
     * backend login call with the stored account token and the fresh Firebase ID token, with no
     * birth date.
     */
    private void firebaseLoginAuthWithGoogle(GoogleSignInAccount acct) {


        // Get auth credentials from the user for Firebase authentication
        AuthCredential mAuthCredential =
                GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        if (mAuth != null) {
            mAuth.signInWithCredential(mAuthCredential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());
                    if (task.isSuccessful()) {

                        mAuth.getCurrentUser().getIdToken(true)
                                .addOnSuccessListener(result -> loginAccount(result))
                                .addOnFailureListener(e -> handleError(e));

                    } else {
                        // If sign in fails, display a message to the user.
                        Toast.makeText(BaseMediaActivity.this, "Login failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                }

                private void loginAccount(GetTokenResult user) {

                    // On error a message is shown only for account_not_registered, and then both
                    // Firebase and Google are signed out.
                    getRequestManager().login(prefs.getAccount().getToken(), user.getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError err, String string) {
                            hideProgress();
                            if (string != null && string.equals("account_not_registered")) {
                                Toast.makeText(BaseMediaActivity.this, R.string.account_not_register, Toast.LENGTH_LONG).show();
                            }

                            if (mAuth != null) {
                                mAuth.signOut();
                            }

                            mGoogleSignInClient.signOut()
                                    .addOnCompleteListener(BaseMediaActivity.this, new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                        }
                                    });
                        }

                        @Override
                        public void response(AccountResponse response) {
                            hideProgress();
                            // A null parsed reply hides progress and stops, so neither the stored
                            // account nor the push token is updated.
                            if (response != null) {
                                AnalyticsLogger.logSimpleEvent(BaseMediaActivity.this, "google_sign_in");
                                prefs.setAccount(response);

                                KeyboardUtils.hideKeyboard(BaseMediaActivity.this);

                                if (response.getNickname() != null) {
                                    AnalyticsLogger.logUserProperties(BaseMediaActivity.this, "nickname", response.getNickname(),
                                            "account_id", String.valueOf(response.getId()),
                                            "createdAt", String.valueOf(response.getCreatedAt()),
                                            "premium", String.valueOf(prefs.hasActiveSubscription()),
                                            "editor_mode", String.valueOf(prefs.isEasyMode()),
                                            "theme", SystemInfo.getUiTheme(BaseMediaActivity.this));
                                    prefs.setSetUserProperties(true);
                                }

                                pushToken();
                            }
                        }
                    });
                }

                private void handleError(Exception e) {
                    hideProgress();

                }
            });
        }
    }

    /**
     * Shows the spinner without a touch block and asks Firebase for the instance ID, whose token
     * goes to updatePushToken. Without a stored account token no request is made and done() is not
     * reached.
     */
    private void pushToken() {
        showProgress();
        if (prefs.getAccount().getToken() != null) {
            // The listener is scoped to this activity, so it is dropped if the activity stops
            // first.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> updatePushToken(instanceIdResult));
        }
    }

    /**
     * Sends the push token to the backend only when none is stored or it differs from the stored
     * one; either way the flow ends in done(). The update body is a fresh AccountResponse with
     * only the push token set, and the server's reply replaces the stored account.
     */
    private void updatePushToken(com.google.firebase.iid.InstanceIdResult instanceIdResult) {

        String token = instanceIdResult.getToken();

        if (prefs.getAccount().getAndroid_push_token() == null || !prefs.getAccount().getAndroid_push_token().equals(token)) {

            AccountResponse accountResponse = new AccountResponse();

            accountResponse.setAndroid_push_token(token);

            getRequestManager().updateAccount(prefs.getAccount().getToken(), accountResponse, new LogListener<AccountResponse>(AccountResponse.class) {
                @Override
                public void error(VolleyError err, String string) {

                    // On failure only progress is hidden; done() is not called, so the user stays
                    // on this screen.
                    hideProgress();

                }

                @Override
                public void response(AccountResponse response) {

                    prefs.setAccount(response);

                    done();

                }
            });

        } else {
            done();
        }
    }


    /**
     * Registers an IUnityAdsListener with empty callbacks and initializes Unity Ads with test mode
     * off, skipping initialization when the SDK already reports itself initialized.
     */
    private void initUnityAd() {
        IUnityAdsListener unityAdsListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {

            }

            @Override
            public void onUnityAdsStart(String s) {

            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

            }
        };
        UnityAds.addListener(unityAdsListener);
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(BaseMediaActivity.this, unityGameID, false);
        }
    }

    /**
     * Inclusive: a file of exactly maxBytes passes.
     */
    private boolean checkFileSize(long bytes, long maxBytes) {
        return bytes <= maxBytes;
    }

    public void addListener(KeyObjectListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleWrapper.wrap, because it becomes the base context before onCreate.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    /**
     * Handles a REQUEST_CAMERA result: finds temp.jpg, which takeAPhoto asked the camera to write,
     * at the external storage root, decodes it at half width and half height (inSampleSize 2),
     * applies its EXIF rotation and passes it to capturedBitmap. Any exception is printed and the
     * capture is dropped.
     */
    @SuppressWarnings("deprecation")
    public void camera() {
        File f = new File(Environment.getExternalStorageDirectory().toString());
        for (File temp : f.listFiles()) {
            if (temp.getName().equals("temp.jpg")) {
                f = temp;
                break;
            }
        }
        try {

            Bitmap bitmap;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 2;

            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);

            bitmap = rotateImageIfRequired(this, bitmap, Uri.fromFile(f));

            capturedBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the listener; the Remove menu items call it with null.
     */
    public void capturedBitmap(Bitmap image) {
        if (captureListener != null) {
            captureListener.onCapture(image);
        }
    }

    public void changeNickname() {
        Intent nicknameActivity = new Intent(this, NicknameActivity.class);
        startActivityForResult(nicknameActivity, NICKNAME_REQUEST_CODE);
    }

    /**
     * Asks the backend to level up an activated account that is still at rank 0. On success only
     * the new rank is copied into the stored account, and reload is sent to the
     * KeyObjectListeners; errors are ignored, so the next call simply tries again.
     */
    protected void checkRank() {
        if (prefs.getAccount().getRank() == 0 && prefs.getAccount().isActivated()) {
            getRequestManager().levelUp(prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                @Override
                public void error(VolleyError err, String string) {

                }

                @Override
                public void response(AccountResponse response) {
                    AccountResponse accountResponse = prefs.getAccount();
                    accountResponse.setRank(response.getRank());
                    prefs.setAccount(accountResponse);
                    sendMessage("reload");
                }
            });
        }
    }

    /**
     * Shorthand with showDialog true and no LoginData.
     */
    public boolean checkSignedIn(AppPreferences prefs, int signInRequestCode) {
        return checkSignedIn(prefs, signInRequestCode, true);
    }

    /**
     * Clears the task and opens NewNavigationActivity with show_nickname set to true and the login
     * data saved before sign-in; both Google flows end here.
     */
    public void done() {

        Intent intent = new Intent(getApplicationContext(), NewNavigationActivity.class);
        intent.putExtra("show_nickname", true);
        intent.putExtra(LOGIN_DATA, prefs.getLoginPreviousData());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public FirebaseAnalytics getFirebase() {
        return firebaseAnalytics;
    }

    /**
     * Maps a media URI to its file path through the DATA column of the first row; managedQuery
     * ties the cursor to the activity lifecycle, so it is not closed here.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        @SuppressWarnings("deprecation")
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Created on first use; onCreate calls this once so the field is already set for later
     * callers.
     */
    public RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = RequestManager.getInstance(this);
        }
        return requestManager;
    }

    /**
     * Returns the layout passed to setContentView, which is the first child of the content frame;
     * before setContentView this is null, and setupProgress's instanceof check rejects it.
     */
    public ViewGroup getRootView() {
        return (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Hides both the spinner group and the block layer; does nothing until setupProgress has run.
     */
    public void hideProgress() {
        if (progressBar != null) {
            linearLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        if (blockLayout != null) {
            blockLayout.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the login flow: the result returns to onActivityResult under GOOGLE_LOGIN and goes to
     * handleLoginResult. Firebase's language code follows the device locale.
     */
    public void loginGoogle() {


        mAuth = FirebaseAuth.getInstance();
        mAuth.setLanguageCode(Locale.getDefault().getLanguage());
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, BaseMediaActivity.GOOGLE_LOGIN);
    }

    public void noInternet() {
        Toast.makeText(this, getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Google results are handled whatever the resultCode; a cancelled sign-in surfaces as an
        // ApiException inside the handlers.
        if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            if (dateOfBirth != null) {
                handleSignInResult(task, dateOfBirth);
            }
        } else if (requestCode == GOOGLE_LOGIN) {
            Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
            handleLoginResult(task);
        } else {
            // Every other result needs RESULT_OK here; the SIGN_IN_REQUEST_CODE check below sits
            // outside this block and tests RESULT_OK itself.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_CAMERA) {

                    camera();

                } else if (requestCode == SELECT_FILE) {
                    if (data != null) {

                        Uri url = data.getData();

                        // A null mediaType counts as an image, so a result that arrives with no
                        // recorded type is still decoded as an image.
                        if (mediaType == null || mediaType.equals("image/*")) {

                            Bitmap bitmap = null;

                            try {
                                bitmap = getCorrectlyOrientedImage(this, url);

                                if (bitmap == null) {
                                    // The oriented decode can return null for sources it cannot
                                    // read, so a plain decode is tried before giving up.
                                    bitmap = tryGetFromInternet(url);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                bitmap = tryGetFromInternet(url);
                            }

                            if (bitmap != null) {
                                capturedBitmap(bitmap);
                            }

                        } else {

                            File file = null;

                            if (url != null) {
                                // UriUtils resolves the picked URI to a file path so its size can
                                // be read with File.length.
                                file = new File(UriUtils.getFilePath(this, url));
                            }

                            if (mediaType.equals("image/gif")) {

                                if (file != null) {
                                    // GIFs are checked for size only; a file over 10,485,760 bytes
                                    // gets a dialog and is not selected.
                                    if (checkFileSize(file.length(), VIDEO_SIZE_LIMIT * 1024L * 1024L)) {
                                        selectedFile(file);
                                    } else {
                                        DialogUtils.showSimpleOkDialog(BaseMediaActivity.this, getResources().getString(R.string.File_size_limit, VIDEO_SIZE_LIMIT), dialog -> {
                                        }, false).setCancelable(true);
                                    }
                                }

                            } else if (mediaType.equals("video/*")) {

                                if (file != null) {
                                    // Videos pass two checks: size up to 10 MB, then duration up
                                    // to 60,000 ms read from the file's metadata. An 8 MB clip
                                    // lasting 75,000 ms passes the first and fails the second, so
                                    // the duration dialog is shown.
                                    if (checkFileSize(file.length(), VIDEO_SIZE_LIMIT * 1024L * 1024L)) {

                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        retriever.setDataSource(this, Uri.fromFile(file));
                                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        // METADATA_KEY_DURATION is given in milliseconds as a
                                        // decimal string.
                                        long timeInmillisec = Long.parseLong(time);
                                        try {
                                            retriever.release();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        if (timeInmillisec <= 60 * 1000) {
                                            selectedFile(file);
                                        } else {
                                            DialogUtils.showSimpleOkDialog(BaseMediaActivity.this, getResources().getString(R.string.Video_duration_limit, 60), dialog -> {
                                            }, false).setCancelable(true);
                                        }


                                    } else {
                                        DialogUtils.showSimpleOkDialog(BaseMediaActivity.this, getResources().getString(R.string.File_size_limit, VIDEO_SIZE_LIMIT), dialog -> {
                                        }, false).setCancelable(true);
                                    }
                                }

                            }

                        }

                    } else {
                        // A RESULT_OK pick with no data Intent shows a generic error.
                        Toast.makeText(this, getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
                    }

                }
            }

            // Return from SignInActivity: re-runs the sign-in checks with a fresh AppPreferences,
            // the request code saved by the earlier checkSignedIn and any LoginData the sign-in
            // screen sent back.
            if (requestCode == SIGN_IN_REQUEST_CODE && resultCode == RESULT_OK) {

                if (data != null && data.getSerializableExtra(LOGIN_DATA) != null) {
                    checkSignedIn(new AppPreferences(this), signInRequestCode, (LoginData) data.getSerializableExtra(LOGIN_DATA));
                } else {
                    checkSignedIn(new AppPreferences(this), signInRequestCode, null);
                }

            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the ID token for the web client ID is what makes acct.getIdToken usable for
        // the Firebase credential later.
        super.onCreate(savedInstanceState);
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // prefs must be set here, before any method that reads the stored account runs.
        prefs = new AppPreferences(this);
        getRequestManager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; both request paths list WRITE_EXTERNAL_STORAGE first.
        if (requestCode == PERMISSIONS_TAKE_PHOTO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takeAPhoto();
        }

        if (requestCode == PERMISSIONS_GALLERY && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // mediaType was stored before the permission prompt, so the picker reopens with the
            // same filter.
            takeFromGallery(mediaType);
        }



    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events reach an activity only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {


    }



    /**
     * Starts the registration flow: the birth date is saved for onActivityResult, which passes it
     * to handleSignInResult when the GOOGLE_SIGN_IN result arrives.
     */
    public void registerGoogle(String dateOfBirth) {

        mAuth = FirebaseAuth.getInstance();
        mAuth.setLanguageCode(Locale.getDefault().getLanguage());
        this.dateOfBirth = dateOfBirth;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);

    }

    /**
     * The same task reset as done(), but with no extras.
     */
    public void restart() {
        Intent intent = new Intent(getApplicationContext(), NewNavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns true when called within 800 ms of the last accepted tap, without moving that time.
     * Taps at 1,000, 1,500 and 1,900 ms give false, true, false, since 500 is under 800 but 900 is
     * not.
     */
    protected boolean restrictDoubleTap() {

        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Delegates with canSelectVideo false, which in the five-argument version adds the Video item
     * whenever canSelectMedia is true.
     */
    public void selectImage(boolean forRemove, int rank, boolean canSelectMedia, boolean imageUrlsOnly) {
        selectImage(forRemove, rank, canSelectMedia, false, imageUrlsOnly);
    }

    /**
     * Profile picture menu: always lists photo, gallery, GIF, remove and cancel. For non-premium
     * users the GIF label is greyed out but still tappable, and tapping it opens PremiumActivity
     * instead of the picker.
     */
    public void selectProfileImage(boolean user_premium) {
        final String takePhotoMenu = getResources().getString(R.string.Take_a_photo);;
        final String chooseFromGalleryMenu = getResources().getString(R.string.Gallery_str);

        Spannable gifMenu = new SpannableString(getResources().getString(R.string.Gif_str));
        final String removeMenu = getResources().getString(R.string.Remove_Photo);
        final String cancelMenu = getResources().getString(R.string.Cancel_str);

        if(!user_premium) {
            int strLen = gifMenu.length();
            gifMenu.setSpan(new ForegroundColorSpan(Color.GRAY), 0, strLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        List<CharSequence> items = new ArrayList<CharSequence>();

        items.add(takePhotoMenu);
        items.add(chooseFromGalleryMenu);
        items.add(gifMenu);
        items.add(removeMenu);
        items.add(cancelMenu);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The click handler compares labels rather than positions, using the same objects that
        // were put in the list.
        builder.setItems(items.toArray(new CharSequence[items.size()]), (dialog, item) ->
                onProfileOptionClicked(items, takePhotoMenu, chooseFromGalleryMenu, gifMenu, user_premium, removeMenu, cancelMenu, dialog, item));
        builder.show();
    }

    /**
     * Matches the tapped item with equals against each label, photo, gallery and GIF in one chain,
     * and remove and cancel in a second. Remove passes null to capturedBitmap.
     */
    private void onProfileOptionClicked(List<CharSequence> items, String takePhotoMenu, String chooseFromGalleryMenu, Spannable gifMenu, boolean user_premium, String removeMenu, String cancelMenu, DialogInterface dialog, int item) {
        if (items.get(item).equals(takePhotoMenu)) {
            takeAPhoto();
        } else if (items.get(item).equals(chooseFromGalleryMenu)) {
            takeFromGallery();
        } else if (items.get(item).equals(gifMenu)) {

            if(user_premium) {
                takeFromGallery("image/gif");
            } else {
                Intent premiumActivity = new Intent(this, PremiumActivity.class);
                startActivityForResult(premiumActivity, ShopFragment.REQUEST_PREMIUM);
            }
        }
        if (items.get(item).equals(removeMenu)) {
            capturedBitmap(null);
        } else if (items.get(item).equals(cancelMenu)) {
            dialog.dismiss();
        }
    }

    /**
     * Asks the backend to email a verification code in the post locale's language. On success a
     * dialog names the stored email and calls voidCallback when acknowledged; on error only a
     * toast appears and voidCallback is not called.
     */
    public void sendEmailVerification(VoidCallback voidCallback) {

        showProgress();
        getRequestManager().sendEmailVerification(prefs.getAccount().getToken(), prefs.getPostLocale().getLanguage(),
                new LogListener<String>(String.class) {
            @Override
            public void error(VolleyError err, String string) {

                hideProgress();
                Toast.makeText(BaseMediaActivity.this, getResources().getString(R.string.Error_str), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void response(String string) {

                hideProgress();
                DialogUtils.showSimpleOkDialog(BaseMediaActivity.this, getResources().getString(R.string.verification_code_sent_to_your_email) + " " + prefs.getAccount().getEmail(), result -> voidCallback.call(), false);

            }
        });

    }

    public void sendMessage(String message) {
        sendMessage(message, null);
    }

    public void setCapturerListener(CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    /**
     * Installs the progress overlay only when the content root is a RelativeLayout; any other root
     * leaves the overlay fields null, so showProgress and hideProgress do nothing. Call it after
     * setContentView.
     */
    protected void setupProgress() {
        ViewGroup rootView = getRootView();
        if (rootView instanceof RelativeLayout) {
            setupProgress((RelativeLayout) rootView);
        }
    }

    public void showProgress() {
        showProgress(PROGRESS_TYPE_NO_BLOCK);
    }

    /**
     * Asks the camera app to write a full-size photo to temp.jpg at the external storage root
     * through a FileProvider URI; the REQUEST_CAMERA result is decoded by camera(). The intent is
     * sent only when requestPermissions returns true; otherwise a later grant re-enters here from
     * onRequestPermissionsResult.
     */
    public void takeAPhoto() {
        try {
            if (PermissionUtils.requestPermissions(PERMISSIONS_TAKE_PHOTO, this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");

                // The authority string must match the FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException.
                Uri tempUri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".com.solvonex.animesik.provider",
                        f);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Unable_to_find_camera), Toast.LENGTH_LONG).show();
        }
    }

    public void takeFromGallery() {
        takeFromGallery("image/*");
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Plain decode of the URI's stream with no downsampling or rotation; any exception yields
     * null.
     */
    public Bitmap tryGetFromInternet(Uri url) {
        Bitmap bitmap;
        try {
            InputStream inputStream = getContentResolver().openInputStream(url);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception ex) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Uploads a file to S3 as public-read under a key built from uploadRoot, the device language,
     * the UTC date, the epoch second, the device model, a literal 10 and the country. Touches are
     * blocked by a transparent layer until the transfer completes or fails, and the callback gets
     * the public URL, or null on error.
     */
    public void uploadFile(File file, String uploadRoot, ResponseCallback<String> responseCallback) {

        // Example: uploadRoot media/, language en, model AB 12 and country US give
        // media/en/<dd-MM-yyyy>/<seconds>-AB 12-10-US, which becomes ...-AB-12-10-US once spaces
        // are replaced. Unlike uploadBitmap, no file extension is appended.
        String storageName = uploadRoot + Locale.getDefault().getLanguage() + "/" + PostFormatter.formatUtc(System.currentTimeMillis(), "dd-MM-yyyy") + "/" + System.currentTimeMillis() / 1000 + "-" + Build.MODEL + "-" + 10 + "-" + Locale.getDefault().getCountry();
        // The replacement covers the whole key, uploadRoot included.
        storageName = storageName.replace(" ", "-");

        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);

        final String finalStorageName = storageName;

        new AwsS3Manager().getTransferUtility(this).upload(finalStorageName, file, new ObjectMetadata(), CannedAccessControlList.PublicRead, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED finishes the upload; other states are ignored here.
                if (state == TransferState.COMPLETED) {
                    hideProgress();
                    // The upload cache is cleared after both outcomes.
                    StorageUtils.deleteUploadCache(BaseMediaActivity.this);
                    String url = bucketUrl + finalStorageName;
                    responseCallback.onResponse(url);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {

                hideProgress();

                // Only a non-null exception is logged; the callback still receives null either
                // way.
                if (ex != null) {
                    AnalyticsLogger.logActivityEvent(BaseMediaActivity.this, "UPLOAD ERROR",
                            "message", ex.getMessage());
                }

                StorageUtils.deleteUploadCache(BaseMediaActivity.this);
                responseCallback.onResponse(null);
            }
        });
    }

    /**
     * Bitmap overload; unlike uploadFile, the bitmap paths show no progress.
     */
    public void uploadImage(Bitmap bitmap, String uploadRoot, ResponseCallback<String> responseCallback) {
        uploadBitmap(bitmap, uploadRoot, responseCallback);
    }

    /**
     * Decodes a local file path at full size in ARGB_8888. A null decode is logged with the path,
     * reported to the callback as null and shown as a toast, and no upload happens.
     */
    public void uploadImage(String url, String uploadRoot, ResponseCallback<String> responseCallback) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(url, options);

        if(bitmap == null) {

            AnalyticsLogger.logActivityEvent(BaseMediaActivity.this, "uploadImage_nullBitmap",
                    "path", url);
            responseCallback.onResponse(null);
            toast(getString(R.string.Error_contact));
        } else {
            uploadBitmap(bitmap, uploadRoot, responseCallback);
        }
    }

    /**
     * Writes the bitmap to a file through StorageUtils.saveForUpload and uploads that file under
     * the same key scheme as uploadFile, with .jpg appended. The key is fixed before saving, so
     * its timestamp is that of the call rather than the start of the upload.
     */
    private void uploadBitmap(Bitmap bitmap, String uploadFolder, ResponseCallback<String> responseCallback) {

        String storageName = uploadFolder + Locale.getDefault().getLanguage() + "/" + PostFormatter.formatUtc(System.currentTimeMillis(), "dd-MM-yyyy") + "/" + System.currentTimeMillis() / 1000 + "-" + Build.MODEL + "-" + 10 + "-" + Locale.getDefault().getCountry() + ".jpg";
        storageName = storageName.replace(" ", "-");

        final String finalStorageName = storageName;

        StorageUtils.saveForUpload(this, bitmap, new ResponseCallback<File>() {
            @Override
            public void onResponse(File response) {

                new AwsS3Manager().getTransferUtility(BaseMediaActivity.this).upload(finalStorageName, response, new ObjectMetadata(), CannedAccessControlList.PublicRead, new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            StorageUtils.deleteUploadCache(BaseMediaActivity.this);
                            String url = bucketUrl + finalStorageName;
                            responseCallback.onResponse(url);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {

                        if (ex != null) {
                            AnalyticsLogger.logActivityEvent(BaseMediaActivity.this, "UPLOAD ERROR",
                                    "message", ex.getMessage());
                        }

                        StorageUtils.deleteUploadCache(BaseMediaActivity.this);
                        responseCallback.onResponse(null);
                    }
                });

            }
        });

    }

    public boolean checkSignedIn(AppPreferences prefs, int signInRequestCode, LoginData loginData) {
        return checkSignedIn(prefs, signInRequestCode, true, loginData);
    }

    /**
     * Builds the media menu: photo and gallery always; if canSelectMedia, GIF and, when
     * canSelectVideo is false, Video; then Remove and Cancel, or Cancel alone. Because the list
     * varies in length, taps are matched by label in onImageOptionClicked rather than by index.
     */
    public void selectImage(boolean forRemove, int rank, boolean canSelectMedia,
                            boolean canSelectVideo, boolean imageUrlsOnly) {

        final String takePhotoMenu = getResources().getString(R.string.Take_a_photo);
        final String chooseFromGalleryMenu = getResources().getString(R.string.Gallery_str);

        Spannable gifMenu = new SpannableString(getResources().getString(R.string.Gif_str));
        Spannable videoMenu = new SpannableString(getResources().getString(R.string.Video_str));

        List<CharSequence> items = new ArrayList<CharSequence>();

        items.add(takePhotoMenu);
        items.add(chooseFromGalleryMenu);

        if (canSelectMedia) {
            items.add(gifMenu);
            if(!canSelectVideo) {
                items.add(videoMenu);
            }
        }

        final String removeMenu = getResources().getString(R.string.Remove_Photo);
        final String cancelMenu = getResources().getString(R.string.Cancel_str);


        if (forRemove) {
            items.add(removeMenu);
            items.add(cancelMenu);
        } else {
            items.add(cancelMenu);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items.toArray(new CharSequence[items.size()]), (dialog, item) -> {

            onImageOptionClicked(items, takePhotoMenu, chooseFromGalleryMenu, gifMenu, videoMenu, removeMenu, cancelMenu, dialog, item);

        });
        builder.show();

    }

    private void onImageOptionClicked(List<CharSequence> items, String takePhotoMenu, String chooseFromGalleryMenu, Spannable gifMenu, Spannable videoMenu, String removeMenu, String cancelMenu, DialogInterface dialog, int item) {
        if (items.get(item).equals(takePhotoMenu)) {
            AnalyticsLogger.logSimpleEvent(this, "base_take_photo");
            takeAPhoto();
        } else if (items.get(item).equals(chooseFromGalleryMenu)) {
            AnalyticsLogger.logSimpleEvent(this, "base_add_photo");
            takeFromGallery();
        } else if (items.get(item).equals(gifMenu)) {
            AnalyticsLogger.logSimpleEvent(this, "base_add_gif");
            takeFromGallery("image/gif");
        } else if (items.get(item).equals(videoMenu)) {
            AnalyticsLogger.logSimpleEvent(this, "base_add_video");
            takeFromGallery("video/*");
        }
        if (items.get(item).equals(removeMenu)) {
            capturedBitmap(null);
        } else if (items.get(item).equals(cancelMenu)) {
            dialog.dismiss();
        }
    }

    /**
     * The size is re-read on every pass, so a listener added during delivery is also called.
     */
    public void sendMessage(String message, Object object) {

        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onMessage(message, object);
        }
    }

    public void selectedFile(File file) {
        if (captureListener != null) {
            this.captureListener.onSelect(file);
        }
    }

    /**
     * The spinner shows whenever setupProgress has run; the mode only decides the block layer.
     * BLACK_TRANSPARENT also shows the loading text, TRANSPARENT blocks touches invisibly and
     * NO_BLOCK hides the layer, while any other value leaves the layer as it was.
     */
    public void showProgress(int shouldBlockTouch) {

        if (progressBar != null) {
            linearLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // The loading text sits in the spinner group but is toggled with the block layer, so it
        // shows only in the black mode.
        if (shouldBlockTouch == PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT && blockLayout != null) {
            blockLayout.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            blockLayout.setBackgroundColor(getResources().getColor(R.color.black_transparent));
        }
        if (shouldBlockTouch == PROGRESS_TYPE_BLOCK_TRANSPARENT && blockLayout != null) {
            blockLayout.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            blockLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        if(shouldBlockTouch == PROGRESS_TYPE_NO_BLOCK && blockLayout != null) {
            blockLayout.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }

    }

    /**
     * Boolean variant: true shows the block layer and loading text but keeps the layer's current
     * background, which is black_transparent from setupProgress unless a TRANSPARENT call changed
     * it; false leaves the layer untouched.
     */
    public void showProgress(boolean shouldBlockTouch) {

        if (progressBar != null) {
            linearLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        if (shouldBlockTouch && blockLayout != null) {
            blockLayout.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the system document picker on API 21 and later, or the MediaStore picker below that,
     * filtered by the MIME type, with the result returning under SELECT_FILE. The picker launches
     * only when requestPermissions returns true; otherwise the permission grant brings control
     * back here.
     */
    public void takeFromGallery(String type) {
        try {
            // Must be set before the picker starts, because onActivityResult reads it to decide
            // how to handle the result; set before the permission prompt too, whose grant reopens
            // the picker for it.
            BaseMediaActivity.mediaType = type;
            if (PermissionUtils.requestPermissions(SELECT_FILE, this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType(type);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra("type", type);
                    startActivityForResult(Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type);
                    intent.putExtra("type", type);
                    startActivityForResult(Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                }
            }
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Unable_to_find_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rotates a decoded camera bitmap by its file's EXIF angle and records that angle in
     * bitmapOrientation. When it rotates, the input bitmap is recycled, so callers must use only
     * the returned one.
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) {
        // Detect rotation
        int rotation = getRotation(context, selectedImage);

        bitmapOrientation = rotation;

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            img.recycle();
            return rotatedImg;
        } else {

            return img;
        }
    }

    /**
     * Implemented by screens that take media: onCapture gets decoded images or null from Remove,
     * and onSelect gets GIF or video files that passed the size and duration checks.
     */
    public interface CaptureListener {
        void onCapture(Bitmap x);

        void onSelect(File file);
    }

    public boolean checkSignedIn(AppPreferences prefs, int signInRequestCode, boolean showDialog) {

        return checkSignedIn(prefs, signInRequestCode, showDialog, null);


    }

    /**
     * Stream form of the EXIF reader used by getCorrectlyOrientedImage, with the same mapping: 0
     * for anything but a pure 90, 180 or 270 rotation, and 0 on IOException.
     */
    private static int getRotation(InputStream inputStream) {

        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(inputStream);
            // EXIF orientation tag, defaulting to "normal" (1)
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;

    }

    /**
     * Gates an action on account state, checked in order: Firebase UID, nickname, email
     * activation, active ban. The first failing check prompts the user and returns false, with
     * showDialog choosing a dialog over launching SignInActivity or NicknameActivity directly.
     * Returns true only when every check passes or a recorded ban has already ended.
     */
    public boolean checkSignedIn(AppPreferences prefs, int signInRequestCode,
                                 boolean showDialog, LoginData loginData) {

        this.signInRequestCode = signInRequestCode;
        // With no Firebase UID on the stored account, the user is asked to register or sign in,
        // and loginData goes to the register dialog.
        if (prefs.getAccount().getFirebase_uid() == null) {

            firebaseAnalytics.logEvent("show_need_email_password", new Bundle());

            if (showDialog) {
                DialogUtils.createRegisterDialog(this, loginData).setCancelable(true);
            } else {
                Intent intent = new Intent(this, SignInActivity.class);
                startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
            }
            return false;
        } else if (prefs.getAccount().getNickname() == null) {


            firebaseAnalytics.logEvent("show_need_nickname", new Bundle());

            if (showDialog) {

                DialogUtils.showSimpleOkDialog(this, getResources().getString(R.string.In_order_to_do_this_action_please_create_nickname), dialog -> {
                    openNicknameActivity(dialog);
                }, false)
                        .setCancelable(true);
            } else {
                Intent intent = new Intent(this, NicknameActivity.class);
                startActivityForResult(intent, NICKNAME_REQUEST_CODE);
            }
            return false;
        } else if (!prefs.getAccount().isActivated()) {

            // Activation is re-checked with the server. The call is asynchronous, so this returns
            // false at once even if the server now reports the account activated, and the caller's
            // action has to be repeated.
            showProgress();

            getRequestManager().getAccount(prefs.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String responseRaw) {

                    hideProgress();

                    // The fetched account replaces the stored one before branching, so the next
                    // check reads the fetched activation state from prefs.
                    WrappedResponse wrappedResponse = new Gson().fromJson(responseRaw, WrappedResponse.class);
                    prefs.setAccount(wrappedResponse.getAccount());

                    if (!wrappedResponse.getAccount().isActivated()) {
                        firebaseAnalytics.logEvent("show_need_activation", new Bundle());

                        final String resend = getResources().getString(R.string.Click_resend);
                        // The resend text is appended last so the clickable span covers exactly
                        // its characters: with a 20-character prompt and a 6-character link, the
                        // span runs from 20 to 26.
                        SpannableString dialogMessage = new SpannableString(getResources().getString(R.string.Please_verify_your_email) + resend);
                        dialogMessage.setSpan(new ClickableSpan() {

                            @Override
                            public void onClick(View view) {
                                // emailVerificationDialog is assigned after the span is built, but
                                // a click can only come once the dialog is shown, so the field is
                                // set by then.
                                emailVerificationDialog.dismiss();
                                sendEmailVerification(() -> {
                                });
                            }
                        }, dialogMessage.length() - resend.length(), dialogMessage.length(), 0);

                        emailVerificationDialog = DialogUtils.showSimpleOkDialog(BaseMediaActivity.this, dialogMessage, result -> {
                        }, false);
                        emailVerificationDialog.setCancelable(true);
                    } else {
                        AnalyticsLogger.logSimpleEvent(BaseMediaActivity.this, "ACCOUNT_ACTIVATED");
                        DialogUtils.showSimpleOkDialog(BaseMediaActivity.this, getResources().getString(R.string.congratulations_activated), result -> {
                        }, false);
                    }

                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {

                    hideProgress();

                    NetworkErrorHandler.showNetworkError(BaseMediaActivity.this, error);
                }
            });

            return false;
        } else if (prefs.getAccount().getBanUntil() != null) {

            // Ban ends are ISO dates compared as epoch milliseconds; a ban already past falls
            // through to true.
            if (PostFormatter.parseIsoDate(prefs.getAccount().getBanUntil()) > System.currentTimeMillis()) {

                firebaseAnalytics.logEvent("show_banned", new Bundle());

                Toast.makeText(this, getResources().getString(R.string.Your_account_is_banned), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the progress overlay inside relativeLayout: a full-size block layer that swallows
     * clicks and, above it, a centered vertical group with a 60 dp spinner and a loading label.
     * All of it starts hidden.
     */
    protected void setupProgress(RelativeLayout relativeLayout) {

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        progressBar = new ProgressBar(relativeLayout.getContext());

        // 60 dp is converted to pixels by display density, so at density 3.0 the spinner is 180 px
        // square.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) (60 * DisplayUtils.getDensity()), (int) (60 * DisplayUtils.getDensity())));

        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setGravity(Gravity.CENTER);

        ((RelativeLayout.LayoutParams)linearLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        loading = new TextView(this);
        loading.setText(getString(R.string.Loading_str));
        loading.setTextColor(getResources().getColor(R.color.background));
        loading.setGravity(Gravity.CENTER);

        linearLayout.addView(progressBar);
        linearLayout.addView(loading);

        blockLayout = new RelativeLayout(this);
        blockLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The block layer is added before the spinner group, so the group draws on top of it.
        relativeLayout.addView(blockLayout);
        // This black_transparent background is the one showProgress(boolean) shows, unless a
        // TRANSPARENT call has replaced it.
        blockLayout.setBackgroundColor(getResources().getColor(R.color.black_transparent));

        // Swallow touches while the progress overlay is shown
        blockLayout.setOnClickListener(view -> {
        });

            // Added last, so it sits above both the content and the block layer.
            relativeLayout.addView(linearLayout);

        blockLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }
}
