// Stand-in for the core library's ContentManager: keeps native content as files in the folder
// that content-manager.properties names.
package org.ow2.weblab.content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.ow2.weblab.core.extended.exception.WebLabCheckedException;
import org.ow2.weblab.core.extended.exception.WebLabUncheckedException;
import org.ow2.weblab.core.extended.properties.PropertiesLoader;
import org.ow2.weblab.core.model.Resource;

public class ContentManager {

	private final File folder;

	private ContentManager(File folder) {
		this.folder = folder;
	}

	/**
	 * @return the content manager on the folder of content-manager.properties,
	 *         or null when that file cannot be read
	 */
	public static ContentManager getInstance() {
		try {
			return new ContentManager(new File(PropertiesLoader.loadProperties("content-manager.properties").get("folder")));
		} catch (WebLabUncheckedException e) {
			return null;
		}
	}

	public void saveNativeContent(InputStream content, Resource resource) throws WebLabCheckedException {
		try {
			try {
				this.folder.mkdirs();
				Files.copy(content, this.getFile(resource).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				content.close();
			}
		} catch (IOException e) {
			throw new WebLabCheckedException("Unable to save the native content of " + resource.getUri(), e);
		}
	}

	public File readNativeContent(Resource resource) throws WebLabCheckedException {
		final File file = this.getFile(resource);
		if (!file.isFile()) {
			throw new WebLabCheckedException("No native content for " + resource.getUri());
		}
		return file;
	}

	private File getFile(Resource resource) {
		try {
			return new File(this.folder, URLEncoder.encode(resource.getUri(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new WebLabUncheckedException("UTF-8 is missing", e);
		}
	}

}
