// Stand-in for the core library's RDFHelperFactory.
package org.ow2.weblab.core.helper;

import org.ow2.weblab.core.model.Annotation;

public class RDFHelperFactory {

	public static PoKHelper getPoKHelper(Annotation annotation) {
		return new PoKHelper(annotation);
	}

}
