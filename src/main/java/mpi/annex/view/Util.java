package mpi.annex.view;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;

import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

/**
 * Helpers of the viewer's pages.
 */
public class Util {

	/** The name of the transcription's first tier, or null when it has none. */
	public static String getFirstTiername(AnnexTranscription at) {
		ArrayList tiers = at.getTiers();
		if (tiers.size() == 0) {
			return null;
		}
		return ((AnnexTier) tiers.get(0)).name;
	}

	/**
	 * A list of the transcription's tier names, after firstChoice where one is given (such as
	 * "NONE" for a list where no tier may be chosen).
	 */
	public static DDList createTierList(AnnexTranscription at, String firstChoice) {
		DDList list = new DDList("tierlist");
		if (firstChoice != null) {
			list.addChoice(firstChoice);
		}
		ArrayList tiers = at.getTiers();
		for (int i = 0; i < tiers.size(); i++) {
			list.addChoice(((AnnexTier) tiers.get(i)).name);
		}
		return list;
	}

	/**
	 * The media player for the session's media: a QuickTime movie of its URL, or a note that the
	 * transcription has no media.
	 */
	public static void embedQT(ServletOutputStream out, SessionData sd) throws IOException {
		out.println("<div id=\"QTPlayer\">");
		if (sd.getMediaType() == null || sd.getMediaType().equals("none") || sd.getMediaURL() == null) {
			out.println("<div class=\"noMedia\">No media</div>");
		} else {
			String url = escape(sd.getMediaURL());
			out.println("<object id=\"movie\" classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" width=\"352\" height=\"304\">");
			out.println("<param name=\"src\" value=\"" + url + "\"/>");
			out.println("<param name=\"autoplay\" value=\"false\"/>");
			out.println("<param name=\"enablejavascript\" value=\"true\"/>");
			out.println("<embed name=\"movie\" src=\"" + url + "\" type=\"video/quicktime\" width=\"352\" height=\"304\""
					+ " autoplay=\"false\" enablejavascript=\"true\"></embed>");
			out.println("</object>");
		}
		out.println("</div>");
	}

	/** Text made safe for HTML content and attribute values. */
	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
