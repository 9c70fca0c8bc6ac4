/*
 * Describes one attachable car part from the data table and loads its meshes.
 * CarAppManager.loadData constructs it, writes the real offsetIndexes after construction, and
 * calls reload only after the whole table is read. reload replaces any earlier mesh array with the
 * meshes from partModelFiles[partIndex] and checks that their number matches expectedMeshes.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

final class CarMeshPart {

    public GameCanvas engine;
    public int partIndex;
    public int expectedMeshes;
    public int appearanceKind;
    public int placementCount;
    public int[] offsetIndexes;
    public Mesh[] meshes;

    public CarMeshPart(GameCanvas engine, int partIndex, int expectedMeshes,
            int appearanceKind, int placementCount) throws Exception {
        this.engine = engine;
        this.partIndex = partIndex;
        this.expectedMeshes = expectedMeshes;
        this.appearanceKind = appearanceKind;
        this.placementCount = placementCount;

        // The loop below only sets zeros. CarAppManager writes the real offset indexes after construction.
        this.offsetIndexes = new int[this.placementCount];

        this.meshes = null;

        for (int i = 0; i < this.placementCount; i++) {
            this.offsetIndexes[i] = 0;
        }
    }

    private void clearMeshes() {
        if (meshes != null) {
            meshes = null;
        }
    }

    public final void reload() throws Exception {

        loadMeshes();
    }

    /**
     * partIndex must be below partModelFiles.length, which is 4. Loading errors propagate to the
     * caller.
     */
    private void loadMeshes() throws Exception {
        clearMeshes();

        meshes = ModelRenderer.loadMeshArray(CarAppManager.partModelFiles[partIndex]);

        GameCanvas.assertTrue(meshes.length == expectedMeshes, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshpartdata.hpp", 88, engine);

        // A non-zero kind gives all meshes one shared opaque Appearance, so a change made through
        // meshes[0], as in CarAppManager.clearTextures, reaches every mesh of the part. Kind 0
        // keeps each mesh's own appearance from the file and only asserts that it exists.
        if (appearanceKind != 0) {
            Appearance appearance = new Appearance();
            appearance.setCompositingMode(engine.renderer3d.opaqueCompositing);

            for (int i = 0; i < meshes.length; i++) {
                meshes[i].setAppearance(0, appearance);
            }
        } else {
            for (int i = 0; i < meshes.length; i++) {
                GameCanvas.assertTrue(meshes[i].getAppearance(0) != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshpartdata.hpp", 115, engine);
            }
        }
    }
}
