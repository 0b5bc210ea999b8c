package mpi.annex.view;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * An HTML iframe of the given name and source, as wide as its box.
 */
public class IFrame {
	private String name;
	private String src;
	private int height;

	public IFrame(String name, String src) {
		this.name = name;
		this.src = src;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void output(ServletOutputStream out) throws IOException {
		out.println("<iframe name=\"" + Util.escape(name) + "\" id=\"" + Util.escape(name) + "\" src=\"" + Util.escape(src)
				+ "\" width=\"100%\" height=\"" + height + "\" frameborder=\"0\"></iframe>");
	}
}
