/*
 * Stand-in for OFBiz's component loader (host framework): the components are stubs/ (the host's
 * own model and services) and every numbered folder under the home folder (system property
 * ofbiz.home, else the working directory).
 */
package org.ofbiz.base.component;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComponentConfig {

	public static File getHome() {
		return new File(System.getProperty("ofbiz.home", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	public static List<File> getComponentDirs() {
		List<File> dirs = new ArrayList<File>();
		File home = getHome();
		dirs.add(new File(home, "stubs"));
		File[] numbered = home.listFiles((dir, name) -> name.matches("\\d{3}_.*") && new File(dir, name).isDirectory());
		if (numbered != null) {
			Arrays.sort(numbered);
			dirs.addAll(Arrays.asList(numbered));
		}
		return dirs;
	}

	/** The files of one kind (e.g. "entitydef", ".xml") in every component, in component order. */
	public static List<File> getFiles(String subDir, String suffix) {
		List<File> files = new ArrayList<File>();
		for (File dir : getComponentDirs()) {
			File[] found = new File(dir, subDir).listFiles((d, name) -> name.endsWith(suffix));
			if (found != null) {
				Arrays.sort(found);
				files.addAll(Arrays.asList(found));
			}
		}
		return files;
	}
}
