/*
 * Handles a "study directory released" event by tearing down everything held for one study. It
 * loads the study's store state and, if a parent device is found, queues a child task that removes
 * the study reference there. It then records whether the study is an order and deletes the study's
 * data, cache and processed resources, its study data directory and its lock file. Next it deletes
 * the study's rows from the study, object and report tables. Finally, for a non-order study on a
 * parent-database-only setup, it starts a study sync. Bad arguments return -3, and IMException or
 * SQLException return 1.
 */
package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnStudydirReleased extends IMScript
{
  static Syslog genLogger = new Syslog("OnStudydirReleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

  protected boolean parseArguments(String[] argv, Properties prpArgs)
  {
    if(null==argv)
      return false;

    boolean bReturn=true;
    try
    {
      GetOpt go=new GetOpt(argv, "t:e:i:");
      String opt=null;
      for(; null!=(opt=go.getNextOption());)
      {
        if("t".equals(opt)) prpArgs.setProperty("type", go.getArgument());
        else if("e".equals(opt)) prpArgs.setProperty("event", go.getArgument());
        else if("i".equals(opt)) prpArgs.setProperty("id", go.getArgument());
        else bReturn=false;
      }
      // As in the other handlers, unknown options are reported only after all options are read.
      if(0!=go.getError())
        bReturn=false;
    }
    catch(Throwable th)
    { bReturn=false; }
    return bReturn;
  }

  protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
  {
    String type=prpArgs.getProperty("type");
    String event=prpArgs.getProperty("event");
    String study=prpArgs.getProperty("id");
    // Type must be STUDYDIR and event RELEASED. The -i value is the study id itself, with no slash
    // split.
    if(!"STUDYDIR".equals(type) || !"RELEASED".equals(event) || null==study)
    {
      this.genLogger.syslog(3, "Invalid argument: Type: "+type+"; Event: "+event+"; Study: "+study);
      return -3;
    }

    try
    {
      // The own device is looked up before the state is loaded, so a missing configuration fails
      // the task before anything is read or removed.
      StoreState storestate = new StoreState(study);
      DotcomDevice selfDevice = DotcomConfig.selfDevice();
      if(selfDevice==null){
        throw new IMException("Error getting device configuration from dotcom configuration");
      }
      storestate.load();
      String parent = storestate.getNextToStudyTop(selfDevice);

      if(null!=parent)
      {
        // For study "S1" and parent "hostA", the task text is the converted CASES_HOME path
        // followed by ".SetStudyPrp -s "S1" -o removereference -H hostA", run as a class task.
        String opTask = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"));
        opTask += ".SetStudyPrp -s \"" + study + "\"" + " -o removereference -H " + parent;
        context.createChildTask("SET_STUDY_PROPERTY", opTask, "class");
      }

      //1. check if it is an order or not.
      boolean isOrder=StudyToolbox.isOrder(study);
      // Logged at debug level so the order decision can be traced.
      this.genLogger.syslog(7, "isOrder("+study+"): "+isOrder);

      //2. remove study directories.
      RepositoryHandler.removeResource(RepositoryHandler.DATA, study);
      RepositoryHandler.removeResource(RepositoryHandler.CACHE, study);
      // The cache holds both the study entry and a separate "study.ima" entry, so each one is
      // removed.
      RepositoryHandler.removeResource(RepositoryHandler.CACHE, study + ".ima");
      RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, study);
      Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA")+"/"+study);
      (new File(IMEnvBase.getEnv("LOCK_VAR")+"/r_"+study)).delete();

      //3. remove database entries
      PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?");
      ps.setString(1, study);
      ps.executeUpdate();
      ps.close();
      // The same statement variable is reused for the three deletes. The study and object tables
      // are keyed by STYIUID, and the report table by SRCSTUDY.
      ps = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID=?");
      ps.setString(1, study);
      ps.executeUpdate();
      ps.close();
      ps = IMEnv.getDB().prepareStatement("delete from "+IMEnvBase.getEnv("REPORTTBL")+" where SRCSTUDY=?");
      ps.setString(1, study);
      ps.executeUpdate();
      ps.close();

      //4. start syncstudy task
      if(!isOrder && DotcomConfig.isParentDbOnly())
      {
        // The order flag was computed before the rows were deleted, and that earlier value is used
        // here.
        this.genLogger.syslog(7, "Start syncstudy for "+study);
        StudySynchronizer.startTask(context, study, true);
      }
      return 0;
    }
    catch(IMException imEx)
    {
      // Both caught exception types return 1. Any other exception is not caught here.
      this.genLogger.syslog(3, "Excpetion caught while releasing "+type+" / "+study+" : "+Helper.throwable2String(imEx));
      return 1;
    }
    catch(SQLException sqlEx)
    {
      this.genLogger.syslog(3, "Excpetion caught while releasing "+type+" / "+study+" : "+Helper.throwable2String(sqlEx));
      return 1;
    }
  }

  protected String toPrintString(Properties args)
  {
    String type=args.getProperty("type", "-");
    String event=args.getProperty("event", "-");
    String study=args.getProperty("id", "-");
    return "Handles 'study directory released' event: Type: "+type+"; Event: "+event+"; Study: "+study;
  }

  protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode)
  {
    String study=args.getProperty("id", "UNKNOWN_STUDY");

    String id="onstudydirreleased."+study;
    String message="handling study directory released event: "+study;
    // A returnCode of -1 gives a single "failed" message. A positive code reports only when retry
    // is a multiple of ten, so retries 0, 10 and 20 report with ids ending ".0", ".10" and ".20",
    // while retry 3 returns null.
    if(returnCode==-1)
      return new DrWatson(id+".failed", 1, 0, "FAILED: "+message);
    else if(returnCode>0 && (retry%10)==0) //every 10th retry
      return new DrWatson(id+"."+retry, 1, 0, "ERROR: "+message+" [Retry #"+retry+"]");

    return null;
  }

  protected String getDisplayName(Properties args)
  {
    return "Releases Study directory";
  }

  protected String getProperty(String property, Properties args)
  {
    if("1PST".equals(property))
      return args.getProperty("id", "Unknown study");
    else
      return super.getProperty(property, args);
  }

  protected List<String> getResources(Properties args)
  {
    // runCommand removes the study's files and its database rows.
    ArrayList<String> resources = new ArrayList<String>();    
    resources.add("System.DISK");
    resources.add("System.DB");
    return resources;
  }
}
