/*
 * Opens the SMS sending screen and the unit-quota screen on a server without SYSTEM.SMS in its
 * licence and checks that both answer with the licence refusal. assumeDisplay runs before any
 * screen is built, and the screens are driven through MessagingScreens helpers inside
 * try-with-resources.
 */
package com.jalratro.workbench.sms.client;

import static com.jalratro.workbench.message.MessagingScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.message.MessagingScreens.idle;
import static com.jalratro.workbench.message.MessagingScreens.press;
import static com.jalratro.workbench.message.MessagingScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.message.MessagingScreens;

import org.junit.jupiter.api.Test;

/**
 * Without the licence attribute SYSTEM.SMS (the stand-in service's licence is empty) sending a
 * short message and listing the quotas are refused; the message stays a draft.
 */
class SmsLicenceTest {

	@Test
	void sendingAndQuotasAreRefusedWithoutTheLicence() throws Exception {
		MessagingScreens.assumeDisplay();
		try (MessagingScreens screens = MessagingScreens.start(new TestServer("smslicence").signIn())) {
			SmsSendFrame send = screens.open(SmsSendFrame.class);
			type(field(send, "toNumField"), "13800138000");
			type(field(send, "contentArea"), "Hello");
			press(field(send, "sendButton"));
			assertEquals("This function is not granted by the licence.", answer());
			// The refusal leaves the message in SMS_LOG with SENT 'F' rather than removing it.
			assertEquals("F", screens.value("SELECT SENT FROM SMS_LOG WHERE TO_NUM = ?", "13800138000"));

			SmsUnitControlFrame quotas = screens.open(SmsUnitControlFrame.class);
			press(quotas, "Refresh");
			assertEquals("This function is not granted by the licence.", answer());
			// Lets the quota frame settle after the refused Refresh before the screens are closed.
			idle(quotas);
		}
	}
}
