/*
 * Checks Util's length test, its date conversion and its null-aware inequality, and the three ways
 * PermissionUtil.requestPermissions can answer on an activity started by Robolectric.
 * assertRejected calls the length test with bounds that must be refused. It expects an
 * IllegalArgumentException whose message is the given string resource.
 */
package br.com.nordenia.androidframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import br.com.nordenia.androidframework.R;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static void assertRejected(Integer min, Integer max, int message) {
        try {
            Util.isTamanhoValido("abc", min, max);
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(App.getContext().getString(message), e.getMessage());
        }
    }

    @Test
    public void isTamanhoValidoChecksTheRange() {
        assertTrue(Util.isTamanhoValido("abc", 2, 5));
        assertFalse(Util.isTamanhoValido("abcdef", 2, 5));
        // Bounds are inclusive, and a null bound leaves that side open: length 3 passes a maximum
        // of 3 but fails a minimum of 4.
        assertTrue(Util.isTamanhoValido("abc", null, 3));
        assertFalse(Util.isTamanhoValido("abc", 4, null));
        // A single space passes a minimum of 0 but fails a minimum of 1, so it counts as length 0
        // here.
        assertTrue(Util.isTamanhoValido(" ", 0, 5));
        assertFalse(Util.isTamanhoValido(" ", 1, 5));
        // A null text gives false rather than an exception.
        assertFalse(Util.isTamanhoValido(null, 0, 5));
        // Both bounds null, or a minimum above the maximum, are each refused with their own
        // message.
        assertRejected(null, null, R.string.istamanhovalido_parametros_nulos);
        assertRejected(5, 2, R.string.istamanhovalido_min_maior_max);
    }

    @Test
    public void convertDateFormatAndEquality() throws ParseException {
        assertEquals("20/05/1990", Util.convertDateFormat("yyyy-MM-dd", "dd/MM/yyyy", "1990-05-20"));
        try {
            Util.convertDateFormat("yyyy-MM-dd", "dd/MM/yyyy", "20/05");
            fail();
        } catch (ParseException expected) {
            // not of the origin pattern
        }
        // Two nulls count as equal, while one null against a value counts as different.
        assertFalse(Util.isNotEquals(null, null));
        assertTrue(Util.isNotEquals("a", null));
        assertTrue(Util.isNotEquals(null, "a"));
        assertFalse(Util.isNotEquals("a", "a"));
    }

    @Test
    public void permissionGrantedAnswersAtOnceElseIsRequested() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // The permission is not granted and no rationale is wanted, so the call returns false and
        // requests the permission at once with code 7.
        assertFalse(new PermissionUtil(activity).requestPermissions(phone, 7, "Explicação"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], true);
        // When a rationale should be shown, the call returns false and shows a dialog with the
        // given text instead of requesting the permission.
        assertFalse(new PermissionUtil(activity).requestPermissions(phone, 9, "Explicação"));
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Explicação", shadowOf(explanation).getMessage().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request with code 9 only follows the positive click once the main looper has run its
        // pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        // Once the permission is granted, the call returns true and requests nothing.
        assertTrue(new PermissionUtil(activity).requestPermissions(phone, 8, "Explicação"));
    }
}
