package mellevex.taskd;

/**
 * A script whose duplicate tasks are merged into one task instead of dropping the new one.
 */
public interface Collapsible {
	/**
	 * @return the arguments of the merged task, built from the new task (argRemains) and the
	 *         waiting task that is removed (argDies)
	 */
	String[] getCollapsedArguments(String[] argRemains, String[] argDies);
}
