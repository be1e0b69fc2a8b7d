/*
 * Starts the Mandelbrot viewer as a standalone window from main or as an applet through start;
 * both add a MandelBoard with hue 0 and request focus for it so its typed-key controls respond.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JFrame;

//Mandlebrot Set
public class Mandelbrot extends JApplet {
    
    static final long serialVersionUID = 34345374764845645L;

    public static void main(String[] args) {
                JFrame f = new JFrame();
                f.addWindowListener(new WindowAdapter() {
                                    public void windowClosing( WindowEvent e ) {System.exit( 0 );}});
                MandelBoard mb = new MandelBoard(0);
                f.add(mb);
                f.pack();
                mb.requestFocusInWindow();
                // Replaces the size chosen by pack with an 800 by 533 frame.
                f.setSize(800,533);
                f.setVisible(true);
        }
        public void start() {
        	MandelBoard mb = new MandelBoard(0);
            add(mb);
            mb.requestFocusInWindow();
            setVisible(true);
        }
}
