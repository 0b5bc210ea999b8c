package mpi.annex.view;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

/**
 * Initialize forwards here when the transcription names a master media file: the page plays that
 * file when it is there, else it shows the transcription without media.
 */
public class MediaLoader extends HttpServlet {
	private static Logger logger = Logger.getLogger("ANNEX.MediaLoader");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		SessionData sd = (SessionData) ((HashMap) request.getSession(false).getAttribute("sessions")).get(request.getParameter("key"));
		File media = new File(sd.getMediaFilename());
		if (!media.isAbsolute()) {
			// a relative name is relative to the transcription's directory
			media = new File(new File(AnnexUtil.getFilePathFor(sd.getNodeID())).getAbsoluteFile().getParentFile(), sd.getMediaFilename());
		}
		if (media.isFile()) {
			sd.setMediaType("local");
			sd.setMediaURL(media.getAbsoluteFile().toPath().normalize().toUri().toString());
			sd.setMessage("file");
		} else {
			logger.info("No media file: " + media);
			sd.setMediaType("none");
		}
		getServletContext().getNamedDispatcher("ShowTier").forward(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}
}
