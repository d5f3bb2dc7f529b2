/*
 * Stand-in for OFBiz's UtilProperties (host framework): label bundles and settings read as UTF-8
 * from every component's config/ folder; a label with no entry reads as its key.
 */
package org.ofbiz.base.util;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.ofbiz.base.component.ComponentConfig;

public class UtilProperties {

	private static final Map<String, Properties> bundles = new ConcurrentHashMap<String, Properties>();

	private static Properties bundle(String resource) {
		String name = resource.endsWith(".properties") ? resource.substring(0, resource.length() - 11) : resource;
		return bundles.computeIfAbsent(name, n -> {
			Properties props = new Properties();
			for (File file : ComponentConfig.getFiles("config", n + ".properties")) {
				if (file.getName().equals(n + ".properties")) {
					try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
						props.load(in);
					} catch (java.io.IOException e) {
						Debug.logError(e, "Could not read " + file, "UtilProperties");
					}
				}
			}
			return props;
		});
	}

	/**
	 * The locale argument is ignored, so every locale gets the same text, whereas OFBiz picks the
	 * locale's own bundle (such as a resource_fr file) before the base one.
	 */
	public static String getMessage(String resource, String name, Locale locale) {
		return bundle(resource).getProperty(name, name);
	}

	public static String getPropertyValue(String resource, String name) {
		return bundle(resource).getProperty(name, "");
	}
}
