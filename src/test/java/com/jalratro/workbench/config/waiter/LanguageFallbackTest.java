/*
 * Checks that code and phrase lists read through SysCode and SysPhrase stubs follow the locale set
 * in ThreadLocale at call time. The test inserts one code translation and one phrase translation,
 * then reads both lists under Chinese and under US English. Each RecordSet is turned into
 * key=value text for comparison. The thread's locale is restored in finally.
 */
package com.jalratro.workbench.config.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.ThreadLocale;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.config.intf.SysPhrase;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The language of codes and phrases as the client reads them (SysCode/SysPhrase.getDetailSets,
 * which SysCodeHelper and SysPhraseHelper use): the caller's locale travels with the call, a
 * translation for that language replaces the default text, and without one the default stays.
 */
public class LanguageFallbackTest {

	@Test
	public void translationsReplaceTheDefaultTextWhereTheyExist() throws Exception {
		Locale before = ThreadLocale.get();
		try (TestServer wb = new TestServer("languages").signIn()) {
			// The GENDER codes M, F and U with their English texts are not inserted here, so they
			// must already be in the test service's data. Only F gets a translation.
			wb.execute("INSERT INTO SYS_CODE_DTL_L (CODE_TYPE, CODE, LANG_CODE, DESCRIPTION) VALUES ('GENDER', 'F', 'zh_CN', '女')");
			wb.execute("INSERT INTO SYS_PHRASE (PH_TYPE, DESCRIPTION) VALUES ('GREETING', 'Greetings')");
			wb.execute("INSERT INTO SYS_PHRASE_DTL (PH_TYPE, LINE_NUM, PHRASE) VALUES ('GREETING', 1, 'Good morning')");
			wb.execute("INSERT INTO SYS_PHRASE_DTL (PH_TYPE, LINE_NUM, PHRASE) VALUES ('GREETING', 2, 'Good evening')");
			wb.execute("INSERT INTO SYS_PHRASE_DTL_L (PH_TYPE, LINE_NUM, LANG_CODE, PHRASE) VALUES ('GREETING', 2, 'zh_CN', '晚上好')");
			SysCode codes = wb.stub(SysCode.class);
			SysPhrase phrases = wb.stub(SysPhrase.class);

			ThreadLocale.set(Locale.SIMPLIFIED_CHINESE);
			assertEquals("M=Male,F=女,U=Unknown", text(codes(codes), "CODE", "DESCRIPTION"));
			assertEquals("1=Good morning,2=晚上好", text(phrases(phrases), "LINE_NUM", "PHRASE"));

			// English has no translations: the default texts.
			ThreadLocale.set(Locale.US);
			assertEquals("M=Male,F=Female,U=Unknown", text(codes(codes), "CODE", "DESCRIPTION"));
			assertEquals("1=Good morning,2=Good evening", text(phrases(phrases), "LINE_NUM", "PHRASE"));
		} finally {
			ThreadLocale.set(before);
		}
	}

	/**
	 * Asks for the detail set of one code type. The first element of the returned array is its
	 * RecordSet, and error.value becomes the assertion message if the call returns false.
	 */
	private static RecordSet codes(SysCode codes) throws Exception {
		VariantHolder<Object[]> result = new VariantHolder<Object[]>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(codes.getDetailSets(new String[] { "GENDER" }, result, error), error.value);
		return (RecordSet) result.value[0];
	}

	private static RecordSet phrases(SysPhrase phrases) throws Exception {
		VariantHolder<Object[]> result = new VariantHolder<Object[]>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(phrases.getDetailSets(new String[] { "GREETING" }, result, error), error.value);
		return (RecordSet) result.value[0];
	}

	/**
	 * Joins each record's key and value fields as key=value, comma-separated in record order, e.g.
	 * "1=Good morning,2=Good evening".
	 */
	private static String text(RecordSet set, String key, String value) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < set.recordCount(); i++) {
			text.append(i == 0 ? "" : ",").append(set.getRecord(i).getField(key).getString()).append('=')
					.append(set.getRecord(i).getField(value).getString());
		}
		return text.toString();
	}
}
