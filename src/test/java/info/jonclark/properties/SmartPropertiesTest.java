/*
 * An empty value reads as a zero-length string array, not a single empty string. Asking for an
 * absent key throws PropertiesException, whose message contains the key. The test method declares
 * no checked exceptions, so that exception must be unchecked.
 */
package info.jonclark.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class SmartPropertiesTest {

	@Test
	public void missingKeyFailsUncheckedNamingTheKey() {
		final Properties props = new Properties();
		props.setProperty("inference.featureWhitelist", "");
		final SmartProperties smart = new SmartProperties(props);
		assertEquals(0, smart.getPropertyStringArray("inference.featureWhitelist").length);
		try {
			smart.getPropertyInt("progressBar.screenWidth");
			fail();
		} catch (PropertiesException e) {
			assertTrue(e.getMessage().contains("progressBar.screenWidth"));
		}
	}
}
