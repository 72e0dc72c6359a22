package mellevex.types.enumeration;

/**
 * Queue names as the "1QUE" filter gives them (the same as Queue.getName()).
 */
public class IMTypequ {
	public static final String SCHEDULED = "scheduled";
	public static final String RUNNING = "running";
	public static final String RETRY = "retry";
	public static final String FAILED = "failed";
	public static final String SUSPENDED = "suspended";
}
