/*
 * Checks two HttpHelper paths. A text attachment built into a request body must carry its string
 * as UTF-8 and record an MD5 over those same bytes in its metadata. A bitmap request for an empty
 * URL must return null rather than throw.
 */
package com.cybemex.common.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybemex.common.util.codec.DigestUtils;
import com.solnobex.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The request bodies and plain downloads that HttpHelper makes. */
@RunWith(AppTestRunner.class)
public class HttpHelperTest {
	@Test
	public void aStringAttachmentIsSentAsTheUtf8BytesItsChecksumCovers() throws Exception {
		Attachment note = new Attachment("note.txt", HttpHelper.CONTENT_TYPE_TEXT);
		note.stringData = "Café über den Grat";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The whole body is written out so the attachment's text can be searched for in it.
		HttpHelper.buildHttpBodyContent(null, note, null).writeTo(body);
		assertTrue(body.toString(StandardCharsets.UTF_8).contains(note.stringData));
		// The accented characters make the check meaningful: a digest over the bytes of any other
		// encoding would not match this one.
		assertEquals(DigestUtils.md5Hex(note.stringData.getBytes(StandardCharsets.UTF_8)), note.metaData.get(Attachment.META_KEY_MD5));
	}

	@Test
	public void anEmptyUrlGivesNoBitmap() {
		assertNull(HttpHelper.simpleHttpRequestBitmap(""));
	}
}
