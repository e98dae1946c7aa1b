/**
 * Three rows of nine cells; an id of -1 marks a free cell.
 */
public final class ShortcutBar {
	public static int[][] slotIds = new int[3][9];
	public static String[][] slotLabels = new String[3][9];
	public static int[][] slotIcons = new int[3][9];

	static {
		// Int arrays start at 0, so each cell is set free explicitly; labels stay null and icons
		// 0.
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				slotIds[row][col] = -1;
			}
		}
	}
}
