// Stand-in for the core library's Text media unit: a resource with a text content.
package org.ow2.weblab.core.model;

public class Text extends Resource {

	private String content;

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
