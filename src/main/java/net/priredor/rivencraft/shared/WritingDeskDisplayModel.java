/*
 * Builds and caches the quads for the paper stack shown on a writing desk, one slab per 16 items
 * up to four. Each slab is six coloured faces of a 0.5 by 0.03125 by 0.625 box. Successive layers
 * are tilted alternately by plus and minus 2 degrees about the vertical axis and lifted by 1/32.
 * paper(count) returns the cached list for the count's layer number.
 */
package net.priredor.rivencraft.shared;

import java.util.ArrayList;
import java.util.List;

public final class WritingDeskDisplayModel {
	public static final double TOP = 0.75;
	public static final double PAPER_SHELF_TOP = 0.375;
	public static final double PAGE_X = 0.50;
	public static final double PAGE_Y = 0.752;
	public static final double PAGE_Z = 0.0;
	public static final float PAGE_SCALE = 0.7F;
	/**
	 * The list index equals the layer count, so layers() must stay within 0 to 4.
	 */
	private static final List<List<Face>> STACKS = List.of(List.of(), stack(1), stack(2), stack(3), stack(4));

	private WritingDeskDisplayModel() {}

	public static int layers(int count) {
		// The count is capped at 64 and rounded up to whole groups of 16: 1 and 16 give 1 layer,
		// 17 gives 2, and 64 or more give 4.
		return count <= 0 ? 0 : (Math.min(64, count) + 15) / 16;
	}

	public static List<Face> paper(int count) { return STACKS.get(layers(count)); }

	private static List<Face> stack(int layers) {
		final List<Face> faces = new ArrayList<>();
		for (int i = 0; i < layers; i++) {
			final float angle = (float) Math.toRadians(i % 2 == 0 ? 2.0 : -2.0);
			// Layers start just above the 0.375 shelf top and rise by 1/32, the slab height, so
			// each rests on the one below.
			final float bottom = 0.376F + i / 32.0F;
			final float h = 0.03125F, x = 0.25F, z = 0.3125F;
			face(faces, angle, bottom, 0, 1, 0, 0xFFFFFFFF, -x, h, -z, -x, h, z, x, h, z, x, h, -z);
			face(faces, angle, bottom, 0, -1, 0, 0xFFCCCCCC, -x, 0, -z, x, 0, -z, x, 0, z, -x, 0, z);
			face(faces, angle, bottom, 0, 0, -1, 0xFFEEEEEE, -x, 0, -z, -x, h, -z, x, h, -z, x, 0, -z);
			face(faces, angle, bottom, 0, 0, 1, 0xFFEEEEEE, x, 0, z, x, h, z, -x, h, z, -x, 0, z);
			face(faces, angle, bottom, 1, 0, 0, 0xFFDDDDDD, x, 0, -z, x, h, -z, x, h, z, x, 0, z);
			face(faces, angle, bottom, -1, 0, 0, 0xFFDDDDDD, -x, 0, z, -x, h, z, -x, h, -z, -x, 0, -z);
		}
		return List.copyOf(faces);
	}

	private static void face(List<Face> faces, float angle, float bottom, float nx, float ny, float nz, int color, float... xyz) {
		final var c = (float) Math.cos(angle); final var s = (float) Math.sin(angle);
		final List<Vertex> vertices = new ArrayList<>(4);
		for (int i = 0; i < 4; i++) {
			var x = xyz[i * 3]; var y = xyz[i * 3 + 1]; var z = xyz[i * 3 + 2];
			// Vertices are rotated about the vertical axis by the layer angle, then shifted by
			// 1.15 in x and -0.1 in z. The UVs select a 16-pixel square, inset half a pixel, in a
			// 256 by 128 texture.
			vertices.add(new Vertex(1.15F + c * x + s * z, bottom + y, -0.1F - s * x + c * z,
					(i >= 2 ? 15.5F : 0.5F) / 256.0F, (i == 1 || i == 2 ? 15.5F : 0.5F) / 128.0F));
		}
		// The normal gets the same rotation, so lighting follows the tilted slab.
		faces.add(new Face(List.copyOf(vertices), c * nx + s * nz, ny, -s * nx + c * nz, color));
	}

	public record Vertex(float x, float y, float z, float u, float v) {}
	public record Face(List<Vertex> vertices, float nx, float ny, float nz, int color) {}
}
