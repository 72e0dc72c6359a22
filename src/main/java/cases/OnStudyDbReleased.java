/*
 * Handles a "study database entry released" event for one study. It reads every file name that the
 * object table holds for the study and removes the "database" reference on each object file. That
 * reference removal is what later feeds "object file released" events. Bad or missing arguments
 * return -3, and any exception during the query returns 1.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnStudyDbReleased extends IMScript
{
  /**
   * A single logger is shared by all instances. Its facility comes from the LOG_FACILITY
   * environment setting.
   */
  static Syslog genLogger = new Syslog("onstudydbreleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

  protected boolean parseArguments(String[] argv, Properties prpArgs)
  {
    if(null==argv) return false;

    boolean bReturn = true;
    try
    {
      // The -i value is stored under "study", not "id". An unknown option fails the parse only
      // when the parser also reports an error.
      GetOpt go = new GetOpt(argv, "e:t:i:");
      String opt = null;
      for (; null != (opt = go.getNextOption());)
      {
        if ("e".equals(opt)) prpArgs.setProperty("event", go.getArgument());
        else if ("t".equals(opt)) prpArgs.setProperty("type", go.getArgument());
        else if ("i".equals(opt)) prpArgs.setProperty("study", go.getArgument());
        else if (0 != go.getError()) bReturn = false;
      }
    }
    catch (Throwable th)
    { bReturn = false; }
    return bReturn;
  }

  protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
  {
    int returnCode=0;

    String event=prpArgs.getProperty("event");
    String type=prpArgs.getProperty("type");
    String study=prpArgs.getProperty("study");

    // All three values must be present before their contents are checked. Each failed check
    // returns -3.
    if(null==event || null==type || null==study)
    {
      this.genLogger.syslog(3, "Missing arguments: ["+event+"/"+type+"/"+study+"]");
      return -3;
    }

    if(!"STUDYDB".equals(type))
    {
      this.genLogger.syslog(3, "Invalid argument: ["+type+"]");
      return -3;
    }
    if(!"RELEASED".equals(event))
    {
      this.genLogger.syslog(3, "Invalid argument: ["+event+"]");
      return -3;
    }

    //remove the object file references held by the study's database entries.
    // Object ids are built as "study/FNAME", the same form OnObjectFileReleased splits at the
    // first slash.
    try(PreparedStatement ps = IMEnv.getDB().prepareStatement(
          "select FNAME from "+IMEnvBase.getEnv("OBJECTTBL")+" where STYIUID=?"))
    {
      // The study id is bound as a parameter. The table name comes from the OBJECTTBL setting.
      ps.setString(1, study);
      // Each row yields an object id such as "S1/img.dcm" for study "S1" and FNAME "img.dcm".
      ResultSet rs = ps.executeQuery();
      while(rs.next()) ReferenceCounter.removeReference("OBJECTFILE", study+"/"+rs.getString("FNAME"), "database");
      rs.close();
    }
    catch(Throwable th)
    {
      this.genLogger.syslog(3,"Exception: "+Helper.throwable2String(th));
      // Any failure, including one partway through the rows, returns 1. References already removed
      // stay removed.
      returnCode=1;
    }

    return returnCode;
  }

  protected String getDisplayName(Properties args)
  {
    return "Releases Study Database entry";
  }

  protected String getProperty(String property, Properties args)
  {
    // The study id doubles as the task's "1PST" property value.
    if("1PST".equals(property))
      return args.getProperty("study", "Unknown study");
    else
      return super.getProperty(property, args);
  }

  protected List<String> getResources(Properties args)
  {
    // Only database work is done here, so only the database resource is listed.
    ArrayList<String> resources = new ArrayList<String>();
    resources.add("System.DB");
    return resources;
  }
}
