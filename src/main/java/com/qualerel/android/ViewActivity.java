/*
 * Hosts every screen of the app as a child of one ViewFlipper stack, binds to CacheService, and
 * runs the login and sign-up flows before handing control to subclasses through startup,
 * loginSuccess and signUpSuccess. onCreate builds the flipper and starts the bind, and cacheConn's
 * callback stores the CacheManager, passes it to App.init and calls startup. Login reads saved
 * preferences, checks the storage write permission, then calls LoginHandler on a worker thread and
 * posts failures back through the callBack handler. Sign-up pushes its form onto the flipper,
 * checks the username when the field loses focus, and submits through SignUpAsyncTask, whose
 * onPostExecute routes the result to the sign-up or username-check handler. back() pops the top
 * view and updates FlowController's active view.
 */
package com.qualerel.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.LoginHandler;
import com.qualerel.android.handlers.SignUpHandler;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.inappbilling.util.IabHelper;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.services.GCMIntentService;
import com.qualerel.android.validation.Validation;
import com.qualerel.android.validation.ValidationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class ViewActivity extends Activity {
    /**
     * First argument passed to SignUpAsyncTask.execute; doInBackground and onPostExecute read it
     * back as callType to decide which request to make and how to show its result.
     */
    private static final String SIGNUP = "SIGNUP";
    private static final String USERNAME_CHECK = "USERNAME_CHECK";
    /**
     * View-type codes stored as values in handledSystemTypes; several type names share one code,
     * so the map's values are not unique.
     */
    static final int TYPE_YOUTUBE = 1;
    static final int TYPE_BOOKMARK = 2;
    static final int TYPE_IMAGE = 3;
    static final int TYPE_PDF = 4;
    static final int TYPE_URL = 5;
    static final int TYPE_AUDIO = 6;
    static final int TYPE_PLAYLIST = 7;
    static final int TYPE_VIDEO = 8;
    /**
     * Hold the login form's entries from the Login click until the permission check finishes;
     * checkPermisions or onRequestPermissionsResult passes them to doLogin and then sets both to
     * null.
     */
    String tempPassword;
    String tempUsername;

    /**
     * The Intent that started this activity, captured at the end of onCreate.
     */
    Intent currentIntent;
    /**
     * Progress dialog shared by the login and sign-up flows; doLogin and the sign-up button show
     * it, and whichever path ends the work dismisses it, while showSignUp and showUserAgreement
     * dismiss it only if it is non-null.
     */
    ProgressDialog dialog;

    public int lastViewType;
    public LayoutInflater inflater;
    /**
     * Root view of the activity and the stack of screens; the newest screen is the last child.
     * onCreate also reads it to tell whether this instance has already been set up.
     */
    public ViewFlipper flipper;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity; Runnables posted to it from worker threads run on that thread. Exposed to
     * other classes through getHandler.
     */
    final Handler callBack = new Handler();
    /**
     * Maps a type name to one of the TYPE_ codes; filled once in onCreate.
     */
    final HashMap<String, Integer> handledSystemTypes = new HashMap<String, Integer>();

    /**
     * Set from the service binder in onServiceConnected or copied from App.cacheMng in onResume,
     * and set to null on disconnect. promtLogin calls setCredentials on it, so it must be set
     * before that method runs.
     */
    CacheManager cacheMng = null;

    IabHelper mHelper;

    /**
     * Connection passed to bindService in onCreate and to unbindService when Back is pressed on
     * the last screen.
     */
    final ServiceConnection cacheConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogHelper.d("service connection " + App.cacheMng + " " + cacheMng);
            // Only the first binder is adopted and handed to App.init; startup is still called on
            // every connection, whether or not a manager was already held.
            if (cacheMng == null) {
                cacheMng = (CacheManager) service;
                App.getApp().init(cacheMng);
            }
            startup();
        }

        public void onServiceDisconnected(ComponentName name) {
            LogHelper.d("Service disconnected " + App.uploadHandler.uploadAsyncTask);
            // A running upload task is stopped before the reference is dropped, since it depends
            // on the service that has just gone away; this class clears only its own field.
            if (App.uploadHandler.uploadAsyncTask != null)
                App.uploadHandler.uploadAsyncTask.stop();
            cacheMng = null;
        }
    };

    /**
     * Opened lazily in promtLogin; showLogin reads the saved username from it, so promtLogin has
     * to run before showLogin.
     */
    SharedPreferences mPrefs = null;
    final Hashtable<String, Runnable> folderCallBacks = new Hashtable<String, Runnable>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.d("create App.core being set " + flipper);
        // A non-null flipper means this instance has already been set up, so the rest of onCreate
        // is skipped.
        if (flipper != null)
            return;

        // Keys are type display names. The four image formats all map to TYPE_IMAGE and the three
        // movie formats with a suffix map to TYPE_VIDEO, while the bare "Movie" name maps to
        // TYPE_YOUTUBE.
        handledSystemTypes.put("Movie", TYPE_YOUTUBE);
        handledSystemTypes.put("Bookmark", TYPE_BOOKMARK);
        handledSystemTypes.put("JPEG Image", TYPE_IMAGE);
        handledSystemTypes.put("BMP Image", TYPE_IMAGE);
        handledSystemTypes.put("PNG Image", TYPE_IMAGE);
        handledSystemTypes.put("GIF Image", TYPE_IMAGE);
        handledSystemTypes.put("iPlay Playlist", TYPE_PLAYLIST);
        handledSystemTypes.put("MP3 Audio", TYPE_AUDIO);
        handledSystemTypes.put("Movie mpeg", TYPE_VIDEO);
        handledSystemTypes.put("Movie mp4", TYPE_VIDEO);
        handledSystemTypes.put("Movie 3GP", TYPE_VIDEO);

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView below; the platform throws if the
        // content view has already been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ErrorHandler gets this activity before any code that can report through it, such as
        // doLogin.
        ErrorHandler.init(this);
        // flipper is assigned inside the call, so the same ViewFlipper becomes both the field and
        // the activity's content view.
        setContentView(flipper = new ViewFlipper(this));

        // Publishes this instance as the current activity for code that reaches it through App;
        // onResume sets it again.
        App.core = this;
        LogHelper.d("App.core being set " + App.core);

        inflater = getLayoutInflater();

        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later
        // through cacheConn, so startup runs only after onCreate has returned.
        bindService(new Intent(this, CacheService.class), cacheConn, BIND_AUTO_CREATE);

        currentIntent = this.getIntent();

    }

    @Override
    public void onResume() {
        // Marks the app as in the foreground for GCMIntentService; onPause sets the flag back to
        // false.
        App.core = this;
        GCMIntentService.setFront(true);
        LogHelper.d("App.core being set " + App.core);
        LogHelper.d("onResume", "onResume cacheMng: " + (cacheMng != null) + " apps cache " + App.cacheMng + " flipper " + flipper);
        super.onResume();

        App.getApp();
        // Lets this instance use the manager App already holds when its own connection has not
        // delivered one yet.
        if (App.cacheMng != null && cacheMng == null) {
            cacheMng = App.cacheMng;
        }

        // The drive listing is refreshed only when there is a manager and a stored user id. The
        // load runs on a new Thread so the resume does not wait for it, and the update handler
        // then loads updates into the flipper.
        if (cacheMng != null && CacheService.getUserIdFromDB() != null) {
            LogHelper.d("onResume", "onResume loadDocument drives");
            new Thread() {
                public void run() {
                    //fetch drives
                    cacheMng.loadDocument(CacheService.DRIVESLISTING_EVENT, null, null, null, 0, false, null, null, null);
                }
            }.start();

            if (App.updateHandler != null) {
                App.updateHandler.loadUpdatesNew(flipper);
            }
        }
        // Pairs with storeVideoPositon in onPause, which saves the video position that this call
        // uses again.
        if (App.mediaHandler != null)
            App.mediaHandler.setVideoPosition();

    }

    @Override
    public void onPause() {
        LogHelper.d("onPause cacheMng " + cacheMng);
        GCMIntentService.setFront(false);
        // Saves the playback position before the activity leaves the foreground, so onResume can
        // use it again.
        if (App.mediaHandler != null) {
            App.mediaHandler.storeVideoPositon();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        LogHelper.d("stoping");
        // Each stop clears the cached download pictures on the SD card.
        SDCardHelper.clearDownloadsCachePics();
        LogHelper.d("stoped skyvault");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only logs whether an upload task is still referenced before passing on to the
        // superclass.
        if (App.uploadHandler.uploadAsyncTask != null) {
            LogHelper.d("Skyvault Service destroyed? " + App.uploadHandler.uploadAsyncTask);
        } else {
            LogHelper.d("Skyvault Service destroyed");
        }

        super.onDestroy();
    }

    /**
     * Subclass hook called from onServiceConnected after cacheMng has been set, so the manager is
     * non-null when it runs from there.
     */
    abstract protected void startup();

    /**
     * Shows the login page, or with a saved login goes on to loginSuccess on a worker thread.
     */
    void loginOrContinue() {
        // When promtLogin returns false it has already set the saved credentials on cacheMng and
        // FlowController, so loginSuccess starts from that state. Inside the anonymous class, this
        // is the Thread, so the FlowEvent is built from the worker thread object.
        if (promtLogin()) {
            showLogin();
        } else {
            new Thread() {
                @Override
                public void run() {
                    loginSuccess(new FlowEvent(this));
                }
            }.start();
        }
    }

    /**
     * Back pops the top screen; on the last one the cache service is unbound and the activity
     * closes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false on both branches. With two or more screens, back() removes the top
        // one; with one or none, the service binding is released before the activity finishes.
        // Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (flipper != null && flipper.getChildCount() > 1) {
                back();
                return false;
            } else {
                unbindService(cacheConn);
                finish();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the login screen is needed. It returns false only when the saved
     * "loginSuccess" flag is true, the SD card is writeable and the folder XML id exists. For
     * example, a saved login with an SD card that is not writeable still sets the credentials on
     * cacheMng but returns true, so the login screen is shown.
     */
    boolean promtLogin() {
        if (mPrefs != null) {
            LogHelper.d("mprefs info " + mPrefs.getString("username", ""));
        } else {
            LogHelper.d("mprefs is actually null ");
        }
        if (mPrefs == null) {
            mPrefs = getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        }

        if (mPrefs.getBoolean("loginSuccess", false)) {
            String username = mPrefs.getString("username", "");
            String password = mPrefs.getString("password", "");
            // Credentials are set before the SD-card and folder checks, so they stay on the
            // manager even when the method goes on to return true.
            cacheMng.setCredentials(username, password);

            // Both conditions are needed before FlowController is told the login succeeded and the
            // folder XML id is available; without them the saved login is not used to skip the
            // login screen.
            if (SDCardHelper.isSDCardWriteable() && CacheService.folderXMLIdExists()) {
                FlowController flowC = FlowController.getFlowController();
                flowC.loginSuccess(username, password);
                flowC.setFolderXMLIdAvailable();
                LogHelper.d("login success");
                return false;
            }
        }

        return true;
    }

    public View getViewFlipper() {
        return flipper;
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the login starts at once. Otherwise the request
     * uses code 1 and the login continues in onRequestPermissionsResult, which checks for that
     * code. The temp credentials are cleared only after doLogin has them.
     */
    private void checkPermisions() {
        String[] permissions = new String[1];
        permissions[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.d("request permision");
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            LogHelper.d("should continue login here as already have permision " + tempUsername);
            doLogin(tempUsername, tempPassword);
            tempUsername = null;
            tempPassword = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. An empty result, which happens when the request is
        // cancelled, or a denial starts no login and leaves the temp credentials in place until
        // the next Login click overwrites them.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogHelper.d("should continue login here as permision recieved");
                    doLogin(tempUsername, tempPassword);
                    tempUsername = null;
                    tempPassword = null;
                }
                return;
            }
        }
    }
    /**
     * Shows the progress dialog, then stops with an error report when there is no connection or
     * with a toast when the SD card is not writeable. Otherwise it calls LoginHandler.login on a
     * worker thread: a response of 1 goes to loginSuccess, and any other value shows a message and
     * clears the password field.
     */
    void doLogin(final String username, final String password) {
        LogHelper.d("doLogin before ProgressDialog.show " + username);
        // The last two arguments make the dialog indeterminate and not cancellable, so it stays up
        // until code dismisses it.
        dialog = ProgressDialog.show(ViewActivity.this, "Loading account data..", "Please wait! This might take some time but only once.", true, false);
        LogHelper.d("doLogin before SDCardHelper.isSDCardWriteable");
        LogHelper.d("connection checks " + App.conStatus.hasAnyNetwork() + " " + App.conStatus.isConnected());
        if (!App.conStatus.isConnected()) {
            LogHelper.d("Has network", "No network");
            dialog.dismiss();
            ErrorHandler.report(ErrorHandler.ERROR_NO_CONNECTION);
        } else {
            if (SDCardHelper.isSDCardWriteable()) {
                new Thread() {
                    public void run() {
                        LogHelper.d("doLogin Thread run");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(flipper.getWindowToken(), 0);
                        final int loginResponse = LoginHandler.login(username, password);
                        // loginSuccess is called on this worker thread with a null event, and the
                        // dialog is not dismissed on this path.
                        if (loginResponse == 1) {
                            loginSuccess(null);
                        } else {
                            Runnable r = new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    // A response of 2 gives the wrong-credentials message. Any
                                    // other value except 1, for example 0 or -1, gives the general
                                    // failure message.
                                    Toast.makeText(getApplicationContext(), loginResponse == 2 ? "Wrong username or password." : "Login failed. Please make sure you have an internet connection or try again later.", Toast.LENGTH_LONG).show();
                                    final TextView textViewPassword = ((TextView) findViewById(R.id.Password));
                                    textViewPassword.setText("");

                                }
                            };
                            // Posting through callBack moves the dialog, toast and field changes
                            // onto the thread that created the handler.
                            callBack.post(r);
                        }
                    }

                }.start();
            } else {
                dialog.dismiss();
                Toast.makeText(this, "You need to insert a SD-Card", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Subclass hook; both callers here invoke it from a worker thread, and doLogin passes null as
     * the event.
     */
    abstract protected void loginSuccess(FlowEvent flEvent);

    void showLogin() {
        // Removing every child makes the login form the only screen, so a later back() or showNext
        // starts from a stack of one.
        if (flipper.getChildCount() > 0) {
            flipper.removeAllViews();
        }
        // Inflating with attachToRoot set to false returns the form itself, with the flipper's
        // layout params; addView then attaches it exactly once.
        flipper.addView(inflater.inflate(R.layout.main, flipper, false));
        final TextView textViewUsername = ((TextView) findViewById(R.id.Username));
        final TextView textViewPassword = ((TextView) findViewById(R.id.Password));

        // Prefills the last saved username, or an empty string if none is saved; the password
        // field is left empty.
        textViewUsername.setText(mPrefs.getString("username", ""));

        final FlowController flowC = FlowController.getFlowController();
        flowC.setCurrentActiveView(FlowController.LOGIN_VIEW);

        final Button loginButton = ((Button) findViewById(R.id.Login));

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field values are stored rather than passed on, because the permission result
                // may come back later in a separate callback.
                tempUsername = textViewUsername.getText().toString();
                tempPassword = textViewPassword.getText().toString();
                checkPermisions();
            }
        });

        findViewById(R.id.Sign_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSignUp(false);
            }
        });
    }

    /**
     * Reuses a sign-up form already in the flipper, or inflates and appends a new one, then wires
     * its listeners and shows it. Passing true checks the agreement box; passing false leaves it
     * as it was. The submit button goes through signUpClickThread.signup, and the looper thread is
     * started the first time.
     */
    void showSignUp(boolean agreeEula) {
        View v = flipper.findViewById(R.id.sign_up);
        LogHelper.d("showSignUp " + v);
        // Looking up the form's root id in the flipper keeps repeated calls from stacking a second
        // sign-up form.
        if (v == null) {
            LogHelper.d("showSignUp null");
            View su = inflater.inflate(R.layout.sign_up, flipper, false);
            LogHelper.d("showSignUp null" + su);
            flipper.addView(su);
        }

        FlowController.getFlowController().setCurrentActiveView(FlowController.SIGN_UP_VIEW);
        final EditText userNameTextView = (EditText) findViewById(R.id.su_user_name);
        CheckBox eulaCheckbox = (CheckBox) findViewById(R.id.su_agreeToEula_checkbox);
        if (agreeEula) {
            eulaCheckbox.setChecked(agreeEula);
            eulaCheckbox.setFocusable(true);
        }

        // Leaving the username field sends an availability check; checkUserName reads the field
        // again rather than using the text passed here.
        userNameTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkUserName(((EditText) v).getText().toString());
                }
            }
        });
        // Each key event refreshes the profile-link preview from the field's text. Returning false
        // lets the EditText still handle the key.
        userNameTextView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String username = ((EditText) v).getText().toString();
                TextView userLinkView = (TextView) findViewById(R.id.su_user_link);
                String userLink = "http://my.skyvault.example/" + username;
                // subSequence from 0 to the full length is the whole link string.
                userLinkView.setText(userLink.subSequence(0, userLink.length()));
                return false;
            }
        });
        findViewById(R.id.su_user_agreement).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUserAgreement();
            }
        });
        findViewById(R.id.su_SignUp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The dialog is shown before the request starts; handleSignUp dismisses it on
                // either outcome.
                dialog = ProgressDialog.show(ViewActivity.this, "Signing up..", "Signing up..", true, false);
                signUpClickThread.signup();
            }
        });

        // A Thread may be started only once, so the isAlive check avoids
        // IllegalThreadStateException when the sign-up screen is shown again while the looper
        // thread is running.
        if (!signUpClickThread.isAlive()) {
            signUpClickThread.start();
        }

        if (dialog != null)
            dialog.dismiss();
        // Moves the display to the next child; with the form appended after the login screen, that
        // child is the sign-up form.
        flipper.showNext();
    }

    void showUserAgreement() {
        FlowController.getFlowController().setCurrentActiveView(FlowController.USER_AGREEMENT_VIEW);

        flipper.addView(inflater.inflate(R.layout.eula, flipper, false));
        TextView eulaTextView = (TextView) findViewById(R.id.eula_content);
        eulaTextView.setText(Html.fromHtml("<h1>SKYVAULT USER AGREEMENT</h1>" +
                "<p>Version 1.2. Updated 2018-05-24.</p>" +
                "<p><strong>Welcome to the User Agreement for the SkyVault Service</strong> </p>" +
                "<p>This User Agreement (“Agreement”) is an agreement between any person or legal entity (“User”) registered to use or access the SkyVault Service from SkyVault AB, registration number 000000-0000, Box 100, 100 00 Exampletown, Sweden, EU (“SkyVault”) the information service provider. This Agreement covers your use of and access to the SkyVault Internet Service, its Application Programming Interface (“API”) and any of its client applications developed by SkyVault (jointly the \"SkyVault Service\"). This Agreement does not alter in any way the terms or conditions of any other agreement you may have with SkyVault for products, software or services. </p>" +

                "<p>By registering and activating your account with the SkyVault Service, and by using the SkyVault Service, you accept and agree to be bound by the terms and conditions of this Agreement and any related policies or guidelines as amended by SkyVault from time to time. You are also bound to certify that you are at least of the legal age of 16 years to enter into this agreement and that you have the permission of your guardian if you are under the legal age in your country. If the User is a legal entity, you hereby certify that you have the binding authority for that entity and understand that this Agreement otherwise will be null and void. </p>" +
                "<p>IF YOU DO NOT AGREE TO OR CANNOT COMPLY WITH THIS AGREEMENT, YOU MUST NOT USE THE SKYVAULT SERVICE.</p>" +

                "<p>The SkyVault Service and its information, content, and software displayed on the SkyVault websites or transmitted through or used in connection with the SkyVault Service, are owned by SkyVault, and are protected by copyright, trademark and other intellectual property laws and international treaties. Each respective User owns and is responsible for the content uploaded, downloaded, synced and shared through the SkyVault Service. The SkyVault Service does not claim any ownership of User content. The User profile photo, username, and name is provided under a non-exclusive, revocable license to SkyVault, to be displayed and used, free of charge, throughout the SkyVault Service and affiliate services during the term of this Agreement.</p>" +

                "<h3>License to use the SkyVault Service</h3>" +

                "<p>During the term of this Agreement, SkyVault grants you a non-exclusive, revocable license to use the SkyVault Service, subject to the terms and conditions of this Agreement. </p>" +
         
                "<h3>Restrictions</h3>" +


                "<p>Except as expressly permitted under this Agreement, you agree not to: </p>" +

                "<ul>" +
                "  <li>Use the encryption and decryption capabilities of the SkyVault Service in countries were such technology is unlawful or use encryption to store unlawful content.</li>" +
                "  <li>Modify, distribute or create derivative works based on the SkyVault Service.</li>" +
                "  <li>Rent, lease, lend or sell access to or otherwise make available to others the SkyVault Service or any part thereof.</li>" +
                "  <li>Decompile, deobfuscate, reverse engineer or copy the SkyVault Service.</li>" +
                "  <li>Use the SkyVault Service for archiving, the User is responsible for keeping a local mirrored copy of any information stored in the SkyVault Service (use SkyVault Sync with download only as mode to backup folders and/or use additional backup software on connected devices).</li>" +
                "  <li>Use the SkyVault Service or its API’s to SPAM or mass market information through the service built in mechanisms to recipients who have no prior relationship with you</li>" +
                "  <li>Use the SkyVault Service for hosting services and/or build services that make accounts or charge money by using free SkyVault accounts without express permission from SkyVault.</li>" +
                "  <li>Use the SkyVault Service to host content for third party websites, mobile apps or applications.</li>" +
                "  <li>Use the SkyVault Service for; copyright infringement, terrorism, religious fanaticism, abuse, bullying, child pornography, or any other extreme or unacceptable purpose (as determined by SkyVault in its sole discretion).</li>" +
                "</ul>" +

                "<h3>Trademarks</h3>" +


                "<p>The SkyVault registered trademarks (including without limitation; SkyVault and the cloud symbol), logotypes, graphics, photos and trade names displayed within the SkyVault Service may not be used without SkyVault's express permission. SkyVault is a registered trademark \u00e2 including without limitation; European Union, USA, Canada, Mexico, Korea, Japan, Brazil, and Argentina. </p>" +

                "<h3>Accounts, Passwords and Security</h3>" +


                "<p>You must be a registered User to use the SkyVault Service. As a User, you are responsible for keeping your password secure. Usernames are non-transferable and may not be changed. You are responsible and liable for all activities that occur under your username. Sharing and/or providing and/or securing third party access to others’ copyright content may be unlawful and is not allowed under this Agreement. You may not give other people your username and password in order to share content or collaborate, all sharing or collaboration must be done through the built in sharing functionality of the SkyVault Service (“WebShares”). Password recovery will only be allowed to your registered email address, if you fail to register a correct email address and loose your password, you will not be able to access your account, including access to any files.</p>" +

                "<h3>Cooperation with authorities</h3>" +

                "<p>SkyVault reserves the right at any point to cooperate and disclose any information with any national or other authorities (in its sole discretion) for the purpose of fighting terrorism, religious fanatics, abuse, bullying, child pornography or any other extreme or unacceptable purpose. SkyVault also reserves the right, in such cases to immediately terminate, block or suspend use of any account, group, content, WebShare, and/or application by, from or to any or all relevant users. </p>" +


                "<h3>SkyVault deactivating your Account</h3>" +


                "<p>SkyVault has the right (at its sole discretion) to delete or deactivate your SkyVault Internet account, block your email or IP address, or otherwise terminate your access to or use the SkyVault Service without notice at any time for any reason. Deactivation may be the result of a breach of this Agreement. All free accounts will automatically be deleted after six (6) months of User inactivity, counting from the last login date. Paid for accounts will be active as long as they are paid for. The User agrees to use a paid for subscription plan if information shall be stored for a long time without any logins for periods over 6 months.</p>" +

                "<h3>User Created Groups, Communities and WebShares</h3>" +

                "<p>SkyVault has the right (at its sole discretion) to hide, block, suspend, remove, move or rename any created group, community or WebShare without notice at any time and for any reason. When creating a group, community or WebShare, an inoffensive and lawful name should be used. As the creator of a group, community or WebShare, you are responsible for its name, contents, shared storage, followers, and Users. Supervision is thereby required by the User and creator until the WebShare is unpublished, group is removed or community is closed.</p>" +

                "<h3>Third party sites, services, hardware, applications and bookmarks</h3>" +

                "<p>Third party sites, services, hardware, applications or otherwise using the API or the SkyVault Service are independent third parties and are not within our control. In order to grant them access you as the User will login to the SkyVault Service using these software and/or services, thereby granting them permission to act on your behalf and to access your account and related information. The sites and services to which we link (including, but not limited to Pixlr, YouTube, and Thumbs.org) are independent third party sites and are not within our control. SkyVault does not condone, encourage, or approve of any illicit activity in relation to any third party sites, services, hardware, applications or otherwise. This includes all sites used with the help of SkyVault's bookmark launcher. Your use of these third party sites, services, hardware, applications, and bookmark capabilities is your sole responsibility. SkyVault is not liable for any claims, suits, losses, damages or costs arising out of your use of such sites, services, hardware, applications or bookmark capabilities. </p>" +

                "<h3>Third party services</h3>" +      
                        
                "<p>The SkyVault Service uses third party services in order to provide you the service. These services are Google Analytics, Mixpanel, Google Fabric, and Zoho Office. You hereby grant us the explicit permission to;</p>" +

                "<ul>" +
                "  <li>Use Google Analytics and Mixpanel to collect data on usage activity through the SkyVault website and software. We use this information to optimize user interaction workflow, to know which markets we are used on, to find user experience bugs, and to improve the service.</li>" +
                "  <li>Use Zoho Office to open office productivity related files through the SkyVault Service. This enables you to view and edit office documents, but will temporary transfer the document to the Zoho service while working on the document. Do not double click, open or choose to edit office documents through the SkyVault Service if you think that this will be in breach of your local legislation (Zoho Privacy Policy). This feature can be turned off under My Account.</li>" +
                "  <li>Use Google Fabric to monitor the local installed SkyVault software on devices in order to understand usage patterns, crash or bugs in our software, and enable us to improve the service.</li>" +
                "</ul>" +

                "<p>Our use of the above mandatory services are in compliance with General Data Protection Regulation (GDPR), however the limited information related to an individual stored by these services will be under rule of the US Cloud Act (H.R. 4943). The use of the non-mandatory Zoho Office is not guaranteed to be in compliance with GDPR. SkyVault is entitled to employ subcontractors to perform its obligations pursuant to this Agreement if SkyVault assumes liability for its subcontractors and they are declared under Privacy Policy.</p>" +

                "<h3>Processing of User information</h3>" +

                "<p>The User is responsible for keeping all Personal Data up to date, including email address. Failure to do so might result in loss of access to the SkyVault Service and ultimately lead to account and data deletion. SkyVault collects and processes the personal data about the User during registration, through the My Account page, and while using the service (“Personal Data”) in order to provide the SkyVault Service and to full fill its legal obligations under this Agreement and obligations to authorities. The My Account page can always be used to review, correct, or request a data dump of Personal Data.</p>" +

                "<ul>" +
                "  <li>I consent that SkyVault stores Personal Data (name, email, username, online identifiers, device identifiers, IP address, and billing address if provided) as long as I use the service or it is legally required by authorities to keep the data for SkyVault</li>" +
                "  <li>I consent that SkyVault stores any personal content that I upload, synchronize, or otherwise make available to the service and that such information is not to be considered Personal Data</li>" +
                "  <li>I consent that my Personal Data and usage patterns of SkyVault may be used to target emails with campaigns, promotions, competitions, and information about features and things not yet explored in the SkyVault Service</li>" +
                "  <li>I consent that identifiers in the Personal Data may be used by SkyVault in combination with third party services for usage statistics; Google Analytics and Mixpanel</li>" +
                "  <li>I consent that if I signed up to the SkyVault Service through a partner to SkyVault, that my Personal Data is made available to the aforementioned partner. Partner affiliation if any, is displayed under the My Account page.</li>" +
                "</ul>" +

                "<p>Through this Agreement the User hereby explicitly consent to the use of Personal Data in accordance to the terms presented in this Agreement and at each time applicable Privacy Policy and Cookie Policy on the SkyVault website.</p>" +

                "<h3>Communication</h3>" +

                "<p>The User agrees and consent to that SkyVault may always contact the user in relation to issues that relates to the user account, support, payment, blocking of account access, scheduled removal of account, password recovery, other users sharing information to the User, updates to the software, security issues, legal obligations and similar events through email, postal mail, in app communication or push notification, whatever makes the most sense or all of the aforementioned channels (“SkyVault Subscription Communication”). It is understood that such communication can not be opted-out unless this Agreement is terminated.</p>" +

                "<p>All other communication is provided according to an opt-in model as is chosen during sign up or through detailed configuration at the My Account page. This communication include, but are not limited to; Newsletters, Promotions, Campaigns, Feedback, Blog Posts, Surveys, Advertisement re-targeting, and Customized Online Advertisement.</p>" +

                "<p>The SkyVault Service will use Push Notification communication as a mean to communicate with a User if any of our applications are installed. Opting out of such communication is handled using the operating system and/or software of each device were push notifications are set. This Agreement consent that SkyVault have the right to use push notification as a mean of communication to each device the User has installed the SkyVault software on.</p>" +

                "<h3>Premium Subscriptions</h3>" +

                "<p>The User acknowledges that there is a free price plan of the SkyVault Service and that the free plan allow the user to explore and familiarize with the features and functionality of the service. Upgrades to a paid for plan will add more available storage to the SkyVault Service for the User and/or additional sets of features. All consumer accounts are sold included with applicable value added tax (VAT) for the country of origin of the user. It is the responsibility of the User to provide correct information about the country of residence in order for SkyVault to pay the correct VAT the applicable tax authority. All sales are final and non-refundable. The User agrees to use the free price plan as a trial to see if the SkyVault Service meets the requirements and expectations of the User. All business plan prices are displayed without VAT, the correct VAT will be added depending on the country of origin of the User. Legal entities within the European Union that reside outside of Sweden with a valid VAT number will be billed without any VAT in accordance to the EU reverse charge VAT Directive.</p>" +

                "<p>All fees are paid in advance for the upcoming month or year depending on price plan. The SkyVault Service for legal entities includes a 30 day trial, were the invoice for the next month is sent out during the trial period and needs to be paid before the end of the trial period in order for the subscription to continue. VAT invoices are only provided for legal entities and are not provided to consumers, a User requiring a VAT invoice agrees to use a price plan for businesses or legal entities.</p>" +

                "<p>If a User has not made payment according to an invoice, credit card charge failed, or the annual subscription was not renewed in time, SkyVault will send out one reminder to the User. If the User still fails to provide payment, SkyVault reserves the right to immediately cancel the subscription and close the User account, terminating this Agreement. Further SkyVault is entitled to seek compensation for recovery of outstanding funds, enforced collection and also statutory interest rate. Payments made in advance will not be paid back upon the termination of this Agreement, however if a price plan is downgraded to a smaller price plan, any prepaid amount not used and sufficient, count as additional available months upon the expiration of the smaller subscription.</p>" +
                "<h3>Limitation of Liability</h3>" +
                "<p>YOUR USE OF THE SKYVAULT SERVICE IS AT YOUR SOLE RESPONSIBILITY AND RISK. THE SKYVAULT SERVICE IS PROVIDED ON AN \"AS IS\" AND \"AS AVAILABLE\" BASIS. TO THE FULLEST EXTENT OF THE LAW, SKYVAULT EXPRESSLY DISCLAIMS ALL REPRESENTATIONS OR WARRANTIES OF ANY KIND, WHETHER EXPRESS OR IMPLIED OR APPLICABLE BY LAW INCLUDING, BUT NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY, ACCURACY, SYSTEM INTEGRATION AND NON-INFRINGEMENT. TO THE FULLEST EXTENT OF THE LAW, SKYVAULT SHALL NOT BE LIABLE FOR ANY CLAIMS, SUITS, LOSSES, DAMAGES OR COSTS ARISING OUT OF ANY ERROR(S) IN RELATION TO THE SKYVAULT SERVICE. </p>" +

                "<h3>Indemnification</h3>" +
                "<p>You agree to indemnify, defend, and hold harmless SkyVault, its officers, directors, employees, agents, licensors and suppliers from and against all claims, suits, losses, damages and costs, including reasonable attorneys' fees, resulting from any violation by you of this Agreement or any activity related to your SkyVault Service account by you or any other person accessing SkyVault or third party sites, services, hardware or applications using your account. </p>" +

                "<h3>Amendments to Agreement</h3>" +
                "<p>This Agreement may be amended by SkyVault from time to time. Any amendment shall be effective from the time of posting on the webpage. SkyVault may restrict access to your account until you have explicitly accepted a new Agreement.</p>" +

                "<h3>Disputes and Governing Law</h3>" +
                "<p>Any dispute, controversy or claim arising out of or in connection with this Agreement, or the breach, termination or invalidity of any provisions of the Agreement, shall be handled by a public court in Sweden, European Union. The place of the proceedings shall be Linköping, Sweden, and the language to be used Swedish. </p>" +

                "<p>This Agreement and the rights and obligations of the parties hereunder shall be governed by and construed and interpreted in accordance with the laws of Sweden. </p>" +

                "<p>Version 1.2. © Copyright 2018 SkyVault AB. All rights reserved.</p>"
                ));
        // back() removes the agreement view first, and the checkbox is then found by id in the
        // sign-up form under it, which is still in the flipper.
        findViewById(R.id.eula_i_agree).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
                CheckBox eulaCheckbox = (CheckBox) findViewById(R.id.su_agreeToEula_checkbox);
                eulaCheckbox.setChecked(true);
                eulaCheckbox.setFocusable(true);
            }
        });
        // Clears any progress dialog still showing before the new screen is displayed.
        if (dialog != null)
            dialog.dismiss();
        flipper.showNext();
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK starts it in its
     * own task. When no app can handle it, the toast is shown through runOnUiThread, so the method
     * can be called from any thread. Other exceptions are only logged.
     */
    void sendOpenURLIntent(String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            try {
                LogHelper.d("sending open url intent " + url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (android.content.ActivityNotFoundException e) {
                LogHelper.d("Exception, openURLIntent, " + e);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No suitable application found to open that file", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                LogHelper.d("Exception, openURLIntent, " + e);
            }
        }
    }

    /**
     * Pops the top screen. showPrevious runs before the removal, so the child under the top is
     * already showing when the last child goes. The thumbnail queue is reset to 0. Example: with
     * three children, index 2 is removed and two remain, so the active view becomes FOLDER_VIEW
     * only if the shown child is the folder listing. With two children, one remains and the active
     * view becomes DESKTOP_VIEW.
     */
    void back() {
        flipper.showPrevious();
        int childCount = flipper.getChildCount();
        flipper.removeViewAt(childCount - 1);
        App.thumbHandler.setQueue(0l);

        // childCount was read before the removal, so childCount - 1 is the number of children
        // left.
        if (childCount - 1 == 1) {
            FlowController.getFlowController().setCurrentActiveView(FlowController.DESKTOP_VIEW);
        } else if (flipper.getCurrentView().getId() == R.id.folder_listing) {
            FlowController.getFlowController().setCurrentActiveView(FlowController.FOLDER_VIEW);
        }
    }

    /**
     * Lets other classes post Runnables to the thread this activity was created on.
     */
    public Handler getHandler() {
        return callBack;
    }

    /**
     * Handler created on SignUpThread's looper. For any message, handleMessage starts a new thread
     * that hides the six error labels, reads the sign-up form, calls SignUpHandler.signUp
     * directly, and maps a ValidationException onto the matching label and field focus.
     */
    private class SignUpClickHandler extends Handler {
        /**
         * One Toast is kept across messages, so a later validation error replaces the text of the
         * same toast instead of queuing a new one.
         */
        private Toast toast = null;

        public SignUpClickHandler() {
        }

        public void handleMessage(Message msg) {
            new Thread() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(flipper.getWindowToken(), 0);
                    String firstName = ((EditText) findViewById(R.id.su_first_name)).getText().toString();
                    String lastName = ((EditText) findViewById(R.id.su_last_name)).getText().toString();
                    String userName = ((EditText) findViewById(R.id.su_user_name)).getText().toString();
                    String password = ((EditText) findViewById(R.id.su_password)).getText().toString();
                    String email = ((EditText) findViewById(R.id.su_email)).getText().toString();
                    boolean agreeToEula = ((CheckBox) findViewById(R.id.su_agreeToEula_checkbox)).isChecked();
                    final TextView fnErrorLabel = (TextView) findViewById(R.id.su_fn_LabelError);
                    final TextView lnErrorLabel = (TextView) findViewById(R.id.su_ln_LabelError);
                    final TextView unErrorLabel = (TextView) findViewById(R.id.su_un_LabelError);
                    final TextView pwdErrorLabel = (TextView) findViewById(R.id.su_pwd_LabelError);
                    final TextView emailErrorLabel = (TextView) findViewById(R.id.su_email_LabelError);
                    final TextView uaErrorLabel = (TextView) findViewById(R.id.su_ua_LabelError);
                    fnErrorLabel.setVisibility(View.GONE);
                    lnErrorLabel.setVisibility(View.GONE);
                    unErrorLabel.setVisibility(View.GONE);
                    pwdErrorLabel.setVisibility(View.GONE);
                    emailErrorLabel.setVisibility(View.GONE);
                    uaErrorLabel.setVisibility(View.GONE);
                    try {
                        // A true result dismisses the dialog and calls signUpSuccess from this
                        // worker thread; a false result changes nothing.
                        if (SignUpHandler.signUp(firstName, lastName, userName, password, email, agreeToEula)) {
                            dialog.dismiss();
                            signUpSuccess(userName, password);
                        }
                    } catch (final ValidationException e) {
                        dialog.dismiss();
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                final String msg = Validation.getValidationMessage(e);
                                if (toast == null) {
                                    toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                                } else {
                                    toast.setText(msg);
                                }
                                toast.show();
                                String field = e.getField();
                                if (field != null) {
                                    if (field.equals("eula")) {
                                        uaErrorLabel.setText(msg);
                                        uaErrorLabel.setVisibility(View.VISIBLE);
                                        findViewById(R.id.su_agreeToEula_checkbox).requestFocus();
                                    } else if (field.equals("firstname")) {
                                        fnErrorLabel.setText(msg);
                                        fnErrorLabel.setVisibility(View.VISIBLE);
                                        findViewById(R.id.su_first_name).requestFocus();
                                    } else if (field.equals("lastname")) {
                                        lnErrorLabel.setText(msg);
                                        lnErrorLabel.setVisibility(View.VISIBLE);
                                        findViewById(R.id.su_last_name).requestFocus();
                                    } else if (field.equals("username")) {
                                        unErrorLabel.setText(msg);
                                        unErrorLabel.setVisibility(View.VISIBLE);
                                        findViewById(R.id.su_user_name).requestFocus();
                                    } else if (field.equals("password")) {
                                        pwdErrorLabel.setText(msg);
                                        pwdErrorLabel.setVisibility(View.VISIBLE);
                                        findViewById(R.id.su_password).requestFocus();
                                    } else if (field.equals("email")) {
                                        emailErrorLabel.setText(msg);
                                        emailErrorLabel.setVisibility(View.VISIBLE);
                                        findViewById(R.id.su_email).requestFocus();
                                    }
                                } else {
                                    uaErrorLabel.setText(msg);
                                    uaErrorLabel.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        LogHelper.d("Checking if another exception in the thread");
                    }

                }
            }.start();
        }
    }

    /**
     * Subclass hook given the username and password from the form once sign-up succeeds; it is
     * called from handleSignUp on the UI thread or from SignUpClickHandler's worker thread.
     */
    protected abstract void signUpSuccess(String username, String password);

    /**
     * Looper thread that hosts SignUpClickHandler. signup() is a plain method called from the
     * button's click handler, so its view access runs on the caller's thread, not on this one.
     */
    private class SignUpThread extends Thread {
        private SignUpClickHandler signUpClickHandler;

        public void run() {
            // Looper.prepare must come before the Handler is created on a thread without a looper,
            // otherwise the Handler constructor throws; loop() then blocks, processing messages
            // until the looper quits.
            Looper.prepare();
            signUpClickHandler = new SignUpClickHandler();
            Looper.loop();
        }

        /**
         * Hides every error label from an earlier attempt, hides the keyboard, reads the form, and
         * hands the values to a new SignUpAsyncTask in the order doInBackground reads them as
         * args[1] to args[6].
         */
        public void signup() {
            TextView labelErrorFn = (TextView) findViewById(R.id.su_fn_LabelError);
            TextView labelErrorLn = (TextView) findViewById(R.id.su_ln_LabelError);
            TextView labelErrorUN = (TextView) findViewById(R.id.su_un_LabelError);
            TextView labelErrorPwd = (TextView) findViewById(R.id.su_pwd_LabelError);
            TextView labelErrorEmail = (TextView) findViewById(R.id.su_email_LabelError);
            TextView labelErrorUA = (TextView) findViewById(R.id.su_ua_LabelError);
            labelErrorFn.setVisibility(View.GONE);
            labelErrorLn.setVisibility(View.GONE);
            labelErrorUN.setVisibility(View.GONE);
            labelErrorPwd.setVisibility(View.GONE);
            labelErrorEmail.setVisibility(View.GONE);
            labelErrorUA.setVisibility(View.GONE);
            SignUpAsyncTask signUp = new SignUpAsyncTask();
            LogHelper.d("handleMessage ");

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(flipper.getWindowToken(), 0);
            String firstName = ((EditText) findViewById(R.id.su_first_name)).getText().toString();
            String lastName = ((EditText) findViewById(R.id.su_last_name)).getText().toString();
            String userName = ((EditText) findViewById(R.id.su_user_name)).getText().toString();
            String password = ((EditText) findViewById(R.id.su_password)).getText().toString();
            String email = ((EditText) findViewById(R.id.su_email)).getText().toString();
            boolean agreeToEula = ((CheckBox) findViewById(R.id.su_agreeToEula_checkbox)).isChecked();

            // The checkbox state is boxed because the varargs are Object; doInBackground unboxes
            // it from args[6].
            signUp.execute(SIGNUP, firstName, lastName, userName, password, email, new Boolean(agreeToEula));
        }
    }

    /**
     * Created together with the activity, but its thread is started only from showSignUp.
     */
    private final SignUpThread signUpClickThread = new SignUpThread();

    /**
     * Ignores its argument and sends the current text of su_user_name instead; no request is made
     * while the sign-up form is not in the view tree.
     */
    void checkUserName(String name) {
        SignUpAsyncTask signUp = new SignUpAsyncTask();
        if (findViewById(R.id.su_user_name) != null) {
            signUp.execute(USERNAME_CHECK, ((EditText) findViewById(R.id.su_user_name)).getText().toString());
        }

    }

    /**
     * args[0] selects the request. A username check returns the response bytes. Sign-up returns
     * null and carries its outcome in error. A task instance executes only once, so callers create
     * a new one for each request.
     */
    public class SignUpAsyncTask extends AsyncTask<Object, String, byte[]> {
        /**
         * Set when SignUpHandler.signUp throws a validation error; handleSignUp treats null as
         * success.
         */
        private ValidationException error;
        private String callType;
        /**
         * Saved during doInBackground so handleSignUp can pass them to signUpSuccess on the UI
         * thread.
         */
        String userName;
        String password;


        protected byte[] doInBackground(Object... args) {
            this.callType = (String) args[0];
            byte[] result = null;
            // Any callType other than the username check is treated as a sign-up and read as six
            // more arguments.
            if (this.callType.equalsIgnoreCase(USERNAME_CHECK)) {
                String url;
                Baxide baxide = Baxide.getInstance();

                try {
                    // URLEncoder escapes the username for the query string; for example "a b&c"
                    // becomes "a+b%26c", so the & cannot start a new parameter.
                    url = "https://www.skyvault.example/ajax/username_check.php?username=" + URLEncoder.encode((String) args[1], "UTF-8");
                    result = baxide.fetchWithoutCredentials(url, null);
                } catch (BaxideException be) {
                    LogHelper.d("baxideException in check user name" + be);
                    be.printStackTrace();
                } catch (Exception e) {
                    try {
                        result = "occupied".getBytes("UTF-8");
                    } catch (UnsupportedEncodingException encodingExeption) {
                        encodingExeption.printStackTrace();
                    }
                }
            } else {
                String firstName = (String) args[1];
                String lastName = (String) args[2];
                userName = (String) args[3];
                password = (String) args[4];
                String email = (String) args[5];
                boolean agreeToEula = ((Boolean) args[6]).booleanValue();


                try {
                    LogHelper.d("Executing signup helper.");
                    // The boolean result is only logged; handleSignUp decides success solely from
                    // whether error is null.
                    if (SignUpHandler.signUp(firstName, lastName, userName, password, email, agreeToEula)) {
                        LogHelper.d("signed up.");
                    }
                } catch (ValidationException e) {
                    LogHelper.d("error");

                    error = e;
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread after doInBackground and routes the result by the callType
         * recorded there.
         */
        protected void onPostExecute(byte[] result) {
            LogHelper.d("onPostExec for sign up");
            super.onPostExecute(result);
            if (callType.equals(SIGNUP)) {
                handleSignUp(result);
            } else {
                handleUsernameCheck(result);
            }
        }

        /**
         * On a validation error it dismisses the dialog, shows a toast, and uses the same
         * field-to-label mapping as SignUpClickHandler; a null field puts the message on the
         * agreement label. Without an error it dismisses the dialog and calls signUpSuccess with
         * the values saved in doInBackground.
         */
        public void handleSignUp(byte[] result) {

            if (error != null) {
                dialog.dismiss();
                error.printStackTrace();
                dialog.dismiss();
                final String msg = Validation.getValidationMessage(error);
                Toast.makeText(ViewActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                final TextView fnErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_fn_LabelError);
                final TextView lnErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_ln_LabelError);
                final TextView unErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_un_LabelError);
                final TextView pwdErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_pwd_LabelError);
                final TextView emailErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_email_LabelError);
                final TextView uaErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_ua_LabelError);

                String field = error.getField();
                if (field != null) {
                    if (field.equals("eula")) {
                        uaErrorLabel.setText(msg);
                        uaErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_agreeToEula_checkbox).requestFocus();
                    } else if (field.equals("firstname")) {
                        fnErrorLabel.setText(msg);
                        fnErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_first_name).requestFocus();
                    } else if (field.equals("lastname")) {
                        lnErrorLabel.setText(msg);
                        lnErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_last_name).requestFocus();
                    } else if (field.equals("username")) {
                        unErrorLabel.setText(msg);
                        unErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_user_name).requestFocus();
                    } else if (field.equals("password")) {
                        pwdErrorLabel.setText(msg);
                        pwdErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_password).requestFocus();
                    } else if (field.equals("email")) {
                        emailErrorLabel.setText(msg);
                        emailErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_email).requestFocus();
                    }
                } else {
                    uaErrorLabel.setText(msg);
                    uaErrorLabel.setVisibility(View.VISIBLE);
                }
            } else {
                dialog.dismiss();
                signUpSuccess(userName, password);

            }
        }

        /**
         * A null result, from a failed fetch, changes nothing. Otherwise the bytes are decoded as
         * UTF-8: "occupied" in any case, such as "OCCUPIED", shows the not-available label and
         * focuses the username field, and any other text, including an empty string, hides the
         * label.
         */
        public void handleUsernameCheck(byte[] byteResult) {
            LogHelper.d("username check result " + byteResult);
            if (byteResult != null) {
                String result = null;
                try {
                    result = new String(byteResult, "UTF-8");
                } catch (UnsupportedEncodingException uex) {
                    LogHelper.d("Failed to decode username check result" + uex);
                    uex.printStackTrace();
                }
                LogHelper.d("username check result " + byteResult + " " + result);
                if (result != null && result.equalsIgnoreCase("occupied")) {
                    TextView unErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_un_LabelError);
                    // The label is null when the sign-up form is no longer in the view tree, for
                    // example after the activity switched to another screen.
                    if (unErrorLabel != null) {
                        unErrorLabel.setVisibility(View.GONE);
                        unErrorLabel.setText("The username is not available.");
                        unErrorLabel.setVisibility(View.VISIBLE);
                        ViewActivity.this.findViewById(R.id.su_user_name).requestFocus();
                    }
                } else {
                    TextView unErrorLabel = (TextView) ViewActivity.this.findViewById(R.id.su_un_LabelError);
                    if (unErrorLabel != null)
                        unErrorLabel.setVisibility(View.GONE);
                }
            }
        }
    }

}
