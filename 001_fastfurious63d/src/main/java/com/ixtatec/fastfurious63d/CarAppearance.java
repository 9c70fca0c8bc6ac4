/*
 * Holds one car's rendering state and draws it each frame with M3G. setSkin picks an entry in the
 * CarAppManager tables, looks up its model and rebuilds the body, part-mask and smoke textures.
 * render draws the body mesh at detailLevel and places each part mesh at a model vertex offset,
 * turning and lifting the wheels. Other calls draw a marker sprite, nitro and brake-light meshes
 * at fixed offsets, and a ground shadow built from four wheel points. One transform is reused by
 * every draw. setSkin must succeed before render or the nitro and brake-light calls, because model
 * and variant start null.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class CarAppearance {

    public GameCanvas game;
    /**
     * render turns wheelSpin into degrees as (wheelSpin << 8) * 2.1457672e-05, which is 360 /
     * 2^24, so 0x100 gives 1.40625 degrees.
     */
    public int wheelSpin;
    /**
     * render uses (steerAngle << 7) * 2.1457672e-05 degrees, so 0x2000 turns the front wheels 22.5
     * degrees.
     */
    public int steerAngle;
    public Transform transform;
    public int detailLevel;
    public int skinIndex;
    public CarAppManager carManager;
    public CarData variant;
    public CarModel model;
    public int nitroFrame;
    public int markerMode;
    public ModelRenderer resources = null;
    public Texture2D texture = null;
    /**
     * There is one slot per mesh part, and only appearanceKind 1 parts that the variant uses get a
     * texture; the others stay null.
     */
    public Texture2D[] maskTextures = null;
    Appearance smokeAppearance = null;
    CompositingMode shadowCompositing = new CompositingMode();
    Appearance shadowAppearance = new Appearance();
    VertexArray shadowVertexArray = new VertexArray(4, 3, 2);
    VertexBuffer shadowBuffer = new VertexBuffer();
    /**
     * A single strip of four vertices, so each shadow render draws two triangles forming one quad.
     */
    int[] stripIndices = {4};
    TriangleStripArray stripArray = new TriangleStripArray(0, stripIndices);
    /**
     * Scratch xyz values for the four shadow corners; renderGroundShadow rewrites all twelve at
     * the start of each call.
     */
    short[] shadowVerts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * A vertical offset for each wheel in 1/256 units, applied before the wheel rotates.
     */
    short[] wheelLift = new short[4];

    /**
     * The three size getters fall back to 540, 250 and 540 while no model is loaded, that is,
     * before the first setSkin.
     */
    public final int getHalfLength() {
        if (model != null) {
            return model.halfLength;
        }

        return 540;
    }

    public final int getHalfWidth() {
        if (model != null) {
            return model.halfWidth;
        }

        return 250;
    }

    public final int getRearDistance() {
        if (model != null) {
            return model.rearDistance;
        }

        return 540;
    }

    /**
     * detailLevel indexes model.meshes in render. Only 1 to 3 are accepted; meshes[0] is drawn over
     * the body while braking.
     */
    public final void setDetailLevel(int newLevel) {
        GameCanvas.assertTrue(newLevel == 3
                || newLevel == 2
                || newLevel == 1, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappearance.hpp", 66, game);

        detailLevel = newLevel;
    }

    /**
     * Skin 60 is served by skin 33, and -1 takes |nextRandom()| modulo the car count. An unchanged
     * skin returns early, so textures are rebuilt only on a change. Because -1 is replaced before
     * the comparison and resetState leaves skinIndex at -1, the first call always loads.
     */
    public final void setSkin(int newSkin) {
        if (newSkin == 60) {
            newSkin = 33;
        }

        if (newSkin == -1) {
            newSkin = Math.abs(game.nextRandom()) % carManager.getCarCount();
        }

        if (skinIndex == newSkin) {
            return;
        }

        GameCanvas.assertTrue(newSkin >= 0 && newSkin < carManager.getCarCount(), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappearance.hpp", 87, game);

        skinIndex = newSkin;
        variant = carManager.getCarInfo(skinIndex);
        model = carManager.getCarModel(variant.modelIndex);

        loadTextures();
    }

    /**
     * skinIndex -1 matches no real skin. transform is the scratch matrix that render, renderNitro
     * and renderBrakeLights overwrite.
     */
    private void resetState() {
        detailLevel = 2;
        skinIndex = -1;

        carManager = game.menuScreen.carManager;

        variant = null;
        model = null;

        transform = new Transform();
    }

    private void clearState() {
        wheelSpin = 0;
        steerAngle = 0;
        nitroFrame = 0;
    }

    public CarAppearance(GameCanvas parent) {
        int i;

        game = parent;
        resources = game.renderer3d;

        resetState();
        // carManager is only set by resetState, so resetState must run before this sizing.
        maskTextures = new Texture2D[carManager.getMeshPartCount()];
        for (i = 0; i < carManager.getMeshPartCount(); i++) {
            maskTextures[i] = null;
        }

        clearState();

        // REPLACE blending with depth test and depth write means the shadow overwrites the colour
        // but stays hidden behind nearer geometry.
        shadowCompositing.setBlending(CompositingMode.REPLACE);
        shadowCompositing.setDepthTestEnable(true);
        shadowCompositing.setDepthWriteEnable(true);

        shadowAppearance.setPolygonMode(resources.noPerspectivePolygonMode);
        shadowAppearance.setCompositingMode(shadowCompositing);

        shadowVertexArray.set(0, 4, shadowVerts);

        shadowBuffer.setPositions(shadowVertexArray, 0.03125f, null);
        shadowBuffer.setDefaultColor(0xff1d1d1d);

        // With -1, renderSprite draws nothing until markerMode is set to 0 or 1.
        markerMode = -1;
    }

    /**
     * Only drops references. Setting smokeAppearance to null makes loadTextures build a fresh
     * smoke appearance for the new skin.
     */
    private void releaseTextures() {
        int i;

        if (texture != null) {
            texture = null;
        }

        for (i = 0; i < carManager.getMeshPartCount(); i++) {
            if (maskTextures[i] != null) {
                maskTextures[i] = null;
            }
        }

        smokeAppearance = null;
    }

    private void loadTextures() {
        int i;

        releaseTextures();

        // Skins with both a mask file and a shade ramp get a shaded body texture; the others load
        // the plain model texture. If the plain load throws, the exception is swallowed and
        // texture stays null from releaseTextures.
        if ((CarAppManager.carMaskFiles[skinIndex] != null) && (CarAppManager.carShadeRampIds[skinIndex] != -1)) {
            texture = loadTexture(CarAppManager.carTextureFiles[model.modelIndex], CarAppManager.carMaskFiles[skinIndex], CarAppManager.carShadeRampIds[skinIndex]);
        } else {
            Image image;
            Image2D image2d;

            try {
                image = Image.createImage("/" + CarAppManager.carTextureFiles[model.modelIndex]);
                image2d = new Image2D(Image2D.RGB, image);

                texture = new Texture2D(image2d);
                texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                texture.setBlending(Texture2D.FUNC_REPLACE);

            } catch (Exception _e) {
            }

            System.gc();
        }

        for (i = 0; i < carManager.getMeshPartCount(); i++) {
            CarMeshPart p;

            p = carManager.getMeshPart(i);
            // Masks are built only for appearanceKind 1 parts the variant uses; slot 255 means the
            // part is absent.
            if (p.appearanceKind == 1 && variant.partMeshIndexes[i] != 255) {
                // load masked texture
                maskTextures[i] = loadMaskedTexture(CarAppManager.partTextureFiles[i], "mask_nos_plain_0.png", CarAppManager.carShadeRampIds[skinIndex], true);
            }
        }

        // releaseTextures has just cleared smokeAppearance, so this branch runs on every texture
        // load. The smoke uses the skin's own nos mask and ramp, not the mask shared by parts, and
        // draws additively without depth.
        if (smokeAppearance == null) {
            Texture2D smokeTexture;

            smokeAppearance = new Appearance();
            smokeTexture = loadMaskedTexture("smoke.png", CarAppManager.nosMaskFiles[skinIndex], CarAppManager.nosShadeRampIds[skinIndex], false);

            smokeAppearance.setTexture(0, smokeTexture);
            smokeAppearance.setCompositingMode(game.renderer3d.additiveNoDepthCompositing);
        }

    }

    /**
     * Builds the texture in three steps (source image, shaded image, Image2D) with a garbage
     * collection after each. The filtering, wrapping and blending match the plain path in
     * loadTextures.
     */
    private Texture2D loadTexture(String filename, String mask, int shadeRampId) {
        Image image;
        Image shadedImage;
        Image2D image2d;
        Texture2D texture;
        image = null;

        try {
            image = Image.createImage("/" + filename);
        } catch (Exception _e) {
        }

        System.gc();
        shadedImage = game.renderer3d.applyTextureShading(image, mask, shadeRampId, true);

        System.gc();
        image2d = new Image2D(Image2D.RGB, shadedImage);

        System.gc();
        texture = new Texture2D(image2d);

        System.gc();

        texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture.setBlending(Texture2D.FUNC_REPLACE);
        return texture;
    }

    /**
     * Returns null if any step throws, so maskTextures and the smoke appearance can hold null
     * textures.
     */
    private Texture2D loadMaskedTexture(String filename, String mask, int shadeRampId, boolean greenOnly) {
        Texture2D texture;
        Image image;
        Image shadedImage;
        Image2D image2d;

        texture = null;

        try {
            image = Image.createImage("/" + filename);

            shadedImage = game.renderer3d.applyTextureShading(image, mask, shadeRampId, greenOnly);
            image2d = new Image2D(Image2D.RGB, shadedImage);

            texture = new Texture2D(image2d);
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture.setBlending(Texture2D.FUNC_REPLACE);
        } catch (Exception _e) {
        }

        System.gc();
        return texture;
    }

    /**
     * Only meshes[0]'s appearance is given the body texture here. The getTexture check skips the
     * set when the texture is already in place.
     */
    public final void render(Transform worldMatrix, boolean braking, int cameraDistance, int wheelMask) {
        int i;
        Appearance pa;

        pa = model.meshes[0].getAppearance(0);
        if (pa.getTexture(0) != texture) {
            pa.setTexture(0, texture);
        }

        game.renderer3d.graphics.render(model.meshes[detailLevel], worldMatrix);

        // Beyond camera distance 0x1194 (4500), with fovOffset 0 and no active trigger, only the
        // body mesh is drawn. The braking overlay and every part are skipped.
        if ((cameraDistance > 0x1194) && (game.fovOffset == 0.0f) && (game.activeTrigger == -1)) {
            return;
        }

        if (braking) {
            game.renderer3d.graphics.render(model.meshes[0], worldMatrix);
        }

        for (i = 0; i < carManager.getMeshPartCount(); i++) {
            int j;
            int si;
            CarMeshPart p;

            // The variant chooses which mesh of each part is drawn, and 255 means the car has no
            // such part.
            si = variant.partMeshIndexes[i];
            if (si == 255) {
                continue;
            }

            p = carManager.getMeshPart(i);

            // Kind 1 parts use their per-part mask texture, kind 2 share the body texture, and any
            // other kind keeps its own appearance.
            if (p.appearanceKind == 1) {
                pa = p.meshes[si].getAppearance(0);
                if (pa.getTexture(0) != maskTextures[i]) {
                    pa.setTexture(0, maskTextures[i]);
                }
            } else if (p.appearanceKind == 2) {
                pa = p.meshes[si].getAppearance(0);
                if (pa.getTexture(0) != texture) {
                    pa.setTexture(0, texture);
                }
            }

            // Each placement starts from worldMatrix and moves to a model vertex offset stored in
            // 1/256 units, so the rotations below act about that point.
            for (j = 0; j < p.placementCount; j++) {
                int k;

                k = p.offsetIndexes[j];
                transform.set(worldMatrix);

                transform.postTranslate(model.vertexOffsets[k][0] * 0.00390625f,
                        model.vertexOffsets[k][1] * 0.00390625f,
                        model.vertexOffsets[k][2] * 0.00390625f);

                // Parts 0 to 3 are wheels, each drawn only while its bit of wheelMask is set (8, 4, 1
                // and 2 in that order; Car.render sets the mask from the camera's view sector). A
                // continue here moves to the next placement and skips the render. Parts 1 and 3 get
                // an extra 180-degree turn about Y, and only parts 0 and 1 also rotate by roll.
                switch (k) {
                    case 0: {
                        if (!((wheelMask & 8) != 0)) {
                            continue;
                        }

                        transform.postTranslate(0, wheelLift[0] * 0.00390625f, 0);

                        // The rotations are post-multiplied, so the spin about X acts on the wheel
                        // first and the steer then turns the spinning wheel; its axle follows the
                        // steering.
                        transform.postRotate((steerAngle << 7) * 2.1457672e-05f, 0, 1, 0);
                        transform.postRotate((-(wheelSpin << 8)) * 2.1457672e-05f, 1, 0, 0);
                        break;
                    }

                    case 1: {
                        if (!((wheelMask & 4) != 0)) {
                            continue;
                        }

                        transform.postTranslate(0, wheelLift[1] * 0.00390625f, 0);

                        transform.postRotate((steerAngle << 7) * 2.1457672e-05f, 0, 1, 0);
                        transform.postRotate((-(wheelSpin << 8)) * 2.1457672e-05f, 1, 0, 0);
                        // This 180-degree turn comes last, so it acts on the mesh before spin and
                        // steer, mirroring the wheel for this side.
                        transform.postRotate((180), 0, 1, 0);
                        break;
                    }

                    case 2: {
                        if (!((wheelMask & 1) != 0)) {
                            continue;
                        }

                        transform.postTranslate(0, wheelLift[2] * 0.00390625f, 0);

                        transform.postRotate((-(wheelSpin << 8)) * 2.1457672e-05f, 1, 0, 0);
                        break;
                    }

                    case 3: {
                        if (!((wheelMask & 2) != 0)) {
                            continue;
                        }

                        transform.postTranslate(0, wheelLift[3] * 0.00390625f, 0);

                        transform.postRotate((-(wheelSpin << 8)) * 2.1457672e-05f, 1, 0, 0);
                        transform.postRotate((180), 0, 1, 0);
                        break;
                    }

                    // Flips about X while bit 11 of game.screenTime is set, so the flip alternates
                    // every 2048 counts of screenTime.
                    case 13: {
                        if (((game.screenTime >> 9) & 4) > 0) {
                            transform.postRotate((180), 1, 0, 0);
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                game.renderer3d.graphics.render(p.meshes[si], transform);
            }
        }
    }

    /**
     * markerMode 0 uses the pink slip sprite. Mode 1 picks by the car's damage: above 0x123A9
     * (74665) damage sprite 3, above 0xAEFF (44799) sprite 2, above 0x3A55 (14933) sprite 1,
     * otherwise sprite 0. Any other mode draws nothing.
     */
    public final void renderSprite(int vehicle) {
        Sprite3D s;

        if (markerMode == 0) {
            s = carManager.pinkSlipSprite;
        } else if (markerMode == 1) {
            int damage;

            // For example, damage 50000 fails the first test and passes 0xAEFF, so it selects
            // sprite 2.
            damage = game.carsBySlot[vehicle].damage;
            if (damage > 0x123A9) {
                s = carManager.damageSprite3;
            } else if (damage > 0xAEFF) {
                s = carManager.damageSprite2;
            } else if (damage > 0x3A55) {
                s = carManager.damageSprite1;
            } else {
                s = carManager.damageSprite0;
            }
        } else {
            return;
        }

        game.renderer3d.renderSprite(s, vehicle);
    }

    /**
     * Draws the nitro mesh at offsets 10 and 11, switching between the two nitro textures on
     * each call. In phase 3 the frame holds.
     */
    public final void renderNitro(Transform worldMatrix) {
        Appearance a;

        // Outside phase 3 nitroFrame goes 0, 1, 0 on successive calls, so nitroTextures needs at
        // least two entries.
        if (game.phase != 3) {
            nitroFrame++;

            if (nitroFrame >= 2) {
                nitroFrame = 0;
            }
        }

        // The shared nitro mesh is retextured once before both draws, so both offsets show the
        // same frame.
        a = carManager.nitroMesh.getAppearance(0);
        a.setTexture(0, carManager.nitroTextures[nitroFrame]);

        transform.set(worldMatrix);
        transform.postTranslate(model.vertexOffsets[10][0] * 0.00390625f,
                model.vertexOffsets[10][1] * 0.00390625f,
                model.vertexOffsets[10][2] * 0.00390625f);

        game.renderer3d.graphics.render(carManager.nitroMesh, transform);

        transform.set(worldMatrix);
        transform.postTranslate(model.vertexOffsets[11][0] * 0.00390625f,
                model.vertexOffsets[11][1] * 0.00390625f,
                model.vertexOffsets[11][2] * 0.00390625f);

        game.renderer3d.graphics.render(carManager.nitroMesh, transform);
    }

    /**
     * Draws the brake light sprite at offsets 7 and 8, each at half scale.
     */
    public final void renderBrakeLights(Transform worldMatrix, SurfacePoint[] wheelPhys, int height) {
        transform.set(worldMatrix);
        transform.postTranslate(model.vertexOffsets[7][0] * 0.00390625f,
                model.vertexOffsets[7][1] * 0.00390625f,
                model.vertexOffsets[7][2] * 0.00390625f);
        // Scaling after the translate shrinks the sprite about the offset point without moving it.
        transform.postScale(0.5f, 0.5f, 0.5f);

        game.renderer3d.graphics.render(carManager.brakeLightSprite, transform);

        transform.set(worldMatrix);
        transform.postTranslate(model.vertexOffsets[8][0] * 0.00390625f,
                model.vertexOffsets[8][1] * 0.00390625f,
                model.vertexOffsets[8][2] * 0.00390625f);
        transform.postScale(0.5f, 0.5f, 0.5f);

        game.renderer3d.graphics.render(carManager.brakeLightSprite, transform);
    }

    /**
     * Starts the corners at the four wheel points: x and height are shifted down by 11, y is
     * negated into Z, and each corner is raised 2 stored units. wheelPhys needs at least four
     * entries, and no edits carry over between calls because all twelve values are rewritten here.
     */
    public final void renderGroundShadow(SurfacePoint[] wheelPhys, int cameraDirection) {
        short[] tempShadowVerts;

        shadowVerts[0] = (short) (wheelPhys[0].x >> 11);
        shadowVerts[1] = (short) ((wheelPhys[0].height >> 11) + 2);
        shadowVerts[2] = (short) (-wheelPhys[0].y >> 11);

        shadowVerts[3] = (short) (wheelPhys[1].x >> 11);
        shadowVerts[4] = (short) ((wheelPhys[1].height >> 11) + 2);
        shadowVerts[5] = (short) (-wheelPhys[1].y >> 11);

        shadowVerts[6] = (short) (wheelPhys[2].x >> 11);
        shadowVerts[7] = (short) ((wheelPhys[2].height >> 11) + 2);
        shadowVerts[8] = (short) (-wheelPhys[2].y >> 11);

        shadowVerts[9] = (short) (wheelPhys[3].x >> 11);
        shadowVerts[10] = (short) ((wheelPhys[3].height >> 11) + 2);
        shadowVerts[11] = (short) (-wheelPhys[3].y >> 11);

        // Each k * sin >> 16 or k * cos >> 16 below scales k by the sine or cosine. For example,
        // if sin is 0x10000, shasin25 is 25 and shasinn25 is -25.
        int sin = game.interpolateSin(cameraDirection >> 8);
        int cos = game.cosine(cameraDirection >> 8);

        int shasin25 = 25 * sin >> 16;
        int shacos25 = 25 * cos >> 16;
        int shasinn25 = -25 * sin >> 16;
        int shacosn25 = -25 * cos >> 16;

        // Corners 0 and 1 subtract negative terms and corners 2 and 3 subtract positive ones, so
        // the pairs move 25 units in opposite directions along (sin, cos).
        shadowVerts[0] -= shasinn25; //left
        shadowVerts[2] -= shacosn25;

        shadowVerts[3] -= shasinn25; //left
        shadowVerts[5] -= shacosn25;

        shadowVerts[6] -= shasin25;  //right 
        shadowVerts[8] -= shacos25;

        shadowVerts[9] -= shasin25;  //right 
        shadowVerts[11] -= shacos25;

        // Corners 0 and 1 move a further 16 units along (sin, cos) and corners 2 and 3 a further
        // 48 units back, totalling +41 and -73.
        shadowVerts[0] -= -16 * sin >> 16;  //left
        shadowVerts[2] -= -16 * cos >> 16;

        shadowVerts[3] -= -16 * sin >> 16;  //left
        shadowVerts[5] -= -16 * cos >> 16;

        shadowVerts[6] -= 48 * sin >> 16;    //right 
        shadowVerts[8] -= 48 * cos >> 16;

        shadowVerts[9] -= 48 * sin >> 16;    //right 
        shadowVerts[11] -= 48 * cos >> 16;

        // Corners 0 and 2 move 16 units along (cos, -sin) and corners 1 and 3 move 16 units
        // against it, widening the quad sideways.
        shadowVerts[0] += 16 * cos >> 16;  //left
        shadowVerts[2] += -16 * sin >> 16;

        shadowVerts[3] += -16 * cos >> 16;  //left
        shadowVerts[5] += 16 * sin >> 16;

        shadowVerts[6] += 16 * cos >> 16;  //right 
        shadowVerts[8] += -16 * sin >> 16;

        shadowVerts[9] += -16 * cos >> 16;  //right 
        shadowVerts[11] += 16 * sin >> 16;

        // The buffer reads shadowVertexArray, so each edit must be copied in with set before its render.
        shadowVertexArray.set(0, 4, shadowVerts);

        game.renderer3d.graphics.render(shadowBuffer, stripArray, shadowAppearance, null);

        tempShadowVerts = new short[12];
        tempShadowVerts[0] = shadowVerts[0];
        tempShadowVerts[1] = shadowVerts[1];
        tempShadowVerts[2] = shadowVerts[2];

        tempShadowVerts[3] = shadowVerts[3];
        tempShadowVerts[4] = shadowVerts[4];
        tempShadowVerts[5] = shadowVerts[5];

        tempShadowVerts[6] = shadowVerts[6];
        tempShadowVerts[7] = shadowVerts[7];
        tempShadowVerts[8] = shadowVerts[8];

        tempShadowVerts[9] = shadowVerts[9];
        tempShadowVerts[10] = shadowVerts[10];
        tempShadowVerts[11] = shadowVerts[11];

        // The second quad starts at the first quad's corners 2 and 3. Its far corners shift 24
        // units along (sin, cos) and spread 32 units apart across it.
        shadowVerts[0] = shadowVerts[6];
        shadowVerts[1] = shadowVerts[7];
        shadowVerts[2] = shadowVerts[8];

        shadowVerts[3] = shadowVerts[9];
        shadowVerts[4] = shadowVerts[10];
        shadowVerts[5] = shadowVerts[11];

        shadowVerts[6] += 24 * sin >> 16;   //right 
        shadowVerts[8] += 24 * cos >> 16;

        shadowVerts[9] += 24 * sin >> 16;   //right 
        shadowVerts[11] += 24 * cos >> 16;

        shadowVerts[6] -= 32 * cos >> 16;   //right 
        shadowVerts[8] -= -32 * sin >> 16;

        shadowVerts[9] -= -32 * cos >> 16;   //right 
        shadowVerts[11] -= 32 * sin >> 16;

        shadowVertexArray.set(0, 4, shadowVerts);
        game.renderer3d.graphics.render(shadowBuffer, stripArray, shadowAppearance, null);

        shadowVerts[0] = shadowVerts[6];
        shadowVerts[1] = shadowVerts[7];
        shadowVerts[2] = shadowVerts[8];

        shadowVerts[3] = shadowVerts[9];
        shadowVerts[4] = shadowVerts[10];
        shadowVerts[5] = shadowVerts[11];

        // For the third quad, corners 0 and 1 return to the first quad's saved corners 0 and 1.
        // Corners 2 and 3 start from the same points and move 24 units back along (sin, cos).
        shadowVerts[0] = tempShadowVerts[0];
        shadowVerts[1] = tempShadowVerts[1];
        shadowVerts[2] = tempShadowVerts[2];

        shadowVerts[3] = tempShadowVerts[3];
        shadowVerts[4] = tempShadowVerts[4];
        shadowVerts[5] = tempShadowVerts[5];

        shadowVerts[6] = tempShadowVerts[0];
        shadowVerts[7] = tempShadowVerts[1];
        shadowVerts[8] = tempShadowVerts[2];

        shadowVerts[9] = tempShadowVerts[3];
        shadowVerts[10] = tempShadowVerts[4];
        shadowVerts[11] = tempShadowVerts[5];

        shadowVerts[6] += -24 * sin >> 16;   //right 
        shadowVerts[8] += -24 * cos >> 16;

        shadowVerts[9] += -24 * sin >> 16;   //right 
        shadowVerts[11] += -24 * cos >> 16;

        // sin and cos are recomputed for cameraDirection - 0x800000 before corners 2 and 3 spread
        // sideways.
        sin = game.interpolateSin((cameraDirection - 0x800000) >> 8);
        cos = game.cosine((cameraDirection - 0x800000) >> 8);

        shadowVerts[6] += 32 * cos >> 16;   //right 
        shadowVerts[8] += -32 * sin >> 16;

        shadowVerts[9] += -32 * cos >> 16;   //right 
        shadowVerts[11] += 32 * sin >> 16;

        // The third quad is copied out in the order 0, 2, 1, 3, so the strip takes its corners in
        // that order, while shadowVerts keeps its own order.
        tempShadowVerts[0] = shadowVerts[0];
        tempShadowVerts[1] = shadowVerts[1];
        tempShadowVerts[2] = shadowVerts[2];

        tempShadowVerts[3] = shadowVerts[6];
        tempShadowVerts[4] = shadowVerts[7];
        tempShadowVerts[5] = shadowVerts[8];

        tempShadowVerts[6] = shadowVerts[3];
        tempShadowVerts[7] = shadowVerts[4];
        tempShadowVerts[8] = shadowVerts[5];

        tempShadowVerts[9] = shadowVerts[9];
        tempShadowVerts[10] = shadowVerts[10];
        tempShadowVerts[11] = shadowVerts[11];

        shadowVertexArray.set(0, 4, tempShadowVerts);
        game.renderer3d.graphics.render(shadowBuffer, stripArray, shadowAppearance, null);

    }
}
