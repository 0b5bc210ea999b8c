/*
 * Serves the annotations of one tier of the transcription held in the user's session, as an HTML
 * table of begin time, end time and value. The request's key parameter picks the SessionData from
 * the session's sessions map. A request without a session goes to login.jsp. One whose data are
 * missing or invalid, or that has no transcription, goes to invalid.html. GET and POST are handled
 * alike.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.eudico.client.util.TimeFormatter;

import org.apache.log4j.Logger;

/**
 * The content of the viewer page's data frames (dataFrame, miniDataFrame): the annotations of the
 * tier named by "tier", in their order, with begin and end time, as one table for every view type.
 */
public class GenerateIFHTML extends HttpServlet {
	private static Logger logger = Logger.getLogger("ANNEX.GenerateIFHTML");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// false: a caller that has no session is not given one.
		HttpSession session = request.getSession(false);
		if (session == null) {
			response.sendRedirect("login.jsp");
			return;
		}
		HashMap sessions = (HashMap) session.getAttribute("sessions");
		SessionData sd = sessions == null ? null : (SessionData) sessions.get(request.getParameter("key"));
		if (sd == null || sd.isInvalid() || sd.getAnnexTranscription() == null) {
			response.sendRedirect("invalid.html");
			return;
		}
		String tierName = request.getParameter("tier");
		logger.info("Annotations of tier " + tierName);

		response.setContentType("text/html; charset=UTF-8");
		ServletOutputStream out = response.getOutputStream();
		out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" /></head><body>");
		out.println("<table class=\"annotations\">");
		ArrayList tiers = sd.getAnnexTranscription().getTiers();
		for (int i = 0; i < tiers.size(); i++) {
			AnnexTier tier = (AnnexTier) tiers.get(i);
			// A null or unknown tier name matches no tier, so the page gets an empty table.
			if (!tier.name.equals(tierName)) {
				continue;
			}
			for (int j = 0; j < tier.annotations.size(); j++) {
				AnnexAnnotation a = (AnnexAnnotation) tier.annotations.get(j);
				// Values are escaped, so markup inside an annotation shows as text.
				out.println("<tr><td>" + TimeFormatter.toString(a.beginTime) + "</td><td>" + TimeFormatter.toString(a.endTime)
						+ "</td><td>" + Util.escape((String) a.value) + "</td></tr>");
			}
			// Only the first tier of that name is written.
			break;
		}
		out.println("</table></body></html>");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}
}
