import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

class MandelBoard extends Canvas {
    // true if the bounds, hue, size or precision differ from the currently-plotted ones
    boolean imageChanged(){
        return (phue != hue || pxmin != xmin || pxmax != xmax || pymin != ymin || pymax != ymax || getHeight() != height || getWidth() != width || pprecision != precision);
    }
    double xmin = -2, ymin = -1, xmax = 1, ymax = 1;
    int hue;
    int precision = 1000;
    /**
     * 16777216 / 1000, so 1000 layers step once through the full 24-bit colour range, matching the
     * default precision of 1000.
     */
    double factor = 16777.216;
    double pxmin, pymin, pxmax, pymax;
    int phue;
    int pprecision;
    
    public MandelBoard(int hu) { // constructor
        hue = hu;
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e){
                double tempXmin, tempYmin;
                switch(e.getKeyChar()) {
                case 'w': // moves window up
                	double htUp = ymax-ymin; //height
                    // Both edges move by the same step, so the height stays the same; with height
                    // 2 the view moves by 0.3334.
                    tempYmin = ymin + .1667*htUp;
                    ymax = ymax + .1667*htUp;
                    ymin = tempYmin; 
                    repaint();
                    break;
                    
                case 's': // moves window down
                	double htDwn = ymax-ymin; //height
                    tempYmin = ymin - .1667*htDwn;
                    ymax = ymax - .1667*htDwn;
                    ymin = tempYmin; 
                    repaint();
                    break;
                    
                case 'a': //moves window left
                	double ln = xmax-xmin; //length
                    tempXmin = xmin - .1667*ln;
                    xmax = xmax - .1667*ln;
                    xmin = tempXmin; 
                    repaint();
                    break;
                    
                case 'd': //moves window right
                	double lngt = xmax-xmin; //length
                    tempXmin = xmin + .1667*lngt;
                    xmax = xmax + .1667*lngt;
                    xmin = tempXmin; 
                    repaint();
                    break;
                    
                case '-': // zooms out
                	double zoomW1 = xmax-xmin, zoomH1 = ymax-ymin; //zoom length and height
                    // Each side moves out by half the span, so the span doubles about the same
                    // centre: x -2..1 becomes -3.5..2.5.
                    tempXmin = xmin - zoomW1/2;
                    xmax = xmax + zoomW1/2;
                    xmin = tempXmin; 
                    tempYmin = ymin - zoomH1/2;
                    ymax = ymax + zoomH1/2;
                    ymin = tempYmin; 
                    repaint();
                    break;
                    
                case '+': // zooms in
                	double zoomW2 = xmax-xmin, zoomH2 = ymax-ymin; //zoom length and height
                    // Each side moves in by a quarter of the span, so the span halves about the
                    // same centre: x -2..1 becomes -1.25..0.25.
                    tempXmin = xmin + zoomW2/4;
                    xmax = xmax - zoomW2/4;
                    xmin = tempXmin; 
                    tempYmin = ymin + zoomH2/4;
                    ymax = ymax - zoomH2/4;
                    ymin = tempYmin; 
                    repaint();
                    break;
                    
                case 'c': // shifts hue
                    // [0, 255]
                    String huemess = JOptionPane.showInputDialog(getParent(),
                        "Enter hue shift (0-255).\n" +
                        "Current is " + hue + ".\n");
                    try{
                        hue = Integer.parseInt(huemess);
                    }catch (Exception ex){
                        JOptionPane.showMessageDialog(null, "Error inputting data.");
                        // The parse failed before assigning, so hue keeps its old value and no
                        // repaint happens.
                        break;
                    }
                    if (hue < 0 || hue > 255){
                        // Java's % keeps the sign of the dividend, so adding 256 and taking %
                        // again wraps negatives: -1 becomes 255, 300 becomes 44.
                        hue = ((hue % 256) + 256) % 256;
                        JOptionPane.showMessageDialog(getParent(), "Error: hue changed to " + hue);
                    }
                    repaint();
                    break;
                case 'e': // extended quick save feature
                	JFileChooser chooser = new JFileChooser();
                	chooser.setFileFilter(new FileFilter(){
                	public boolean accept(File f) {
                		String s = f.getName();
                		if (f.isDirectory() || s.endsWith(".jpg") || s.endsWith(".jpeg")) return true;
                		return false;}
                	public String getDescription() {
                		return "JPEG files";
                    }});
                	if (chooser.showSaveDialog(getParent()) != JFileChooser.APPROVE_OPTION) break;
                	File fil = chooser.getSelectedFile();
                	// The suffix check is case-sensitive, so a name ending in ".JPG" gets ".jpg"
                	// appended.
                	if (!(fil.getName().endsWith(".jpg") || fil.getName().endsWith(".jpeg")))
                		fil = new File(fil.getAbsolutePath() + ".jpg");
                	String size = JOptionPane.showInputDialog(getParent(), "Enter image size x,y.");
                	if (size == null) break;
                	int width, height;
                	BufferedImage temp;
                	try{
                		String[] siz = size.split(",");
                		width = Integer.parseInt(siz[0]);
                		height = Integer.parseInt(siz[1]);
                		temp = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                	}catch (Exception ex){
                		JOptionPane.showMessageDialog(getParent(), "Error inputting data.");
                		break;
                	}
                	// Renders straight into the off-screen image at the requested size instead of
                	// to the window.
                	paint(temp.createGraphics(), width, height);
                	try{
                		FileOutputStream fi = new FileOutputStream(fil);
                		ImageIO.write(temp, "jpeg", fi);
                		fi.close();
                	}catch (Exception ex){
                		JOptionPane.showMessageDialog(getParent(), "That save...didn't work\nAh! I just caught an error, time to up my version number!");
                	}
                	break;
                case 'q':
                	int i=1; File temp2;
                		// Picks the first quickN.jpg, counting from 1, that does not exist yet.
                		do {temp2 = new File("quick" + i + ".jpg");
                		i++;}
                		while (temp2.exists());
                		try{
                			FileOutputStream f = new FileOutputStream(temp2);
                			// Saves the cached image from the last on-screen render, not a fresh
                			// one.
                			ImageIO.write(buf, "jpeg", f);
                			f.close();
                		}catch (Exception ex){
                			JOptionPane.showMessageDialog(getParent(), "That save...didn't work\nAh! I just caught an error, time to up my version number!");
                		}
                	break;
                case 'b': // enter the bounds by hand
                    String bounds = JOptionPane.showInputDialog(getParent(),
                        "Enter xmin,xmax,ymin,ymax.\n" +
                        "Current are " + xmin + "," + xmax + "," + ymin + "," + ymax + ".");
                    if (bounds == null) break;
                    String[] in = bounds.split(",");
                    // Exactly four comma-separated values are required.
                    if (in.length != 4){
                        JOptionPane.showMessageDialog(getParent(), "Error inputting data.");
                        break;
                    }
                    try{
                        // A parse failure part way through leaves the bounds parsed before it
                        // already updated.
                        xmin = Double.parseDouble(in[0]);
                        xmax = Double.parseDouble(in[1]);
                        ymin = Double.parseDouble(in[2]);
                        ymax = Double.parseDouble(in[3]);
                    }catch (Exception ex){
                        JOptionPane.showMessageDialog(getParent(), "Error inputting data.");
                        break;
                    }
                    repaint();
                    break;
                }
            }
        });
    }
    static final long serialVersionUID = 34345374764545645L; // final- does not change
    BufferedImage buf;
    int height, width;
    public void paint(Graphics g) {
        if(imageChanged()){ // if the view changed, recalculate and plot the mandelbrot board
            // Records the view being drawn so the next paint with unchanged settings just redraws
            // the cached image.
            pxmin = xmin;pymin = ymin;pxmax = xmax;pymax = ymax;phue = hue;pprecision = precision;
            height = getHeight(); width = getWidth();
            buf = paint(g, width, height);
        }else{ // if not, fill the window with the cached image
            g.drawImage(buf, 0, 0, this);
        }
    }
    public BufferedImage paint(Graphics g, int width, int height) {
        BufferedImage buf;
        // Sized from the fields set by paint(Graphics), not from the width and height parameters.
        buf = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        Graphics bufG = buf.createGraphics();
        /*
         *  The Mandelbrot set is made of the points c = a+b*i for which iterating
         *
         *     z{n+1} = (z{n})^2 + a+b*i,   z{0} = 0
         *
         *  never leaves the circle mod(z{n}) < 2.
         *
         *     (a + bi)^2 = a^2 + 2abi + b^2i^2
         *                = a^2 - b^2 + 2abi
         */
        // ready to plot
        // step per pixel: ( ( xmax - xmin ) /x pixels , ( ymax - ymin) /y pixels)
        
        double x, y, a, b, aSq, bSq, dx, dy;
        int n;
        double layerCount;

        
        // Complex step per pixel, a thousandth short of span / pixels: span 3 over 800 pixels gives
        // 3 * 0.999 / 800, about 0.0037463.
        dx = (xmax-xmin)*(1-1e-3)/width;
        dy = (ymax-ymin)*(1-1e-3)/height;
        
        /* precision - the maximum number of iterations that you will perform on every value.
         * as you increase precision, you get more detail and more and more accurate images, but at the cost of REALLY slowing down
         * the rendering process.
         * 
         * Layer count is the (smoothed) number of iterations before escaping, used for the color gradient.
         * 
         * hue is a seperate # by which color gradients are shifted
         */
        
        for (x=xmin; x < xmax; x += dx) {
            // iterate through the x values
            for (y=ymin; y < ymax; y += dy) {
                // iterate through the y values
                
                // start at z{1} = a + bi
                a=x;
                // Starting at z1 = c saves one iteration; escape is tested on |z|^2 < 4, which
                // avoids a square root.
                b=y;
                aSq = a*a;
                bSq = b*b;
                
                // iterate through the precision
                for (n=0;aSq+bSq<4&&n<precision;n++) {
                    // b must be computed first because it uses the old a; a then uses the squares
                    // from the previous step.
                    b=2*a*b+y; // multiply by 2, because there are two 'a*b' terms in the expansion of (a+bi)^2
                    a=aSq-bSq+x; // minus b^2, because i^2 = -1
                    aSq=a*a;bSq=b*b;
                }
                
                // Reaching the limit means the point never escaped, so it is drawn black;
                // otherwise the count is smoothed with log2(ln|z|), where 0.693147... is ln 2.
                if(n==precision){ // you traveled the full limit, and maxed out the cycles the function
                    g.setColor(Color.black);
                    bufG.setColor(Color.black);
                    // Every pixel goes both to the screen and to the cache buffer.
                    IntDim temp = ptToPx(width, height, x, y);
                    g.fillRect(temp.getX(), temp.getY(), 1, 1);
                    bufG.fillRect(temp.getX(), temp.getY(), 1, 1);
                } else {
                    // layer count math is the real magic.
                    layerCount = n+1-Math.log(Math.log(Math.sqrt(aSq+bSq)))/0.693147180559945;
                    
                    // set colour
                    Color c = getColor(layerCount);
                    g.setColor(c);
                    bufG.setColor(c);
                    IntDim temp = ptToPx(width, height, x, y);
                    g.fillRect(temp.getX(), temp.getY(), 1, 1);
                    bufG.fillRect(temp.getX(), temp.getY(), 1, 1);
                }
            }
        }
        return buf;
    }
    
    IntDim ptToPx(int width, int height, double x, double y){
    	// The y axis is flipped so larger imaginary parts appear higher: with x -2..1 over 800
    	// pixels, x = -0.5 maps to px 400.
    	int px = (int) ((x - xmin) * width / (xmax - xmin));
        int py = (int) ((ymax - y) * height / (ymax - ymin));
        return new IntDim(px, py);}
        
    Color getColor(double layerCount){
            // The hue is added in the red byte, and % 16777216 wraps to 24 bits, so layerCount
            // 1000 with hue 0 gives colour 0.
            int clr = (((int)Math.floor(layerCount*factor) + hue*65536) % 16777216); // i took some sort of huge factor because it allows you to easily jump from 1 to 0 and finer gradations exist.
            
            // The masks keep each channel within 0 to 255 even when clr is negative.
            int red = (clr & 0x00FF0000) >> 16; // x & 0xFF0000 would leave only those digits in x after being ANDed.
            int green = (clr & 0x0000FF00) >> 8; // shifting them over would move them to the min, where they would be converted to a #
            int blue = (clr & 0x000000FF);
            return new Color(red, green, blue);
    }
}
