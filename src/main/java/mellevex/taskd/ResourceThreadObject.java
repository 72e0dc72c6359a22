package mellevex.taskd;

/**
 * A resource with its thread limit (-1 = unlimited) and the number of running tasks using it.
 */
public class ResourceThreadObject {
	private final String m_name;
	private final int m_maxThreadNum;
	private int m_actThreadNum = 0;

	public ResourceThreadObject(String name, int maxThreadNum) {
		m_name = name;
		m_maxThreadNum = maxThreadNum;
	}

	public String getName() {
		return m_name;
	}

	public int getMaxThreadNum() {
		return m_maxThreadNum;
	}

	public synchronized int getActThreadNum() {
		return m_actThreadNum;
	}

	public synchronized void countThread() {
		m_actThreadNum++;
	}

	public synchronized void threadOver() {
		if (m_actThreadNum > 0)
			m_actThreadNum--;
	}
}
