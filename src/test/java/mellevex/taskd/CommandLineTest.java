/*
 * Round-trips command lines: spaces, empty strings, quotes and backslashes parse back unchanged, a
 * null argument array gives the class alone, runs of spaces and tabs separate words, and an
 * unterminated quote makes parseCommandLine return null.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The command line of a task is written by createCommandLine and read back by parseCommandLine. */
public class CommandLineTest {
	@Test
	public void writtenArgumentsReadBackUnchanged() {
		String[] args = { "-s", "1.2 3", "", "say \"hi\"", "back\\slash" };
		String line = IMScript.createCommandLine("cases.ObjectForward", args);
		assertEquals(Arrays.asList("cases.ObjectForward", "-s", "1.2 3", "", "say \"hi\"", "back\\slash"),
				IMScript.parseCommandLine(line));
		assertEquals(Arrays.asList("c"), IMScript.parseCommandLine(IMScript.createCommandLine("c", null)));
		assertEquals(Arrays.asList("x.SetStudyPrp", "-s", "1.2.3", "-H", "p"),
				IMScript.parseCommandLine("x.SetStudyPrp  -s \"1.2.3\"\t-H p"));
		assertNull(IMScript.parseCommandLine("x -s \"open"));
	}
}
