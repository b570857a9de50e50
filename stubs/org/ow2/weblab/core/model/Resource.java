// Stand-in for the core library's Resource: a URI and the annotations made on it.
package org.ow2.weblab.core.model;

import java.util.ArrayList;
import java.util.List;

public class Resource {

	private String uri;

	private final List<Annotation> annotation = new ArrayList<Annotation>();

	public String getUri() {
		return this.uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public List<Annotation> getAnnotation() {
		return this.annotation;
	}

}
