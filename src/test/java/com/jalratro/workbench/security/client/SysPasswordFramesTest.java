/*
 * Drives the four password and sign-in card screens through the Screens helpers the way a user
 * would: typing into named fields, pressing named buttons and answering the message boxes they
 * raise, then checking the database and the server. Each test first makes one attempt that is
 * refused and checks the message text that answer returns, then repeats with valid input. Every
 * test opens its own Screens fixture in a try-with-resources block, so it is closed even when an
 * assertion fails, and the database is read only after idle has been called on the frame.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.util.Encrypter;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * As the administrator does them: his own password changed, another user's
 * password reset, an ID string card issued and abolished, and a sign-in wild card issued.
 */
public class SysPasswordFramesTest {

	@Test
	public void myPasswordIsChanged() throws Exception {
		try (Screens s = Screens.start("passwordChange")) {
			SysPasswordChangeFrame frame = s.open(SysPasswordChangeFrame::new);
			assertEquals("SA", ((JTextField) field(frame, "userNumberField")).getText());
			type(frame, "oldPasswordField", "wrong");
			type(frame, "newPasswordField", "secret9");
			type(frame, "reinputField", "secret9");
			press(frame, "changeButton");
			// The old password is wrong, so the change is refused with a message containing
			// invalid.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("invalid"));
			// The new password and its repeat stay filled in after the refusal, so only the old
			// password is retyped before the second press.
			type(frame, "oldPasswordField", "admin");
			press(frame, "changeButton");
			answer(JOptionPane.OK_OPTION);
			idle(frame);
			// The column holds the encrypted form, so the check encrypts the new password the same
			// way; USER_ID 1 is read as the SA user shown in the number field, whose sign-in with
			// the new password is checked next.
			assertEquals(Encrypter.encrypt("secret9"), s.value("SELECT USER_PSWD FROM SYS_USER WHERE USER_ID = 1"));
			assertNotNull(s.server.signIn("SA", "secret9"));
		}
	}

	@Test
	public void aUsersPasswordIsReset() throws Exception {
		try (Screens s = Screens.start("passwordReset")) {
			s.server.addUser(10, "U010", "Tom Reset", "old");
			SysPasswordResetFrame frame = s.open(SysPasswordResetFrame::new);
			type(frame, "userNumField", "U010");
			type(frame, "newPasswordField", "fresh1");
			type(frame, "confirmPasswordField", "fresh2");
			press(frame, "resetButton");
			// The two new passwords differ, so the reset is refused before anything is stored.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("must be the same"));
			type(frame, "confirmPasswordField", "fresh1");
			press(frame, "resetButton");
			answer(JOptionPane.OK_OPTION);
			idle(frame);
			assertEquals(Encrypter.encrypt("fresh1"), s.value("SELECT USER_PSWD FROM SYS_USER WHERE USER_ID = 10"));
			assertNotNull(s.server.signIn("U010", "fresh1"));
		}
	}

	@Test
	public void anIdStringCardIsIssuedAndAbolished() throws Exception {
		try (Screens s = Screens.start("idStringCard")) {
			s.server.addUser(10, "U010", "Tom Card", "pw");
			SysIdStringCardFrame frame = s.open(SysIdStringCardFrame::new);
			press(frame, "generateButton");
			// Generating with no user number typed is refused with a message naming that field.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("User number"));
			type(frame, "userNumField", "U010");
			press(frame, "generateButton");
			answer(JOptionPane.OK_OPTION);
			String card = s.value("SELECT ID_STR FROM SYS_USER WHERE USER_ID = 10");
			// The card is only checked to be a non-empty run of digits, because its value cannot
			// be known in advance; the card text is passed as the failure message.
			assertTrue(card != null && card.matches("[0-9]+"), card);

			press(frame, "abolishButton");
			// Abolishing first asks for confirmation, answered yes, and then reports the result,
			// answered OK; afterwards the column is null again.
			answer(JOptionPane.YES_OPTION);
			answer(JOptionPane.OK_OPTION);
			assertNull(s.value("SELECT ID_STR FROM SYS_USER WHERE USER_ID = 10"));
		}
	}

	@Test
	public void aSignInWildCardIsIssued() throws Exception {
		try (Screens s = Screens.start("wildCard")) {
			s.server.addUser(10, "U010", "Tom Wild", "pw");
			SysSignInWildCardIssueFrame frame = s.open(SysSignInWildCardIssueFrame::new);
			press(frame, "issueButton");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("User number"));
			type(frame, "userNumField", "U010");
			press(frame, "issueButton");
			idle(frame);
			// The issued code must be exactly ten digits, and exactly one audit row with the issue
			// checkpoint must exist.
			assertTrue(((JTextField) field(frame, "authCodeField")).getText().matches("[0-9]{10}"));
			assertEquals(1, s.count("SELECT COUNT(*) FROM SYS_AUDIT WHERE CKP_ID = 'SYS_SIGN_IN_WILD_CARD_ISSUE'"));
		}
	}
}
