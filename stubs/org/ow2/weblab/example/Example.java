// Stand-in for the platform that hands documents to the service: for each file path given,
// a Document with that file as native content goes through the service and its units are printed.
package org.ow2.weblab.example;

import java.io.File;
import java.io.FileInputStream;

import org.ow2.weblab.content.ContentManager;
import org.ow2.weblab.core.model.Annotation;
import org.ow2.weblab.core.model.Document;
import org.ow2.weblab.core.model.Resource;
import org.ow2.weblab.core.model.Text;
import org.ow2.weblab.services.normaliser.tika.TikaExtractorService;

public class Example {

	public static void main(String[] args) throws Exception {
		for (String path : args) {
			final Document document = new Document();
			document.setUri("weblab://example/" + new File(path).getName());
			ContentManager.getInstance().saveNativeContent(new FileInputStream(path), document);
			new TikaExtractorService().process(document);
			for (Resource unit : document.getMediaUnit()) {
				System.out.println(unit.getClass().getSimpleName() + " " + unit.getUri());
				if (unit instanceof Text) {
					System.out.println(((Text) unit).getContent());
				}
				print(unit);
			}
			System.out.println("Document " + document.getUri());
			print(document);
		}
	}

	private static void print(Resource resource) {
		for (Annotation annotation : resource.getAnnotation()) {
			for (String[] statement : annotation.getStatements()) {
				System.out.println("  <" + statement[0] + "> <" + statement[1] + "> \"" + statement[2] + "\"");
			}
		}
	}

}
