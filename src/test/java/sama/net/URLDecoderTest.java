package sama.net;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.junit.Test;

/** J17/J18: samameta: and zipfile: URLs carry names encoded with URLEncoder.encode. */
public class URLDecoderTest {

	@Test
	public void decodesWhatURLEncoderEncoded () {
		String name = "/tmp/my help/50% a+b.jar";
		String encoded = URLEncoder.encode (name);
		assertEquals ("%2Ftmp%2Fmy+help%2F50%25+a%2Bb.jar", encoded);
		assertEquals (name, URLDecoder.decode (encoded));
	}
}
