/*
 * Marks the session's transcription as having no media, then forwards the same request to the
 * servlet named ShowTier, which draws the page. The request's key must name a SessionData in the
 * session's sessions map.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Initialize forwards here when the transcription names no media: the page shows it without.
 */
public class MediaChooser extends HttpServlet {
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		SessionData sd = (SessionData) ((HashMap) request.getSession(false).getAttribute("sessions")).get(request.getParameter("key"));
		// Util.embedQT shows "No media" for this type.
		sd.setMediaType("none");
		getServletContext().getNamedDispatcher("ShowTier").forward(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}
}
