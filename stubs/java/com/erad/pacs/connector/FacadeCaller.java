// Stand-in for the outside library com.erad.pacs: names a facade and holds its local instance and fallback.
package com.erad.pacs.connector;

import java.util.function.Supplier;

/**
 * Describes how to reach a facade: its local instance (when one is set in this VM),
 * a fallback supplier, or else its RMI name.
 */
public class FacadeCaller<T> {
	private final String rmiName;
	private final Supplier<T> fallback;
	private volatile T local;

	public FacadeCaller(String rmiName, Supplier<T> fallback) {
		this.rmiName = rmiName;
		this.fallback = fallback;
	}

	public void setLocal(T local) {
		this.local = local;
	}

	public T getLocal() {
		return local;
	}

	String getRmiName() {
		return rmiName;
	}

	Supplier<T> getFallback() {
		return fallback;
	}
}
