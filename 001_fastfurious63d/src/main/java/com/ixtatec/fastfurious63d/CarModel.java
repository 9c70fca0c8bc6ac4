/*
 * Loads one car model's meshes and vertex offsets, chosen by modelIndex from CarAppManager's file
 * and offset-id tables. load() first replaces the mesh array and gives each mesh one shared
 * Appearance with opaque compositing, then fills the preallocated 16×3 offset table from a chunk
 * resource. setPerspectiveCorrection() reads back each mesh's first appearance, so load() must run
 * before it; because that Appearance is shared, every loop pass sets the same object.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

final class CarModel {

    public GameCanvas game;
    public int modelIndex;
    public int halfLength;
    public int halfWidth;
    public int rearDistance;
    public int[] textureIds;
    public Mesh[] meshes;
    public short[][] vertexOffsets;

    public CarModel(GameCanvas game, int modelIndex, int halfLength, int halfWidth) throws Exception {
        this.vertexOffsets = new short[16][3];
        this.game = game;
        this.modelIndex = modelIndex;
        this.halfLength = halfLength;
        this.halfWidth = halfWidth;
        // The rear distance is the half length plus 40.
        this.rearDistance = halfLength + 40;
        this.textureIds = null;
        this.meshes = null;
    }

    private void clearMeshes() {
        if(this.meshes != null) {
            this.meshes = null;
        }

    }


    public final void load() throws Exception {
        this.loadMeshes();
        this.loadOffsets();
    }

    private void loadMeshes() throws Exception {
        this.clearMeshes();
        this.meshes = ModelRenderer.loadMeshArray(CarAppManager.carModelFiles[this.modelIndex]);
        GameCanvas.assertTrue(this.meshes.length == 4, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 98, this.game);
        Appearance appearance;
        (appearance = new Appearance()).setCompositingMode(this.game.renderer3d.opaqueCompositing);

        for(int i = 0; i < this.meshes.length; ++i) {
            // Each loaded mesh must arrive without an appearance in slot 0, so the shared one
            // never replaces an existing one.
            GameCanvas.assertTrue(this.meshes[i].getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 110, this.game);
            this.meshes[i].setAppearance(0, appearance);
        }
        System.gc();
    }

    private void loadOffsets() throws Exception {
        int resource = CarAppManager.carOffsetIds[this.modelIndex];
        int handle = this.game.openChunkItem(resource);
        // The chunk starts with a record count that must be 16, matching the table size; each
        // record is three shorts read in x, z, y order into columns 0, 2 and 1.
        GameCanvas.assertTrue(this.game.readShort(handle) == 16, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshdata.hpp", 166, this.game);

        for(int i = 0; i < 16; ++i) {
            // Each value is divided by 4 with an arithmetic shift, which rounds down: 400 gives
            // 100 and -5 gives -2. The second value is also negated, so a read 400 is stored as
            // -100 in column 2.
            this.vertexOffsets[i][0] = (short)(this.game.readShort(handle) >> 2);
            this.vertexOffsets[i][2] = (short)(-(this.game.readShort(handle) >> 2));
            this.vertexOffsets[i][1] = (short)(this.game.readShort(handle) >> 2);
        }

        this.game.closeChunkItem(resource);
    }


    public final void setPerspectiveCorrection(boolean perspective) {
        if(perspective) {
            for(int i = 0; i < this.meshes.length; ++i) {
                this.meshes[i].getAppearance(0).setPolygonMode(this.game.renderer3d.perspectivePolygonMode);
            }
        } else {
            for(int i = 0; i < this.meshes.length; ++i) {
                this.meshes[i].getAppearance(0).setPolygonMode(this.game.renderer3d.noPerspectivePolygonMode);
            }
        }

    }
}
