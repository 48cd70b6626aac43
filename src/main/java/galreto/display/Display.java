package galreto.display;

import java.awt.Color;

/**
 * How StackCanvas draws the boxes of the valid and the not valid patches, their text and the rings.
 */
public class Display {
	/**
	 * Shared and mutable: DisplayDialog changes these objects in place, so every canvas sees it.
	 */
	public static Display box = new Display(true, Color.green, "Plain", 1);     // "Plain" or "Dashed"
	public static Display boxun = new Display(true, Color.red, "Dashed", 1);   // "Plain" or "Dashed"
	public static Display text = new Display(true, Color.yellow, "ID", 12);    // "ID", "Distance", "Maximum", "Z-test", "X", "Y", "Z"
	public static Display ring = new Display(false, Color.cyan, "1 ring", 1);  // "1 ring", "2 rings", "4 rings", "10 rings"

	public boolean show;
	public Color color;
	/**
	 * Must be one of the names listed beside each field, since DisplayDialog selects it by name.
	 */
	public String config;
	public int size;

	public Display(boolean show, Color color, String config, int size) {
		this.show = show;
		this.color = color;
		this.config = config;
		this.size = size;
	}

	public Color getColor() {
		return color;
	}
}
