// Stand-in for JEI's IDrawable: something JEI can draw (an icon).
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    int getWidth();
    int getHeight();
}
