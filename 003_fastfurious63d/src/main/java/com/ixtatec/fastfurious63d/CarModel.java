package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

final class CarModel {
	public GameCanvas game;
	public int lodLevel;
	public Mesh[] meshes;
	public short[][] offsets;
	public int[] partIndices;
	public int modelIndex;
	public int variant;
	public CarModel(GameCanvas game, int modelIndex, int lodLevel, int variant0) throws Exception {
		this.offsets = new short[16][3];
		this.game = game;
		this.modelIndex = modelIndex;
		this.lodLevel = lodLevel;
		this.variant = variant0;
		partIndices = null;
		meshes = null;
	}

	/**
	 * Only drops the reference; the meshes themselves are not released here.
	 */
	private void releaseMeshes() {
		if (meshes != null) {
			meshes = null;
		}
	}

	public final void load() throws Exception {
		applyAppearance();
		loadOffsets();
	}

	private void applyAppearance() throws Exception {
		releaseMeshes();
		meshes = ModelRenderer.loadMeshes(CarData.meshFiles[modelIndex]);
		// Each model file must yield exactly two meshes.
		GameCanvas.check(meshes.length == 2, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 98, game);
		// One Appearance is shared by both meshes, so a change to its polygon mode affects both.
		Appearance appearance = new Appearance();
		appearance.setCompositingMode(game.renderer.compositingMode);
		for (int i = 0; i < meshes.length; i++) {
			// Meshes must arrive with no appearance in slot 0.
			GameCanvas.check(meshes[i].getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 110, game);
			meshes[i].setAppearance(0, appearance);
		}

		System.gc();
	}

	private void loadOffsets() throws Exception {
		int i = CarData.offsetResources[modelIndex];
		int j = game.openResource(i);
		short count;
		// The offset resource starts with a count of 16, followed by 16 triples stored in the
		// order x, z, y.
		GameCanvas.check((count = game.readShort(j)) == 16, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 166, game);
		for (int k = 0; k < 16; k++) {
			// An arithmetic shift by 2 divides by 4, rounding down. Example: a raw z of 100
			// becomes -25.
			offsets[k][0] = (short)(game.readShort(j) >> 2);
			offsets[k][2] = (short)(-(short)(game.readShort(j) >> 2));
			offsets[k][1] = (short)(game.readShort(j) >> 2);
		}

		game.closeResource(i);
	}

	/**
	 * Only valid after load(), since meshes is null until then.
	 */
	public final void setWireframe(boolean flag) {
		if (flag) {
			for (int i = 0; i < meshes.length; i++)
				meshes[i].getAppearance(0).setPolygonMode(game.renderer.wireframeMode);

		} else {
			for (int j = 0; j < meshes.length; j++)
				meshes[j].getAppearance(0).setPolygonMode(game.renderer.solidMode);

		}
	}
}
