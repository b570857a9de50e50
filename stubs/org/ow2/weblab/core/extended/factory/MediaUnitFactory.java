// Stand-in for the core library's MediaUnitFactory.
package org.ow2.weblab.core.extended.factory;

import java.util.concurrent.atomic.AtomicLong;

import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;
import org.ow2.weblab.core.model.Document;
import org.ow2.weblab.core.model.Resource;

public class MediaUnitFactory {

	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * Creates a media unit of the given class, with a URI never given before
	 * under this document, and adds it to the document.
	 */
	public static <T extends Resource> T createAndLinkMediaUnit(Document document, Class<T> muClass) {
		final T mediaUnit;
		try {
			mediaUnit = muClass.newInstance();
		} catch (Exception e) {
			throw new WebLabUncheckedException("Unable to create a " + muClass.getName(), e);
		}
		mediaUnit.setUri(document.getUri() + "#" + COUNTER.incrementAndGet());
		document.getMediaUnit().add(mediaUnit);
		return mediaUnit;
	}

}
