// Stand-in for the core library's PropertiesLoader.
package org.ow2.weblab.core.extended.properties;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;

public class PropertiesLoader {

	/**
	 * Reads the named properties file from the classpath, afresh on each call.
	 */
	public static Map<String, String> loadProperties(String fileName) {
		final Properties properties = new Properties();
		try {
			final URLConnection connection = Thread.currentThread().getContextClassLoader().getResource(fileName).openConnection();
			connection.setUseCaches(false);
			final InputStream stream = connection.getInputStream();
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			throw new WebLabUncheckedException("Unable to read " + fileName, e);
		}
		final Map<String, String> map = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		return map;
	}

}
