/*
 * Passes every SAX event on to the wrapped handler while also splitting the HTML into WebLab media
 * units that are linked to the given Document. startElement, endElement and characters share three
 * pieces of state: textInProcess, tableInProcess and muHtmlElement. Headings and div/p blocks
 * open, extend or close Text units, a table collects into its own Text unit until its end tag, and
 * text arriving while no unit is open starts a new one. Each unit's raw characters also feed a
 * ProfilingWriter. For units longer than 200 characters, the detected language is recorded as a
 * Dublin Core language statement on both the unit and the document. An img whose file can be read
 * and which exceeds 100 pixels in both dimensions becomes an Image unit, annotated with alt or
 * title, width and height.
 */
package org.ow2.weblab.services.normaliser.tika;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tika.language.ProfilingWriter;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.ow2.weblab.content.ContentManager;
import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;
import org.ow2.weblab.core.extended.factory.AnnotationFactory;
import org.ow2.weblab.core.extended.factory.MediaUnitFactory;
import org.ow2.weblab.core.helper.PoKHelper;
import org.ow2.weblab.core.helper.RDFHelperFactory;
import org.ow2.weblab.core.model.Annotation;
import org.ow2.weblab.core.model.Document;
import org.ow2.weblab.core.model.Image;
import org.ow2.weblab.core.model.Resource;
import org.ow2.weblab.core.model.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class MediaUnitContentHandler extends ContentHandlerDecorator {

	private static final Log logger = LogFactory.getLog(MediaUnitContentHandler.class);

	/**
	 * Both limits are strict, so a 100x300 image is skipped but a 101x101 image is kept.
	 */
	private static final int MIN_IMAGE_WIDTH = 100;
	private static final int MIN_IMAGE_HEIGHT = 100;
	/**
	 * Created by the first annotate call and then reused, so every language statement about the
	 * document goes into this one annotation.
	 */
	private Annotation docLangAnnot;
	private Document document;
	/**
	 * Language profilers fed the raw characters of the open text unit and the open table unit. A
	 * new one is created on each open and set to null on each close.
	 */
	private ProfilingWriter pWriter;
	private ProfilingWriter pTableWriter;
	private Text textInProcess;
	private Text tableInProcess;
	/**
	 * Tag name that opened the current text unit, or "body" after a unit closes. It stays empty
	 * until a body, heading or div/p start tag, and characters ignores text while it is empty.
	 */
	private String muHtmlElement;

	/**
	 * When these start inside a text unit, NEW_LINE elements add a line separator and TAB_LIST
	 * elements add a tab. li is in both lists, so it gets a separator followed by a tab.
	 */
	private static List<String> NEW_LINE_ELEMENTS;
	private static List<String> TAB_LIST_ELEMENTS;
	/**
	 * Heading and block tags are the ones that decide where text units open, continue or close.
	 */
	private static List<String> TITLE_LIST_ELEMENTS;
	private static List<String> BLOC_LIST_ELEMENTS;

	static {
		List<String> tempList = new ArrayList<String>();
		tempList.add("ol");
		tempList.add("dt");
		tempList.add("dl");
		tempList.add("li");
		NEW_LINE_ELEMENTS = Collections.unmodifiableList(tempList);
	}

	static {
		List<String> tempList = new ArrayList<String>();
		tempList.add("li");
		tempList.add("dd");
		TAB_LIST_ELEMENTS = Collections.unmodifiableList(tempList);
	}

	static {
		List<String> tempList = new ArrayList<String>();
		tempList.add("h1");
		tempList.add("h2");
		tempList.add("h3");
		tempList.add("h4");
		tempList.add("h5");
		tempList.add("h6");
		TITLE_LIST_ELEMENTS = Collections.unmodifiableList(tempList);
	}

	static {
		List<String> tempList = new ArrayList<String>();
		tempList.add("div");
		tempList.add("p");
		BLOC_LIST_ELEMENTS = Collections.unmodifiableList(tempList);
	}

	public MediaUnitContentHandler(ContentHandler handler, Document document) {
		super(handler);
		this.document = document;
		this.muHtmlElement = "";
		this.textInProcess = null;
		this.tableInProcess = null;
	}

	/**
	 * createAndLinkMediaUnit attaches the new Text to the document immediately. Its content starts
	 * as an empty string, which the later appends concatenate onto.
	 */
	private void openTextMediaUnit() {
		this.textInProcess = MediaUnitFactory
				.createAndLinkMediaUnit(this.document, Text.class);
		this.textInProcess.setContent("");
		this.pWriter = new ProfilingWriter();
	}

	private void openTableMediaUnit() {
		this.tableInProcess = MediaUnitFactory.createAndLinkMediaUnit(
				this.document, Text.class);
		this.tableInProcess.setContent("");
		this.pTableWriter = new ProfilingWriter();
	}

	/**
	 * Removes the unit from the document when its text, with tabs and line breaks stripped and
	 * then trimmed, is under 4 characters. For example, "\n ab \n" reduces to "ab" and is dropped.
	 * The 200-character test for language annotation uses the untrimmed content.
	 */
	private void closeTextMediaUnit() {

		String content = this.textInProcess.getContent()
				.replaceAll("\t", "")
				.replaceAll("\n", "")
				.replaceAll("\r", "")
				.trim();
		
		if (content.isEmpty() || content.length() < 4) {
			this.document.getMediaUnit().remove(this.textInProcess);
		} else {
			if (this.textInProcess.getContent().length() > 200) {
				annotate(this.textInProcess, this.pWriter.getLanguage()
						.getLanguage());
			}
		}
		// Clearing both fields lets the next heading, block or text chunk open a fresh unit.
		this.textInProcess = null;
		this.pWriter = null;
	}

	/**
	 * Unlike text units, a table unit is kept if even one character remains after stripping tabs
	 * and line breaks and trimming.
	 */
	private void closeTableMediaUnit() {

		String content = this.tableInProcess.getContent()
				.replaceAll("\t", "")
				.replaceAll("\n", "")
				.replaceAll("\r", "")
				.trim();
		
		if (content.isEmpty()) {
			this.document.getMediaUnit().remove(this.tableInProcess);
		} else {
			if (this.tableInProcess.getContent().length() > 200) {
				annotate(this.tableInProcess, this.pTableWriter.getLanguage()
						.getLanguage());
			}
		}

		this.tableInProcess = null;
		this.pTableWriter = null;
	}

	private void addImageMediaUnit(Attributes atts) {
		String src = atts.getValue("src");
		String contentURI = "";
		BufferedImage image = null;

		if (src != null && (src.endsWith(".jpg") || src.endsWith(".png") || src.endsWith(".bmp"))) {
			try {
				if (src.startsWith("http://")) {
					URL url = new URL(src);
					image = ImageIO.read(url);
					contentURI = src;			
				} else {
					image = ImageIO.read(new File(src));
				}

				if ((image != null) && (image.getWidth() > MIN_IMAGE_WIDTH)
						&& (image.getHeight() > MIN_IMAGE_HEIGHT)) {
					Image imageMU = MediaUnitFactory.createAndLinkMediaUnit(
							this.document, Image.class);
					imageMU.setUri(imageMU.getUri());
					
					final String baseUri = "http://weblab.example/service/format/tika/";
					
					// For a local file, the bytes are saved as the unit's native content. A
					// WebLabCheckedException from saving is only logged, but a null ContentManager
					// raises an unchecked exception that nothing in this method catches.
					if(contentURI.isEmpty()){
						final File file = new File(src);
						contentURI = "weblab://images/content/" + file.getName();
						final ContentManager contentManager = ContentManager.getInstance();
						if(contentManager==null){
							throw new WebLabUncheckedException("Unable to load required properties file for content management.");
						}						
						try{
							contentManager.saveNativeContent(new FileInputStream(file), imageMU);
						}catch(final WebLabCheckedException e){
							logger.warn("Unable to copy image.", e);
						}
						
					} 
					
					// Only the first alt or title attribute is annotated
					for (int i = 0; i < atts.getLength(); i++) {
						if ("alt".equals(atts.getLocalName(i))
								|| "title".equals(atts.getLocalName(i))) {
							
							Annotation muImageAnnot = AnnotationFactory.createAndLinkAnnotation(imageMU);
							PoKHelper pokH = RDFHelperFactory.getPoKHelper(muImageAnnot);
							pokH.setAutoCommitMode(false);
							
							// The alt value goes under the service's own predicate and the title
							// value under Dublin Core title. In both cases any literal <br/> text
							// is removed from the value.
							if ("alt".equals(atts.getLocalName(i))) {
								pokH.createLitStat(imageMU.getUri(), baseUri
										+ "alt", atts.getValue(i).replace(
										"<br/>", ""));
							} else {
								pokH.createLitStat(imageMU.getUri(), "http://purl.org/dc/elements/1.1/title" , 
										atts.getValue(i).replace("<br/>", ""));
							}
							
							pokH.commit();
							break;
						}
					}
					// Width and height are stored as decimal strings in a second annotation. Each
					// predicate is built through URL and then URI, and if either conversion
					// throws, the exception is logged and the dimension statements are skipped.
					try {
						Annotation muImageAnnot = AnnotationFactory.createAndLinkAnnotation(imageMU);
						PoKHelper pokH = RDFHelperFactory.getPoKHelper(muImageAnnot);
						pokH.setAutoCommitMode(false);
						
						pokH.createLitStat(imageMU.getUri(), new URL(baseUri
								+ "width").toURI().toString(), String
								.valueOf(image.getWidth()));
						pokH.createLitStat(imageMU.getUri(), new URL(baseUri
								+ "height").toURI().toString(), String
								.valueOf(image.getHeight()));
						pokH.commit();
					} catch (MalformedURLException e) {
						logger.warn("Malformed URL : "
								+ baseUri + "width" + ")");
					} catch (URISyntaxException e) {
						logger.warn("Unable to transform the property 'width' into a predicate ("
										+ baseUri + "width" + ")");
					}
				}
			} catch (MalformedURLException e) {
				logger.info("Unable to read image. " + src + " can not be transformed to URI.");
			} catch (IOException e) {
				logger.info("Unable to convert to image : " + src);
			}

		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		// Forwarding first means the wrapped handler receives every element, whatever happens to
		// the media unit state afterwards.
		super.startElement(uri, localName, name, atts);

		if (name.equals("body")) {
			muHtmlElement = name;
		}

		// While a table is open, headings, blocks and nested table tags do not split units;
		// everything goes into the table unit until its end tag.
		if (this.tableInProcess == null) {
			// A heading opens a unit if none is open. If the open unit was started by a different
			// tag that is not body, the heading continues it after a line separator; for example,
			// p then h2 keeps one unit. The same heading tag again, or any heading after a reset
			// to body, closes the unit and starts a new one.
			if (TITLE_LIST_ELEMENTS.contains(name)) {
				if (this.textInProcess == null) {
					this.openTextMediaUnit();
					muHtmlElement = name;
				} else if (!this.muHtmlElement.equals(name)
						&& !muHtmlElement.equals("body")) {
					this.textInProcess.setContent(this.textInProcess
							.getContent() + System.getProperty("line.separator"));
				} else {
					this.closeTextMediaUnit();
					muHtmlElement = name;
					this.openTextMediaUnit();
				}
			}
			// A div or p continues the open unit with a line separator only when that unit was
			// started by a heading or block. Otherwise, for example when characters opened it
			// while muHtmlElement was "body", the unit is closed and a new one begins.
			if (BLOC_LIST_ELEMENTS.contains(name)) {
				if (this.textInProcess == null) {
					this.openTextMediaUnit();
					muHtmlElement = name;
				} else if (!TITLE_LIST_ELEMENTS.contains(this.muHtmlElement)
						&& !BLOC_LIST_ELEMENTS.contains(this.muHtmlElement)) {
					this.closeTextMediaUnit();
					muHtmlElement = name;
					this.openTextMediaUnit();
				} else {
					this.textInProcess.setContent(this.textInProcess
							.getContent() + System.getProperty("line.separator"));
				}
			}
			// Closing any open text unit keeps the text before the table out of the table's unit.
			if (name.equals("table")) {
				this.openTableMediaUnit();
				if (this.textInProcess != null) {
					this.closeTextMediaUnit();
				}
			}
		}

		// Images are added even inside tables. Outside a table, an image splits the open text unit
		// unless that unit began at a div or p, in which case only a line separator is added.
		if (name.equals("img")) {
			this.addImageMediaUnit(atts);
			if (this.tableInProcess == null && this.textInProcess != null) {
				if (BLOC_LIST_ELEMENTS.contains(this.muHtmlElement)) {
					this.textInProcess.setContent(this.textInProcess
							.getContent() + System.getProperty("line.separator"));
				} else {
					this.closeTextMediaUnit();
				}
			}
		}

		// These separators go only into an open text unit. A start tag for a or span adds a space,
		// so link text does not run into the words next to it.
		if (this.textInProcess != null) {

			if (NEW_LINE_ELEMENTS.contains(name)) {
				this.textInProcess.setContent(this.textInProcess.getContent()
						+ System.getProperty("line.separator"));
			}
			if (TAB_LIST_ELEMENTS.contains(name)) {
				this.textInProcess.setContent(this.textInProcess.getContent()
						+ "\t");
			}
			if (name.equals("a") || name.equals("span")) {
				this.textInProcess.setContent(this.textInProcess.getContent()
						+ " ");
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// While a table is open, only the tr, td and table end tags have an effect. For example,
		// <tr><td>a</td><td>b</td></tr> yields "a\tb\t\n".
		if (this.tableInProcess != null) {
			if (name.equals("tr")) {
				this.tableInProcess.setContent(this.tableInProcess.getContent()
						+ "\n");
			} else if (name.equals("td")) {
				this.tableInProcess.setContent(this.tableInProcess.getContent()
						+ "\t");
			} else if (name.equals("table")) {
				this.closeTableMediaUnit();
			}
		} else if (this.textInProcess != null) {

			if (name.equals("br")) {
				this.textInProcess.setContent(this.textInProcess.getContent()
						+ "\n");
			}
			// A unit closes at the end tag of the non-heading element that opened it, or at
			// </body>, and muHtmlElement is then reset to "body". A heading's end tag never closes
			// a unit, so text after a heading stays in the heading's unit.
			if ((name.equals(muHtmlElement) && !TITLE_LIST_ELEMENTS
					.contains(muHtmlElement)) || name.equals("body")) {
				this.closeTextMediaUnit();
				muHtmlElement = "body";
			} else if (!BLOC_LIST_ELEMENTS.contains(name)
					&& !NEW_LINE_ELEMENTS.contains(name)
					&& !TITLE_LIST_ELEMENTS.contains(name)) {
				// Other end tags add a space, while block, list and heading end tags fall to the
				// else branch and add a line separator.
				this.textInProcess.setContent(this.textInProcess.getContent()
						+ " ");
			} else {
				this.textInProcess.setContent(this.textInProcess.getContent()
						+ System.getProperty("line.separator"));
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		// Text is collected only after muHtmlElement has been given a value, so any text arriving
		// before the first body, heading or block start tag is skipped.
		if (muHtmlElement != "") {
			int end = start + length;
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < end; i++) {
				sb.append(ch[i]);
			}

			// The chunk is first tested with tabs and line breaks removed and then trimmed, so
			// whitespace-only runs between tags add nothing and never open a unit.
			String content = sb.toString()
					.replaceAll("\t", "")
					.replaceAll("\n", "")
					.replaceAll("\r", "")
					.trim();
			if (content.length() != 0) {

				// Kept text turns each tab and line break into a space, is not trimmed, and has
				// each non-overlapping pair of spaces replaced once. For example, "a\n\n b"
				// becomes "a   b" and then "a  b", still with two spaces.
				content = sb.toString()
						.replaceAll("\t", " ")
						.replaceAll("\n", " ")
						.replaceAll("\r", " ")
						.replaceAll("  ", " ");

				// A unit opened here leaves muHtmlElement unchanged.
				if (textInProcess == null && tableInProcess == null) {
					this.openTextMediaUnit();
				}
				if (tableInProcess != null) {
					this.tableInProcess.setContent(this.tableInProcess
							.getContent() + content);
					try {
						// The profiler receives the raw chunk, not the normalised content.
						this.pTableWriter.append(sb.toString());
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				} else {
					this.textInProcess.setContent(this.textInProcess
							.getContent() + content);
					try {
						this.pWriter.append(sb.toString());
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}

			}
		}

	}

	/**
	 * Every annotated unit also adds its own language statement to the single document annotation,
	 * so a document with several long units carries one language value per unit, and those values
	 * may differ.
	 */
	private void annotate(Resource mu, String language) {

		if (this.docLangAnnot == null) {
			this.docLangAnnot = AnnotationFactory
					.createAndLinkAnnotation(this.document);
		}

		final PoKHelper pokH1 = RDFHelperFactory.getPoKHelper(this.docLangAnnot);
		pokH1.setAutoCommitMode(false);
		pokH1.createLitStat(this.document.getUri(), "http://purl.org/dc/elements/1.1/language",
				language);
		pokH1.commit();
		
		Annotation muLangAnnot = AnnotationFactory.createAndLinkAnnotation(mu);
		final PoKHelper pokH2 = RDFHelperFactory.getPoKHelper(muLangAnnot);
		pokH2.setAutoCommitMode(false);
		pokH2.createLitStat(mu.getUri(), "http://purl.org/dc/elements/1.1/language",
				language);
		pokH2.commit();
	}

}
