// Stand-in for the outside library com.erad.pacs: reads modules.xml (machines and their hosts) with the JDK DOM.
package com.erad.pacs.connector.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Format: {@code <system><machine id="local"><host name="" websocketPort="8787"/></machine></system>}.
 */
public class SystemConfig {
	private final List<MachineConfig> machines = new ArrayList<MachineConfig>();

	public static SystemConfig load(String path) throws ConnectorConfigException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new ConnectorConfigException("Cannot read system configuration " + path + ": " + e, e);
		}
		SystemConfig config = new SystemConfig();
		NodeList machineNodes = doc.getElementsByTagName("machine");
		for (int i = 0; i < machineNodes.getLength(); i++) {
			Element machineEl = (Element) machineNodes.item(i);
			MachineConfig machine = new MachineConfig(machineEl.getAttribute("id"));
			NodeList hostNodes = machineEl.getElementsByTagName("host");
			for (int j = 0; j < hostNodes.getLength(); j++) {
				Element hostEl = (Element) hostNodes.item(j);
				Integer port = null;
				if (hostEl.hasAttribute("websocketPort")) {
					try {
						port = Integer.valueOf(hostEl.getAttribute("websocketPort").trim());
					} catch (NumberFormatException e) {
						throw new ConnectorConfigException("Bad websocketPort in " + path + ": " + hostEl.getAttribute("websocketPort"), e);
					}
				}
				machine.addHost(new HostConfig(hostEl.getAttribute("name"), port));
			}
			config.machines.add(machine);
		}
		return config;
	}

	/** The machine with this id, null when there is none. */
	public MachineConfig findMachine(String machineId) {
		for (MachineConfig machine : machines)
			if (machine.getId().equals(machineId))
				return machine;
		return null;
	}
}
