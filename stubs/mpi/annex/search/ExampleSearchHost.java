/*
 * Stand-in for the host application of the desktop search panels (a desktop annotation program
 * that can't be had here): a window that implements SearchApplication and shows the mediator's
 * definition and result panels. The domain is the EAF files under the folders or files named on
 * the command line; a double click on a hit prints what the host's viewer would be asked to show.
 */
package mpi.annex.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ExampleSearchHost extends JFrame implements SearchApplication {
	private ArrayList filesAndDirs;

	public ExampleSearchHost(ArrayList filesAndDirs) {
		super("Search EAF files");
		this.filesAndDirs = filesAndDirs;
		SearchApplicationMediator mediator = new SearchApplicationMediator(this, getDomain());
		// Both panels are made before any search: doQuery and queryStopped update them.
		getContentPane().add(mediator.getSearchDefinitionPanel(), BorderLayout.NORTH);
		getContentPane().add(mediator.getSearchResultPanel(), BorderLayout.CENTER);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
	}

	public Color getBackgroundColor() {
		return new Color(225, 232, 240);
	}

	/**
	 * Read again on "Define New Domain", so files added to the folders since are searched too.
	 */
	public ArrayList getDomain() {
		return new SearchUtil().getUniqueEAFFilesIn(filesAndDirs);
	}

	public void showInViewer(String file, String tier, long startTime, long endTime) {
		System.out.println(file + "\t" + tier + "\t" + startTime + "\t" + endTime);
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: ExampleSearchHost folder-or-eaf-file ...");
			System.exit(1);
		}
		final ArrayList filesAndDirs = new ArrayList(Arrays.asList(args));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ExampleSearchHost(filesAndDirs).setVisible(true);
			}
		});
	}
}
