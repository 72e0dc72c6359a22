package mellevex.taskd;

import mellevex.util.Helper;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * A task tree of one queue that reports the tasks it gains and loses to the info collector.
 */
public class InfoTreeSet<E> extends TreeSet<E> {
	private static final long serialVersionUID = 1L;

	private final Queue m_queue;

	public InfoTreeSet(Comparator<? super E> comparator, Queue queue) {
		super(comparator);
		m_queue = queue;
	}

	@Override
	public boolean add(E e) {
		boolean added = super.add(e);
		if (added && e instanceof TaskObject) {
			try {
				Taskd.getInfoCollector().addTask((TaskObject) e, m_queue);
			} catch (Exception ex) {
				Helper.ERRORLOG("InfoTreeSet.add", Helper.throwable2String(ex));
			}
		}
		return added;
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = super.remove(o);
		if (removed && o instanceof TaskObject)
			Taskd.getInfoCollector().removeTask((TaskObject) o, m_queue);
		return removed;
	}
}
