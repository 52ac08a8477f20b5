/*
 * Tests the forgot-password path of LoginActivity. When the email field already holds an address,
 * the reset is requested directly. Otherwise a MaterialDialog shown in a fragment tagged
 * "password" asks for one. A send is confirmed by polling the mail files the local server writes
 * under stubs/server/data/mail for one addressed to the user.
 */
package com.evdedex.loginflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.TestSupport;

import in.agora.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Forgot password: LoginActivity's link, and the dialog it opens when its email field is no address. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoverTest {

    /** The stand-in server's mail folder (stubs/server/data/mail, from the working directory). */
    private static boolean mailSentTo(String email) throws Exception {
        // listFiles returns null when the folder does not exist yet; that case is read as no mail
        // so far, so the poll keeps going instead of failing.
        File[] mails = new File("stubs/server/data/mail").listFiles();
        for (File mail : mails == null ? new File[0] : mails) {
            // Matches the literal JSON text "to": "<email>" with one space after the colon, so a
            // different formatting of the server's files would never match.
            if (new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).contains("\"to\": \"" + email + "\"")) {
                return true;
            }
        }
        return false;
    }

    private static MaterialDialog recoverDialog(LoginActivity screen) throws Exception {
        screen.findViewById(R.id.forgotPasswordButton).performClick();
        // Gives the click time to add the dialog fragment before it is looked up by its tag.
        TestSupport.settle(100);
        return (MaterialDialog) ((PasswordRecoverDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("password")).getDialog();
    }

    @Test
    public void aValidEmailInTheDialogSendsTheResetMail() throws Exception {
        final String email = LoginTest.existingUser();
        MaterialDialog dialog = recoverDialog(LoginTest.loginScreen());
        ((EditText) dialog.findViewById(R.id.password_recover_email)).setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor("reset mail", () -> mailSentTo(email));
        // After a successful send, the dialog is closed and the toast names the address the mail
        // went to.
        assertTrue(!dialog.isShowing());
        assertEquals("We sent an email to " + email + " with a link to reset your password.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmailAlreadyInTheLoginFieldIsUsedWithoutTheDialog() throws Exception {
        final String email = LoginTest.existingUser();
        LoginActivity screen = LoginTest.loginScreen();
        ((EditText) screen.findViewById(R.id.useremail)).setText(email);
        screen.findViewById(R.id.forgotPasswordButton).performClick();
        TestSupport.waitFor("reset mail", () -> mailSentTo(email));
        // No fragment under the "password" tag shows the dialog was never opened.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("password"));
    }

    @Test
    public void anInvalidEmailIsRefusedAndTheDialogStays() throws Exception {
        MaterialDialog dialog = recoverDialog(LoginTest.loginScreen());
        ((EditText) dialog.findViewById(R.id.password_recover_email)).setText("nobody@nowhere");
        // An address with no dot after the @ is refused on the device, and the dialog stays open
        // for correction.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
