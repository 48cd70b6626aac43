package galreto.stack;

import java.util.ArrayList;

public class Patches extends ArrayList<Patch> {

	/**
	 * The patch whose centre lies within w of (x, y) on both axes, the nearest, or null.
	 */
	public Patch getPatchFromPositionXY(int x, int y, int w) {
		Patch nearest = null;
		int best = Integer.MAX_VALUE;
		for (Patch patch : this) {
			int dx = Math.abs(patch.xp - x);
			int dy = Math.abs(patch.yp - y);
			// Because the comparison is strict, the first patch in the list wins a tie.
			if (dx <= w && dy <= w && dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				nearest = patch;
			}
		}
		return nearest;
	}

	/**
	 * id is an index within one stack. In a list that mixes stacks, the first match wins.
	 */
	public Patch getPatchFromID(int id) {
		for (Patch patch : this)
			if (patch.id == id)
				return patch;
		return null;
	}
}
