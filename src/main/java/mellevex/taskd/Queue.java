package mellevex.taskd;

/**
 * The queues a task can be in. getName() is the lower-case name used in storage and info fields.
 */
public enum Queue {
	SCHEDULED, RUNNING, RETRY, DELAY, FUTURE, FAILED, SUSPENDED;

	public String getName() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	@Override
	public String toString() {
		return getName();
	}
}
