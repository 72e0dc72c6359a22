/*
 * Static helpers for the task daemon. They split compound task IDs, render the jobs/sub-jobs/tasks
 * page selector, and forward priority, schedule and delete requests either directly to Taskd or
 * through the TaskInfo stub in the local RMI registry. They also propagate priority changes to
 * neighbor devices over HTTP and generate deviceResources.cfg. generateDeviceResourcesFile calls
 * getRule for each device and category row, and getRule walks the category parent chain to build
 * dotted rule names. The in-process or RMI path is chosen by the JVM system property Taskd being
 * "true".
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.descriptors.usermanager.Session;
import com.erad.pacs.connector.Connector;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class TaskToolbox {
    /**
     * An entry is kept only if it splits into exactly three parts, job/subjob/task. For example
     * "J1/null/T7" gives (J1, null, T7), while "J1//T7" keeps an empty-string subjob. "J1//"
     * splits to one part because String.split drops trailing empty strings, so it is skipped, as
     * are null entries.
     */
    public static List<TaskIdentifier> decomposeIDs(String[] compoundIDs) {
        List<TaskIdentifier> IDlist = new ArrayList<TaskIdentifier>();

        for (int i = 0; i < compoundIDs.length; i++) {
            String actID = compoundIDs[i];
            if (actID != null) {
                String[] actVec = actID.split("/");
                if ((actVec != null) && (actVec.length == 3)) {
                    if ("null".equals(actVec[0])) actVec[0] = null;
                    if ("null".equals(actVec[1])) actVec[1] = null;
                    if ("null".equals(actVec[2])) actVec[2] = null;
                    IDlist.add(new TaskIdentifier(actVec[0], actVec[1], actVec[2]));
                }
            }
        }
        return IDlist;
    }

    /**
     * The option whose label equals actual ("Jobs", "Sub-jobs" or "Tasks") is marked selected; any
     * other value selects none. The onchange handler navigates by option index 0, 1 or 2.
     */
    public static String getTableSelect(Session session, String actual) throws IOException {
        StringBuffer res = new StringBuffer();
        res.append("<nobr><font size=\"4\">" + LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_TABLE") +
                ": <select name=\"selTable\"" +
                "onchange='if( selectedIndex == 0 ) document.location.href=\"/imadmin/jobs.jsp\";" +
                "else if( selectedIndex == 1 ) document.location.href=\"/imadmin/subjobs.jsp\";" +
                "else document.location.href=\"/imadmin/tasksnew.jsp\";'>");
        res.append("<option value=\"0\"" + ("Jobs".equals(actual) ? " selected " : "") + ">Jobs");
        res.append("<option value=\"1\"" + ("Sub-jobs".equals(actual) ? " selected " : "") + ">Sub-jobs");
        res.append("<option value=\"2\"" + ("Tasks".equals(actual) ? " selected " : "") + ">Tasks");
        res.append("</select></font></nobr>");
        return res.toString();
    }

    /**
     * Job-level change: subjob and task IDs are passed as null.
     */
    public static void changeRelPriority(String relPri, String jobID) {
        changeRelPriority(relPri, jobID, null, null);
    }

    /**
     * Every failure is logged and swallowed, so the caller cannot tell whether the change was
     * applied. This includes a non-numeric relPri, a missing or unparsable RMIREGISTRY_PORT, and
     * an unbound stub.
     */
    public static void changeRelPriority(String relPri, String jobID, String subjobID, String taskID) {
        try {
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            TaskInfo stub = (TaskInfo) registry.lookup("EradTaskInfo");
            int relPriInt = Integer.parseInt(relPri);
            stub.changeRelPriority(jobID, relPriInt, subjobID, taskID);
        } catch (Throwable e) {
            Helper.ERRORLOG("TaskToolBox.changeRelPriority", "Exception: " + e.toString());
        }
    }

    public static void propagateRelPriorityChange(String relPri, String jobId, String peer) throws IMException {
        // finding neighbor devices
        DotcomDevice selfDev = DotcomConfig.selfDevice();

        Helper.DEBUG("propagateRelPriorityChange called, job id:" + jobId + " rel. priority:" + relPri);
        List<String> devices = selfDev.getNeighbors();
        // The device named by peer is dropped so the change is not sent back to it.
        if (peer != null) devices.remove(peer);


        // creating the url
        StringBuffer url = new StringBuffer();
        url.append("/dotcom/changeTaskpriority.jsp?cJobId=");
        url.append(Helper.URLEncodeUTF8(jobId));
        // jobId is URL-encoded, relPri is appended as given.
        url.append("&cRelPriority=").append(relPri);
        // calling all neighbor devices
        Iterator<String> iter = devices.iterator();
        while (iter.hasNext()) {
            String dev = iter.next();
            try {
                // A failing device is logged and the loop continues with the remaining neighbors.
                Dotcom.getHttpPage(dev, url.toString(), null, null, null);
            } catch (Exception e) {
                Helper.ERRORLOG("propagateRelPriorityChange", "Relative priority could not be set on peer " + dev);
            }
        }
    }

    public static void createTablePage(Session session, String type, String thisPage, String tableDisplay, int listType, String mainID) throws IMException {
    }

    /**
     * Builds deviceResources.cfg in CONF from the device table and then the category table,
     * concatenating rule lines of the form Name="limit". Any exception is logged and the file is
     * not written.
     */
    public static void generateDeviceResourcesFile() {
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        String targetTable = IMEnvBase.getEnv("TARGETTBL");
        String categoryTable = IMEnvBase.getEnv("DEVICECATTBL");
        // Category column names are looked up by code through the table broker rather than
        // hard-coded.
        String catNameDBName = tb.getDbName("DCNA");
        String catParentDBName = tb.getDbName("DCPA");
        String catResnoDBName = tb.getDbName("DCRN");

        // read the device default resource number from resources.cfg in CONF and TASKD_HOME
        String fileName = "resources.cfg";
        DualPropsConfigReader resourcesCfg =
                new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + fileName, IMEnvBase.getEnv("TASKD_HOME") + "/" + fileName);
        IMProperties resourceProps = resourcesCfg.getProperties();
        // A DeviceDefault of -1 means none. A missing or unparsable value also leaves -1, so no
        // wildcard category rules are produced.
        int deviceDefault = -1;
        if ((resourceProps != null) && (resourceProps.getProperty("DeviceDefault") != null)) {
            try {
                deviceDefault = Integer.parseInt(resourceProps.getProperty("DeviceDefault"));
            } catch (Exception e) {
            }
        }
        Helper.DEBUG("generateDeviceResourcesFile runs, devicedefault:" + deviceDefault);

        String content = "";
        try (Statement st = IMEnv.getDB().createStatement();
             Statement st2 = IMEnv.getDB().createStatement()) {
            // Devices are ordered by ID, so device rules appear in a stable order in the output.
            ResultSet resDev = st.executeQuery("select * from " + targetTable + " order by ID");
            while (resDev.next()) {
                String deviceName = resDev.getString("ID");
                String deviceLimit = resDev.getString("RESOURCENO");
                String DICOMLimit = resDev.getString("RESOURCEDICOM");
                String HTTPLimit = resDev.getString("RESOURCEHTTP");
                String RegLimit = resDev.getString("RESOURCEREG");
                String DbaseRegLimit = resDev.getString("RESOURCEDBASEREG");
                // A missing or non-numeric RESOURCENO still produces a rule, with the value -1.
                int limit = -1;    // not set as category or device default
                if (deviceLimit != null) {
                    try {
                        limit = Integer.parseInt(deviceLimit);
                    } catch (NumberFormatException e) {
                    }
                }
                String category = resDev.getString("CATEGORYID");
                // Device "CT1", in top-level category "Radiology", with RESOURCENO "4" and
                // RESOURCEDICOM "2" yields System.NET.Devices.Radiology.CT1="4" and
                // System.NET.Devices.Radiology.CT1.DICOM="2".
                String rule = getRule(deviceName, category, limit, DICOMLimit, HTTPLimit, false);
                content += rule;

                // REG and DBASEREG lines use the bare device name without the category prefix, and
                // are written only for numeric values.
                if (RegLimit != null) {
                    try {
                        int RegInt = Integer.parseInt(RegLimit);
                        content += "System.REG.Process." + deviceName + "=\"" + RegInt + "\"\n";
                    } catch (NumberFormatException e) {
                    }
                }
                if (DbaseRegLimit != null) {
                    try {
                        int DbaseRegInt = Integer.parseInt(DbaseRegLimit);
                        content += "System.DBASEREG.Process." + deviceName + "=\"" + DbaseRegInt + "\"\n";
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // Each category row gets its own rule named by its parent chain. When a device default
            // is set, it also gets a wildcard rule; with a default of 3, top-level "Radiology"
            // adds System.NET.Devices.Radiology.*="3".
            ResultSet resCat = st2.executeQuery("select * from " + categoryTable);
            while (resCat.next()) {
                String categoryName = resCat.getString(catNameDBName);
                String categoryLimit = resCat.getString(catResnoDBName);
                int limit = -1;    // used when the resource number has not been set in the categories table
                if (categoryLimit != null) {
                    try {
                        limit = Integer.parseInt(categoryLimit);
                    } catch (NumberFormatException e) {
                    }
                }
                String category = resCat.getString(catParentDBName);
                String rule = getRule(categoryName, category, limit, null, null, false);
                content += rule;
                if (deviceDefault != -1) {
                    rule = getRule(categoryName, category, deviceDefault, null, null, true);
                    content += rule;
                }
            }

            // Reached only after both tables were read without an exception.
            Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/deviceResources.cfg", content);
        } catch (Exception e) {
            Helper.ERRORLOG("generateDeviceResourcesFile", "EXCEPTION:" + Helper.throwable2String(e));
        }
    }

    /**
     * Starting from category, each found row's name is prepended to name, and the walk moves to
     * its parent. The walk stops at null, at "-1", or at an ID with no row. A row with a null name
     * is skipped in the prefix, but its parent is still followed.
     */
    public static String getRule(String name, String category, int limit, String DICOMlimit, String HTTPlimit, boolean isDefault)
            throws SQLException {
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
        String categoryTable = IMEnvBase.getEnv("DEVICECATTBL");
        String catIDDBName = tb.getDbName("DCID");
        String catNameDBName = tb.getDbName("DCNA");
        String catParentDBName = tb.getDbName("DCPA");

        // walk up the category hierarchy, prefixing the name with each category name
        PreparedStatement st = IMEnv.getDB().prepareStatement("select * from " + categoryTable + " where " + catIDDBName + "=?");
        while (category != null) {
            if ("-1".equals(category)) break;
            st.setString(1, category);
            ResultSet resCat = st.executeQuery();
            if (resCat.next()) {
                String categoryName = resCat.getString(catNameDBName);
                if (categoryName != null) {
                    name = categoryName + "." + name;
                }
                category = resCat.getString(catParentDBName);
            } else category = null;
        }
        st.close();
        // A wildcard rule carries only the limit; DICOM and HTTP limits are not used.
        if (isDefault) {
            return "System.NET.Devices." + name + ".*=\"" + limit + "\"\n";
        }
        String rules = "System.NET.Devices." + name + "=\"" + limit + "\"\n";
        // Non-numeric DICOM or HTTP values are left out. Numeric ones are rewritten via parseInt,
        // so "07" becomes "7".
        if (DICOMlimit != null) {
            try {
                int DICOMInt = Integer.parseInt(DICOMlimit);
                rules += "System.NET.Devices." + name + ".DICOM=\"" + DICOMInt + "\"\n";
            } catch (NumberFormatException n) {
            }
        }
        if (HTTPlimit != null) {
            try {
                int HTTPInt = Integer.parseInt(HTTPlimit);
                rules += "System.NET.Devices." + name + ".HTTP=\"" + HTTPInt + "\"\n";
            } catch (NumberFormatException n) {
            }
        }
        return rules;
    }

    public static boolean isInTaskdVM() {
        Properties sp = System.getProperties();
        // True only when the JVM was started with the system property Taskd set to "true".
        return ("true".equals(sp.getProperty("Taskd")));
    }

    public static boolean scheduleVMIndependent(String fileName) throws Throwable {
        // Inside the daemon JVM the call goes straight to Taskd; elsewhere it goes through the RMI
        // stub, and lookup or remote errors propagate to the caller.
        if (isInTaskdVM()) return Taskd.schedule(fileName);
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        TaskInfo stub = (TaskInfo) registry.lookup("EradTaskInfo");
        return stub.schedule(fileName);
    }

    public static boolean deleteVMIndependent(String taskName) throws Throwable {

        Properties sp = System.getProperties();
        // Same in-process check as isInTaskdVM, done inline.
        if ("true".equals(sp.getProperty("Taskd")))
            return Taskd.delete(taskName);

        Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        TaskInfo stub = (TaskInfo) registry.lookup("EradTaskInfo");
        return stub.delete(taskName);
    }
}
