package br.com.nordenia.androidframework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import br.com.nordenia.androidframework.R;

import java.util.HashSet;

/**
 * Requests runtime permissions for one activity. The outcome reaches that activity's
 * onRequestPermissionsResult with the given requestCode.
 */
public class PermissionUtil {

    private Activity mContextActivity;
    private AlertDialog.Builder mExplanationDialogBuilder;

    public PermissionUtil(Activity contextActivity) {
        this.mContextActivity = contextActivity;
    }

    /**
     * Solicita a autorização das permissões, ao final do processo, o método onRequestPermissionsResult
     * da Activity chamadora será chamado, nesse ponto, a chamadora deverá tratar o resultado [aceitar/negar].
     *
     * @param permissions Array com as permissões a serem autorizadas
     * @param explanation Mensagem que será exibida para exibição pedagogica da permissão.
     * @return Boolean indicando se a autorizacao ja foi concedida.
     */
    public boolean requestPermissions(String[] permissions, final int requestCode, String explanation) {
        // Below API 23, permissions are granted at install time, so this reports success without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A set drops duplicate permissions. The order of the request array is not kept.
            final HashSet<String> permissionRequests = new HashSet<>();
            boolean requestPermissionsDialog = false;
            for (String permission : permissions) {
                // Verifica se precisa requisitar a permissão
                if (ContextCompat.checkSelfPermission(mContextActivity, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionRequests.add(permission);
                    // If any pending permission needs a rationale, the explanation dialog is shown
                    // once for the whole set.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mContextActivity, permission)) {
                        requestPermissionsDialog = true;
                    }
                }
            }
            if (permissionRequests.size() > 0) {
                /*
                 * Caso o usuário tiver marcado o "Não exibir novamente" então não serão exibidas
                 * as mensagens pedagogicas para permissão e o processo de permissão e solicitado.
                 */
                if (requestPermissionsDialog) {
                    // The builder is reused between calls. Message and buttons are set again on
                    // each call.
                    if (mExplanationDialogBuilder == null) {
                        mExplanationDialogBuilder = new AlertDialog.Builder(mContextActivity);
                    }
                    mExplanationDialogBuilder.setMessage(explanation).setNegativeButton(R.string.explanation_dialog_negative_button, null).setPositiveButton(R.string.explanation_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is sent only if the user taps the positive button. The
                            // negative button just dismisses the dialog, and no callback follows.
                            ActivityCompat.requestPermissions(mContextActivity, permissionRequests.toArray(new String[permissionRequests.size()]), requestCode);
                        }
                    });
                    mExplanationDialogBuilder.create().show();
                } else {
                    ActivityCompat.requestPermissions(mContextActivity, permissionRequests.toArray(new String[permissionRequests.size()]), requestCode);
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        // False means a dialog or request is pending. The answer arrives later through the
        // activity callback.
        return false;
    }

}
