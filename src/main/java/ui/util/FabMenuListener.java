/*
 * Implements the speed-dial listener interface with a method body that does nothing.
 */
package ui.util;

import io.github.yavski.fabspeeddial.FabSpeedDial;

public class FabMenuListener implements FabSpeedDial.e_2 {
	public void a() {

	}
}
