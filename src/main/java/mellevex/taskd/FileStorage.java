package mellevex.taskd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * The drop folder $TASKD_VAR/unscheduled of new task files: the file name is the task name,
 * the file content the task content. Names starting with "." are still being written.
 */
public class FileStorage {
	private final File folder;

	public FileStorage() {
		folder = new File(IMEnvBase.getEnv("TASKD_VAR"), "unscheduled");
		if (!folder.isDirectory() && !folder.mkdirs())
			Helper.ERRORLOG("FileStorage", "cannot create " + folder);
	}

	/** The names of the waiting task files, sorted; never null. */
	public String[] getUnscheduledTaskNames() {
		List<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files)
				if (file.isFile() && !file.getName().startsWith("."))
					names.add(file.getName());
		}
		Collections.sort(names);
		return names.toArray(new String[0]);
	}

	/** The content of the task file, null when it cannot be read. */
	public String readUnscheduledTask(String taskName) {
		try {
			return new String(Files.readAllBytes(new File(folder, taskName).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Helper.ERRORLOG("FileStorage.readUnscheduledTask", taskName + ": " + Helper.throwable2String(e));
			return null;
		}
	}

	/** True when the task file was deleted. */
	public boolean deleteUnscheduledTask(String taskName) {
		if (new File(folder, taskName).delete())
			return true;
		Helper.ERRORLOG("FileStorage.deleteUnscheduledTask", "cannot delete " + taskName);
		return false;
	}
}
