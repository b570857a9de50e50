/*
 * Runs TikaExtractorService end to end on small HTML pages saved through ContentManager, and
 * checks the Text and Image units and the language annotations it adds. Before each run a test
 * writes html-parser.properties to pick a boilerpipe extractor by name. restoreExtractor deletes
 * that file after every test, so the next test starts from the default extractor. Images come from
 * a local HttpServer on a free port or from a temporary file. Helpers filter units by class and
 * flatten annotations into predicate=literal strings, so results can be compared exactly as text.
 */
package org.ow2.weblab.services.normaliser.tika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.html.CustomBoilerpipeHtmlParser;
import org.junit.After;
import org.junit.Test;
import org.ow2.weblab.content.ContentManager;
import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.model.Annotation;
import org.ow2.weblab.core.model.Document;
import org.ow2.weblab.core.model.Image;
import org.ow2.weblab.core.model.Resource;
import org.ow2.weblab.core.model.Text;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TikaExtractorServiceTest {

	private static final String LANGUAGE = "http://purl.org/dc/elements/1.1/language";

	/**
	 * Long enough that the service tags it with a language; the short units in
	 * longUnitsGetTheirLanguage get no language.
	 */
	private static final String LONG_TEXT = "The quick brown fox jumps over the lazy dog while the farmer watches from the old wooden fence near the barn. "
			+ "Every morning the animals gather in the yard, and the children of the village come to see them before school starts.";

	/**
	 * Mixes navigation links, a select, article text, a table and a list, so the blocks each
	 * extractor keeps can be told apart.
	 */
	private static final String PAGE = "<html><body><div><a href=\"/\">Home</a> | <a href=\"/news\">News</a> | <select><option>Pick a section</option></select></div>"
			+ "<h1>The article title</h1><p>" + LONG_TEXT + "</p><table><tr><td>Alice</td><td>30</td></tr></table>"
			+ "<ul><li>First item</li><li>Second item</li></ul></body></html>";

	/**
	 * Lives in the test classes folder, which is on the test classpath.
	 * eachExtractorKeepsItsOwnBlocks rewrites it between calls, so the tests expect it to be read
	 * again on every parse.
	 */
	private final File extractorFile = new File("target/test-classes/html-parser.properties");

	@After
	public void restoreExtractor() {
		this.extractorFile.delete();
	}

	@Test
	public void htmlElementsBecomeTextUnits() throws Exception {
		this.useExtractor("Plain");
		final Document document = this.process("j1.html", "<html><body><p>abc</p><p>First <span>one</span> line<br/>next line</p>"
				+ "<h1>Main title</h1><div>A div of text</div><ul><li>one</li><li>two</li></ul></body></html>");
		// No unit is expected for the first paragraph "abc". The span and br leave extra spaces
		// and a line break in the text, and the h1, div and li end up in one unit. Removing \r
		// keeps the comparison independent of the platform's line separator.
		assertEquals("[First  one  line\n next line, Main title\n\nA div of text\n\n\tone\n\n\ttwo\n ]", this.texts(document).toString().replace("\r", ""));
	}

	@Test
	public void eachExtractorKeepsItsOwnBlocks() throws Exception {
		this.useExtractor("Plain");
		final String plain = this.texts(this.process("j2-plain.html", PAGE)).toString();
		assertTrue(plain, plain.contains("Pick a section"));
		this.useExtractor("KeepEverything");
		final String everything = this.texts(this.process("j2-everything.html", PAGE)).toString();
		assertTrue(everything, everything.contains("First item") && !everything.contains("Pick a section"));
		this.useExtractor("Article");
		final String article = this.texts(this.process("j2-article.html", PAGE)).toString();
		assertTrue(article, article.contains("Home") && !article.contains("First item"));
		// With the file gone, the default extractor runs and is expected to keep only the article
		// text.
		this.extractorFile.delete();
		final String standard = this.texts(this.process("j2-default.html", PAGE)).toString();
		assertTrue(standard, standard.contains(LONG_TEXT) && !standard.contains("Home") && !standard.contains("First item"));
	}

	@Test
	public void tableBecomesItsOwnUnitAndEmptyTableIsRemoved() throws Exception {
		this.useExtractor("Plain");
		final Document document = this.process("j3.html", "<html><body><p>Text before the table</p><table><tr><td>a1</td><td>b1</td></tr>"
				+ "<tr><td>a2</td><td>b2</td></tr></table><table><tr><td> </td></tr></table></body></html>");
		// Cells are joined with tabs and each row ends with a newline. The second table holds only
		// a blank cell and is expected to give no unit.
		assertEquals("[Text before the table, a1\tb1\t\na2\tb2\t\n]", this.texts(document).toString().replace("\r", ""));
	}

	@Test
	public void imagesOverHttpLargerThan100PixelsBecomeImageUnits() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the base URL is built.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Paths containing "big" get a 200x150 PNG and all others a 50x37 one, so
				// missing.jpg is also served, as a small image.
				final byte[] png = png(exchange.getRequestURI().getPath().contains("big") ? 200 : 50);
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
				exchange.close();
			}
		});
		server.start();
		try {
			this.useExtractor("Plain");
			final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			final Document document = this.process("j4.html", "<html><body><p>Look at <img src=\"" + base + "big.png\" alt=\"A<br/>cat\"/>"
					+ " and <img src=\"" + base + "small.png\" alt=\"small\"/> and <img src=\"" + base + "big2.png\" title=\"Dog\" alt=\"no\"/>"
					+ " and <img src=\"" + base + "missing.jpg\" alt=\"gone\"/> and <img alt=\"no source\"/> the end of the text</p></body></html>");
			final List<Resource> images = this.units(document, Image.class);
			// Only big.png and big2.png count. small.png and missing.jpg are 50 pixels wide, and
			// the last img has no src.
			assertEquals(2, images.size());
			// The markup inside the alt text is expected to be dropped, giving "Acat".
			assertEquals("[http://weblab.example/service/format/tika/alt=Acat, http://weblab.example/service/format/tika/width=200, "
					+ "http://weblab.example/service/format/tika/height=150]", this.statements(images.get(0)).toString());
			// When a title is present it is recorded as the Dublin Core title and the alt text is
			// not kept.
			assertEquals("[http://purl.org/dc/elements/1.1/title=Dog, http://weblab.example/service/format/tika/width=200, "
					+ "http://weblab.example/service/format/tika/height=150]", this.statements(images.get(1)).toString());
			assertTrue(this.texts(document).toString().contains("the end of the text"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void localImageIsSavedAsNativeContent() throws Exception {
		final File picture = File.createTempFile("picture", ".png");
		Files.write(picture.toPath(), png(200));
		this.useExtractor("Plain");
		final Document document = this.process("local.html", "<html><body><p>A local picture <img src=\"" + picture.getAbsolutePath() + "\" alt=\"Local\"/></p></body></html>");
		final List<Resource> images = this.units(document, Image.class);
		assertEquals(1, images.size());
		assertEquals("[http://weblab.example/service/format/tika/alt=Local, http://weblab.example/service/format/tika/width=200, "
				+ "http://weblab.example/service/format/tika/height=150]", this.statements(images.get(0)).toString());
		// The unit's native content must hold the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(ContentManager.getInstance().readNativeContent(images.get(0)).toPath()));
	}

	@Test
	public void longUnitsGetTheirLanguage() throws Exception {
		this.useExtractor("Plain");
		final Document document = this.process("j5.html", "<html><body><p>" + LONG_TEXT + "</p><table><tr><td>Short table</td></tr></table>"
				+ "<h1>A short title</h1></body></html>");
		final List<Resource> texts = this.units(document, Text.class);
		// The three units are the paragraph, the table and the title, in document order. Only the
		// long paragraph gets a language, and the document itself gets exactly one language
		// annotation.
		assertEquals(3, texts.size());
		assertEquals("[" + LANGUAGE + "=en]", this.statements(texts.get(0)).toString());
		assertTrue(this.statements(texts.get(1)).isEmpty());
		assertTrue(this.statements(texts.get(2)).isEmpty());
		assertEquals(1, document.getAnnotation().size());
		assertEquals("[" + LANGUAGE + "=en]", this.statements(document).toString());
	}

	@Test
	public void failuresReachTheCallerAsCheckedExceptions() throws Exception {
		// Given a URI but never saved, so reading its native content fails before any parsing.
		final Document unsaved = new Document();
		unsaved.setUri("weblab://test/never-saved");
		try {
			new TikaExtractorService().process(unsaved);
			fail("no native content");
		} catch (WebLabCheckedException e) {
			// expected
		}
		// The file no longer has a boilerpipeExtractor key, and the parser's TikaException is
		// expected as the cause.
		Files.write(this.extractorFile.toPath(), "other=Default\n".getBytes("UTF-8"));
		try {
			this.process("nokey.html", PAGE);
			fail("no extractor key");
		} catch (WebLabCheckedException e) {
			assertTrue(e.getCause() instanceof TikaException);
		}
		try {
			// html-parser.properties still lacks the key here, so calling the parser directly must
			// fail with Tika's own message.
			new CustomBoilerpipeHtmlParser().parse(new ByteArrayInputStream(PAGE.getBytes("UTF-8")), new DefaultHandler(), new Metadata());
			fail("no extractor key");
		} catch (TikaException e) {
			assertEquals("Failed to parse HTML document", e.getMessage());
		}
	}

	private void useExtractor(String extractor) throws Exception {
		Files.write(this.extractorFile.toPath(), ("boilerpipeExtractor=" + extractor + "\n").getBytes("UTF-8"));
	}

	private Document process(String name, String content) throws Exception {
		final Document document = new Document();
		document.setUri("weblab://test/" + name);
		ContentManager.getInstance().saveNativeContent(new ByteArrayInputStream(content.getBytes("UTF-8")), document);
		return new TikaExtractorService().process(document);
	}

	private List<Resource> units(Document document, Class<?> type) {
		final List<Resource> units = new ArrayList<Resource>();
		for (Resource unit : document.getMediaUnit()) {
			if (type.isInstance(unit)) {
				units.add(unit);
			}
		}
		return units;
	}

	private List<String> texts(Document document) {
		final List<String> texts = new ArrayList<String>();
		for (Resource unit : this.units(document, Text.class)) {
			texts.add(((Text) unit).getContent());
		}
		return texts;
	}

	private List<String> statements(Resource resource) {
		final List<String> statements = new ArrayList<String>();
		for (Annotation annotation : resource.getAnnotation()) {
			for (String[] statement : annotation.getStatements()) {
				// Every statement must be about the resource that holds it, not about some other
				// unit.
				assertEquals(resource.getUri(), statement[0]);
				statements.add(statement[1] + "=" + statement[2]);
			}
		}
		return statements;
	}

	private static byte[] png(int width) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Height is width*3/4 with integer division: 200 gives the 150 asserted above, and 50
		// gives 37.
		ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

}
