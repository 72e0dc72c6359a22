/*
 * Holds one queued task: its priority, its scheduled time, its job and subjob identifiers, its
 * resources, and the script that runs it. Stored content is read from a queue through
 * loadFromTaskContent. The first line becomes the command, and each later '#key=value' line
 * becomes job info. generateTaskSpecificData and createDuplicateID then split the command into a
 * script name and arguments, and ask either an IMScript (type "class") or the runshellcmd.sh
 * wrapper (type "sh") for resources, display name and duplicate ID. moveFile and deleteFile move
 * the stored file between queues and keep the info collector in step for FAILED and SUSPENDED. The
 * getInfo methods, filters and compare methods serve listings and queue ordering.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.descriptors.usermanager.Session;
import com.erad.pacs.connector.Connector;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class TaskObject   {
	
	/**
	 * Sentinel meaning "no relative priority given"; copyFromSubjobObj skips the update when it
	 * sees this value.
	 */
	public static final int    PRIORITY_UNDEFINED = Integer.MAX_VALUE;
	/**
	 * Only a task whose subjob ID equals this string takes its relative priority from the job in
	 * copyFromJobObj.
	 */
	public static final String SUBJOBID_ZERO      = "0";
	
	public static final String TYPE_SHELLSCRIPT   = "sh";
	public static final String TYPE_JAVA          = "class";
		
	/**
	 * An empty time type makes generateFileName add no "_type_seconds" suffix to the file name.
	 */
	public static final String TIMETYPE_NORMAL    = "";
	public static final String TIMETYPE_DELAY     = "delay";
	public static final String TIMETYPE_FUTURE    = "future";
		
	/**
	 * Effective priority used for ordering. It is recomputed as base plus relative only by the
	 * constructor and setRelPriority. setBasePriority leaves it unchanged, and setPriority
	 * overwrites it directly.
	 */
	private int                  m_priority;
		
	private int                  m_basePriority;
	
	private int                  m_relPriority;
	
	//So far YYYYMMDDhhmmss
	private String               m_dateTime;
	
	private String               m_type;   // sh, class
	
	private List<String>         m_origResourceNames;
	
	private String               m_command;
	
	private String               m_jobID;
	
	private String               m_subjobID;
	
	private Properties           m_jobInfo;
	
	private String               m_subjobName;
	
	private TaskDuplicate        m_duplicate;
	
	private String               m_taskID;
	
	private int                  m_retry;
	
	/**
	 * Name under which the task file currently sits in storage. Every storage read, move and
	 * delete uses this name.
	 */
	private String               m_origFileName;
	
	/**
	 * Target name for the next move. It starts equal to the original name, and moveFile copies it
	 * into m_origFileName once the move succeeds.
	 */
	private String               m_actFileName;
	
	private String               m_scriptClassName;
	
	private String[]             m_scriptArguments;
	
	private Queue                m_oldQueue;
	
	private long                 m_runStart; // running tasks only: nanoseconds when running was started 
	
	private String               m_timetype; // delay, future
	private int                  m_timeSeconds;
	
	/**
	 * Filled lazily by generateScriptNameAndArgumentsFromCommand and read by getScriptProperty.
	 * For shell tasks it holds only the "1PST" and "1PPE" keys.
	 */
	private IMProperties         m_scriptProperties;
	
	/**
	 * Sorted set whose elements are joined in order by createScheduledTreeName.
	 */
	private TreeSet<String>      m_longResourceNames;
	
	private TreeSet<String>      m_resourceNames;
	
	private String               m_scheduledTreeName;
	
	/**
	 * Set by addToResources from a resource named "Batch.<id>"; null until such a resource is
	 * added.
	 */
	private String               m_batchID;
	
	/**
	 * @return the oldQueue
	 */
	public Queue getOldQueue() {
		return m_oldQueue;
	}

	/**
	 * @param oldQueue the oldQueue to set
	 */
	public void setOldQueue(Queue oldQueue) {
		m_oldQueue = oldQueue;
	}

	public TaskObject(String origFileName, 
			          int basePriority, 
			          String date, 
			          String type, 
			          String jobID, 
			          String subJobID, 
			          int relPriority, 
			          String taskID, 
			          int retry,
			          String timeType,
			          int timeseconds){
		m_origFileName= origFileName;
		m_actFileName = m_origFileName;
		m_basePriority= basePriority;
		m_relPriority = relPriority;
		// Example: base 100 and relative 5 give an effective priority of 105.
		m_priority    = m_basePriority + m_relPriority;
		m_dateTime    = date;
		m_type        = type;
		
		m_origResourceNames = new ArrayList<String>();
		
		m_command     = null;		
		m_jobID       = jobID;		
		m_subjobID    = subJobID;		
		m_jobInfo     = new Properties();		
		m_taskID      = taskID;		
		m_retry       = retry;		
		m_subjobName  = "";
		m_duplicate   = null;
		m_scriptClassName = null;
		m_scriptArguments = null;
		m_longResourceNames = new TreeSet<String>();
		m_resourceNames = new TreeSet<String>();
		m_scheduledTreeName = "";
		
		m_oldQueue = null;
		
		m_timetype = timeType;
		m_timeSeconds = timeseconds;
	}

	/**
	 *  task priority: base priority plus relative priority
	 */
	public int getTaskPriority() {
		return(m_priority);
	}

	public void setPriority(int mPriority) {
		m_priority = mPriority;
	}

	public int getTaskBasePriority() {
		return(m_basePriority);
	}

	public void setBasePriority(int mBasePriority) {
		m_basePriority = mBasePriority;
	}

	public int getTaskRelPriority() {
		return(m_relPriority);
	}

	public void setRelPriority(int mRelPriority) {
		m_relPriority = mRelPriority;
		// Keeps the effective priority equal to base plus relative after any change to the
		// relative part.
		m_priority    = m_basePriority+m_relPriority;
	}

	public String getDateTime() {
		return(m_dateTime);
	}

	public void setDateTime(String mDateTime) {
		this.m_dateTime = mDateTime;
	}

	/**
	 *  date  YYYYMMDD
	 */
	public String getDate() {
		// Returns the first 8 characters of the date-time string. A shorter string, or null, is
		// returned unchanged.
		String dateTime=this.getDateTime();
		if ( dateTime!=null)
		{ if (dateTime.length()>=8)
		  {   return(dateTime.substring(0,8));
		  }
		}
		return(dateTime);
	} 
	
	/**
	 *  time  hhmmss
	 */
	public String getTime() {
		// For a string of at least 14 characters, returns everything from index 8 on, so a
		// 14-character value yields its last 6 characters. A shorter string, or null, is returned
		// whole.
		String dateTime=this.getDateTime();
		if ( dateTime!=null)
		{ if (dateTime.length()>=14)
		  {   return(dateTime.substring(8));
		  }
		}
		return(dateTime);
	}

	public String getTaskType() {
		return(m_type);
	}

	public void setType(String mType) {
		this.m_type = mType;
	}
	
	public String getTimetype() {
		return m_timetype;
	}

	public void setTimetype(String m_timetype) {
		this.m_timetype = m_timetype;
	}

	public int getTimeSeconds() {
		return m_timeSeconds;
	}

	public void setTimeSeconds(int timeSeconds) {
		this.m_timeSeconds = timeSeconds;
	}

	public String getTaskCommand() {
		return(m_command);
	}
	
	public void setCommand(String mCommand){
		this.m_command = mCommand;
	}

	public String getJobID() {
		return(m_jobID);
	}

	public void setJobID(String mJobId) {
		this.m_jobID = mJobId;
	}

	public String getSubjobID() {
		return(m_subjobID);
	}

	public void setSubjobID(String mSubjobId) {
		this.m_subjobID = mSubjobId;
	}
	
	public Properties getJobInfo() {
		return this.m_jobInfo;
	}

	public void setJobInfo(Properties mJobInfo) {
		this.m_jobInfo = mJobInfo;
	}

	public String getJobInfoProp ( String colid ) {
		return m_jobInfo.getProperty(colid);
	}
	
	public String getSubjobName() {
		return this.m_subjobName;
	}

	public void setSubjobName(String mSubjobName) {
		this.m_subjobName = mSubjobName;
	}
	
	public TaskDuplicate getDuplicate() {
		return m_duplicate;
	}
	
	public String getTaskID() {
		return(m_taskID);
	}

	public void setTaskID(String mTaskId) {
		this.m_taskID = mTaskId;
	}

	public int getTaskRetry() {
		return(m_retry);
	}

	public void setRetry(int mRetry) {
		this.m_retry = mRetry;
	}

	public String getOrigFileName() {
		return m_origFileName;
	}

	public void setOrigFileName(String mOrigFileName) {
		this.m_origFileName = mOrigFileName;
	}
	
	public String getActFileName() {
		return m_actFileName;
	}

	public void setActFileName(String mActFileName) {
		this.m_actFileName = mActFileName;
	}

	public List<String> getTaskOrigResourceNames() {
		return(m_origResourceNames);
	}
	
	public void setOrigResourceNames(List<String> mOrigResourceNames) {
		this.m_origResourceNames = mOrigResourceNames;
	}
	
	public TreeSet<String> getLongResourceNames() {
		return(m_longResourceNames);
	}
	
	public void setLongResourceNames(TreeSet<String> mLongResourceNames) {
		this.m_longResourceNames = mLongResourceNames;
	}
	
	public TreeSet<String> getResourceNames() {
		return(m_resourceNames);
	}
	
	public void setResourceNames(TreeSet<String> mResourceNames) {
		this.m_resourceNames = mResourceNames;
	}
	
	public String getScheduledTreeName() {
		return m_scheduledTreeName;
	}

	public void setScheduledTreeName(String mScheduledTreeName) {
		this.m_scheduledTreeName = mScheduledTreeName;
	}
	
	public String getTaskScriptClassName() {
		return m_scriptClassName;
	}

	public void setScriptClassName(String mScriptClassName) {
		this.m_scriptClassName = mScriptClassName;
	}
	
	public String[] getScriptArguments() {
		return m_scriptArguments;
	}

	public void setScriptArguments(String[] mScriptArguments) {
		this.m_scriptArguments = mScriptArguments;
	}

	public long getRunStart() {
		return m_runStart;
	}

	public void setRunStart() {
		// Stores a monotonic System.nanoTime value. It is only meaningful as a difference, as in
		// getTaskRunningTime.
		m_runStart = System.nanoTime();
	}
	
	/**
	 * Adds to the sorted resource set. A name with the "Batch." prefix also sets the batch ID to
	 * what follows the 6-character prefix, so "Batch.42" gives "42". A later batch resource
	 * overwrites an earlier one.
	 */
	public void addToResources(String name){
		m_resourceNames.add(name);
		if(name.startsWith("Batch.")){
			m_batchID = name.substring(6);
		}
	}
	
	public void addToLongResources(String name){
		m_longResourceNames.add(name);
	}

	public String getBatchID() {
		return m_batchID;
	}
		
	public RunCommandResult runShellscript(String mainOption){
		return runShellscript(mainOption,null);
	}
	
	/**
	 * Builds the argument vector: <TASKD_HOME>/runshellcmd.sh -r <retry> <mainOption> [mainParam]
	 * [-j <jobID> -u <subjobID> only for "-R"] <script name> [script arguments]. For example,
	 * runShellscript("-G","1PST") with retry 0 and script "x.sh" gives runshellcmd.sh -r 0 -G 1PST
	 * x.sh. The script name must already be set by generateScriptNameAndArgumentsFromCommand.
	 */
	public RunCommandResult runShellscript(String mainOption, String mainParam){
		List<String> cmd=new ArrayList<String>();
		cmd.add(IMEnvBase.getEnv("TASKD_HOME")+ "/runshellcmd.sh");
		cmd.add("-r");
		cmd.add(""+this.getTaskRetry());
		cmd.add(mainOption);
    	if(mainParam!=null){
    		cmd.add(mainParam);
    	}
    	if("-R".equals(mainOption)){
    		cmd.add("-j");
    		cmd.add(getJobID());
    		cmd.add("-u");
    		cmd.add(getSubjobID());
    	}
    	cmd.add(this.getTaskScriptClassName());
		if(m_scriptArguments!=null) {
			for(int i=0; i<m_scriptArguments.length; i++){
				cmd.add(m_scriptArguments[i]);
			}
		}
		
		Helper.DEBUG("NewTaskd","MAINLOG runShellscript command: " + Helper.toString(cmd));
		// The result can be null; callers that read getOutput directly depend on it being
		// non-null.
		RunCommandResult result  = Helper.runCommandEx(cmd.toArray(new String[0])); //ArrayList<String> to String[]
		if(result!=null){
			// Error logging happens only when the exit code is nonzero and error text exists.
			// Otherwise any output is logged at debug level.
			if((result.getExitCode()!=0) && (result.getError()!=null)){
				Helper.ERRORLOG("NewTaskd","MAINLOG runShellscript error: " + result.getError());
				Helper.ERRORLOG("NewTaskd","MAINLOG runShellscript command was: " + Helper.toString(cmd));
				if(result.getOutput()!=null){
					Helper.ERRORLOG("NewTaskd","MAINLOG runShellscript output is: " + result.getOutput());
				}
			}else{
				if(result.getOutput()!=null){
					Helper.DEBUG("NewTaskd","MAINLOG runShellscript output: " + result.getOutput());
				}
			}
		}
		return(result);
	}
	
	public boolean moveFile(Queue fromQueue, Queue toQueue) throws IOException {
		return moveFile(fromQueue, toQueue, false);
	}
	
	/**
	 * Moves the stored file from one queue to another. With generateName it moves the file under a
	 * freshly built name and adopts that name as both the original and actual name. Without
	 * generateName it moves the file from the original name to the actual name, which renames it
	 * if setActFileName changed the target. Returns false if the source file is missing or the
	 * storage move fails.
	 */
	public boolean moveFile(Queue fromQueue, Queue toQueue, boolean generateName) throws IOException {
		
		if(!Taskd.getStorage().isTaskExists(fromQueue, m_origFileName)){
			Helper.ERRORLOG("Couldn't move this file:" +fromQueue.getName()+"/"+m_origFileName+" to the directory:"+toQueue.getName()+" , because it doesn't exist!");
			return false;
		}
		
		if(generateName){
			String newName=this.generateFileName();
			if(Taskd.getStorage().moveTask(fromQueue,m_origFileName,toQueue,newName)){
				// Queues are compared by reference. The info collector tracks only tasks in FAILED
				// and SUSPENDED, so it is told after a successful move into or out of either.
				if(Queue.FAILED == toQueue || Queue.SUSPENDED == toQueue) {
					Taskd.getInfoCollector().addTask(this, toQueue);
				}
				if(Queue.FAILED == fromQueue || Queue.SUSPENDED == fromQueue) {
					Taskd.getInfoCollector().removeTask(this, fromQueue);
				}
				this.setActFileName(newName);
				this.setOrigFileName(newName);
				return true;
			}else {
				return false;
			}
			
			
		}
		else {
			// In this branch the file keeps its actual name in the target queue, and only
			// afterwards does the original name catch up to it.
			if(Taskd.getStorage().moveTask(fromQueue,m_origFileName,toQueue,m_actFileName)){
				if(Queue.FAILED == toQueue || Queue.SUSPENDED == toQueue) {
					Taskd.getInfoCollector().addTask(this, toQueue);
				}
				if(Queue.FAILED == fromQueue || Queue.SUSPENDED == fromQueue) {
					Taskd.getInfoCollector().removeTask(this, fromQueue);
				}
				this.setOrigFileName(m_actFileName);
				return true;
			}else {
				return false;
			}
		}
	}
	
	public boolean deleteFile(Queue fromQueue) {
		// Collector bookkeeping happens before the storage delete and is not undone if the delete
		// fails.
		if(Queue.FAILED == fromQueue || Queue.SUSPENDED == fromQueue) {
			Taskd.getInfoCollector().removeTask(this, fromQueue);
		}
		return Taskd.getStorage().deleteTask(fromQueue,m_origFileName);
	}
	
	/**
	 * Replaces the job info with the job's properties. Only subjob "0" also inherits the job's
	 * relative priority, which recomputes the effective priority.
	 */
	public void copyFromJobObj(JobIDTableObject jobObj){
		this.setJobInfo(jobObj.getJobInfo());
		if(SUBJOBID_ZERO.equals(this.m_subjobID)){
			this.setRelPriority(jobObj.getRelPriority());
		}
	}

	
	public void copyFromSubjobObj(SubjobIDTableObject subjobObj){
		this.setSubjobName(subjobObj.getSubjobName());
		// PRIORITY_UNDEFINED means the subjob sets no relative priority, so the current one is kept.
		if(subjobObj.getRelPriority()!=PRIORITY_UNDEFINED){
			this.setRelPriority(subjobObj.getRelPriority());
		}
	}

// OLD FILE FORMAT:
// shellcommand {-s 90501 -e 90505}	
//		#1JID=186
//		#1SNO=2
// NEW FILE FORMAT:
// study.traffic.Album_2.cls {parameter files}
// #1JNA=Job IMPORT (Mon Mar 11 14:22:43 CET 2013, admin)
// #1JID=186
// #1SNA=IMPORT SUBMANAGER [4]
// #1SID=2
// #1QUE=finished
// #1PRI=100
// #1TID=20130311142047
// #1DAT=20130311142047
// #1RTI=
// #1USE=admin
// #1SCN=study.traffic.Album_2.cls
// #1COM=
// #1TYP=class
// #1BPR=100
// #1RPR=0
// #1RET=0
	public void loadFromTaskContent(String content){	
		StringTokenizer contentLines= new StringTokenizer(content, "\n");
		if(!contentLines.hasMoreTokens()){
			return;    /* no lines? should never happen!! */
		}
		// The first non-empty line is always the command, whatever it contains.
		this.setCommand(contentLines.nextToken());
		
		while(contentLines.hasMoreTokens()){
			String line = contentLines.nextToken();
			if(line != null && line.startsWith("#")){
				// The text after the leading '#' is split on both '#' and '=' and read as
				// alternating key and value tokens. "#1JID=186" stores 1JID=186. "#1RTI=" yields
				// only a key and stores nothing. "#A=b=c" stores A=b and drops the unpaired c.
				// Lines without a leading '#' are ignored.
				StringTokenizer infos= new StringTokenizer(line.substring(1),"#=");
				while(infos.hasMoreTokens()){
					String colid = infos.nextToken();
					if(infos.hasMoreTokens()){
						String value = infos.nextToken();
		    			m_jobInfo.setProperty(colid, value);
					}
				}
			}	
		}
	}
	
	/**
	 * Loads the stored content only if no command is known yet, so repeated calls read storage
	 * once. A missing file or unreadable content is reported as a Throwable.
	 */
	public void generateCommandFromQueue(Queue fromQueue) throws Throwable {
		if(m_command == null) {
			String content = Taskd.getStorage().readTask(fromQueue,m_origFileName);
			if(content == null) throw new Throwable("generateCommandFromFile, content is null for: "+fromQueue+"/"+m_origFileName);
			this.loadFromTaskContent(content);
		}
	}
	
	/**
	 * Always rereads and parses the stored content, merging it over the current job info.
	 */
	public void generateDataFromQueue(Queue fromQueue) throws Throwable {
		String content = Taskd.getStorage().readTask(fromQueue,m_origFileName);
		if(content == null) throw new Throwable("generateDataFromFile, content is null for: "+fromQueue.toString()+"/"+m_origFileName);
		this.loadFromTaskContent(content);
	}

	/**
	 * Runs only while the script name is unset, so the parse and the property lookup happen at
	 * most once per task. It needs a command, and it fails if parsing yields no first element.
	 */
	public void generateScriptNameAndArgumentsFromCommand() throws Throwable {
		if(m_scriptClassName == null){
			if(m_command == null) {
				Helper.ERRORLOG("generateScriptNameAndArgumentsFromCommand"," command is null for: "+this.getActFileName());
			}
			Vector<String> cmd = IMScript.parseCommandLine(m_command);
			if(cmd == null || cmd.isEmpty() || cmd.firstElement() == null) throw new Throwable("Error when parsing commandline, filename: "+this.getActFileName());
			// The first parsed token is the script name. The remaining tokens become the
			// arguments, and the arguments stay null when there are none.
			m_scriptClassName = cmd.remove(0);
			if(!cmd.isEmpty()){
				m_scriptArguments = cmd.toArray(new String[0]);
			}
			Helper.DEBUG("NewTaskd", "MAINLOG script name: "+m_scriptClassName);
			if(m_scriptArguments != null){
				Helper.DEBUG("NewTaskd", "MAINLOG script arguments: "+m_scriptArguments[0]);
			}
			if(TYPE_JAVA.equals(m_type)){
				IMScript script =Taskd.getScript(m_scriptClassName);
				m_scriptProperties = script.getAllProperties(m_scriptArguments);
				Helper.DEBUG("NewTaskd", "MAINLOG script properties: "+Helper.toString(m_scriptProperties));
			}else if(TYPE_SHELLSCRIPT.equals(m_type)){
				Helper.DEBUG("get shellscript props");
				m_scriptProperties = new IMProperties();
				// Shell tasks are asked for just two properties, each by a separate "-G <key>" run
				// of the wrapper. A property is stored only if its run produced output.
				RunCommandResult commandResult= runShellscript("-G","1PST");
				String result=commandResult.getOutput();
				if(result!=null){
					m_scriptProperties.setProperty("1PST",result);
				}
				commandResult= runShellscript("-G","1PPE");
				result=commandResult.getOutput();
				if(result!=null){
					m_scriptProperties.setProperty("1PPE",result);
				}
			}
		}
	}
	
// OLD FILE FORMAT:
// shellcommand {-s 90501 -e 90505}	
//		#1JID=186
//		#1SNO=2
// NEW FILE FORMAT:
// study.traffic.Album_2.cls {parameter files}
// #1JNA=Job IMPORT (Mon Mar 11 14:22:43 CET 2013, admin)
// #1JID=186
// #1SNA=IMPORT SUBMANAGER [4]
// #1SID=2
// #1QUE=finished
// #1PRI=100
// #1TID=20130311142047
// #1DAT=20130311142047
// #1RTI=
// #1USE=admin
// #1SCN=study.traffic.Album_2.cls
// #1COM=
// #1TYP=class
// #1BPR=100
// #1RPR=0
// #1RET=0
	public String generateContent() throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		if (TYPE_JAVA.equals(m_type)){
			if(m_scriptClassName==null){
				return null;
			}
			StringBuffer ret = new StringBuffer();
			// The command line is rebuilt from the script name and arguments and also written back
			// into m_command.
			String command=IMScript.createCommandLine(m_scriptClassName, m_scriptArguments);
			this.setCommand(command);
			ret.append(command);
			if(m_jobInfo!=null){
				// Entries follow the enumeration order of the Properties table, which is not
				// sorted. Each entry is written as "\n#key=value".
				Enumeration<?> colids = m_jobInfo.keys();
				while(colids.hasMoreElements()){
					String colid = (String)colids.nextElement();
					String value = m_jobInfo.getProperty(colid);
					if( value!=null ){
						ret.append("\n#"+colid+"="+value);
					}
				}
			}
			Helper.DEBUG("collapsed new content generated: "+ret);	
			return ret.toString();
		}else return null;
	}

	/**
	 * Requires a loaded command. It resolves the script name and arguments first, then fills the
	 * original resource list and the subjob name from the script or the shell wrapper.
	 */
	public void generateTaskSpecificData() throws Throwable{
		if(m_command==null){
			throw new Throwable("m_command == null in generateTaskSpecificData");
		}
		generateScriptNameAndArgumentsFromCommand();
		
		if(TYPE_JAVA.equals(m_type)){
			IMScript script =Taskd.getScript(m_scriptClassName);
			this.m_origResourceNames=script.getResources(m_scriptArguments);
			this.m_subjobName= script.getDisplayName(m_scriptArguments);
		}else if(TYPE_SHELLSCRIPT.equals(m_type)){
			RunCommandResult commandResult=runShellscript("-E");
			this.m_origResourceNames= new ArrayList<String>();
			String result=commandResult.getOutput();
			if(result!=null){
				result=result.trim();
				// The "-E" output is trimmed and split on single spaces. Empty tokens are dropped,
				// so "a  b" gives [a, b].
				StringTokenizer resources= new StringTokenizer(result," ");
				while(resources.hasMoreTokens()){
					String resource = resources.nextToken();
					if(!"".equals(resource)){
						this.m_origResourceNames.add(resource);
					}
				}
			}
			RunCommandResult displayResult=runShellscript("-D");
			// The subjob name is replaced only when the "-D" run returns output; otherwise the
			// previous name is kept.
			if(displayResult.getOutput()!=null){
				this.m_subjobName=displayResult.getOutput();
			}
		}
	}
	
	/**
	 * For type "class" the script name must already be set, for example by
	 * generateTaskSpecificData, because it selects the IMScript to ask.
	 */
	public void createDuplicateID() throws Throwable {
		if(m_command == null){
			throw new Throwable("m_command == null in createDuplicateID");
		}
		
		if(TYPE_JAVA.equals(m_type)){
			IMScript script =Taskd.getScript(m_scriptClassName);
			this.m_duplicate = script.getDuplicateID(m_scriptArguments);			
		}else if(TYPE_SHELLSCRIPT.equals(m_type)){
			RunCommandResult displayResult=runShellscript("-I");
			if(displayResult.getOutput()!=null){
				String duplicate=displayResult.getOutput();
				if(null==duplicate){
					m_duplicate = new TaskDuplicate("",0);
				}else{
					// The trimmed "-I" output is read as "<id> <priority>". "abc 5" gives ID abc
					// and priority 5. "abc x" keeps priority 0 because the parse error is
					// swallowed. "abc" alone gives priority 0.
					duplicate=duplicate.trim();
					int pri=0;
					int spacePos=duplicate.indexOf(" ");
					String dupID="";
					if(spacePos!=-1){
						dupID=duplicate.substring(0,spacePos);
						try{
							pri=Integer.parseInt(duplicate.substring(spacePos+1));
						}
						catch(NumberFormatException e){}
					}else{
						dupID=duplicate;
					}
					m_duplicate = new TaskDuplicate(dupID, pri);
				}
			}
		}
		if(m_duplicate != null){
			Helper.DEBUG("NewTaskd","MAINLOG duplicate ID: " + m_duplicate.getDuplicateID() + " priority: " + m_duplicate.getPriority());
		}
	}
	
	/**
	 * Joins the long resource names in sorted order with "_", so {"b","a"} becomes "a_b". An empty
	 * set gives an empty name.
	 */
	public void createScheduledTreeName() {
		Iterator<String> resIter = m_longResourceNames.iterator();
		m_scheduledTreeName="";
		while(resIter.hasNext()){
			if(!"".equals(m_scheduledTreeName)){
				m_scheduledTreeName+="_";
			}
			m_scheduledTreeName+=resIter.next();
		}
		Helper.DEBUG("NewTaskd.createScheduledTreeName", "Name: " + m_scheduledTreeName);
	}
	
	/**
	 * Example: base 100, retry 2, job 7, subjob 3, task ID T, relative 5, type "class", time type
	 * "delay", 60 seconds gives 0100.<dateTime>_2.7.S3.TT.R0005.class_delay_60. Retry 0 omits
	 * "_2", and an empty time type omits the last suffix. %04d pads to four digits but does not
	 * truncate longer values.
	 */
	public String generateFileName(){
		String name="";
		
		name+=String.format("%04d", this.getTaskBasePriority())+'.'+this.getDateTime();
		if(this.getTaskRetry()>0){
			name+="_"+this.getTaskRetry();
		}
		name+='.'+ this.getJobID() + ".S" + this.getSubjobID() + ".T" + this.getTaskID() + ".R" + String.format("%04d", this.getTaskRelPriority()) + '.' +this.getTaskType();
		if(!"".equals(this.getTimetype())){
			name+="_"+this.getTimetype()+"_"+this.getTimeSeconds();
		}
		
		return name;
	}
	
	public void generateAndSetFileName(){
		String newName=this.generateFileName();
		this.setActFileName(newName);
		this.setOrigFileName(newName);
	}
	
	/**
	 * A date-time that cannot be parsed counts as already due, so the task is treated as runnable.
	 */
	public boolean timeOver(){
		GregorianCalendar cal = createCalendarFromDate();
		if(cal==null) return true;

		return (cal.before(new GregorianCalendar()) );
	}

	/**
	 * Parses the first 14 characters as yyyyMMddHHmmss in the default time zone. The month is
	 * reduced by 1 because Calendar months start at 0. A null, short or non-numeric string returns
	 * null.
	 */
	public GregorianCalendar  createCalendarFromDate() {
		int startYear=0,startMonth=0, startDay=0, startHour=0, startMin=0, startSecond=0;
		try{
			startYear   = Integer.parseInt(m_dateTime.substring(0,4));
			startMonth  = Integer.parseInt(m_dateTime.substring(4,6))-1;
			startDay    = Integer.parseInt(m_dateTime.substring(6,8));
			startHour   = Integer.parseInt(m_dateTime.substring(8,10));
			startMin    = Integer.parseInt(m_dateTime.substring(10,12));
			startSecond = Integer.parseInt(m_dateTime.substring(12,14));
		}catch(Throwable th){
			return null;
		}
		return(new GregorianCalendar(startYear,startMonth,startDay,startHour,startMin,startSecond));
	}
	

	/**
	 * Resolving the script name also loads the script properties on first use. The result is null
	 * when the key is absent.
	 */
	public String getScriptProperty(String property) throws Throwable{ 
		if(m_command == null){
			throw new Throwable("m_command == null in getScriptProperty");
		}
		generateScriptNameAndArgumentsFromCommand();
		return m_scriptProperties.getProperty(property);
	}
	
	/**
	 * Joins multiple values with "; ", so resources [a, b] give "a; b". An unknown field gives "".
	 */
	public String getInfo( String field , Queue queue ) throws Throwable {
		String[] infoArray=getInfoArray(field, queue);
		
		if(infoArray==null) return "";
		
		String info="";
		for(int j=0;j<infoArray.length;j++){
			info+=infoArray[j];
			if(j!=infoArray.length-1) info+="; ";
		}
		return(info);
	}
	


	/**
	 * Reads the task ID as yyyyMMdd followed by HHmmss. Parts that are missing or unparsable in
	 * the date stay 0 before the Calendar is built.
	 */
	public GregorianCalendar getTaskCreationDate() {
		String value = getTaskID();
		int seconds=0,minute=0,hour=0,day=0,month=0,year=0;
		if (value.length()>=8) 
		{ String dateString =value.substring(0, 8);
		  try {
			   year =Integer.parseInt(dateString.substring(0, 4));
			   month=Integer.parseInt(dateString.substring(4, 6));
			   day  =Integer.parseInt(dateString.substring(6, 8));
	      } 
		  catch (NumberFormatException ex) 
		  { ex.printStackTrace();
		  }
		}
		if (value.length()>=14) 
		{ String timeString=value.substring(8,14);
			hour  =Integer.parseInt(timeString.substring(0, 2)); 
			minute=Integer.parseInt(timeString.substring(2, 4)); 
			seconds=Integer.parseInt(timeString.substring(4, 6)); 
		}
		return (new GregorianCalendar(year,month-1,day,hour,minute,seconds));
	}

	/**
	 * Only a task in the RETRY queue has a retry date, formed as "<date>_<time>" from the
	 * date-time string. Other queues get "".
	 */
	public String getTaskRetryDate(Queue queue) {  
		String value="";
		if(Queue.RETRY == queue) {
			value = getDate() +'_'+ getTime(); 
		} 
		return (value);
	}

	public String getJobName( ) {
		String value=getJobInfoProp("1JNA"); 
	    if (value==null) { value="";   }
		return (value);
	}

	
	public String getTaskInitiatingUser( ) {
		String value=getJobInfoProp("1USE"); 
	    if (value==null) { value="";   }
		return (value);
	}

	/**
	 * Any failure, including a missing command, yields "" instead of an exception. A missing
	 * property can still give null.
	 */
	public String getTaskStudyId( ) {
		String value="";
		try {value=getScriptProperty("1PST");}
		catch(Throwable th) {;}
		return (value);
	}

	public String getTaskPeer( ) {  
		String value="";
		try {value=getScriptProperty("1PPE");} 
		catch(Throwable th) {;}
		return (value);
	}
	
	/**
	 * Nanoseconds since setRunStart. It means nothing for a task whose run start was never set.
	 */
	public long getTaskRunningTime() {  
		return System.nanoTime() - getRunStart();
	}
	
	/**
	 * Maps a field code to its values. Most codes yield one value, and "1RES" yields one entry per
	 * original resource. "1SNO" and "1SID" both give the subjob ID. "1TRT" answers only for the
	 * RUNNING queue. Unknown codes, or a getter returning null, give null.
	 */
	public String[] getInfoArray( String field , Queue queue ) throws Throwable {
		String value = null;
		if ( "1JID".equals( field ) )  {  
			value=getJobID(); 
		} else if ( "1JNA".equals( field ) ) {  
			value=getJobName(); 
		} else if ( "1SNO".equals( field ) ) {  
			value=getSubjobID(); 
		} else if ( "1SID".equals( field ) ) {  
			value=getSubjobID(); 
		} else if ( "1SNA".equals( field ) ) {  
			value=getSubjobName(); 
		} else if ( "1PRI".equals( field ) ) {  
			value=""+getTaskPriority(); 
		} else if ( "1TID".equals( field ) )  { 
			value=getTaskID(); 
	    } else if ( "1DAT".equals( field ) )  {  
		  // Normalizes the creation date taken from the task ID back into a 14-digit string.
		  value=new SimpleDateFormat("yyyyMMddHHmmss").format(getTaskCreationDate().getTime()); 
		} else if ( "1RTI".equals( field ) )  {  
		  value=getTaskRetryDate(queue); 
		} else if ( "1USE".equals( field ) )  {  
		  value=getTaskInitiatingUser(); 
		} else if ( "1SCN".equals( field ) )  {  
		  value=getTaskScriptClassName(); 
		} else if ( "1COM".equals( field ) )  {  
		  value=getTaskCommand(); 
		} else if ( "1TYP".equals( field ) )  {  
		  value=getTaskType(); 
		} else if ( "1BPR".equals( field ) )  {  
		  value= ""+getTaskBasePriority(); 
		} else if ( "1RPR".equals( field ) )  {  
		  value= ""+getTaskRelPriority(); 
		} else if ( "1RET".equals( field ) )  {  
		  value= ""+getTaskRetry(); 
		} else if ( "1RES".equals( field ) )  {  
		  List<String> res = getTaskOrigResourceNames(); 
		  return res.toArray(new String[0]); 
		} else if ( "1PST".equals( field ) )  {  
		  value=getTaskStudyId(); 
		} else if ( "1PPE".equals( field ) )  {  
		  value=getTaskPeer(); 
		} else if ( "1TRT".equals( field ) && (Queue.RUNNING == queue))  {
		  value= "" + getTaskRunningTime();
		}
		if(value == null) return null;
		else {
			return new String [] { value };
		}
	}
	
	
	/**
	 * Only "1PST" is checked. A filter that is absent or empty is skipped, and so is a task with
	 * no value for the field. The result is false only when the field manager reports a mismatch.
	 */
	public boolean checkFilters( Session session, Properties filters , Queue queue ) throws Throwable {
		String[] checkedFields=new String[]{"1PST"};
		TableBrokerFacade tb = (TableBrokerFacade)(Connector.getInstance().get(TableBrokerFacade.Caller));
		if(filters!=null){
			for(int i=0;i<checkedFields.length;i++){
				String field=checkedFields[i];
				String filter = filters.getProperty(field);
				if(filter!=null && !"".equals(filter)){
					String[] values=getInfoArray(field, queue);
					if( values!=null && values.length>0 ) {
						String value=values[0];
						if(!tb.getDefaultFieldManager().isMatching(session, field, filter, value, false)) return false; // return false if filter does not match
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Collects the info values of the given fields, "1QUE" being the queue name.
	 */
	public String getInfo( String[] fields , Queue queue ) throws Throwable {
		StringBuffer info = new StringBuffer(1024);
		for(int i=0;i<fields.length;i++){
			String field=fields[i];
			if("1QUE".equals(field)){
				// "1QUE" is not handled by getInfoArray, so the queue name is supplied here.
				Taskd.addToInfo(info, queue.getName());
			} else {
				String value=getInfo(field,queue);
				Taskd.addToInfo(info, value);
			}
		}
		return info.toString();
	}
	
	/**
	 * Adds one value under values[fullID][field], creating the inner table and set when absent. A
	 * duplicate value collapses into the set.
	 */
	public void putInfo(Hashtable<String, Hashtable<String, Set<String>>> values, String fullID, String field, String value)
	{	Hashtable<String, Set<String>> valSetJob=values.get(fullID);
		if(valSetJob==null){
			valSetJob = new Hashtable<String, Set<String>>();	
		}
		Set<String> valSet =valSetJob.get(field);
		if(valSet==null){
			valSet= new HashSet<String>();
		}
		valSet.add(value);
		valSetJob.put(field,valSet);
		values.put(fullID, valSetJob);
	}
	
	/**
	 * Aggregates this task's fields into the shared table, keyed by the job ID, or by the full
	 * job/subjob ID when type is "Subjob" and a subjob ID exists. Only fields that
	 * Taskd.isAggregated accepts are collected, and a task without a job ID adds nothing.
	 */
	public void getAggregatedInfo( Hashtable<String, Hashtable<String, Set<String>>> values, String[] fields , Queue queue, String type) throws Throwable {
		String jobID = this.getJobID();
		if(jobID!=null){
			String ID=jobID;
			if("Subjob".equals(type)){
				if(this.getSubjobID()!=null){
					ID=Taskd.createfullID(jobID,this.getSubjobID());
				}
			}
			for(int i=0;i<fields.length;i++){
				String field=fields[i];
				if(Taskd.isAggregated(field)){
					String[] valueArray;
					if("1QUE".equals(field)){
						valueArray=new String[]{queue.getName()};
					}else if("1TNO".equals(field)){
						String value="1";
						Hashtable<String,Set<String>> valSetJob=values.get(ID);
						if(valSetJob!=null){
							Set<String> valSet=valSetJob.get(field);
							if(valSet!=null){
								Iterator<String> iter=valSet.iterator();
								if(iter.hasNext()){
									String oldVal=iter.next();
									try{
										int oldInt=Integer.parseInt(oldVal);
										value= (oldInt+1)+"";
									}catch(Throwable th){
										;
									}
								}
								valSet.clear();
							}
						}
						valueArray=new String[]{value};
					}
					else{
						valueArray=getInfoArray(field, queue);
					}
					if(valueArray!=null){
						for(int j=0;j<valueArray.length;j++){
							putInfo(values, ID, field,valueArray[j]);
						}
					}
				}
			}
		}
	}


	private void debugPrint() {
		Helper.DEBUG("NewTaskd","m_origFileName: "    + m_origFileName);
		Helper.DEBUG("NewTaskd","m_basePriority: "    + m_basePriority);
		Helper.DEBUG("NewTaskd","m_relPriority: "     + m_relPriority);
		Helper.DEBUG("NewTaskd","m_priority: "        + m_priority);
		Helper.DEBUG("NewTaskd","m_date: "            + m_dateTime);
		Helper.DEBUG("NewTaskd","m_type: "            + m_type);
		Helper.DEBUG("NewTaskd","m_jobID: "           + m_jobID);
		Helper.DEBUG("NewTaskd","m_subJobID: "        + m_subjobID);
		Helper.DEBUG("NewTaskd","m_taskID: "          + m_taskID);
		Helper.DEBUG("NewTaskd","m_retry: "           + m_retry);
	}

	/**
	 * A lower effective priority sorts first. Ties are broken by the date-time string, which sorts
	 * chronologically when all values share the same fixed-width digit format, and then by the
	 * original file name.
	 */
	public int compareByPriority(TaskObject other) {
	// compare by priority, date, filename
		if(m_priority == other.m_priority){
			int dateDiff=m_dateTime.compareTo(other.m_dateTime);
			if(dateDiff!=0){
				return dateDiff;
			}else{
				return m_origFileName.compareTo(other.m_origFileName);
			}
		}else{
			if(m_priority < other.m_priority){
				return -1;
			}else {
				return 1;
			}
		}
	}
	
	public boolean equalsByPriority(TaskObject other) {    
		// True exactly when compareByPriority returns 0.
		return (m_priority==other.m_priority && m_dateTime.equals(other.m_dateTime) && m_origFileName.equals(other.m_origFileName));
	}
	
	public int compareByDate(TaskObject other) {
	// compare by date, filename
			int dateDiff=m_dateTime.compareTo(other.m_dateTime);
			if(dateDiff!=0){
				return dateDiff;
			}else{
				return m_origFileName.compareTo(other.m_origFileName);
			}
	}
	
	/**
	 * Compares only the date-time, while compareByDate also compares file names.
	 */
	public boolean equalsByDate(TaskObject other) {    
		return (m_dateTime.equals(other.m_dateTime));
	}

	/**
	 * Asks the script or the shell wrapper ("-C") to clean up. Exceptions are logged, not thrown,
	 * so callers continue regardless.
	 */
	public void runCleanup(){
		try{
			if(TaskObject.TYPE_JAVA.equals(this.getTaskType())){
				IMScript script =Taskd.getScript(this.getTaskScriptClassName());
				script.cleanup(this.getScriptArguments());
			}else if(TaskObject.TYPE_SHELLSCRIPT.equals(this.getTaskType())){
				this.runShellscript("-C");
			}
		}
		catch(Exception e){
			Helper.ERRORLOG("NewTaskd.runCleanup","Filename: "+this.getActFileName()+", EXCEPTION: "+Helper.toString(e));
		}
	}
	
	/**
	 * 
	 * @param secondsToAdd : seconds to add to the current datestring
	 */
	public void calcFutureRunningTime(int secondsToAdd){
		GregorianCalendar cal=this.createCalendarFromDate();
		if(cal==null){
			Helper.ERRORLOG("Calendar not created, m_datetime:"+this.m_dateTime+" for file:"+this.getActFileName());
		}else{
			// Example: a time of 12:00:00 plus 90 seconds becomes 12:01:30. Calendar arithmetic
			// carries into minutes, hours and days. An unparsable date-time leaves the stored
			// value unchanged.
			cal.add(Calendar.SECOND,secondsToAdd);
			this.setDateTime(Taskd.calcDayTimeStr(cal));
			Helper.DEBUG("future time was set to: "+this.getDateTime()+" for task:"+this.getActFileName());
		}
	}

}
