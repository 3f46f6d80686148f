/*
 * A Swing panel that wraps a Browser with a toolbar, an address field and a status label, and
 * serves as a standalone window through main. User input arrives in actionPerformed and is
 * forwarded to the Browser. The Browser's property changes come back through propertyChange and
 * update the address field, window title and status line. When created with a JFrame, it listens
 * to that window and exits the program when it closes. It externalizes its size, toolbar
 * visibility, current location and name, and reloads that location when read back.
 */
package ice.iblite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Top-level class, which acts as a browser instance.
 * To start it as an application, call <code>main</code> with an URL string as parameter.
 *
 */

public class ICEBrowser extends JPanel implements Externalizable,
    WindowListener, ActionListener, PropertyChangeListener {
	private Browser browser;
	private JFrame frame;
	private JTextField addressField;
	private JTextField encodingField;
	private JTextField search;
	private JLabel statusLabel;
	private JPanel controls;
	/**
	 * Record whether controls and statusLabel are currently added, so the setters add or remove
	 * each one at most once.
	 */
	private boolean visibleControl = true;
	private boolean visibleStatus = true;

	private String initialLocation;

	/**
	 * Let repeated Enter presses in the search field continue from the previous hit; a new term
	 * restarts from -1.
	 */
	private String lastSearch = "";
	private int searchPosition = -1;

	private Properties printProperties = new Properties();

	/**
	 * Default constructor to support bean instance.
	 */
	public ICEBrowser() {
		this(null, null);
	}

	/**
	 * Standard constructor.
	 */

	public ICEBrowser(String initialLocation, JFrame frame) {
		// With a frame, registers as its window listener and uses the 48-pixel icon on systems
		// whose file separator is '/', and the 32-pixel icon otherwise. The Browser is created
		// after the controls, and navigation to initialLocation starts only once the Browser is in
		// the layout.
		super();
		this.initialLocation = initialLocation;
		this.frame = frame;

		setLayout(new BorderLayout());
		if (frame != null) {
			frame.addWindowListener(this);
		}

		if (frame != null) {
			URL icon =
				(File.separatorChar == '/') ?
				getClass().getResource("ibicon48.gif") :
				getClass().getResource("ibicon32.gif");
			if (icon != null) {
				frame.setIconImage(getToolkit().getImage(icon));
			}
		}

		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.setFont(new Font("SansSerif", Font.BOLD, 14));
		JButton button;
		button = new JButton("Back");
		button.addActionListener(this);
		p1.add(button);
		button = new JButton("Forward");
		button.addActionListener(this);
		p1.add(button);
		button = new JButton("Reload");
		button.addActionListener(this);
		p1.add(button);
		button = new JButton("Stop");
		button.addActionListener(this);
		p1.add(button);
		button = new JButton("Scroll");
		button.addActionListener(this);
		p1.add(button);
		button = new JButton("Print");
		button.addActionListener(this);
		p1.add(button);

		encodingField = new JTextField("<encoding>", 10);
		encodingField.setFont(new Font("SansSerif", Font.PLAIN, 12));
		encodingField.addActionListener(this);
		p1.add(encodingField);

		JPanel p0 = new JPanel();
		p0.setLayout(new FlowLayout(FlowLayout.LEFT));
		addressField = new JTextField(80);
		addressField.addActionListener(this);
		p0.add(addressField);

		search = new JTextField("<search>", 10);
		search.setFont(new Font("SansSerif", Font.PLAIN, 12));
		search.addActionListener(this);
		p1.add(search);

		controls = new JPanel();
		controls.setLayout(new BorderLayout());
		controls.setBackground(Color.lightGray);
		controls.add("North", p1);
		controls.add("South", p0);

		statusLabel = new JLabel("ICE Browser Lite 1.407", SwingConstants.CENTER);

		add("North", controls);
		add("South", statusLabel);

		browser = new Browser();
		browser.addPropertyChangeListener(this);

		add("Center", browser);
		setSize(300, 400);

		if (initialLocation != null) {
			browser.gotoLocation(initialLocation, "_top", null);
        	}

	}

	public Browser getBrowser() {
		return browser;
	}
	/**
	 * ActionListener
	 */

	public void actionPerformed(ActionEvent e) {
		// Text fields are matched by their source and buttons by their label text, so renaming a
		// button also means changing the matching string below.
		String action = e.getActionCommand();
		if (e.getSource() == addressField) {
			browser.gotoLocation(addressField.getText());
			return;
		}
		if (e.getSource() == encodingField) {
			browser.setEncoding(encodingField.getText());
			return;
		}
		if (e.getSource() == search) {
			String a1 = search.getText();
			if (!a1.equals(lastSearch)) {
				lastSearch = a1;
				searchPosition = -1;
                        }
			searchPosition = browser.search(searchPosition, lastSearch, false);
			return;
		}

		if (e.getActionCommand().equals("Scroll")) {
			// Flips the lowest bit of the scroll mode, switching between two modes.
			browser.setScrollMode(browser.getScrollMode() ^ 1);
			return;
		}
		if (e.getActionCommand().equals("Back")) {
			browser.goBack();
			return;
		}
		if (e.getActionCommand().equals("Forward")) {
			browser.goForward();
			return;
		}
		if (e.getActionCommand().equals("Reload")) {
			browser.reload();
			return;
		}
		if (e.getActionCommand().equals("Stop")) {
			browser.htmlInterrupt();
			return;
		}
		if (e.getActionCommand().equals("Print")) {
			printDoc();
			return;
		}
	}

        private void printDoc () {
            // Uses the owning frame as the dialog parent and reuses printProperties on every call.
            PrintJob printJob = getToolkit().getPrintJob(
		frame, "ICE Browser Lite", printProperties);
            browser.printDoc(printJob);
        }

	/**
	 * PropertyChangeListener
	 */

	public void propertyChange(PropertyChangeEvent e) {
		// Only events from this panel's own Browser are handled.
		if (e.getSource() == browser) {
			String name = e.getPropertyName();
			if (name.equals("statusString")) {
				String s = (String) e.getNewValue();
				// An empty status is shown as a single space, so the label keeps one line of
				// height.
				if (s == null || s.length() < 1) s = " ";
				statusLabel.setText(s);
			}
			else if (name.equals("documentBase")) {
				addressField.setText((String) e.getNewValue());
			}
			else if (name.equals("documentTitle")) {
				if (frame != null) frame.setTitle((new StringBuffer())
					.append("ICE Browser Lite - [").append(e.getNewValue())
					.append("]").toString());
			}
			else if (name.equals("parsingProgress")) {
				showParsingProgress((String) e.getNewValue());
			}
		}
	}

	/**
	 * Splits the "read length name" text at its first two spaces. Equal counts show "Parsing
	 * done"; otherwise a percentage is shown. Any text that fails to parse leaves the label
	 * unchanged.
	 */
	private void showParsingProgress (final String progress) {
		String s = null;
		int sp = progress.indexOf(' ');
		int sp1 = progress.indexOf(' ', sp + 1);

		try {
			if (sp >= 0 && sp1 >= 0 && sp1 != sp) {
				String totalRead = progress.substring(0, sp);
				String cl = progress.substring(sp + 1, sp1);
				String fn = progress.substring(sp1);
				int read = Integer.parseInt(totalRead);
				int contentLength = Integer.parseInt(cl);

				if (read == contentLength)
					s = "Parsing done";
				else {
					// A length of zero or less is treated as unknown and shown in kilobytes, e.g.
					// 5120 read gives "5K read"; otherwise 5120 of 20480 gives "25% read",
					// computed in long so read times 100 cannot overflow an int.
					if (contentLength <= 0)
						s = (new StringBuffer())
							.append(" ").append(read >> 10).append("K read")
							.toString();
					else
						s = (new StringBuffer())
							.append(" ").append(((long) read * 100) / contentLength).append("% read")
							.toString();
				}
				statusLabel.setText(s);
                        }
                } catch (Exception e) {
                }
	}

	/**
	 * WindowListener
	 */

	public void windowClosing(WindowEvent e) {
		// Closing the window ends the whole JVM, not just this panel.
		System.exit(0);
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public String getVersion() {
		return "1.407";
	}
	public void setVersion(String s) {
	}

	public String getCurrentLocation() {
		// Makes "_top" the Browser's current frame before reading the location, and it stays
		// current afterwards.
		browser.setCurrentFrame("_top");
		return browser.getCurrentLocation();
	}

	public void setCurrentLocation(String url) {
		browser.gotoLocation(url);
	}

	public void setVisibleStatus(boolean v) {
		// Does nothing if the label is already in the requested state; otherwise it removes or
		// re-adds the label and revalidates.
		if (visibleStatus && !v) {
			visibleStatus = false;
			remove(statusLabel);
			revalidate();
		}
		else if (!visibleStatus && v) {
			visibleStatus = true;
			add("South", statusLabel);
			revalidate();
		}
	}

	public boolean isVisibleStatus() {
		return visibleStatus;
	}

	public void setVisibleControl(boolean v) {
		if (visibleControl && !v) {
			visibleControl = false;
			remove(controls);
			revalidate();
		}
		else if (!visibleControl && v) {
			visibleControl = true;
			add("North", controls);
			revalidate();
		}
	}

	public boolean isVisibleControl() {
		return visibleControl;
	}

	/*
	 * Externalizable
	 */
	public void writeExternal (ObjectOutput oo) {
		// Writes size, control visibility, location and name in the order readExternal reads them;
		// a write failure is reported on standard error instead of being thrown.
		try {
			oo.writeObject(getSize());
			oo.writeObject(new Boolean(isVisibleControl()));
			oo.writeObject(getCurrentLocation());
			oo.writeObject(getName());
		}
		catch (IOException e) {
			System.err.println("ICE Browser: cannot serialize");
		}
    	}
	public void readExternal(ObjectInput oi) {
		// Runs after the no-argument constructor has already built the Browser, so the restored
		// location is loaded into that Browser directly; any failure is only reported on standard
		// error.
		try {
			Dimension size = (Dimension) oi.readObject();
			Boolean visibleControl = (Boolean) oi.readObject();
			initialLocation = (String) oi.readObject();
			String name = (String) oi.readObject();

			setSize(size);

			setName(name);
			setVisibleControl(visibleControl.booleanValue());
			if (initialLocation != null) browser.gotoLocation(initialLocation, "_top", null);
			setVisible(true);
		}
		catch (Exception e) {
			System.err.println("ICE Browser: cannot deserialize");
		}
	}

	/**
	 * Main method for being used as an application.
	 */
	public static void main(String[] args) {

		// The first argument, if given, is the start address; otherwise a built-in default is
		// used.
		String location = new String(
		    args.length >= 1 ? args[0] : "http://www.start-page.example");

		JFrame frame = new JFrame();
		ICEBrowser ice = new ICEBrowser(location, frame);
		frame.getContentPane().add(ice);
		frame.setSize(400, 600);
		frame.setVisible(true);
	}

}
