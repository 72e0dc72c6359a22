package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The study repositories; each has its root folder in an environment variable, a study's entry
 * is "<root>/<id>".
 */
public enum RepositoryHandler {
	DATA("DATA_REPOSITORY"), CACHE("CACHE_REPOSITORY"), PROCESSED("PROCESSED_REPOSITORY");

	private final String m_rootEnv;

	RepositoryHandler(String rootEnv) {
		m_rootEnv = rootEnv;
	}

	private static String getPath(RepositoryHandler repo, String id) {
		String root = IMEnvBase.getEnv(repo.m_rootEnv);
		if (root == null || id == null)
			return null;
		return root + "/" + id;
	}

	/** "<root>/<id>" when it exists, else null. */
	public static String getLocation(RepositoryHandler repo, String id) {
		String path = getPath(repo, id);
		if (path == null || !new File(path).exists())
			return null;
		return path;
	}

	/** Removes the directory or file "<root>/<id>" when present. */
	public static void removeResource(RepositoryHandler repo, String id) throws IMException {
		String path = getPath(repo, id);
		if (path != null && !Helper.removeDirectoryRecursively(path))
			throw new IMException("Cannot remove " + path);
	}
}
