/*
 * Starts the program both through main and through start, and checks that each puts a MandelBoard
 * in place. main's window must be 800 by 533, and once rendered, the point (-0.25, 0.5) must be
 * black while (0.5, 0.5) is not.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class MandelbrotTest {
    // The colour of the rendered point (x, y) in the default bounds x -2..1, y -1..1.
    static int colourAt(MandelBoard board, double x, double y) {
        BufferedImage buf = board.buf;
        // Maps the point linearly to a pixel with y flipped, so (-0.25, 0.5) lands at column
        // 1.75/3 of the width and row 1/4 of the height; the mask drops alpha so black compares as
        // 0.
        return buf.getRGB((int) ((x + 2) / 3 * buf.getWidth()), (int) ((1 - y) / 2 * buf.getHeight())) & 0xFFFFFF;
    }

    @Test
    void mainOpensAWindowThatRendersTheSet() throws Exception {
        Mandelbrot.main(new String[0]);
        JFrame frame = null;
        // The last showing JFrame found is taken as the window main opened.
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && f.isShowing()) frame = (JFrame) f;
        assertNotNull(frame);
        try {
            assertEquals(800, frame.getWidth());
            assertEquals(533, frame.getHeight());
            MandelBoard board = (MandelBoard) frame.getContentPane().getComponent(0);
            MandelBoardTest.rendered(board);
            assertEquals(0, colourAt(board, -0.25, 0.5));
            assertNotEquals(0, colourAt(board, 0.5, 0.5));
        } finally {
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void appletStartAddsABoard() throws Exception {
        // start runs on the event thread, where the Swing components are built.
        EventQueue.invokeAndWait(() -> {
            Mandelbrot applet = new Mandelbrot();
            applet.start();
            assertTrue(applet.getContentPane().getComponent(0) instanceof MandelBoard);
        });
    }
}
