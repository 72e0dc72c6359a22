/*
 * Handles an "object file released" event whose id has the form "study/file". It deletes that file
 * from the study's data directory and drops the file's reference on the study directory. It then
 * updates the study's table entries and, unless the study is an order, starts a sync of the study.
 * runCommand returns -1 for bad input and 1 when the delete or the reference removal fails.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.StudySynchronizer;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OnObjectFileReleased extends IMScript
{
  protected boolean parseArguments(String[] argv, Properties prpArgs)
  {
    if(null==argv)
      return false;

    boolean bReturn=true;
    try
    {
      // Each of -t, -e and -i takes an argument, which is stored as "type", "event" or "id".
      GetOpt go=new GetOpt(argv, "t:e:i:");
      String opt=null;
      for(; null!=(opt=go.getNextOption());)
      {
        if("t".equals(opt)) prpArgs.setProperty("type", go.getArgument());
        else if("e".equals(opt)) prpArgs.setProperty("event", go.getArgument());
        else if("i".equals(opt)) prpArgs.setProperty("id", go.getArgument());
        else bReturn=false;
      }
      // An unknown option only clears the flag, and the loop goes on, so every option is still
      // read before the parser's own error count is checked.
      if(0!=go.getError())
        bReturn=false;
    }
    catch(Throwable th)
    { bReturn=false; }
    return bReturn;
  }

  protected int runCommand(Properties prpArgs, int retry, IMScriptContext context)
  {
    String event=prpArgs.getProperty("event");    
    String type=prpArgs.getProperty("type");
    String object=prpArgs.getProperty("id");
    if(!"OBJECTFILE".equals(type) || !"RELEASED".equals(event) || null==object)
    {
      Helper.ERRORLOG("OnObjectFileReleased", "Invalid argument: Type: "+type+"; Event: "+event+"; Object: "+object);
      return -1;
    }

    // The id is split at its first slash, so "S1/dir/img.dcm" gives study "S1" and file
    // "dir/img.dcm". An id that starts with a slash gives an empty study name.
    int p=object.indexOf('/');
    if(-1==p)
    {
      Helper.ERRORLOG("OnObjectFileReleased", "Invalid object: "+object);
      return -1;
    }
    String study=object.substring(0, p);
    String file=object.substring(p+1);

    String studyDir=RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
    if(null==studyDir)
    {
      Helper.ERRORLOG("OnObjectFileReleased", "Study directory does not exist: "+study);
      return -1;
    }

    //first check if it is an order or not.
    boolean isOrder=StudyToolbox.isOrder(study);

    File f=new File(studyDir+"/"+file);
    // A file that is already gone is not an error, so a rerun after a partial success still goes
    // on to release the reference.
    if(f.exists())
    {
      // file exists...
      if(!f.delete())
      {
        Helper.ERRORLOG("OnObjectFileReleased", "Object file could not be deleted: "+studyDir+"/"+file);
        // Failures after the checks return 1 rather than -1, which keeps them apart from bad
        // input.
        return 1;
      }
    }

    //release this file's reference on the study directory
    if(!ReferenceCounter.removeReference("STUDYDIR", study, "file"))
    {
      Helper.ERRORLOG("OnObjectFileReleased", "Removing "+file+" reference from STUDYDIR/"+study+" failed");
      return 1;
    }

    //1. update patient and study table
    RegisterDicomFile.updateStudyOnObjectTable(study);

    //2. sync the study to child servers
    if(!isOrder)
      StudySynchronizer.startTask(context, study, true);

    // The table update and the sync start are run without checking any result, so reaching this
    // line always reports success.
    return 0;
  }

  protected String toPrintString(Properties args)
  {
    String type=args.getProperty("type", "-");
    String event=args.getProperty("event", "-");
    String object=args.getProperty("id", "-");
    return "Handles 'object file released' event: Type: "+type+"; Event: "+event+"; object: "+object;
  }

  protected String getDisplayName(Properties args)
  {
    return "Releases object file";
  }

  protected String getProperty(String property, Properties args)
  {
    // Unlike runCommand, the study is taken only when the slash is past index 0. A missing id
    // throws inside the try and is caught, so the result falls back to "Unknown study".
    if("1PST".equals(property))
    {
      String object=args.getProperty("id");
      String study=null;
      try
      {
        int p=object.indexOf('/');
        if(p>0){ study=object.substring(0, p); }
      }
      catch(Throwable th) {}
      return (null==study)?"Unknown study":study;
    }
    else
      return super.getProperty(property, args);
  }

  protected List<String> getResources(Properties args)
  {
    // The command deletes a file and updates tables, so it lists both the disk and the database
    // resource.
    ArrayList<String> resources = new ArrayList<String>();
    resources.add("System.DISK");
    resources.add("System.DB");
    return resources;
  }
}
