/*
 * Signs a user in by CPF in up to two steps. The first request sends only the CPF, and a password
 * field appears only when the server reports one is set; after that, every request must include
 * the password. sign checks the form, shows a progress spinner and passes the CPF, the SHA-512
 * hashed password and the environment to ElvizaWebServices.startActionUserInfo. The reply comes
 * back on a Handler callback, which opens MainActivity with stored credentials, asks the user to
 * pick one of several environments, switches to the password step, or sends the user to
 * registration. mFirstStep and mEnvironment carry the state between these steps.
 */
package br.com.elviza.wifividatelcliente;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.nordenia.androidframework.util.PermissionUtil;
import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.Settings;
import br.com.elviza.wifividatelcliente.dao.ElvizaWebServices;
import br.com.elviza.wifividatelcliente.domain.UserInfo;
import br.com.elviza.wifividatelcliente.util.Common;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private final String LOG_TAG = LoginActivity.class.getSimpleName();

    private EditText mCpfEditText;
    private EditText mPasswordEditText;
    private View mLoginFormView;
    private View mProgressView;

    /**
     * True until the server reports a password for the CPF. While it is true, an empty password is
     * accepted. Once it is false, nothing in this class sets it back to true.
     */
    private boolean mFirstStep;
    private TextInputLayout mCpfInput;
    private TextInputLayout mPasswordInput;
    private Button mRegisterButton;
    /**
     * Sent with every request. It starts from EXTRA_ENVIRONMENT when the launching intent has that
     * extra, otherwise it is null. It is overwritten when the user picks an entry in the
     * environment dialog.
     */
    private String mEnvironment;

    public static final String EXTRA_ENVIRONMENT = "ENVIRONMENT";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);

        mCpfInput = findViewById(R.id.input_cpf);
        mCpfEditText = findViewById(R.id.edt_cpf);
        mPasswordInput = findViewById(R.id.input_password);
        mPasswordEditText = findViewById(R.id.edt_password);
        mLoginFormView = findViewById(R.id.lil_login_form);
        mProgressView = findViewById(R.id.login_progress);
        mRegisterButton = findViewById(R.id.btn_register);
        mRegisterButton.setOnClickListener(this);
        Button signInButton = findViewById(R.id.btn_sign);
        signInButton.setOnClickListener(this);
        mFirstStep = true;

        if(getIntent().hasExtra(EXTRA_ENVIRONMENT)){
            mEnvironment = getIntent().getStringExtra(EXTRA_ENVIRONMENT);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Filled in onStart rather than onCreate, so the gateway and local IP are read again each
        // time the screen becomes visible, such as after returning from another activity.
        TextView ipTextView = findViewById(R.id.txv_ip);
        ipTextView.setText(getString(R.string.my_ip, Common.getDefaultGateway(), Common.getLocalIp()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_register: goToRegister(); break;
            case R.id.action_share: Common.share(this); break;
            case R.id.action_support: startActivity(new Intent(LoginActivity.this, AboutActivity.class)); break;
        }
        // Items handled above still fall through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked, so a grant for any permission request from this
        // activity starts sign. A denial or an empty result leaves the form as it is.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sign();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.btn_sign:
                PermissionUtil permissionUtil = new PermissionUtil(LoginActivity.this);

                // When requestPermissions returns true, sign runs at once. Otherwise sign is
                // started from onRequestPermissionsResult once the permission is granted.
                if(permissionUtil.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0, getString(R.string.explanation_read_phone_state))){
                    sign();
                }
                break;

            case R.id.btn_register:

                goToRegister();
                break;
        }

    }

    /**
     * Shows or hides the progress UI, hiding or showing the login form accordingly.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

            // Both views fade over the system short animation time. Visibility is switched only in
            // onAnimationEnd, so a fading view stays laid out until its alpha reaches the target.
            // The form and the spinner always fade in opposite directions.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
    }

    private void sign(){


            // Old errors are cleared first, so only the field that fails this attempt shows an
            // error.
            mCpfInput.setError(null);
            mPasswordInput.setError(null);

            String cpf = mCpfEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();

            // The CPF is checked on every attempt, but the password is required only after the
            // first step, so the first request may carry an empty password.
            if (!Common.isValidCPF(cpf)) {

                mCpfInput.setError(getString(R.string.error_invalid_cpf));

            } else if (!mFirstStep && TextUtils.isEmpty(password)) {

                mPasswordInput.setError(getString(R.string.error_field_required));

            }else {

                showProgress(true);

                Handler.Callback callback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        try {

                            showProgress(false);

                            // arg1 carries the outcome. On success, obj is cast to a UserInfo
                            // array.
                            if(msg.arg1 == ElvizaWebServices.SUCCESS){

                                final UserInfo[] userInfos = (UserInfo[])msg.obj;
                                if(userInfos.length == 1){
                                    boolean goToMain = true;
                                    // check runs only on the first step. Once the password step is
                                    // reached, a single entry goes straight to MainActivity.
                                    if(mFirstStep) {
                                        goToMain = check(userInfos[0]);
                                    }
                                    if(goToMain) {
                                        goToMain(userInfos[0]);
                                    }
                                }else{

                                    // Zero or several entries reach this branch. The dialog cannot
                                    // be cancelled, so the user must pick an entry. Its
                                    // environment is saved in mEnvironment before check and
                                    // goToMain run for it, and here check runs whatever the value
                                    // of mFirstStep.
                                    CharSequence[] environmentNames = new CharSequence[userInfos.length];
                                    for(int i=0; i<userInfos.length; i++){
                                        environmentNames[i] = userInfos[i].getEnvironmentName();
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setTitle(R.string.msg_sel_env)
                                            .setCancelable(false)
                                            .setItems(environmentNames, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mEnvironment = userInfos[which].getEnvironment();
                                            if(check(userInfos[which])) {
                                                goToMain(userInfos[which]);
                                            }
                                        }
                                    });
                                    builder.show();

                                }

                            }else{

                                // 4: user not registered on the first step, wrong password afterwards
                                if(msg.arg2 == ElvizaWebServices.RESPONSE_CPF_CLIENT_NOT_REGISTERED){

                                    int messageId;
                                    if(mFirstStep){
                                        messageId = R.string.ws_not_registered;

                                        // From here on the register button stays visible, and
                                        // RegisterActivity opens with the entered CPF.
                                        mRegisterButton.setVisibility(View.VISIBLE);

                                        goToRegister();

                                    }else{
                                        messageId = R.string.ws_invalid_password;
                                    }
                                    Toast.makeText(LoginActivity.this, messageId, Toast.LENGTH_LONG).show();
                                }else{
                                    // Any other failure shows msg.obj as text, so on this path obj
                                    // holds a printable message rather than a UserInfo array.
                                    Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (Exception e) {
                            // Any exception while handling the reply, such as a failed cast of
                            // msg.obj, is logged and reported with a toast. The spinner has
                            // already been hidden, so the form stays usable.
                            Log.e(LOG_TAG,"Error in login callback", e);
                            Toast.makeText(LoginActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                        }

                        // Returning true marks the message as handled by this callback.
                        return true;
                    }

                    private boolean check(UserInfo userInfo){
                        boolean canGoToMain = true;

                        // A statusPass of 2 moves the screen to the password step. mFirstStep
                        // becomes false, the password field is shown and focused with the keyboard
                        // forced open, and false is returned. The user then stays on this screen
                        // until a second sign call sends the password.
                        if(userInfo.getStatusPass() == 2){

                            mFirstStep = false;

                            mPasswordInput.setVisibility(View.VISIBLE);
                            mPasswordEditText.requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                            Toast.makeText(LoginActivity.this, R.string.ws_has_password, Toast.LENGTH_SHORT).show();
                            canGoToMain = false;
                        }

                        return canGoToMain;
                    }
                };

                // An empty password is sent as is, so the first step sends an empty string rather
                // than a digest of one.
                String hashedPassword = password;

                // A filled password is sent as its SHA-512 hex digest
                if(!TextUtils.isEmpty(password)){
                    // Any password gives 64 digest bytes, which encodeHex turns into 128 lowercase
                    // hex characters.
                    hashedPassword = new String(Hex.encodeHex(DigestUtils.sha512(password)));
                }

                // The Handler is created here on the thread running sign, which is the UI thread
                // from onClick or onRequestPermissionsResult. The callback therefore runs there
                // and may touch views.
                ElvizaWebServices.startActionUserInfo(this, new Handler(callback), mEnvironment, cpf, hashedPassword);

            }
    }

    private void goToMain(UserInfo userInfo){

        // The raw contents of the fields are stored, not the hash. They are saved together with
        // the chosen entry's environment and whether its status equals CPF_STATUS_ACTIVATED.
        Preferences.storeUserInformation(
                mCpfEditText.getText().toString(),
                mPasswordEditText.getText().toString(),
                userInfo.getEnvironment(),
                userInfo.getStatus() == Common.CPF_STATUS_ACTIVATED);

        Settings.storeUserInformation(
                userInfo.getName(),
                userInfo.getPhone());

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes this activity and the rest of its task, so Back from
        // MainActivity does not return to the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void goToRegister() {

        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);

        // Extras are added only when they are non-empty, so RegisterActivity gets no cpf or
        // environment key at all rather than an empty value.
        if(!TextUtils.isEmpty(mCpfEditText.getText())) {
            intent.putExtra("cpf", mCpfEditText.getText().toString());
        }

        if(!TextUtils.isEmpty(mEnvironment)) {
            intent.putExtra("environment", mEnvironment);
        }

        startActivity(intent);
    }

}
