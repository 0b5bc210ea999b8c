package mpi.annex.view;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lists the sentences of a TIGER-XML file.
 */
public class TigerScanner {
	private static Logger logger = Logger.getLogger("ANNEX.TigerScanner");

	/** The ids of the file's sentence (s) elements in document order; none when it can't be read. */
	public ArrayList scan(String filepath) {
		final ArrayList ids = new ArrayList();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new File(filepath), new DefaultHandler() {
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					if (qName.equals("s") && atts.getValue("id") != null) {
						ids.add(atts.getValue("id"));
					}
				}

				// a DTD named in the file is not fetched
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
		} catch (Exception e) {
			logger.error("Could not scan " + filepath + ": " + e);
		}
		return ids;
	}
}
