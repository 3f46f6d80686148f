/*
 * Shows a splash window with a status label while the data browser starts, then removes it. The
 * static splash field is built when the class initializes, so the image is loaded and the window
 * is sized and centered before main runs. main shows the window, sets status text, passes the
 * arguments to SynerioDataBrowser.main and, once that returns, clears it.
 */
package synerio;

import synerio.gui.swing.SynerioDataBrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;

import sama.image.ImageResourceLoader;

public class EnviView {
    
    public final static SplashScreen splash = new SplashScreen();

    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) throws IOException {
        //
        // Switch on splash screen
        //
                splash.show();
        //
        // Load application
        //
        splash.setStatus("Loading...");
        SynerioDataBrowser.main(args);
        //
        // Clear splashscreen
        //
        splash.setStatus("Done.");
        splash.clear();
    }
    
    public static class SplashScreen extends Window {
        private Image img;
        private Label status = new Label("");
        public void setStatus(String msg) { status.setText(msg); }
        /**
         * Hides the window, frees the image data and disposes the window; the null check lets a
         * repeated call skip the flush.
         */
        public void clear() { setVisible(false); if (img !=null) { img.flush(); img=null; } dispose(); }
        public SplashScreen() { 
            super(new Frame());
            setBackground(Color.white);
            img = ImageResourceLoader.load("/resources/enviview/images/EnviViewSplash.JPG");
            Dimension splashSize = new Dimension(img.getWidth(this),img.getHeight(this));
            setSize(splashSize);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers the window 16 pixels above the screen's middle: a 1024x768 screen and a
            // 400x300 image give (312, 218).
            setLocation( screenSize.width/2 - splashSize.width/2 , screenSize.height/2 - splashSize.height/2 -16);
            status.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC , 16 ));
            add(status);
            // With no layout manager, the label keeps the bounds set below, at (280, 144) and
            // 200x20 in size.
            setLayout(null);
            // place the status label
            int W = 200;
            int H = 20;
            int X = 280;
            int Y = 144;
            status.setLocation(X, Y);
            status.setSize(W,H); 
        }
        public void paint(Graphics g) { 
            g.drawImage(img, 0, 0, this);
            super.paint(g);
        }
    } 
}
