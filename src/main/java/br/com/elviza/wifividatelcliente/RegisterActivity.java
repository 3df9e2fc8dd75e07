/*
 * Collects a CPF, phone, birthday, nickname and environment, checks them and sends a registration
 * request through ElvizaWebServices, opening MainActivity when the reply reports success. onCreate
 * sets up the views and, when no environment arrives in the intent, loads the environment list in
 * the background into a spinner, asking again every five seconds while the request fails. The
 * confirm button (after the READ_PHONE_STATE permission check), the keyboard send action on the
 * nickname field and a granted permission all lead to register(). register() checks the input,
 * shows the progress view and passes the server reply to onRegistered(). mSelectedDate is shared
 * state: the date dialog writes it and register() formats it for the request.
 */
package br.com.elviza.wifividatelcliente;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.nordenia.androidframework.util.PermissionUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.elviza.wifividatelcliente.dao.ElvizaWebServices;
import br.com.elviza.wifividatelcliente.domain.UserInfo;
import br.com.elviza.wifividatelcliente.util.Common;

import java.util.Calendar;
import java.util.Date;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, DatePickerDialog.OnDateSetListener {

    /**
     * Format shown in the birthday field only; register() formats the same date again as
     * yyyy-MM-dd for the request and the date check.
     */
    private final String BIRTHDAY_FORMAT = "dd/MM/yyyy";
    /**
     * Intent extra keys; when EXTRA_ENVIRONMENT is present the spinner stays hidden and mEnvs
     * stays null.
     */
    static final String EXTRA_CPF = "cpf";
    static final String EXTRA_ENVIRONMENT = "environment";

    private EditText mCpfEditText, mPhoneEditText, mBirthdayEditText, mNickEditText;
    private TextInputLayout mCpfInput, mBirthdayInput;
    /**
     * The birthday actually sent; register() reads this Calendar, not the text typed in the field.
     */
    private Calendar mSelectedDate;
    private DatePickerDialog mBirthdayDialog;
    private String mEnvironment;

    /**
     * Null until the environment list loads; register() treats null as "use mEnvironment from the
     * intent".
     */
    private UserInfo[] mEnvs;
    private Spinner mEnvironmentsView;

    private View mProgressView;
    private View mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        mProgressView = findViewById(R.id.view_progress);
        mContentView = findViewById(R.id.view_container);

        mCpfInput = mContentView.findViewById(R.id.input_cpf);
        mCpfEditText = mCpfInput.findViewById(R.id.edt_cpf);
        mPhoneEditText = mContentView.findViewById(R.id.edt_phone);

        // The default birthday is the same day and month eighteen years back, and the field shows
        // that date from the start.
        mSelectedDate = Calendar.getInstance();
        mSelectedDate.add(Calendar.YEAR, -18);
        mBirthdayInput = mContentView.findViewById(R.id.input_birthday);
        mBirthdayEditText = mBirthdayInput.findViewById(R.id.edt_birthday);
        mBirthdayEditText.setOnClickListener(this);
        mBirthdayEditText.setText(Util.getDateAsString(BIRTHDAY_FORMAT, mSelectedDate.getTime()));

        mNickEditText = mContentView.findViewById(R.id.edt_nickname);
        mNickEditText.setOnEditorActionListener(this);

        mContentView.findViewById(R.id.btn_confirm).setOnClickListener(this);

        Intent intent = getIntent();
        // A CPF passed in is filled in already, so focus skips ahead to the phone field.
        if(intent.hasExtra(EXTRA_CPF)) {
            mCpfEditText.setText(getIntent().getStringExtra(EXTRA_CPF));

            mPhoneEditText.requestFocus();
        }

        if(intent.hasExtra(EXTRA_ENVIRONMENT)) {
            mEnvironment = getIntent().getStringExtra(EXTRA_ENVIRONMENT);
        } else {
            // The spinner is shown only here, where the user must choose an environment.
            mEnvironmentsView = findViewById(R.id.spn_environments);
            mEnvironmentsView.setVisibility(View.VISIBLE);

            Handler.Callback callBack = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // mEnvs and the spinner share indices, and register() relies on that to map
                        // the selected position back to an environment.
                        if(msg.arg1 == ElvizaWebServices.SUCCESS) {
                            //noinspection ConstantConditions
                            mEnvs = (UserInfo[]) msg.getData().getSerializable(ElvizaWebServices.EXTRA_ENVIRONMENT);

                            String[] envNames = new String[mEnvs.length];
                            for(int i = 0; i < mEnvs.length; i++) {
                                envNames[i] = mEnvs[i].getEnvironmentName();

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item, envNames);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mEnvironmentsView.setAdapter(adapter);
                                mEnvironmentsView.setClickable(true);
                                mEnvironmentsView.setEnabled(true);
                            }
                        } else {
                            // Request failed: ask for the environment list again after a pause,
                            // while the screen is still open
                            final Handler handler = new Handler(this);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Stops the retry loop once the screen is closing, so no
                                    // request is started for a finished activity.
                                    if (!isFinishing()) {
                                        ElvizaWebServices.startActionListEnvironment(RegisterActivity.this, handler);
                                    }
                                }
                            }, 5000);
                        }
                    } catch (Exception e) {
                        Log.e("RegisterActivity", "Error list environments", e);
                    }
                    return true;
                }
            };
            // Reply messages come back on the main thread through callBack, where they fill the
            // spinner or schedule a retry.
            ElvizaWebServices.startActionListEnvironment(RegisterActivity.this, new Handler(callBack));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because onClick requests just READ_PHONE_STATE; the
        // request code is not compared.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            register();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                PermissionUtil permissionUtil = new PermissionUtil(this);
                // register runs here only when requestPermissions returns true; otherwise
                // onRequestPermissionsResult calls it if the user grants the permission later.
                if (permissionUtil.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0, getString(R.string.explanation_read_phone_state))) {
                    register();
                }
                break;

            case R.id.edt_birthday:
                showBirthdayDialog();
                break;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action on the nickname field submits; returning false for other actions
        // leaves the default keyboard handling in place.
        if(actionId != EditorInfo.IME_ACTION_SEND) {
            return false;
        }

        register();
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The DatePicker month is zero-based, like Calendar's, so the values go straight into the
        // shared Calendar.
        mSelectedDate.set(year, month, dayOfMonth);
        mBirthdayEditText.setText(Util.getDateAsString(BIRTHDAY_FORMAT, mSelectedDate.getTime()));
    }


    /**
     * Monitora o estatus do processo de cadastro de usuário.
     *
     * Mostra a barra de progresso enquanto aguarda o término do processamento.
     */
    private void showProgress(final boolean show) {
        //noinspection AccessStaticViaInstance
        int shortAnimTime = getResources()
                .getInteger(android.R.integer.config_shortAnimTime);

        // Content fades out while progress fades in; visibility switches only when each fade ends,
        // so both views stay laid out during the animation.
        mContentView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        mProgressView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void showBirthdayDialog() {
        // The dialog is built once with the initial date; after that it keeps the last picked date
        // itself between shows.
        if(mBirthdayDialog == null) {
            mBirthdayDialog = new DatePickerDialog(this, this, mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DAY_OF_MONTH));
        }

        mBirthdayDialog.show();
    }

    @SuppressWarnings("ConstantConditions")
    private void register() {

        if (! Common.isConnected()) {
            Toast.makeText(this, R.string.msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Errors from a previous attempt are cleared first, so only the current failure is shown.
        mCpfInput.setError(null);
        mBirthdayInput.setError(null);

        String cpf = mCpfEditText.getText().toString();
        String birthDay = Util.getDateAsString("yyyy-MM-dd", mSelectedDate.getTime());
        String phone = mPhoneEditText.getText().toString();
        String nickname = mNickEditText.getText().toString();


        // The spinner position indexes mEnvs directly, because both were filled from the same
        // array in the same order.
        if(mEnvs != null) {
            mEnvironment = mEnvs[mEnvironmentsView.getSelectedItemPosition()].getEnvironment();
        }

        if(!Common.isValidCPF(cpf)) {
            mCpfInput.setError(getString(R.string.error_invalid_cpf));
            return;
        }

        String today = Util.getDateAsString("yyyy-MM-dd", new Date());

        // Both strings are zero-padded and start with the year, so string order matches date
        // order; a birthday of today or later is rejected.
        if(birthDay.compareTo(today) >= 0) {
            mBirthdayInput.setError(getString(R.string.error_invalid_birthday));
            return;
        }


        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Progress is hidden before the outcome is handled, whether the reply is a success
                // or an error.
                showProgress(false);
                onRegistered(msg);
                return true;
            }
        };

        showProgress(true);

        ElvizaWebServices.startActionRegister(getApplicationContext(), new Handler(callback), cpf, phone, birthDay, nickname, mEnvironment);
    }


    private void onRegistered(Message msg) {
        // On failure, msg.obj carries the text shown to the user.
        if(msg.arg1 == ElvizaWebServices.SUCCESS) {
            Toast.makeText(this, R.string.msg_registered, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity cannot
            // return to this registration screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {
            Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
