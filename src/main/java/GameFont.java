import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's text: the MIDP default font, drawn white.
public final class GameFont {

    public final void drawString(Graphics g, String text, int x, int y, boolean centred) {
        g.setFont(Font.getDefaultFont());
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
    }
}
