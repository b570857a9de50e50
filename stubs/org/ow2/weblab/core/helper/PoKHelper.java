// Stand-in for the core library's PoKHelper: writes statements into an annotation.
package org.ow2.weblab.core.helper;

import java.util.ArrayList;
import java.util.List;

import org.ow2.weblab.core.model.Annotation;

public class PoKHelper {

	private final Annotation annotation;

	private final List<String[]> pending = new ArrayList<String[]>();

	private boolean autoCommit = true;

	PoKHelper(Annotation annotation) {
		this.annotation = annotation;
	}

	public void setAutoCommitMode(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * Makes a statement whose object is a literal; it reaches the annotation
	 * at once in auto commit mode, else at the next commit.
	 */
	public void createLitStat(String subject, String predicate, String literal) {
		this.pending.add(new String[] { subject, predicate, literal });
		if (this.autoCommit) {
			this.commit();
		}
	}

	public void commit() {
		this.annotation.getStatements().addAll(this.pending);
		this.pending.clear();
	}

}
