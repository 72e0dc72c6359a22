package mellevex.imsession;

/**
 * Access to the process environment.
 */
public class IMEnvBase {
	/** The value of the environment variable, or null when it is unset. */
	public static String getEnv(String name) {
		return System.getenv(name);
	}
}
