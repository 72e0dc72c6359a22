package mellevex.dotcom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * One device of the Dotcom hierarchy, with the configuration it was read from.
 */
public class DotcomDevice {
	private final String id;
	private final Properties cfg;

	DotcomDevice(String id, Properties cfg) {
		this.id = id;
		this.cfg = cfg;
	}

	public String getId() {
		return id;
	}

	/** True when hostId names this device as its parent. */
	public boolean isChild(String hostId) {
		return hostId != null && id.equals(parentOf(hostId));
	}

	/** True when hostId is this device's parent. */
	public boolean isParent(String hostId) {
		return hostId != null && hostId.equals(parentOf(id));
	}

	/** A new list: the parent (if any), then the children. */
	public List<String> getNeighbors() {
		List<String> list = new ArrayList<String>();
		String parent = parentOf(id);
		if (parent != null) list.add(parent);
		for (String name : cfg.stringPropertyNames()) {
			if (!name.startsWith("device.") || !name.endsWith(".parent")) continue;
			String dev = name.substring("device.".length(), name.length() - ".parent".length());
			if (id.equals(parentOf(dev)) && !list.contains(dev)) list.add(dev);
		}
		return list;
	}

	/**
	 * The neighbour on the path from this device to top: the child whose subtree holds top, else
	 * the parent (null when there is none).
	 */
	public String getNextTowards(String top) {
		Set<String> seen = new HashSet<String>();
		String dev = top;
		while (dev != null && seen.add(dev)) {
			String parent = parentOf(dev);
			if (id.equals(parent)) return dev;
			dev = parent;
		}
		return parentOf(id);
	}

	private String parentOf(String dev) {
		String p = DotcomConfig.get(cfg, "device." + dev + ".parent");
		return (p == null || p.isEmpty()) ? null : p;
	}
}
