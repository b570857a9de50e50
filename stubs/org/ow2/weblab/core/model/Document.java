// Stand-in for the core library's Document: a resource that holds its media units.
package org.ow2.weblab.core.model;

import java.util.ArrayList;
import java.util.List;

public class Document extends Resource {

	private final List<Resource> mediaUnit = new ArrayList<Resource>();

	public List<Resource> getMediaUnit() {
		return this.mediaUnit;
	}

}
