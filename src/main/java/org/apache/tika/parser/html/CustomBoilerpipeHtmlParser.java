/*
 * Parses HTML through Tika's HtmlParser and, on every call, reads the boilerpipeExtractor key from
 * html-parser.properties to choose which boilerpipe extractor filters the SAX events. Each
 * extractor method wraps the caller's handler in a BoilerpipeContentHandler with markup kept. When
 * parsing throws, each method retries with another strategy: Article falls back to Default,
 * Default to KeepEverything, and KeepEverything to the plain Tika parser, which has no fallback.
 * Any exception that escapes this chain, including one raised while loading the properties, is
 * logged and rethrown as a TikaException.
 */
package org.apache.tika.parser.html;

import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.extractors.KeepEverythingExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.ow2.weblab.core.extended.properties.PropertiesLoader;
import org.ow2.weblab.services.normaliser.tika.TikaExtractorService;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class CustomBoilerpipeHtmlParser implements Parser {

	private static final Log logger = LogFactory
			.getLog(TikaExtractorService.class);
	/**
	 * Loaded again through PropertiesLoader on every parse call, not once per instance.
	 */
	private static final String HTML_PARSER_PROPERTIES_FILE_NAME = "html-parser.properties";

	private static final String BOILERPIPE_EXTRACTOR = "boilerpipeExtractor";

	/**
	 * Accepted values of the boilerpipeExtractor property, matched exactly and case-sensitively
	 * with String.equals. Any other value, for example "article", selects the unfiltered Tika
	 * parser.
	 */
	private static final String BOILERPIPE_ARTICLE_EXTRACTOR = "Article";
	private static final String BOILERPIPE_DEFAULT_EXTRACTOR = "Default";
	private static final String BOILERPIPE_KEEP_EVERYTHING_EXTRACTOR = "KeepEverything";

	public CustomBoilerpipeHtmlParser() {
	}

	/**
	 * Parses the HTML with the boilerpipe extractor named in the properties
	 * file, falling back to the plain Tika HTML parser for unknown values.
	 */
	@Override
	public void parse(InputStream stream, ContentHandler handler,
			Metadata metadata, ParseContext context) throws IOException,
			SAXException, TikaException {
		try {
			Map<String, String> props = PropertiesLoader
					.loadProperties(HTML_PARSER_PROPERTIES_FILE_NAME);
			// If the key is missing, get returns null and the resulting NullPointerException is
			// caught below and rethrown as a TikaException. It does not fall back to the Tika
			// parser.
			if (props.get(BOILERPIPE_EXTRACTOR).equals(
					BOILERPIPE_DEFAULT_EXTRACTOR)) {
				parseUsingDefaultExtractor(stream, metadata, handler, context);

			} else if (props.get(BOILERPIPE_EXTRACTOR).equals(
					BOILERPIPE_ARTICLE_EXTRACTOR)) {
				parseUsingArticleExtractor(stream, metadata, handler, context);

			} else if (props.get(BOILERPIPE_EXTRACTOR).equals(
					BOILERPIPE_KEEP_EVERYTHING_EXTRACTOR)) {
				parseUsingKeepEverythingExtractor(stream, metadata, handler,
						context);

			} else {
				parseUsingTikaParser(stream, metadata, handler, context);
			}
		} catch (Exception e) {
			// Every failure is caught here, including one from the last step of the fallback
			// chain, so callers only ever see a TikaException, with the original cause attached.
			logger.error("Document could not be parsed.");
			throw new TikaException("Failed to parse HTML document", e);
		}
	}

	/**
	 * Keeps every text block. On failure the same stream and handler go to the unfiltered Tika
	 * parser, which is the last step of the chain.
	 */
	private void parseUsingKeepEverythingExtractor(InputStream stream,
			Metadata metadata, ContentHandler handler, ParseContext context)
			throws IOException, SAXException, TikaException {
		HtmlParser parser = new HtmlParser();
		logger.info("Using boilerpipe extractor filter : " + BOILERPIPE_KEEP_EVERYTHING_EXTRACTOR);
		try {
			BoilerpipeContentHandler boilerpipeContentHandler = new BoilerpipeContentHandler(
					handler, KeepEverythingExtractor.INSTANCE);
			// Keeping markup means downstream handlers still receive element events such as h1,
			// div, table and img, not only the filtered text.
			boilerpipeContentHandler.setIncludeMarkup(true);
			parser.parse(stream, boilerpipeContentHandler, metadata,
					context);
		} catch (Exception e) {
			logger.error("Extractor failed to extract content... Try to use another extractor.");
			parseUsingTikaParser(stream, metadata, handler, context);
		}
	}

	/**
	 * Keeps only the blocks the article extractor classifies as main content. On failure it falls
	 * back to the default extractor.
	 */
	private void parseUsingArticleExtractor(InputStream stream,
			Metadata metadata, ContentHandler handler, ParseContext context)
			throws IOException, SAXException, TikaException {
		HtmlParser parser = new HtmlParser();
		logger.info("Using boilerpipe extractor filter : " + BOILERPIPE_ARTICLE_EXTRACTOR);
		try {
			BoilerpipeContentHandler boilerpipeContentHandler = new BoilerpipeContentHandler(
					handler, ArticleExtractor.INSTANCE);
			boilerpipeContentHandler.setIncludeMarkup(true);
			parser.parse(stream, boilerpipeContentHandler, metadata,
					context);
		} catch (Exception e) {
			logger.error("Extractor failed to extract content... Try to use another extractor.");
			parseUsingDefaultExtractor(stream, metadata, handler, context);
		}
	}

	/**
	 * The one-argument BoilerpipeContentHandler constructor uses that class's own default
	 * extractor. On failure this method falls back to KeepEverything.
	 */
	private void parseUsingDefaultExtractor(InputStream stream,
			Metadata metadata, ContentHandler handler, ParseContext context)
			throws IOException, SAXException, TikaException {
		HtmlParser parser = new HtmlParser();
		logger.info("Using boilerpipe extractor filter : " + BOILERPIPE_DEFAULT_EXTRACTOR);
		try {
			BoilerpipeContentHandler boilerpipeContentHandler = new BoilerpipeContentHandler(
					handler);
			boilerpipeContentHandler.setIncludeMarkup(true);
			parser.parse(stream, boilerpipeContentHandler, metadata,
					context);
		} catch (Exception e) {
			logger.error("Extractor failed to extract content... Try to use another extractor.");
			parseUsingKeepEverythingExtractor(stream, metadata, handler,
					context);
		}
	}

	/**
	 * Sends all events straight to the caller's handler with no boilerpipe filtering. Exceptions
	 * are not caught here, so they propagate to the catch block in parse.
	 */
	private void parseUsingTikaParser(InputStream stream, Metadata metadata,
			ContentHandler handler, ParseContext context) throws IOException,
			SAXException, TikaException {
		HtmlParser parser = new HtmlParser();
		logger.info("Using HTML Tika parser.");
		parser.parse(stream, handler, metadata, context);

	}

	/**
	 * Convenience overload that supplies a new, empty ParseContext.
	 */
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata)
			throws IOException, SAXException, TikaException {
		this.parse(stream, handler, metadata, new ParseContext());

	}

	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return null;
	}

}
