/*
 * Runs one ImageCoderWaiter through round trips of both kinds of barcode. code writes a PNG data
 * URI into the uri holder, and decode reads it back into the format and text holders. Both return
 * false on refusal and leave the reason in the error holder, which each assertTrue shows as its
 * failure message.
 */
package com.jalratro.workbench.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;

import org.junit.jupiter.api.Test;

/**
 * The barcode coder as a web page uses it: text to a PNG data URI and back, with the format found
 * by the reader or limited by the caller.
 */
public class ImageCoderWaiterTest {

	@Test
	public void codesAndDecodesBarcodes() throws Exception {
		ImageCoderWaiter coder = new ImageCoderWaiter();
		VariantHolder<String> uri = new VariantHolder<String>();
		VariantHolder<String> error = new VariantHolder<String>();

		// The text mixes Chinese characters, ASCII letters, digits, a hyphen and a space, so the
		// round trip also proves that non-ASCII text survives the QR code.
		assertTrue(coder.code("QR_CODE", "门店S01-订单 0001", 200, 200, uri, error), error.value);
		assertTrue(uri.value.startsWith("data:image/png;base64,"));
		VariantHolder<String> format = new VariantHolder<String>();
		VariantHolder<String> text = new VariantHolder<String>();
		// The format holder has had no value set yet, so nothing limits the reader, and it reports
		// the format it found.
		assertTrue(coder.decode(uri.value, format, text, error), error.value);
		assertEquals("QR_CODE", format.value);
		assertEquals("门店S01-订单 0001", text.value);

		assertTrue(coder.code("CODE_128", "6901234567892", 300, 80, uri, error), error.value);
		format.value = "ean_13; code_128";
		assertTrue(coder.decode(uri.value, format, text, error), error.value);
		assertEquals("CODE_128", format.value);
		assertEquals("6901234567892", text.value);

		// Format names are exact constant names when coding; a lower-case one is refused.
		uri.value = null;
		// Both holders are cleared first, so the asserts below prove that the refused call left
		// uri empty and wrote an error of its own.
		error.value = null;
		assertFalse(coder.code("qr_code", "x", 100, 100, uri, error));
		assertNull(uri.value);
		assertNotNull(error.value);
		// A URI without image data is refused when decoding.
		assertFalse(coder.decode("data:image/png;base64,", format, text, error));
	}
}
