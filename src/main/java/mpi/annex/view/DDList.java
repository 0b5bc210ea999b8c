/*
 * Collects choices in order and writes them as an HTML select whose name and id are both the
 * list's name. The name, the onchange handler and every choice are escaped through Util.escape,
 * and an option is marked selected when it equals the selected string.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;

/**
 * A drop-down list: an HTML select with one option per choice.
 */
public class DDList {
	private String name;
	private ArrayList choices = new ArrayList();
	private String selected;
	private String onChange;

	public DDList(String name) {
		this.name = name;
	}

	public void addChoice(String choice) {
		choices.add(choice);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelectedString(String s) {
		this.selected = s;
	}

	public void setOnChange(String js) {
		this.onChange = js;
	}

	/** The choice at index i, or null past the end. */
	public String getElement(int i) {
		return i < choices.size() ? (String) choices.get(i) : null;
	}

	public void output(ServletOutputStream out) throws IOException {
		out.print("<select name=\"" + Util.escape(name) + "\" id=\"" + Util.escape(name) + "\"");
		if (onChange != null) {
			out.print(" onchange=\"" + Util.escape(onChange) + "\"");
		}
		out.println(">");
		for (int i = 0; i < choices.size(); i++) {
			String choice = (String) choices.get(i);
			out.print("<option value=\"" + Util.escape(choice) + "\"");
			// Compared with equals, so a null selection marks no option, and every choice equal to
			// it is marked.
			if (choice.equals(selected)) {
				out.print(" selected=\"selected\"");
			}
			out.println(">" + Util.escape(choice) + "</option>");
		}
		out.println("</select>");
	}
}
