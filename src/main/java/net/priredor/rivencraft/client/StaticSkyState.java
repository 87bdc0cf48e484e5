/*
 * Declares get/set pairs for sky drawing values: an overlay, a list of bodies, a static frame and
 * resolution, two tints, an orbit bearing, a sun size and a body mode. Each pair shares one name
 * and differs only by argument.
 */
package net.priredor.rivencraft.client;

import java.util.List;

public interface StaticSkyState {
	int rivencraft$bodyOverlay();

	void rivencraft$bodyOverlay(int overlay);

	List<Body> rivencraft$bodies();

	void rivencraft$bodies(List<Body> bodies);

	long rivencraft$staticFrame();

	void rivencraft$staticFrame(long frame);

	int rivencraft$staticResolution();

	void rivencraft$staticResolution(int resolution);

	int rivencraft$skyTint();

	void rivencraft$skyTint(int tint);

	int rivencraft$orbitBearing();

	void rivencraft$orbitBearing(int bearing);

	float rivencraft$sunSize();

	void rivencraft$sunSize(float size);

	int rivencraft$celestialTint();

	void rivencraft$celestialTint(int tint);

	int rivencraft$bodyMode();

	void rivencraft$bodyMode(int mode);

	/**
	 * Holds one body's kind, angle, bearing, size, colour and eclipse value as an immutable
	 * record.
	 */
	record Body(int kind, float angle, int bearing, float size, int color, float eclipse) {
	}
}
