package teldetec.microedition.lcdui;

/**
 * Starts the emulator's device and a MIDhack, as the phone does before the game's own start, so
 * that MIDhack.dis and the stored settings are there.
 */
final class Phone {
	static MIDhack start() {
		Emulator.start();
		// Only constructing counts: the overridden life-cycle methods do nothing, so the game
		// itself never starts.
		return new MIDhack() {
			protected void startapp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
	}
}
