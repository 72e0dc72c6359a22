package mellevex.util;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The per-study record "<study dir>/.info/storestate.rec": "top=<device>" (the device at the top of
 * the study) and "staged=<dev1>,<dev2>" (the Dotcom devices that got the study).
 */
public class StoreState {
	private final String m_study;
	private Properties m_state = null;

	public StoreState(String study) {
		m_study = study;
	}

	private File getFile() {
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
		return studyDir == null ? null : new File(studyDir + "/.info/storestate.rec");
	}

	/** Reads the record; a missing study dir or file gives an empty state. */
	public void load() throws IMException {
		Properties state = new Properties();
		File file = getFile();
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				state.load(in);
			} catch (IOException e) {
				throw new IMException("Cannot read " + file, e);
			}
		}
		m_state = state;
	}

	private Properties getState() throws IMException {
		if (m_state == null)
			load();
		return m_state;
	}

	/** The neighbour of self on the way to the study top; null when there is no top or self is it. */
	public String getNextToStudyTop(DotcomDevice self) throws IMException {
		String top = getState().getProperty("top");
		if (top == null || top.equals(self.getId()))
			return null;
		return self.getNextTowards(top);
	}

	/** The staged devices, or null when there are none. */
	public String[] getDotcomDevices() throws IMException {
		List<String> staged = getStaged();
		return staged.isEmpty() ? null : staged.toArray(new String[0]);
	}

	private List<String> getStaged() throws IMException {
		List<String> staged = new ArrayList<String>();
		String value = getState().getProperty("staged");
		if (value != null)
			for (String device : value.split(","))
				if (!device.trim().isEmpty())
					staged.add(device.trim());
		return staged;
	}

	/** The callers' form (1 = about to modify); the record is written the same way in every mode. */
	public void setMode(int mode) {
	}

	/** Applies the operations ("--setstaged <host>" adds host to staged) and saves the record. */
	public void modify(List<String> ops) throws IMException {
		List<String> staged = getStaged();
		for (int i = 0; i < ops.size(); i++) {
			if ("--setstaged".equals(ops.get(i)) && i + 1 < ops.size()) {
				String host = ops.get(++i);
				if (!staged.contains(host))
					staged.add(host);
			} else {
				throw new IMException("Unknown storestate operation: " + ops.get(i));
			}
		}
		getState().setProperty("staged", String.join(",", staged));
		save();
	}

	private void save() throws IMException {
		File file = getFile();
		if (file == null)
			throw new IMException("No study directory for " + m_study);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			for (String key : new TreeSet<String>(m_state.stringPropertyNames()))
				out.write(key + "=" + m_state.getProperty(key) + "\n");
		} catch (IOException e) {
			throw new IMException("Cannot write " + file, e);
		}
	}
}
