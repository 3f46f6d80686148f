/*
 * Shows a modal "Printing" dialog while a separate thread named printer prints the document's
 * pages. The constructor builds the dialog, centres it over the document frame and starts the
 * thread. That thread passes the status label to doc.printPages and disposes the dialog when
 * printing returns. Cancel calls doc.abortPrint and disposes the dialog early.
 */
package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrintDialog extends Dialog implements ActionListener, Runnable {
	private DocumentFrame doc;
	private PrintJob pj;
	private Label statusLabel;
	private Button cancelButton;
	private Thread printerThread;

	PrintDialog(DocumentFrame doc, PrintJob pj) {
		super(BrowserTools.getParentFrame(doc), "Printing", true);

		this.doc = doc;
		this.pj = pj;

		setLayout(new BorderLayout());

		statusLabel = new Label("Initializing printing", Label.CENTER);
		cancelButton = new Button("Cancel");
		cancelButton.addActionListener(this);

		add("Center", statusLabel);
		add("South", cancelButton);

		pack();
		Dimension size = getSize();

		Point docLocation = doc.getLocationOnScreen();
		Dimension docSize = doc.getSize();

		// Centres the packed dialog over the document frame; for example, a frame at x 100 that is
		// 400 wide and a dialog 200 wide give x = 100 + (400 - 200) / 2 = 200.
		setLocation(docLocation.x + (docSize.width - size.width) / 2,
			docLocation.y + (docSize.height - size.height) / 2);

		printerThread = new Thread(this, "printer");
		printerThread.start();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancelButton) {
			doc.abortPrint();

			dispose();
		}
	}

	public void run() {
		doc.printPages(pj, statusLabel);

		dispose();
	}
}
