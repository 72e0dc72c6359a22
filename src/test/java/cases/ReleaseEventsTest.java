/*
 * Checks the three release handlers both through the reference counter, where removing the last
 * STUDYDB reference sets off the chain, and as control-port commands. study() lays a study out in
 * the three repositories, STUDY_DATA, the cache's .ima file and a lock file, fills STUDIES,
 * OBJECTS and REPORTS and adds references; tests then check which places, rows, references and
 * queued SyncStudy or SetStudyPrp tasks are left. dotcom.cfg is rewritten per test to set the self
 * device and its parent.
 */
package cases;

import static mellevex.taskd.Daemon.env;
import static mellevex.taskd.Daemon.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.taskd.Daemon;
import mellevex.util.ReferenceCounter;

/** The release events: a study's objects, directory and rows are removed. */
public class ReleaseEventsTest {
	@BeforeClass
	public static void start() throws Exception {
		Daemon.start();
	}

	/** Files, rows and references of a study as the daemon finds them. */
	static void study(String s, int isOrder, String... files) throws Exception {
		Files.createDirectories(Paths.get(env("DATA_REPOSITORY"), s, ".info"));
		Files.createDirectories(Paths.get(env("CACHE_REPOSITORY"), s));
		Files.createDirectories(Paths.get(env("PROCESSED_REPOSITORY"), s));
		Files.createDirectories(Paths.get(env("STUDY_DATA"), s));
		Files.writeString(Paths.get(env("CACHE_REPOSITORY"), s + ".ima"), "ima");
		Files.writeString(Paths.get(env("LOCK_VAR"), "r_" + s), "");
		// NUMOBJ starts at the file count; every object gets a database reference, and the
		// STUDYDIR reference is added inside the loop, so a study without files has none.
		Daemon.sql("insert into STUDIES (STYIUID, ISORDER, NUMOBJ) values (?, ?, ?)", s, isOrder, files.length);
		Daemon.sql("insert into REPORTS values (?, 'r')", s);
		for (String f : files) {
			Files.writeString(Paths.get(env("DATA_REPOSITORY"), s, f), f);
			Daemon.sql("insert into OBJECTS (STYIUID, FNAME) values (?, ?)", s, f);
			ReferenceCounter.addReference("OBJECTFILE", s + "/" + f, "database");
			ReferenceCounter.addReference("STUDYDIR", s, "file");
		}
		ReferenceCounter.createReference("STUDYDB", s, "db");
	}

	static List<Path> places(String s) {
		return Arrays.asList(Paths.get(env("DATA_REPOSITORY"), s), Paths.get(env("CACHE_REPOSITORY"), s),
				Paths.get(env("CACHE_REPOSITORY"), s + ".ima"), Paths.get(env("PROCESSED_REPOSITORY"), s),
				Paths.get(env("STUDY_DATA"), s), Paths.get(env("LOCK_VAR"), "r_" + s));
	}

	static void dotcom(String cfg) throws Exception {
		Files.writeString(Paths.get(env("CONF"), "dotcom.cfg"), cfg);
	}

	/** "TYPE ID OWNER CNT" of the study's references. */
	static List<String> refs(String s) throws Exception {
		return lines("select TYPE, ID, OWNER, CNT from REFCOUNT where ID like ? order by TYPE, ID, OWNER", s + "%");
	}

	/** The queued child tasks that name the study: SyncStudy and SetStudyPrp. */
	static List<String> tasks(String s) {
		try {
			// Child tasks quote the study id, so the pattern searches for it in quotes; a query
			// failure gives null.
			return lines("select CONTENT from TASKQUEUE where CONTENT like ? order by CONTENT", "%\"" + s + "\"%");
		} catch (Exception e) {
			return null;
		}
	}

	static List<String> lines(String sql, Object... params) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String[] row : Daemon.rows(sql, params))
			lines.add(String.join(" ", row));
		return lines;
	}

	static int rows(String s) throws Exception {
		// Counts rows across the three tables; a study from study() with one file has three.
		return Daemon.rows("select 1 from STUDIES where STYIUID=? union all select 1 from OBJECTS where STYIUID=?"
				+ " union all select 1 from REPORTS where SRCSTUDY=?", s, s, s).size();
	}

	@Test
	public void lastStudyDbReferenceRemovesTheStudy() throws Exception {
		dotcom("self=child\ndevice.child.parent=top\nparentDbOnly=true\n");
		String s = "1.2.9.1";
		study(s, 0, "a.dcm", "b.dcm");
		// top=top in storestate.rec names the parent as study top, which is what queues its
		// removereference task.
		Files.writeString(Paths.get(env("DATA_REPOSITORY"), s, ".info", "storestate.rec"), "top=top\n");

		assertTrue(ReferenceCounter.removeReference("STUDYDB", s, "db"));
		// Four tasks are expected: one SyncStudy per object file and one for the directory, plus
		// the parent's SetStudyPrp.
		Daemon.await(() -> tasks(s).size() == 4, 20000);
		for (Path p : places(s))
			assertFalse(p.toString(), Files.exists(p));
		assertEquals(0, rows(s));
		assertEquals("[]", refs(s).toString());
		// Each object file and the study directory queue the sync; the parent drops its reference.
		assertEquals(Arrays.asList("cases.SetStudyPrp -s \"" + s + "\" -o removereference -H top",
				"cases.SyncStudy -s \"" + s + "\" -f", "cases.SyncStudy -s \"" + s + "\" -f",
				"cases.SyncStudy -s \"" + s + "\" -f"), tasks(s));
	}

	@Test
	public void eachHandlerRunsOverTheControlPort() throws Exception {
		dotcom("self=child\ndevice.child.parent=top\nparentDbOnly=true\n");
		String s = "1.2.9.2";
		study(s, 1, "a.dcm", "b.dcm");
		// a.dcm leaves the table but keeps its file and references, and b.dcm gets an extra
		// commit_x owner.
		Daemon.sql("delete from OBJECTS where STYIUID=? and FNAME='a.dcm'", s);
		ReferenceCounter.addReference("OBJECTFILE", s + "/b.dcm", "commit_x");

		assertEquals("OK 0", send("0 cases.OnObjectFileReleased -t OBJECTFILE -e RELEASED -i " + s + "/a.dcm"));
		assertFalse(Files.exists(Paths.get(env("DATA_REPOSITORY"), s, "a.dcm")));
		// NUMOBJ drops from 2 to 1 once a.dcm is released.
		assertEquals("1", Daemon.rows("select NUMOBJ from STUDIES where STYIUID=?", s).get(0)[0]);

		assertEquals("OK 0", send("0 cases.OnStudyDbReleased -t STUDYDB -e RELEASED -i " + s));
		// Only the database reference of the object still in the table goes.
		assertEquals(Arrays.asList("OBJECTFILE " + s + "/a.dcm database 1", "OBJECTFILE " + s + "/b.dcm commit_x 1",
				"STUDYDB " + s + " db 1", "STUDYDIR " + s + " file 1"), refs(s));

		assertEquals("OK 0", send("0 cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i " + s));
		for (Path p : places(s))
			assertFalse(p.toString(), Files.exists(p));
		assertEquals(0, rows(s));
		// An order is not synced, and a study without a top has no parent to tell.
		assertEquals("[]", tasks(s).toString());
	}

	@Test
	public void errorAnswers() throws Exception {
		dotcom("self=\n");
		String s = "1.2.9.3";
		study(s, 0, "a.dcm");
		// d.dcm is a folder holding another folder, so deleting it as an object file fails.
		Files.createDirectories(Paths.get(env("DATA_REPOSITORY"), s, "d.dcm", "x"));
		String obj = "0 cases.OnObjectFileReleased ";
		// A wrong type, a wrong event, an id without an object part and an unknown study each
		// answer -1.
		assertEquals("OK -1", send(obj + "-t STUDYDIR -e RELEASED -i " + s + "/a.dcm"));
		assertEquals("OK -1", send(obj + "-t OBJECTFILE -e ADDED -i " + s + "/a.dcm"));
		assertEquals("OK -1", send(obj + "-t OBJECTFILE -e RELEASED -i " + s));
		assertEquals("OK -1", send(obj + "-t OBJECTFILE -e RELEASED -i 1.2.9.0/a.dcm"));
		// A file that can't be deleted answers 1, which the control port turns into the retry delay.
		assertEquals("OK 60", send(obj + "-t OBJECTFILE -e RELEASED -i " + s + "/d.dcm"));

		String db = "0 cases.OnStudyDbReleased ";
		// The study database handler answers -3 for a wrong type, a wrong event or a missing id.
		assertEquals("OK -3", send(db + "-t STUDYDIR -e RELEASED -i " + s));
		assertEquals("OK -3", send(db + "-t STUDYDB -e ADDED -i " + s));
		assertEquals("OK -3", send(db + "-t STUDYDB -e RELEASED"));

		String dir = " cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i " + s;
		assertEquals("OK -3", send("0 cases.OnStudydirReleased -t STUDYDB -e RELEASED -i " + s));
		assertEquals("OK -1", send("0" + dir + " -x"));
		// Without a self device nothing is removed; the alert goes out on retries 0, 10, 20, ...
		assertEquals("OK 60", send("0" + dir));
		assertEquals("OK 60", send("10" + dir));
		assertEquals("OK 60", send("11" + dir));
		assertTrue(Files.exists(Paths.get(env("DATA_REPOSITORY"), s, "a.dcm")));
		// Nothing was removed: one STUDIES, OBJECTS and REPORTS row each remain.
		assertEquals(3, rows(s));
		assertEquals(Arrays.asList("OBJECTFILE " + s + "/a.dcm database 1", "STUDYDB " + s + " db 1",
				"STUDYDIR " + s + " file 1"), refs(s));
		List<String> alerts = new ArrayList<String>();
		// Only the first word of each alert line, its id, is compared; retry 11 raises none.
		for (String line : Files.readAllLines(Paths.get(env("LOG_VAR"), "drwatson.log")))
			if (line.startsWith("onstudydirreleased." + s))
				alerts.add(line.split(" ")[0]);
		assertEquals(Arrays.asList("onstudydirreleased." + s + ".failed", "onstudydirreleased." + s + ".0",
				"onstudydirreleased." + s + ".10"), alerts);
	}
}
