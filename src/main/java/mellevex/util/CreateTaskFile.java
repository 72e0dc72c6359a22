package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds task names and contents, and queues tasks into the unscheduled folder.
 * Name: BBBB.YYYYMMDDhhmmss.<jobID>.S<subjobID>.T<taskID>.R<rrrr>.<type>
 */
public class CreateTaskFile {
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static int s_counter = 0;

	private static String now() {
		return LocalDateTime.now().format(TIMESTAMP);
	}

	/** A new task or job id: yyyyMMddHHmmss, the process id and a 4-digit process-wide counter. */
	private static synchronized String newId() {
		String id = now() + ProcessHandle.current().pid() + String.format("%04d", s_counter);
		s_counter = (s_counter + 1) % 10000;
		return id;
	}

	public static String getTaskName(String priorityType, String command, String typeString, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) {
		String job = (jobID != null && !jobID.isEmpty()) ? jobID : newId();
		String subjob = (subjobID == null || subjobID.isEmpty()) ? "0" : subjobID;
		return String.format("%04d", getBasePriority(priorityType, deltaType)) + "." + now() + "." + job
				+ ".S" + subjob + ".T" + newId() + ".R" + String.format("%04d", relPriority) + "." + typeString;
	}

	/** The command line, then the job info ("#K=V#K=V") as one line when there is any. */
	public static String getTaskContent(String priorityType, String command, String typeString, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) {
		if (jobInfo == null || jobInfo.isEmpty())
			return command;
		return command + "\n" + (jobInfo.startsWith("#") ? jobInfo : "#" + jobInfo);
	}

	/**
	 * Writes the task to $TASKD_VAR/unscheduled/.<name> and renames it to <name>, so that it appears
	 * whole. Returns the task name.
	 */
	public static String queueTask(String priorityType, String command, String typeString, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) throws IOException {
		String name = getTaskName(priorityType, command, typeString, deltaType, jobID, subjobID, jobInfo, relPriority);
		String content = getTaskContent(priorityType, command, typeString, deltaType, jobID, subjobID, jobInfo, relPriority);
		Path dir = Paths.get(IMEnvBase.getEnv("TASKD_VAR"), "unscheduled");
		Files.createDirectories(dir);
		Path temp = dir.resolve("." + name);
		Files.writeString(temp, content, StandardCharsets.UTF_8);
		Files.move(temp, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
		return name;
	}

	/** value(priorityType, or DEFAULT when unknown) + value(deltaType, 0 when unknown) from priorities.cfg. */
	private static int getBasePriority(String priorityType, String deltaType) {
		String fileName = "priorities.cfg";
		DualPropsConfigReader table = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + fileName,
				IMEnvBase.getEnv("TASKD_HOME") + "/" + fileName);
		Integer base = getPriority(table, priorityType);
		if (base == null)
			base = getPriority(table, "DEFAULT");
		Integer delta = getPriority(table, deltaType);
		return (base == null ? 0 : base) + (delta == null ? 0 : delta);
	}

	private static Integer getPriority(DualPropsConfigReader table, String name) {
		if (name == null)
			return null;
		String value = table.getProperty(name, null);
		if (value == null)
			return null;
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			Helper.ERRORLOG("CreateTaskFile", "bad priority for " + name + ": " + value);
			return null;
		}
	}
}
