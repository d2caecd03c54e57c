/*
 * Asks DelayManager for the retry delay of a persisted event built from an attempt count and a
 * class name, and round-trips a small events file through CryptoUtils, which rewrites the file in
 * place and uses a temporary file alongside it.
 */
package com.evvarex.sdk.stats.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.evvarex.sdk.utils.CryptoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The retry delays and the events file cipher that persisted events rest on. */
public class EventRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the attempt count and class name vary; the id, the "{}" body and the 0 stay fixed, so
	 * each assertion isolates those two inputs.
	 */
	private static int delay(int attempt, String className) {
		return DelayManager.getInstance().getDelay(new PersistedEvent("id", "{}", 0, attempt, className));
	}

	@Test
	public void delaysFollowTheFileAndOnlyActivationsOutliveTheLastRetry() {
		assertEquals(1, delay(0, "Install"));
		assertEquals(60000, delay(1, "Install"));
		assertEquals(900000, delay(3, "Session"));
		assertEquals(0, delay(4, "Session"));
		// At attempt 4 a Session gets 0, while an Activation still gets 3600000 ms.
		assertEquals(3600000, delay(4, "Activation"));
	}

	@Test
	public void theEventsFileIsEncryptedInPlaceAndOnlyItsKeyOpensIt() throws Exception {
		File file = folder.newFile("events.dat");
		File tmp = new File(folder.getRoot(), "events.dat.bkp");
		String plain = "{\"uuid\":\"a\"}\n{\"uuid\":\"b\"}\n";
		Files.write(file.toPath(), plain.getBytes(StandardCharsets.UTF_8));

		CryptoUtils.encrypt("word", file, tmp);
		byte[] cipher = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each byte to one char, so any plaintext "uuid" left in the file would be
		// found.
		assertFalse(new String(cipher, StandardCharsets.ISO_8859_1).contains("uuid"));
		assertFalse(tmp.exists());

		// Any exception counts as the expected failure, whatever its type.
		try {
			CryptoUtils.decrypt("other", file, tmp);
			fail("a wrong key must not decrypt");
		} catch (Exception expected) {
		}
		CryptoUtils.decrypt("word", file, tmp);
		assertEquals(plain, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// Encrypting the same text under the same key must not reproduce the earlier bytes.
		CryptoUtils.encrypt("word", file, tmp);
		assertNotEquals(new String(cipher, StandardCharsets.ISO_8859_1),
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
	}
}
