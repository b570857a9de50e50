/*
 * Turns the saved native content of a Document into media units. The file is read through the
 * content manager and parsed by Tika's auto-detecting parser, with HTML sent to
 * CustomBoilerpipeHtmlParser. The SAX events go to a MediaUnitContentHandler built on the same
 * Document, which adds the units to it. A new parser and context are built on each call, so calls
 * share no state. Any failure while opening or parsing is logged and rethrown as a
 * WebLabCheckedException that keeps the cause.
 */
package org.ow2.weblab.services.normaliser.tika;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.CustomBoilerpipeHtmlParser;
import org.apache.tika.parser.html.DefaultHtmlMapper;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.html.IdentityHtmlMapper;
import org.ow2.weblab.content.ContentManager;
import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.model.Document;
import org.xml.sax.helpers.DefaultHandler;

public class TikaExtractorService {

	private static final Log logger = LogFactory.getLog(TikaExtractorService.class);

	/**
	 * Parses the native content of the document with Tika, HTML going through
	 * the boilerpipe parser, and adds to the document the media units found.
	 */
	public Document process(Document document) throws WebLabCheckedException {
		final ContentManager contentManager = ContentManager.getInstance();
		// A missing manager becomes a checked exception before any file is touched, so callers
		// only ever see WebLabCheckedException.
		if (contentManager == null) {
			throw new WebLabCheckedException("Unable to load required properties file for content management.");
		}
		// Fails with a WebLabCheckedException when nothing was saved for the document's URI; the
		// tests rely on this for an unsaved document.
		final File content = contentManager.readNativeContent(document);
		final AutoDetectParser parser = new AutoDetectParser();
		final Map<MediaType, Parser> parsers = parser.getParsers();
		parsers.put(MediaType.TEXT_HTML, new CustomBoilerpipeHtmlParser());
		// The edited map is handed back through setParsers, so detected HTML reaches the
		// boilerpipe parser and not Tika's default HTML parser.
		parser.setParsers(parsers);
		final ParseContext context = new ParseContext();
		// div, span, br and the title of an img reach the handler; script and style do not
		context.set(HtmlMapper.class, new IdentityHtmlMapper() {
			@Override
			public boolean isDiscardElement(String name) {
				return DefaultHtmlMapper.INSTANCE.isDiscardElement(name);
			}
		});
		try {
			// The stream is closed in the finally block even when parsing throws, and any
			// exception from the close is caught below like a parse failure.
			final InputStream stream = TikaInputStream.get(content.toPath());
			try {
				parser.parse(stream, new MediaUnitContentHandler(new DefaultHandler(), document), new Metadata(), context);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			logger.error("Unable to parse the native content of " + document.getUri(), e);
			throw new WebLabCheckedException("Unable to parse the native content of " + document.getUri(), e);
		}
		// Returns the same instance it was given, now holding the units the handler added.
		return document;
	}

}
