/*
 * Starts the desktop data browser and supplies its About box, welcome notice and preference group.
 * main checks that Swing loads, reads the config file into the system properties, chooses a format
 * root, builds the data format and warns about old Java runtimes. It then builds the browser
 * through a worker and opens the command-line files in it. The static version strings and runtime
 * properties that main fills or reads feed the About text, and any startup failure becomes an
 * error dialog.
 */
package synerio.gui.swing;

import synerio.EnviView;
import synerio.EnviViewVersion;
import synerio.gui.swing.prefs.EnviViewPreferenceGroup;
import synerio.io.SynerioDataFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

import pds.gui.swing.PdsDataBrowser;

import sama.gui.ErrorDialog;
import sama.gui.GridBagger;
import sama.gui.ImageButton;
import sama.gui.swing.Application;
import sama.gui.swing.HelpManager;
import sama.gui.swing.SwingGuiFeedback;
import sama.gui.swing.SwingWorker;
import sama.hdf.Hdf;
import sama.image.ImageResourceLoader;
import sama.io.NullOutputStream;
import sama.lang.LaxSecurityManager;
import sama.net.protocol.zipfile.ZipURLConnection;
import sama.util.Debug;

public class SynerioDataBrowser extends PdsDataBrowser {
    private static final String version = EnviViewVersion.versionString();

    /**
     * Stays empty until main has loaded the data format, so the About text only shows a format
     * version after startup.
     */
    private static String formatVersion = "";

    private static String versionString = "";

    /**
     * Read once, when the class is initialised; mrjVersion is null on runtimes that do not set
     * mrj.version, which selects the branch of the runtime check in main.
     */
    private static String
        javaVersion = System.getProperty("java.version"),
        javaCompiler = System.getProperty("java.compiler"),
        mrjVersion = System.getProperty("mrj.version"),
        osName = System.getProperty("os.name"),
        osVersion = System.getProperty("os.version"),
        archName = System.getProperty("os.arch");

    /**
     * Compared as plain strings with String.compareTo in main, not number by number.
     */
    private final static String
        minimumJava11Version = "1.1.7",
        minimumJava12Version = "1.3.1",
        minimumMRJVersion = "2.1.4";

    public SynerioDataBrowser(SynerioDataFormat f) {
        super("EnviView", f, ImageResourceLoader.getImage("/resources/enviview/images/enviviewlogo.GIF"));
        // Test products are enabled only when the property equals "true" in any letter case; the
        // default "n" leaves them off.
        setAllowTestProducts("true".equals(System.getProperty("enviview.enableOpenTestProductMenu",
                                                              "n"
                                                             ).toLowerCase()));
        try {
            Properties p = System.getProperties();
            // The sama.net.protocol handler package is prepended before the help URL is built, so
            // the zip-file URL below can be resolved; sama.dataset.protocols serves the samameta:
            // pages the help set and HtmlDocument open.
            p.put("java.protocol.handler.pkgs", "sama.net.protocol|sama.dataset.protocols|" +
                                          p.getProperty("java.protocol.handler.pkgs"));
            // The help set is read from help.jar in the home directory; if the URL cannot be
            // built, the catch below logs it and no help manager is set.
            URL hsURL = ZipURLConnection.createZipFileURL(System.getProperty("enviview.home") + File.separator + "help.jar" , "helpfile.hs");
            HelpManager helpManager = new HelpManager(hsURL, "EnviView Help", "enviview$2__the_enviview_application_htm", this);
            this.setHelpManager(helpManager);
        } catch (MalformedURLException e) {
            Debug.println("unable to open help as can't create help URL");
        }
    }

    protected void openInitialDocuments(String[] args) {
        // The blank document is set before any file opens; with no arguments it is the only
        // document.
        setBlankDocument(new Application.BlankDocument(this));
        for (int i=0; i<args.length; i++) {
            openFile(new File(args[i]));
        }
    }

    /**
     * Lays out the logos in nested BorderLayout panels on the left, beside a read-only, bevelled
     * text area holding getAboutText.
     */
    protected Component createAboutBoxContents() {

        JPanel p = new JPanel(new BorderLayout());

        ImageButton ib = new ImageButton(ImageResourceLoader.getImage("/resources/enviview/images/SynerioLogo.GIF"),
                                         ImageResourceLoader.getImage("/resources/enviview/images/SynerioLogoEgg.GIF")
                                        );
        ib.setImageOnly(true);
        p.add(ib, BorderLayout.CENTER);
        p.add(new GridBagger.Spacer(32,32), BorderLayout.WEST);
        p.add(new GridBagger.Spacer(32,32), BorderLayout.SOUTH);

        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(p, BorderLayout.NORTH);

        ib = new ImageButton(ImageResourceLoader.getImage("/resources/enviview/images/VegaTransparentSmall.gif"));
        ib.setImageOnly(true);
        p2.add(ib, BorderLayout.EAST);
        ib = new ImageButton(ImageResourceLoader.getImage("/resources/enviview/images/esaLogoSmall.gif"));
        ib.setImageOnly(true);
        p2.add(ib, BorderLayout.WEST);

        JPanel aboutPanel = new JPanel(new BorderLayout());
        aboutPanel.add(p2, BorderLayout.WEST);
        JTextArea jt = new JTextArea(getAboutText());
        jt.setEditable(false);
        jt.setOpaque(false);
        jt.setBorder(new BevelBorder(BevelBorder.LOWERED));
        aboutPanel.add(jt, BorderLayout.CENTER);
        return aboutPanel;
    }

    protected String getAboutText() {
        String javaText = "\n \n" +
                          "Java Runtime : " + javaVersion + "\n";
        // The runtime line is added only when mrj.version was present.
        if (mrjVersion != null)
            javaText += "MRJ Runtime : " + mrjVersion + "\n";

        javaText +=
                     "JIT Compiler : " + javaCompiler + "\n" +
                     "System : " + osName + ", " + osVersion + ", " + archName;

        // The text differs by whether the HDF library loaded: with it, its version and the browser
        // line are listed, and without it, a notice takes their place.
        if (Hdf.isAvailable()) {
            return versionString + "\n" +
                   "Copyright Northwind Labs 2001" + "\n \n" +
                   Hdf.getVersion() + "\n" +
                   "Ice Browser Lite : " + "1.407" + "\n" +
                   javaText;
        } else {
            return versionString + "\n" +
                   "HDF: library not available\n" +
                   "Copyright Northwind Labs 2001" + javaText;
        }
    }

    protected void createPreferences() {
        // The group is added before the inherited preferences are created.
        addPreferenceGroup(new EnviViewPreferenceGroup(this));
        super.createPreferences();
    }

    private static String getWelcomeText() {
        String warning = "";
        // An expiry notice takes precedence; the release-date notice appears only when the version
        // is not time-limited but should retire.
        if (EnviViewVersion.isTimeLimited()) {
            warning = "THIS VERSION WILL EXPIRE ON " + EnviViewVersion.getLastWorkingDateString() + "\n \n";
        } else if (EnviViewVersion.shouldRetire()) {
            warning = "This version was released on, \n" + EnviViewVersion.getReleasedDateString() + ".\n \n" +
                      "Updates will be released periodically on \n" + "the Synerio Web site http://www.northwind.example\n \n";
        }

        return "Thank you for trying EnviView\n \n" +
               "NOTE : This post launch release (" + version + ")"  + "\n" +
               "is supplied with Synerio sample data." +"\n" +
               "It is only intended for use with real Synerio products" + "\n" +
               "or data in the collection Simulated Products v.4." + "\n \n" +
               warning +
               "Your comments and suggestions for future versions" + "\n" +
               "are welcomed. Please send correspondence to" + "\n \n" +
               "helpdesk@northwind.example";
    }

    /**
     * Loads key/value pairs into the system properties, so entries in the file replace values
     * already set; the finally closes the stream even when loading fails.
     */
    private static void loadPreferenceFile(String directory, String fileName) throws IOException {
        FileInputStream preferences =
            new FileInputStream(directory + File.separator + fileName);
        try {
            System.getProperties().load(preferences);
        } finally {
            preferences.close();
        }
    }

    /**
     * Holds the data format in a static field so the anonymous worker in main can read it;
     * fw.format must be set before that worker constructs the browser.
     */
    protected static class FormatWrapper {protected SynerioDataFormat format;}
    protected final static FormatWrapper fw = new FormatWrapper();

    public static void main(String[] args) throws FileNotFoundException, IOException {

        EnviView.splash.setStatus("Loading Java Swing...");

        try {
            // Creating a button is a probe: if the Swing classes cannot load, the error is caught,
            // a dialog explains the requirement and the process exits.
            new JButton();
        } catch (Throwable e) {
            ErrorDialog.show
                ("EnviView 2.0 requires the Java Foundation Class library\n" +
                 "(Swing 1.1.1 or higher).\n" +
                 " \n" +
                 "You may either run EnviView under a Java 2 runtime\n" +
                 "(JRE 1.3.1 or higher), which includes JFC, or install the\n" +
                 "swing library in your classpath. See the accompanying\n" +
                 "README file for details, or download swing 1.1.1 from\n" +
                 "http://java.sun.com/products/jfc/download.html");
            System.exit(0);
        }

        SwingGuiFeedback dialogShow = new SwingGuiFeedback(null);

        // Built before any work starts, so the out-of-memory handler only has to show it.
        JDialog outOfMemoryDialog =
            new JOptionPane
                ("EnviView has exited due to lack of System Memory", JOptionPane.ERROR_MESSAGE)
                .createDialog(null, "Error");

        EnviView.splash.setStatus("Loading properties...");

        if (Debug.disabled()) {
            // With debugging off, standard output is sent to a null stream and discarded.
            System.setOut(new PrintStream(new sama.io.NullOutputStream()));
        }

        try {
            String home;
            // fall back to the current working directory when enviview.home is not set
            String cwd = System.getProperty("user.dir");

            if ((home = System.getProperty("enviview.home")) == null) {
                home = cwd;
                // The property is also stored so later reads, such as the help URL in the
                // constructor, see the same directory.
                System.getProperties().put("enviview.home", cwd);
            }

            // A missing or unreadable config file is ignored and startup continues with the
            // current properties.
            try {loadPreferenceFile(home, "enviview.cfg");}
            catch (FileNotFoundException e) {/* just use defaults */}
            catch (Throwable e) {/* corrupted properties file should never cause enviview to fail */}

            // Read again because the config file may have replaced enviview.home.
            home = System.getProperty("enviview.home");

            System.getProperties().put("ice.htmlbrowser.verbose", "false");

            // Only installs the lax security manager if none is already in place.
            if (System.getSecurityManager() == null)
                System.setSecurityManager(new LaxSecurityManager());

            String formatRoot = System.getProperty("enviview.formats");
            EnviView.splash.setStatus("Loading formats...");
            // Without enviview.formats the fixed root "//formats/" is used; otherwise the value is
            // resolved against home, so "fmt" becomes home + separator + "fmt".
            if (formatRoot == null) {
                formatRoot = "//formats/";
            } else {
                formatRoot = (home + File.separator + formatRoot);
            }

            SynerioDataFormat format = new SynerioDataFormat(formatRoot);
            formatVersion = format.getVersion();
            // Fills the text used at the top of the About box.
            versionString = "EnviView v" + version + "\nData Formats " + formatVersion;
            EnviView.splash.setStatus("Loading Preferences...");

            /***********************************************************************************
             * do java version number check
             ***********************************************************************************/

            if (mrjVersion != null) {
                // A positive result means the minimum sorts after the running version, e.g.
                // "2.1.4".compareTo("2.1.3") > 0 shows the warning.
                if (minimumMRJVersion.compareTo(mrjVersion) > 0)
                    dialogShow.warning
                        ("IMPORTANT : You are running EnviView in an unsupported java runtime (" +
                         mrjVersion + "). \n" +
                         "At least MRJ version " + minimumMRJVersion + " is required.\n \n" +
                         "EnviView may behave incorrectly as a result.\n \n" +
                         "Please upgrade your java runtime.\n" +
                         "http://www.apple.com/java/");
            } else {
                String minimumJavaVersion;
                minimumJavaVersion = minimumJava11Version;

                // Runtimes starting with 1.2 or 1.3 must reach "1.3.1"; e.g. "1.2.2" sorts before
                // it and is warned, while other versions are held only to "1.1.7".
                if (javaVersion.startsWith("1.2"))
                    minimumJavaVersion = minimumJava12Version;

                if (javaVersion.startsWith("1.3"))
                    minimumJavaVersion = minimumJava12Version;

                if (minimumJavaVersion.compareTo(javaVersion) > 0)
                    dialogShow.warning
                        ("IMPORTANT : You are running EnviView in an unsupported java runtime (" + javaVersion + "). \n" +
                         "At least java version " + minimumJavaVersion + " is required.\n \n" +
                         "EnviView may behave incorrectly as a result.\n \n" +
                         "Please upgrade your java runtime.\n" +
                         "http://java.sun.com/");
            }
            fw.format = format;
            // The worker's construct builds the browser from fw.format, which is why the format is
            // stored just above.
            SwingWorker sw = new SwingWorker() {
                public Object construct() {
                    return new SynerioDataBrowser(fw.format);
                }

            };

            EnviView.splash.setStatus("");
            // The welcome notice is skipped only when enviview.welcome equals "ok" in any letter
            // case; the default "no" shows it.
            if (!"ok".equals(System.getProperty("enviview.welcome", "no").toLowerCase())) {
                dialogShow.warning(getWelcomeText());
            }

            EnviView.splash.setStatus("Starting...");
            ((SynerioDataBrowser)sw.get()).openInitialDocuments(args);
        } catch(ExceptionInInitializerError ei) {
            // Unwraps the error so the dialog reports the exception thrown by the static
            // initialiser.
            Throwable e = ei.getException();
            Debug.printStackTrace(e);
            dialogShow.error("An error occured when initialising EnviView :\n", e);
        } catch(java.io.FileNotFoundException e) {
            Debug.printStackTrace(e);
            dialogShow.error("Missing configuration file.\nPlease check the EnviView Home directory, and the enviview.cfg file.\n", e);
        } catch (java.io.IOException e) {
            Debug.printStackTrace(e);
            dialogShow.error("I/O Error : ", e);
        } catch (java.lang.OutOfMemoryError e) {
            // Shows the dialog prepared at startup.
            outOfMemoryDialog.show();
        } catch (Throwable e) {
            Debug.printStackTrace(e);
            dialogShow.error("An Unexpected error has occured :\n", e);
        }
        // Reached after success and after every handled error.
        EnviView.splash.setStatus("Done.");
    }
}
