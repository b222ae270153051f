/*
 * Exercises four helpers against Robolectric's application context: PreferenceHelper's typed
 * getters and setters with their defaults, KXmlParser's handling of large base64 part data
 * (streamed to a decoder, deferred, or ignored), KXmlSerializer writing such data through its raw
 * writer, and CryptoHelper's encrypt and decrypt round trip. The XML tests share two helpers:
 * parserAtFirstPart moves a configured parser to the first part element, and assertNextPartIsText
 * checks that, once the data was read or passed over, the parser lands on the following text part
 * and then closes the parts element. Payloads come from a seeded generator, so every run feeds the
 * same bytes.
 */
package com.mirazo.SMSBackupRestore.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import net.iharder.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Preferences, the backup XML parser and serializer with their streamed MMS part data, and the
 * encryption of stored secrets.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

	/**
	 * The first test's opening checks assume that none of its keys is set when it starts.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesRoundTripWithDefaults() {
		// The one-argument getters fall back to false, 0, 0L and the empty string, while a missing
		// string set comes back null rather than empty.
		assertFalse(PreferenceHelper.getBooleanPreference(mContext, "b"));
		assertTrue(PreferenceHelper.getBooleanPreference(mContext, "b", true));
		assertEquals(0, PreferenceHelper.getIntPreference(mContext, "i"));
		assertEquals(7, PreferenceHelper.getIntPreference(mContext, "i", 7));
		assertEquals(0L, PreferenceHelper.getLongPreference(mContext, "l"));
		assertEquals("", PreferenceHelper.getStringPreference(mContext, "s"));
		assertNull(PreferenceHelper.getStringSet(mContext, "set"));
		assertFalse(PreferenceHelper.preferenceExists(mContext, "s"));

		PreferenceHelper.setBooleanPreference(mContext, "b", true);
		PreferenceHelper.setIntPreference(mContext, "i", 3);
		// 1L << 40 is 1,099,511,627,776, which does not fit an int, so reading it back shows the
		// long setter and getter keep the high bits.
		PreferenceHelper.setLongPreference(mContext, "l", 1L << 40);
		PreferenceHelper.setStringPreference(mContext, "s", "value");
		PreferenceHelper.setStringSet(mContext, "set", Collections.singleton("a"));
		// Stored values now win over the supplied defaults: true rather than false, 3 rather than
		// 7.
		assertTrue(PreferenceHelper.getBooleanPreference(mContext, "b", false));
		assertEquals(3, PreferenceHelper.getIntPreference(mContext, "i", 7));
		assertEquals(1L << 40, PreferenceHelper.getLongPreference(mContext, "l"));
		assertEquals("value", PreferenceHelper.getStringPreference(mContext, "s"));

		// The set read back is a copy: changing it leaves the stored one alone.
		Set<String> set = PreferenceHelper.getStringSet(mContext, "set");
		set.add("b");
		assertEquals(Collections.singleton("a"), PreferenceHelper.getStringSet(mContext, "set"));

		// After removal the key no longer exists and the getter falls back to the empty string
		// again.
		PreferenceHelper.removePreference(mContext, "s");
		assertFalse(PreferenceHelper.preferenceExists(mContext, "s"));
		assertEquals("", PreferenceHelper.getStringPreference(mContext, "s"));
	}

	@Test
	public void parserReadsPartDataToAStreamOrSkipsIt() throws Exception {
		// 50,000 bytes encode to 66,668 base64 characters before any line breaks are added.
		byte[] image = randomBytes(50_000);
		// Other tools write the base64 value with line breaks, literal or as references.
		String data = Base64.encodeBytes(image, Base64.DO_BREAK_LINES).replaceFirst("\n", "&#10;");
		// Only the first line break becomes a character reference, so one value holds both forms,
		// and the second part's text carries an entity the parser must expand.
		String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"1\">"
				+ "<mms date=\"1\"><parts><part seq=\"0\" ct=\"image/png\" cl=\"a.png\" data=\"" + data + "\" />"
				+ "<part seq=\"1\" ct=\"text/plain\" text=\"Hi &amp; bye\" /></parts></mms></smses>";

		// Restore: the value is decoded into the part as it is read.
		KXmlParser parser = parserAtFirstPart(xml, false);
		// With deferral on, the data value is still pending at the start tag, yet the other
		// attributes can already be read.
		assertEquals("image/png", parser.getAttributeValue("ct"));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		OutputStream decoder = new Base64.OutputStream(decoded, Base64.DECODE);
		// The parser hands the raw base64 text to the decoding stream, and closing the decoder
		// flushes its final group before the bytes are compared.
		parser.readAndAppendBinaryDataToStream(decoder);
		decoder.close();
		assertArrayEquals(image, decoded.toByteArray());
		assertNextPartIsText(parser);

		// Deferred but not read, or ignored: the value is passed over.
		assertNextPartIsText(parserAtFirstPart(xml, false));
		// With ignore on and deferral off, the data attribute is dropped and reads as null, while
		// cl, written before it, survives.
		parser = parserAtFirstPart(xml, true);
		assertNull(parser.getAttributeValue("data"));
		assertEquals("a.png", parser.getAttributeValue("cl"));
		assertNextPartIsText(parser);
	}

	@Test
	public void serializerStreamsPartDataAsValidXml() throws Exception {
		byte[] image = randomBytes(40_000);
		String source = "<part ct=\"image/jpeg\" data=\"" + Base64.encodeBytes(image, Base64.DO_BREAK_LINES) + "\" />";
		KXmlParser parser = new KXmlParser();
		// Deferral leaves the data unread at the start tag, so it can be copied straight into the
		// serializer's writer below.
		parser.setDeferBinaryDataProcessing(true);
		parser.setInput(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), null);
		parser.next();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(output, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "parts");
		// A part copied from an existing backup, as a backup that rewrites a file does.
		serializer.startTag(null, "part");
		serializer.attribute(null, "ct", parser.getAttributeValue("ct"));
		// Whatever is written to getWriter() between startAttribute and endAttribute lands as the
		// value of data.
		serializer.startAttribute("data");
		parser.readAndAppendBinaryDataToWriter(serializer.getWriter());
		serializer.endAttribute();
		serializer.endTag(null, "part");
		// A part read from the phone, as the message backup writes it.
		serializer.startTag(null, "part");
		// The ordinary attribute path must escape the angle brackets, quote, ampersand and newline
		// and keep the surrogate pair whole for the comparison at the end to match.
		serializer.attribute(null, "text", "<\"Tom & Jerry\">\n\uD83D\uDE00");
		serializer.startAttribute("data");
		// Written without line breaks, unlike the first part, so the reader is tested on both
		// layouts.
		serializer.getWriter().write(Base64.encodeBytes(image));
		serializer.endAttribute();
		serializer.endTag(null, "part");
		serializer.endDocument();
		byte[] xml = output.toByteArray();

		// A standard parser accepts it.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		// Two part elements show that neither streamed value ran past its attribute into the
		// markup.
		assertEquals(2, root.getElementsByTagName("part").getLength());

		// And the app's parser reads both values back.
		parser = new KXmlParser();
		parser.setDeferBinaryDataProcessing(true);
		parser.setInput(new ByteArrayInputStream(xml), null);
		int parts = 0;
		// Every event is visited; each part's data is decoded and compared, and the second part's
		// text is also checked.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("part")) {
				// parts++ == 1 holds on the second part, because the count is compared before it
				// is incremented.
				if (parts++ == 1) {
					assertEquals("<\"Tom & Jerry\">\n\uD83D\uDE00", parser.getAttributeValue("text"));
				}
				ByteArrayOutputStream decoded = new ByteArrayOutputStream();
				OutputStream decoder = new Base64.OutputStream(decoded, Base64.DECODE);
				parser.readAndAppendBinaryDataToStream(decoder);
				decoder.close();
				assertArrayEquals("part " + parts, image, decoded.toByteArray());
			}
		}
		assertEquals(2, parts);
	}

	@Test
	public void cryptoRoundTrips() throws Exception {
		// Multi-byte characters check that the text survives encoding and decoding unchanged.
		String secret = "pässwörd ✓ 123";
		String encrypted = CryptoHelper.encryptData(secret);
		assertFalse(encrypted.contains("123"));
		// The same text encrypts differently on each call, so the output is not deterministic.
		assertNotEquals(encrypted, CryptoHelper.encryptData(secret));
		assertEquals(secret, CryptoHelper.decryptData(encrypted));
		// An empty input decrypts to an empty string rather than throwing.
		assertEquals("", CryptoHelper.decryptData(""));

		char[] tampered = encrypted.toCharArray();
		// Setting the middle character to A, or to B when it already is A, always changes it;
		// decryption must then fail rather than return altered text.
		tampered[tampered.length / 2] = tampered[tampered.length / 2] == 'A' ? 'B' : 'A';
		// Each of the three must throw GeneralSecurityException; fail() is reached only if
		// decryption returned.
		for (String notEncrypted : new String[]{"plain text", "AAAA", new String(tampered)}) {
			try {
				CryptoHelper.decryptData(notEncrypted);
				fail(notEncrypted);
			} catch (GeneralSecurityException expected) {
				// refused
			}
		}
	}

	private static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		// Seeding with the count makes the bytes repeatable for a given size.
		new Random(count).nextBytes(bytes);
		return bytes;
	}

	private static KXmlParser parserAtFirstPart(String xml, boolean ignoreData) throws Exception {
		KXmlParser parser = new KXmlParser();
		// The two flags are always set opposite each other, so the parser either defers the data
		// for a later read or drops it.
		parser.setIgnoreBinaryData(ignoreData);
		parser.setDeferBinaryDataProcessing(!ignoreData);
		parser.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
		// The assertion stops a file without a part element from running on at END_DOCUMENT.
		while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("part")) {
			assertNotEquals(XmlPullParser.END_DOCUMENT, parser.getEventType());
		}
		return parser;
	}

	private static void assertNextPartIsText(KXmlParser parser) throws Exception {
		// Expects the first part's END_TAG, the second part's START_TAG and END_TAG, then the
		// END_TAG of parts, with no text events between them since the sample has no whitespace.
		assertEquals(XmlPullParser.END_TAG, parser.next());
		assertEquals(XmlPullParser.START_TAG, parser.next());
		assertEquals("text/plain", parser.getAttributeValue("ct"));
		assertEquals("Hi & bye", parser.getAttributeValue("text"));
		assertEquals(XmlPullParser.END_TAG, parser.next());
		assertEquals(XmlPullParser.END_TAG, parser.next());
		assertEquals("parts", parser.getName());
	}
}
