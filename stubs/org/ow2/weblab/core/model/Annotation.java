// Stand-in for the core library's Annotation: holds its statements as {subject, predicate, literal}.
package org.ow2.weblab.core.model;

import java.util.ArrayList;
import java.util.List;

public class Annotation extends Resource {

	private final List<String[]> statements = new ArrayList<String[]>();

	public List<String[]> getStatements() {
		return this.statements;
	}

}
