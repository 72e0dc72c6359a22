package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Resource limits read from the config files and the resource objects that count their use.
 * Names form a dotted tree below "System"; a task using a resource also uses its ancestors.
 * With a limit of 1 on a resource, two tasks that need it do not run at once.
 */
public class ResourceManager {
	private static final String DEVICES = "System.NET.Devices";

	private static final Hashtable<String, String> s_limits = new Hashtable<String, String>();
	private static final Hashtable<String, ResourceThreadObject> s_objects = new Hashtable<String, ResourceThreadObject>();

	/**
	 * Reads {@code $CONF/<fileName>}, else {@code $TASKD_HOME/<fileName>}: lines {@code key="n"}.
	 * Later files add to and override earlier ones.
	 */
	public static void initFromFile(String fileName) {
		IMProperties limits = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + fileName,
				IMEnvBase.getEnv("TASKD_HOME") + "/" + fileName).getProperties();
		if (limits == null)
			return;
		for (String key : limits.stringPropertyNames())
			s_limits.put(key, limits.getProperty(key));
		Helper.DEBUG("ResourceManager", "read " + fileName + ", " + s_limits.size() + " limits known");
	}

	/**
	 * @return the resource objects a task asking for resourceName uses, most specific first
	 */
	public static synchronized List<ResourceThreadObject> getResourceThreadObjects(String resourceName) {
		List<ResourceThreadObject> list = new ArrayList<ResourceThreadObject>();
		if (resourceName == null)
			return list;
		if (resourceName.startsWith("Batch.")) {
			list.add(getObject(resourceName, -1));
			return list;
		}
		String name = resourceName;
		if (resourceName.startsWith(DEVICES + ":")) {
			String dev = resourceName.substring(DEVICES.length() + 1);
			String suffix = null;
			if (dev.endsWith(".DICOM"))
				suffix = ".DICOM";
			else if (dev.endsWith(".HTTP"))
				suffix = ".HTTP";
			if (suffix != null)
				dev = dev.substring(0, dev.length() - suffix.length());
			name = findDeviceKey(dev);
			if (suffix != null)
				list.add(getObject(name + suffix, getLimit(name + suffix)));
			// a device without a limit of its own (no line, or -1 as TaskToolbox writes it) takes the
			// wildcard of its nearest category
			int limit = getLimit(name);
			if (limit == -1) {
				for (String p = parent(name); p != null && limit == -1; p = parent(p))
					limit = getLimit(p + ".*");
			}
			list.add(getObject(name, limit));
		} else {
			list.add(getObject(name, getLimit(name)));
		}
		for (String p = parent(name); p != null; p = parent(p))
			list.add(getObject(p, getLimit(p)));
		return list;
	}

	/** The config key of a device: the key below System.NET.Devices ending with ".<dev>". */
	private static String findDeviceKey(String dev) {
		String found = null;
		for (String key : s_limits.keySet()) {
			if (key.startsWith(DEVICES + ".") && key.endsWith("." + dev) && !key.endsWith(".DICOM")
					&& !key.endsWith(".HTTP") && !key.endsWith(".*")
					&& (found == null || key.compareTo(found) < 0))
				found = key;
		}
		return found != null ? found : DEVICES + "." + dev;
	}

	private static String parent(String name) {
		int pos = name.lastIndexOf('.');
		return pos > 0 ? name.substring(0, pos) : null;
	}

	private static int getLimit(String key) {
		String value = s_limits.get(key);
		if (value == null)
			return -1;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static ResourceThreadObject getObject(String name, int limit) {
		ResourceThreadObject rto = s_objects.get(name);
		if (rto == null) {
			rto = new ResourceThreadObject(name, limit);
			s_objects.put(name, rto);
		}
		return rto;
	}
}
