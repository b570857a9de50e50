// Stand-in for the core library's AnnotationFactory.
package org.ow2.weblab.core.extended.factory;

import java.util.concurrent.atomic.AtomicLong;

import org.ow2.weblab.core.model.Annotation;
import org.ow2.weblab.core.model.Resource;

public class AnnotationFactory {

	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * Creates an annotation with a URI never given before under this resource,
	 * and adds it to the resource.
	 */
	public static Annotation createAndLinkAnnotation(Resource resource) {
		final Annotation annotation = new Annotation();
		annotation.setUri(resource.getUri() + "-a" + COUNTER.incrementAndGet());
		resource.getAnnotation().add(annotation);
		return annotation;
	}

}
