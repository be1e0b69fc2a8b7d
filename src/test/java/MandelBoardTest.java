/*
 * Drives a small MandelBoard through its key commands and checks the resulting bounds, hue, saved
 * files and cached image. Each test starts from a 60 by 40 board shown in a frame and rendered
 * once. type sends a key on the event thread, while answer, on the test thread, fills in and
 * closes each modal dialog that key opens, so the key handler can return. The helpers poll every
 * 50 ms for up to 30 seconds before failing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MandelBoardTest {
    JFrame frame;
    MandelBoard board;

    @BeforeEach
    void show() throws Exception {
        // The frame is built on the event thread, and the setup waits for the first render, so
        // each test starts with a non-null buf for the default view.
        EventQueue.invokeAndWait(() -> {
            frame = new JFrame();
            board = new MandelBoard(0);
            board.setPreferredSize(new Dimension(60, 40));
            frame.add(board);
            frame.pack();
            frame.setVisible(true);
        });
        rendered(board);
    }

    @AfterEach
    void dispose() throws Exception {
        EventQueue.invokeAndWait(frame::dispose);
    }

    // Waits until the board has painted its current view.
    static void rendered(MandelBoard board) throws Exception {
        // A one-element array lets the event-thread lambda set the flag, and reading buf and
        // imageChanged there keeps those reads on the thread Swing paints on.
        boolean[] done = {false};
        for (int i = 0; i < 600 && !done[0]; i++) {
            Thread.sleep(50);
            EventQueue.invokeAndWait(() -> done[0] = board.buf != null && !board.imageChanged());
        }
        assertTrue(done[0], "the board did not render");
    }

    /**
     * Depth-first search of the component tree, starting with c itself, returning the first
     * component of the requested type or null if there is none.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        return null;
    }

    // Answers the showing dialog: a file chooser gets the path, an option pane gets the text in
    // its field (if any) and OK; a null text cancels either. Returns the option pane's message.
    static String answer(String text) throws Exception {
        String[] message = {null};
        for (int i = 0; i < 600 && message[0] == null; i++) {
            Thread.sleep(50);
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing()) continue;
                    JFileChooser chooser = find(w, JFileChooser.class);
                    if (chooser != null) {
                        if (text == null) chooser.cancelSelection();
                        else {
                            chooser.setSelectedFile(new File(text));
                            chooser.approveSelection();
                        }
                        message[0] = "";
                        return;
                    }
                    JOptionPane pane = find(w, JOptionPane.class);
                    // A message dialog has no text field, so it only has its button clicked.
                    JTextField field = find(pane, JTextField.class);
                    if (field != null) field.setText(text);
                    message[0] = String.valueOf(pane.getMessage());
                    // setValue closes the pane as cancelled; otherwise the first button found in
                    // the pane's tree is clicked.
                    if (text == null) pane.setValue(JOptionPane.CANCEL_OPTION); else find(pane, JButton.class).doClick();
                    return;
                }
            });
        }
        assertNotNull(message[0], "no dialog showed");
        return message[0];
    }

    // Types ch on the board from the event thread, answers the dialogs it opens in turn, and
    // returns their messages once the key has been handled without an exception.
    List<String> type(char ch, String... answers) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] thrown = {null};
        // invokeLater rather than invokeAndWait, because the key handler blocks in modal dialogs
        // on the event thread and the test thread must stay free to answer them.
        EventQueue.invokeLater(() -> {
            try {
                board.dispatchEvent(new KeyEvent(board, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
            } catch (RuntimeException ex) {
                thrown[0] = ex;
            } finally {
                done.countDown();
            }
        });
        List<String> messages = new ArrayList<>();
        for (String a : answers) messages.add(answer(a));
        // Waits up to 30 seconds for the handler to return after the last dialog; a runtime
        // exception it threw is reported here instead of being lost on the event thread.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNull(thrown[0]);
        return messages;
    }

    void assertBounds(double xmin, double xmax, double ymin, double ymax) {
        // The 1e-9 tolerance lets pan steps such as 0.3334 match despite floating-point rounding.
        assertArrayEquals(new double[] {xmin, xmax, ymin, ymax},
            new double[] {board.xmin, board.xmax, board.ymin, board.ymax}, 1e-9);
    }

    @Test
    void panAndZoomMoveTheBounds() throws Exception {
        // From the default -2..1 by -1..1, w moves y up by 0.3334 and s moves it back, while d
        // moves x right by 0.5001 and a moves it back.
        type('w');
        assertBounds(-2, 1, -0.6666, 1.3334);
        type('s');
        assertBounds(-2, 1, -1, 1);
        type('d');
        assertBounds(-1.4999, 1.5001, -1, 1);
        type('a');
        assertBounds(-2, 1, -1, 1);
        // + halves both spans around the centre (-0.5, 0), so width 3 becomes 1.5 and height 2
        // becomes 1; - doubles them back.
        type('+');
        assertBounds(-1.25, 0.25, -0.5, 0.5);
        type('-');
        assertBounds(-2, 1, -1, 1);
        // Zoomed in eleven times, the view is under a thousandth high and still renders.
        MandelBoard deep = new MandelBoard(0);
        // This board is sized directly and driven through its key listener without a frame; eleven
        // halvings leave a height of 2/2048, about 0.00098.
        deep.setSize(60, 40);
        for (int i = 0; i < 11; i++)
            deep.getKeyListeners()[0].keyTyped(new KeyEvent(deep, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '+'));
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        // assertTimeoutPreemptively fails the test if painting runs past 30 seconds, instead of
        // letting it hang.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> deep.paint(image.createGraphics()));
    }

    @Test
    void hueShiftIsTakenWrappedOrKept() throws Exception {
        // A valid hue takes one dialog, while a rejected one opens a second, error dialog whose
        // message is element 1 and which the empty answer closes; -1 wraps to 255.
        assertEquals(1, type('c', "42").size());
        assertEquals(42, board.hue);
        assertEquals("Error: hue changed to 255", type('c', "-1", "").get(1));
        assertEquals(255, board.hue);
        assertEquals("Error inputting data.", type('c', "blue", "").get(1));
        assertEquals(255, board.hue);
        rendered(board);
        // phue is checked only after the repaint has finished.
        assertEquals(255, board.phue);
    }

    @Test
    void boundsNeedFourValues() throws Exception {
        // Bounds are typed as xmin,xmax,ymin,ymax. Three values give the error dialog, and a
        // cancelled dialog (null answer) also leaves the bounds unchanged.
        type('b', "-1,0.5,-0.5,0.5");
        assertBounds(-1, 0.5, -0.5, 0.5);
        assertEquals("Error inputting data.", type('b', "1,2,3", "").get(1));
        assertBounds(-1, 0.5, -0.5, 0.5);
        type('b', (String) null);
        assertBounds(-1, 0.5, -0.5, 0.5);
    }

    @Test
    void saveWritesAJpegOfTheTypedSize(@TempDir Path dir) throws Exception {
        // The chooser gets a path without an extension and the size dialog gets 90,70; the board
        // writes shot.jpg at that size.
        type('e', dir.resolve("shot").toString(), "90,70");
        File saved = dir.resolve("shot.jpg").toFile();
        assertJpeg(saved, 90, 70);
        File other = dir.resolve("other.jpg").toFile();
        // Cancelling the chooser, or the size dialog after it, writes nothing. A size with one
        // value gives the error dialog at index 2, and other.jpg is never created.
        type('e', (String) null);
        type('e', other.getPath(), null);
        assertEquals("Error inputting data.", type('e', other.getPath(), "90", "").get(2));
        assertFalse(other.exists());
    }

    static void assertJpeg(File file, int width, int height) throws Exception {
        byte[] head = Files.readAllBytes(file.toPath());
        // The first two bytes must be the JPEG start-of-image marker, and ImageIO then decodes the
        // file to check its size.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    void quickSaveTakesTheFirstFreeName() throws Exception {
        // Finds the first unused quickN.jpg in the working directory and occupies it with an empty
        // file, so q has to skip to N+1.
        int n = 1;
        while (new File("quick" + n + ".jpg").exists()) n++;
        File taken = new File("quick" + n + ".jpg"), free = new File("quick" + (n + 1) + ".jpg");
        try {
            assertTrue(taken.createNewFile());
            type('q');
            // The taken file must stay empty, and the new image must have the board's buffer size.
            assertEquals(0, taken.length());
            assertJpeg(free, board.buf.getWidth(), board.buf.getHeight());
        } finally {
            // Both files are deleted even when an assertion fails, since they live in the working
            // directory rather than a temp directory.
            taken.delete();
            free.delete();
        }
    }

    @Test
    void unchangedViewRedrawsTheCachedImage() throws Exception {
        // Painting an unchanged view must reuse buf and copy its pixels; the sample points include
        // two corners of the 60 by 40 board.
        BufferedImage cached = board.buf;
        BufferedImage screen = new BufferedImage(cached.getWidth(), cached.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> board.paint(screen.createGraphics()));
        assertSame(cached, board.buf);
        for (int[] p : new int[][] {{0, 0}, {30, 20}, {59, 39}})
            assertEquals(cached.getRGB(p[0], p[1]), screen.getRGB(p[0], p[1]));
        // Changing precision counts as a changed view, so the next paint replaces buf.
        board.precision = 10;
        EventQueue.invokeAndWait(() -> board.paint(screen.createGraphics()));
        assertNotSame(cached, board.buf);
    }

    @Test
    void colourAndPixelRules() {
        // At hue 0 the value 1000 maps to black; with hue 1 it maps to (1, 0, 0).
        assertEquals(Color.black, board.getColor(1000));
        board.hue = 1;
        assertEquals(new Color(1, 0, 0), board.getColor(1000));
        // With the default bounds on an 800 by 400 area, x -0.5 maps to 1.5/3·800 = 400, and y 0.5
        // maps to (1-0.5)/2·400 = 100, counted down from the top.
        IntDim px = board.ptToPx(800, 400, -0.5, 0.5);
        assertEquals(400, px.getX());
        assertEquals(100, px.getY());
    }
}
