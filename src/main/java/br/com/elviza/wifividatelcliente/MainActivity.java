/*
 * Runs the main screen. With no stored CPF it asks the web-service helper for environment info and
 * then opens LoginActivity. With a CPF it polls account info every 60 seconds and reshapes the
 * connect, bonus, recharge and scratch buttons from each reply. Replies arrive as Messages on
 * Handlers created here: arg1 is the success or fail flag, arg2 a status code and obj the payload.
 * The lifecycle methods, updateInfo, updateInterface and onDateSet share mIsStoppedUpdateInfo and
 * mCanStopUpdateInfo to run one poll loop at a time. Actions that need READ_PHONE_STATE use
 * request codes that onRequestPermissionsResult routes back to the same action.
 */
package br.com.elviza.wifividatelcliente;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.nordenia.androidframework.util.PermissionUtil;
import br.com.elviza.wifividatelcliente.dao.Preferences;
import br.com.elviza.wifividatelcliente.dao.ElvizaWebServices;
import br.com.elviza.wifividatelcliente.util.Common;

import java.util.Calendar;

/**
 * Acts as click listener for every button on the screen and as date listener for the birthday
 * picker built in showNewBirthdayDialog.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private final String LOG_TAG = MainActivity.class.getSimpleName();
    private Button mConnectButton;
    private Button mBonusButton;
    private Button mRechargeButton;
    private View mScratchButton;
    private View mProgressView;
    private View mContentView;
    /**
     * True when no poll loop is running; each scheduled tick copies mCanStopUpdateInfo into it,
     * and onStart and onDateSet start a new loop only while it is true.
     */
    private boolean mIsStoppedUpdateInfo;
    /**
     * Asks the loop to end: the next 60-second tick sees it, skips updateInfo and marks the loop
     * stopped. onStop and the statuses that need a new birthday set it; onStart and an activated
     * CPF clear it.
     */
    private boolean mCanStopUpdateInfo;
    /**
     * Field 3 of the last successful poll reply, shown in the plan dialog; while it is null or
     * empty that dialog uses its other message.
     */
    private String mMinPlanValue;
    /**
     * Keeps poll errors to one toast per start or stop; onStart and onStop set it to true, and
     * each error toast clears it.
     */
    private boolean mShowError;

    /**
     * Receives each reply from startActionUpdateInfo. The delayed Runnable that updateInterface
     * posts on this Handler runs directly and does not pass through this callback.
     */
    private Handler mUpdateInfoHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            updateInterface(msg);
            showProgress(false);
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProgressView = findViewById(R.id.view_progress);
        mContentView = findViewById(R.id.view_content);

        View usefulContent = mContentView.findViewById(R.id.view_useful_content);

        usefulContent.findViewById(R.id.btn_partners).setOnClickListener(this);
        usefulContent.findViewById(R.id.btn_elviza_fiber).setOnClickListener(this);

        mConnectButton = usefulContent.findViewById(R.id.btn_connect);
        mConnectButton.setOnClickListener(this);

        mBonusButton = usefulContent.findViewById(R.id.btn_bonus);
        mBonusButton.setOnClickListener(this);

        mRechargeButton = usefulContent.findViewById(R.id.btn_recharge);
        mRechargeButton.setOnClickListener(this);

        mScratchButton = usefulContent.findViewById(R.id.btn_scratch);
        mScratchButton.setOnClickListener(this);

        // The loop starts stopped with no stop requested, so the first onStart that finds a CPF
        // launches a poll.
        mIsStoppedUpdateInfo = true;
        mCanStopUpdateInfo = false;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // With no stored CPF, environment info is fetched and LoginActivity opened in place of
        // polling.
        if (TextUtils.isEmpty(Preferences.getCPF())) {

            // get address to redirect to authentication
            final Handler authHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);

                    // Element 1 of a String[] reply is forwarded as ENVIRONMENT; any other payload
                    // opens login without it.
                    if (msg.obj != null && msg.obj instanceof String[]) {
                        intent.putExtra("ENVIRONMENT", ((String[]) msg.obj)[1]);
                    }

                    // CLEAR_TASK together with NEW_TASK removes this activity's task, so Back does
                    // not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(intent);

                    return true;
                }
            });

            ElvizaWebServices.startActionGetEnvironmentInfo(this, authHandler);
        } else {

            // update information
            mCanStopUpdateInfo = false;

            // If a tick from before onStop is still pending, clearing the stop request is enough
            // to keep that loop going. A new loop starts only when the old one has fully stopped,
            // so two loops never run side by side.
            if (mIsStoppedUpdateInfo) {

                // can remove all messages, because it was previous off and has no message
                mUpdateInfoHandler.removeCallbacksAndMessages(null);
                updateInfo();
            }
        }

        // Gateway and local IP are read again on every start.
        String myIp = getString(R.string.my_ip, Common.getDefaultGateway(), Common.getLocalIp());
        TextView ipTextView = findViewById(R.id.txv_ip);
        ipTextView.setText(myIp);
        mShowError = true;
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Polling does not end at once: the pending tick skips updateInfo and marks the loop
        // stopped, up to 60 seconds later.
        mCanStopUpdateInfo = true;
        mShowError = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_share:
                Common.share(this);
                break;
            case R.id.action_support:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
        // Handled items also fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 0, 1 and 2 are passed straight on as the connect action. Code 3 comes from
        // updateInfo, and refusing it closes the screen because polling needs the permission. Code
        // 4 comes from the scratch button.
        switch (requestCode) {
            case 0: // READ_PHONE_STATE
            case 1:
            case 2: // bonus
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The request code doubles as the connect action, so 0, 1 or 2 reaches
                    // startActionConnectUser unchanged.
                    connect(requestCode);
                }
                break;
            case 3: // Update info

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // updateInfo already marked the loop as running before asking, so the poll
                    // starts here directly.
                    ElvizaWebServices.startActionUpdateInfo(this, mUpdateInfoHandler);
                } else {

                    Toast.makeText(this, R.string.read_phone_state_denied, Toast.LENGTH_LONG).show();
                    finish();
                }

                break;
            case 4: // add scratch
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showDialogAddScratch();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        PermissionUtil permissionUtil;
        switch (view.getId()) {
            case R.id.btn_bonus:
                showConnectFreeDialog();
                break;
            case R.id.btn_connect:
                permissionUtil = new PermissionUtil(MainActivity.this);
                // When requestPermissions returns true, connect runs at once; code 0 is the one
                // that onRequestPermissionsResult turns into connect(0) after a grant.
                if (permissionUtil.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        0,
                        getString(R.string.explanation_read_phone_state))) {

                    connect(0);
                }
                break;
            case R.id.btn_partners:
                Common.browseIn(this, "https://company.example/parceiros/");
                break;
            case R.id.btn_recharge:
                Common.goTo(this, "https://wifi.company.example/cliente/recarregar.php", LOG_TAG);
                break;
            case R.id.btn_scratch:
                permissionUtil = new PermissionUtil(this);
                // Code 4 is the one that onRequestPermissionsResult turns back into this dialog
                // after a grant.
                if (permissionUtil.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 4, getString(R.string.explanation_read_phone_state))) {
                    showDialogAddScratch();
                }
                break;
            case R.id.btn_elviza_fiber:

                showElvizaFiberDialog();
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Progress stays up until the birthday reply arrives.
        showProgress(true);

        Handler addBirthdayHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                try {

                    showProgress(false);

                    // On failure the reply text is shown and the picker reopens, so the user picks
                    // again or disconnects.
                    if (msg.arg1 == ElvizaWebServices.FAIL) {

                        Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        showNewBirthdayDialog();
                    } else if (msg.arg2 == 3 ||
                            msg.arg2 == 5 ||
                            msg.arg2 == 7) {

                        // Statuses 3, 5 and 7 reopen the picker, the same set that updateInterface
                        // answers with it.
                        showNewBirthdayDialog();
                    } else if (msg.arg2 == 8) {

                        Toast.makeText(MainActivity.this, R.string.msg_status_cpf_invalid,
                                Toast.LENGTH_LONG).show();
                        // Status 8 closes the screen after the toast, as updateInterface does.
                        MainActivity.this.finish();
                    } else if (msg.arg2 == Common.CPF_STATUS_ACTIVATED) {

                        // Clears the stop request made when the picker was shown. If the tick has
                        // already ended the loop, a new poll starts; if not, the pending tick
                        // keeps polling.
                        mCanStopUpdateInfo = false;

                        if (mIsStoppedUpdateInfo) {

                            updateInfo();
                        }
                    }

                } catch (Exception e) {

                    // something wrong. Let try again
                    Log.e(LOG_TAG, "Error validating user CPF", e);
                }
                return true;
            }
        });

        // month is zero-based as DatePicker gives it (January is 0) and is passed on unchanged.
        ElvizaWebServices.startActionUpdateBirthday(this, addBirthdayHandler, year, month, day);
    }

    /**
     * action is the caller's request code: 0 from the connect button, 2 from the bonus dialog, and
     * 1 can come through onRequestPermissionsResult.
     */
    private void connect(final int action) {

        showProgress(true);

        Handler connectUserHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                try {

                    if (msg.arg1 == ElvizaWebServices.SUCCESS) {

                        // Buttons return to their defaults first, so the branches below set only
                        // what differs.
                        resetButtons(true);

                        // On success obj carries the bonus type as an Integer.
                        Integer type = (Integer) msg.obj;

                        // A free bonus hides connect and bonus and relabels recharge as connect;
                        // other types mark the connect button as connected.
                        if (type == Common.BONUS_TYPE_FREE) { // is Green

                            mBonusButton.setVisibility(View.GONE);
                            mConnectButton.setVisibility(View.GONE);
                            mRechargeButton.setText(R.string.btn_connect);
                            Toast.makeText(MainActivity.this, R.string.ws_response_bonus_free, Toast.LENGTH_LONG).show();
                        } else {

                            mConnectButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.system_success));
                            mConnectButton.setText(R.string.label_connected);
                            mBonusButton.setVisibility(View.GONE);
                        }
                    } else {

                        Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();

                        // Two failure codes open the recharge page and one opens the registration
                        // page; other failures only show the toast.
                        if (msg.arg2 == ElvizaWebServices.RESPONSE_INEXISTENT_GENERIC_CODE || msg.arg2 == ElvizaWebServices.RESPONSE_RECHARGE_EXPIRED) {

                            Common.goTo(MainActivity.this, "https://wifi.company.example/cliente/recarregar.php", LOG_TAG);
                        } else if (msg.arg2 == ElvizaWebServices.RESPONSE_CPF_CLIENT_NOT_REGISTERED) {

                            Common.goTo(MainActivity.this, "https://wifi.company.example/cliente/cadastro_usuario.php", LOG_TAG);
                        }
                    }

                    showProgress(false);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error in connect callback", e);
                }
                return true;
            }
        });

        ElvizaWebServices.startActionConnectUser(this, connectUserHandler, action);
    }

    /**
     * Marks the loop as running before the permission check, so an onStart while the request is
     * pending starts no second loop. Without READ_PHONE_STATE it asks with code 3, and the poll
     * then starts only on a grant in onRequestPermissionsResult; a refusal closes the screen.
     */
    private void updateInfo() {
        mIsStoppedUpdateInfo = false;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a non-cancelable dialog explains it and asks only after
            // Continue is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.explanation_read_phone_state_required)
                        .setPositiveButton(R.string.label_continuar, new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                                3);
                                    }
                                })
                        .show();
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        3);
            }
        } else {

            ElvizaWebServices.startActionUpdateInfo(this, mUpdateInfoHandler);
        }
    }

    /**
     * Applies one poll reply and schedules the next poll. A success payload is an @-separated
     * string, and fields 0, 1, 3, 4 and 5 are read. A failure shows its text once and disables the
     * buttons.
     */
    private void updateInterface(Message msg) {

        if (msg.arg1 == ElvizaWebServices.SUCCESS) {
            // [@] is a character class for a single @, so "a@b@c" splits into {"a", "b", "c"}.
            String[] data = msg.obj.toString().split("[@]");

            // An empty field 1 gives the invalid-environment toast and disabled buttons, but
            // fields 5 onward are still read below.
            if (!TextUtils.isEmpty(data[1])) {

                resetButtons(true);

                String green = data[0];
                mMinPlanValue = data[3];

                if (!TextUtils.isEmpty(green)) {

                    // only right Partner
                    String partner = green.substring(2, 4);

                    // Compares characters 2 and 3 of field 0 case-insensitively: for "01GR9",
                    // substring(2, 4) is "GR", which matches, so connect and bonus are hidden and
                    // recharge reads as connect.
                    if ("gr".equalsIgnoreCase(partner)) {
                        mConnectButton.setVisibility(View.GONE);
                        mBonusButton.setVisibility(View.GONE);
                        mRechargeButton.setText(R.string.btn_connect);
                    } else {

                        mConnectButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.system_success));
                        mConnectButton.setText(R.string.label_connected);
                        mBonusButton.setVisibility(View.GONE);
                    }
                } else {
                    // Field 4 is read only when field 0 is empty, and "1" hides the bonus button.
                    String blocked = data[4];

                    if ("1".equals(blocked)) {

                        mBonusButton.setVisibility(View.GONE);
                    }
                }
            } else {
                if (mShowError) {

                    Toast.makeText(this, R.string.elviza_response_invalid_environment, Toast.LENGTH_LONG).show();
                    mShowError = false;
                }
                resetButtons(false);
            }

            // Integer.decode also takes prefixes: "0x8" gives 8, and a leading 0 means octal, so
            // "010" gives 8 too.
            int status = Integer.decode(data[5]);
            // These statuses ask the loop to stop and open the birthday picker. onDateSet restarts
            // the loop once the CPF is activated.
            if (status == 3 || status == 5) {

                mCanStopUpdateInfo = true;
                showNewBirthdayDialog();
            } else if (status == 7) {

                mCanStopUpdateInfo = true;
                showNewBirthdayDialog();
            } else if (status == 8) {

                Toast.makeText(this, R.string.msg_status_cpf_invalid,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            if (mShowError) {

                Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                mShowError = false;
            }
            resetButtons(false);
        }

        // Each reply, success or failure, posts one tick 60000 ms later. The tick polls again
        // unless a stop was requested, then records whether the loop is now stopped.
        mUpdateInfoHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!mCanStopUpdateInfo) {

                    updateInfo();
                }

                mIsStoppedUpdateInfo = mCanStopUpdateInfo;
            }
        }, 60000);
    }

    /**
     * Restores visibility, background and labels, then enables or disables connect, bonus and
     * scratch together. The recharge button is not enabled or disabled here.
     */
    private void resetButtons(boolean isEnabled) {

        mConnectButton.setVisibility(View.VISIBLE);
        mBonusButton.setVisibility(View.VISIBLE);
        mScratchButton.setVisibility(View.VISIBLE);
        mConnectButton.setBackground(ContextCompat.getDrawable(this, R.drawable.default_button));
        mConnectButton.setText(R.string.btn_connect);
        mRechargeButton.setText(R.string.btn_recharge);
        mBonusButton.setText(R.string.btn_bonus);
        mConnectButton.setEnabled(isEnabled);
        mBonusButton.setEnabled(isEnabled);
        mScratchButton.setEnabled(isEnabled);
    }

    /**
     * The negative button opens the recharge page. The positive one asks for READ_PHONE_STATE with
     * code 2 and then connects with action 2.
     */
    private void showConnectFreeDialog() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Common.goTo(MainActivity.this, "https://wifi.company.example/cliente/recarregar.php", LOG_TAG);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        PermissionUtil permissionUtil = new PermissionUtil(MainActivity.this);

                        if (permissionUtil.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                2,
                                getString(R.string.explanation_read_phone_state))) {

                            connect(2);
                        }
                        break;
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.bonus_dialog_msg))
                .setNegativeButton(R.string.bonus_dialog_negative, listener)
                .setPositiveButton(R.string.bonus_dialog_positive, listener)
                .show();
    }

    /**
     * The positive button opens a form and the neutral one an information page in the browser; the
     * negative button, with no listener, only dismisses.
     */
    private void showElvizaFiberDialog() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        String url = "https://docs.google.com/forms/d/e/FORM_ID/viewform";

                        // open form
                        Common.browseIn(MainActivity.this, url);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:

                        url = "https://company.example/internet-fibra-optica/";

                        // open page
                        Common.browseIn(MainActivity.this, url);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton(R.string.label_saiba_mais, listener)
                .setNegativeButton(R.string.label_fechar, null)
                .setPositiveButton(R.string.vf_dialog_positive, listener);

        // Uses the value from the last successful poll. Before any such reply, or when the value
        // was empty, the message without a value is shown.
        if (TextUtils.isEmpty(mMinPlanValue)) {
            builder.setMessage(getString(R.string.vf_dialog_msg_2));
        } else {

            builder.setMessage(getString(R.string.vf_dialog_msg, mMinPlanValue));
        }
        builder.show();
    }

    /**
     * The picker starts at today's date and cannot be cancelled. Its negative button is replaced
     * by one that disconnects, so the user either picks a date, which goes to onDateSet, or
     * disconnects.
     */
    private void showNewBirthdayDialog() {

        Toast.makeText(this, R.string.msg_status_cpf_wrong, Toast.LENGTH_LONG).show();

        // Use the current date as the default date in the picker
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
        datePickerDialog.setCancelable(false);
        datePickerDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, getString(R.string.label_disconnect),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Common.disconnect(MainActivity.this);
                    }
                });
        datePickerDialog.show();

    }

    /**
     * An empty code closes the dialog without a request. Otherwise progress is shown and the code
     * sent, and a success marks the connect button as connected, as connect does for non-free
     * types.
     */
    private void showDialogAddScratch() {

        final EditText text = new EditText(this);
        text.setHint(R.string.msg_scratch_code);

        new AlertDialog.Builder(this)
                .setView(text)
                .setTitle("Conectar")
                .setPositiveButton(R.string.btn_connect, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(TextUtils.isEmpty(text.getText())) {
                            return;
                        }

                        showProgress(true);

                        Handler connectScratchHandler = new Handler(new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message msg) {
                                try {
                                    showProgress(false);
                                    // The reply text is shown on both success and failure.
                                    Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                                    if (msg.arg1 == ElvizaWebServices.SUCCESS) {

                                        resetButtons(true);

                                        mConnectButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.system_success));
                                        mConnectButton.setText(R.string.label_connected);
                                        mBonusButton.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Error in callback connecting scratch", e);
                                }
                                return true;
                            }
                        });
                        ElvizaWebServices.startActionConnectScratch(MainActivity.this, connectScratchHandler, text.getText().toString());
                    }
                }).show();
    }

    /**
     * Shows the progress UI and hides the content.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // Both views fade over the platform's short animation time. Visibility changes only when
        // each fade ends, so the fading view stays on screen while its alpha changes.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mContentView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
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
}
