/*
 * Reads the car definition table from resource chunk 689 into car models, attachable mesh parts,
 * per-car records and three tuning tables (standard, gear and drift), then has each model and part
 * load its meshes. Sprites, the nitro effect and the reflection texture are loaded separately, on
 * demand. ensureData must succeed before the index getters, clearTextures or
 * setPerspectiveCorrection find anything: until then every count is zero, so the getters' range
 * checks fail and the loops do nothing. ensureData, ensureSprites and ensureNitro set their flag
 * only after their loader returns, so a failed load is retried in full on the next call.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

final class CarAppManager {

    public GameCanvas engine;
    /**
     * Supplies the shared compositing and polygon modes that the sprite and nitro appearances
     * reuse, so this class does not build new ones.
     */
    public ModelRenderer resources;
    private int carCount;
    private CarData[] cars;
    private int carModelCount;
    private CarModel[] carModels;
    private int meshPartCount;
    private CarMeshPart[] meshParts;
    /**
     * Holds one byte per row of the texture index table read in loadData; row i pairs with entries
     * 2i and 2i+1 of every car model's textureIds.
     */
    public int[] partIndexes;
    public int standardSetupCount;
    public StandardSetup[] standardSetups;
    public int gearSetupCount;
    public GearSetup[] gearSetups;
    public int driftSetupCount;
    public DriftSetup[] driftSetups;
    public Mesh nitroMesh;
    public Texture2D[] nitroTextures;
    public Texture2D reflectionTexture;
    public Sprite3D brakeLightSprite;
    public Sprite3D pinkSlipSprite;
    public Sprite3D damageSprite0;
    public Sprite3D damageSprite1;
    public Sprite3D damageSprite2;
    public Sprite3D damageSprite3;
    /**
     * Handle returned by openChunkItem(689). readByte and readShort read through it, so they are
     * only meaningful while loadData has the chunk open.
     */
    private int resourceId;
    /**
     * dataLoaded, spritesLoaded and nitroLoaded become true only after the matching loader has
     * returned without throwing.
     */
    private boolean dataLoaded;
    private boolean spritesLoaded;
    private boolean nitroLoaded;
    private boolean extraLoaded;
    private boolean unusedFlag;
    /**
     * carModelFiles, carTextureFiles and carOffsetIds are parallel tables of nine entries each,
     * with one position per model file.
     */
    static final String[] carModelFiles = {"car_exotic.m3g", "car_import.m3g", "car_muscle.m3g", "car_oil_trailer.m3g", "car_performance.m3g", "car_pickup.m3g", "car_prisonbus.m3g", "car_sports.m3g", "car_truck.m3g"};
    static final String[] carTextureFiles = {"car_exotic.png", "car_import.png", "car_muscle.png", "car_oil_trailer.png", "car_performance.png", "car_pickup.png", "car_prisonbus.png", "car_sports.png", "car_truck.png"};
    static final int[] carOffsetIds = {686, 684, 682, 680, 678, 676, 674, 672, 670};
    /**
     * carMaskFiles and carShadeRampIds are parallel tables of 36 entries. The last three positions
     * hold null and -1, so code reading them must handle a null file name and a -1 id.
     */
    static final String[] carMaskFiles = {"car_basic_mask.png", "Pickup_stripes_mask.png", "Pickup_stripes_mask.png", "Pickup_combine_mask.png", "Pickup_bodykit_mask.png", "muscle_sidestripes_mask.png", "car_basic_mask.png", "muscle_topstripes_mask.png", "car_basic_mask.png", "muscle_roof_mask.png", "car_basic_mask.png", "car_basic_mask.png", "performance_bullet_mask.png", "performance_roof_mask.png", "performance_roof_mask.png", "sports_stripes_mask.png", "sports_3stripes_mask.png", "car_basic_mask.png", "sports_police_mask.png", "car_basic_mask.png", "sports_bottom_mask.png", "car_basic_mask.png", "Import_hood_mask.png", "Import_stripes_mask.png", "Import_stripes_mask.png", "Import_flames_mask.png", "Import_stripes_mask.png", "Exotic_stripes_mask.png", "car_basic_mask.png", "Exotic_combine_mask.png", "Exotic_wings_mask.png", "car_basic_mask.png", "Exotic_wings_mask.png", null, null, null};
    static final int[] carShadeRampIds = {732, 730, 728, 726, 724, 764, 762, 760, 758, 756, 742, 740, 738, 736, 734, 720, 718, 716, 714, 712, 710, 776, 774, 772, 770, 768, 766, 788, 786, 784, 782, 780, 778, -1, -1, -1};
    /**
     * nosMaskFiles and nosShadeRampIds are parallel tables of 36 entries, with file names and ids
     * repeated across positions.
     */
    static final String[] nosMaskFiles = {"mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_loops.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_4_twirled.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_plain_0.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png"};
    static final int[] nosShadeRampIds = {748, 744, 752, 746, 750, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 752, 746, 754, 748, 744, 748, 752, 754, 754, 754};
    /**
     * Indexed by CarMeshPart.partIndex when a part loads its meshes, so the data table's mesh part
     * count must not exceed these four entries. partTextureFiles uses the same indexing and is
     * null where no texture file is listed.
     */
    static final String[] partModelFiles = {"bonnet_part.m3g", "police_lights.m3g", "wheels.m3g", "wing_part.m3g"};
    static final String[] partTextureFiles = {"bonnet_part.png", null, null, "wing_part.png"};

    static {
        String[] decalTextureFiles = {"decal_pickup_side_01.png", "decal_pickup_side_02.png", "exotic_front_bump_01.png", "exotic_front_bump_02.png", "exotic_rear_bump_01.png", "exotic_rear_bump_02.png", "import_front_bump_01.png", "import_front_bump_02.png", "import_rear_bump_01.png", "import_rear_bump_02.png", "muscle_front_bump_01.png", "muscle_front_bump_02.png", "muscle_rear_bump_01.png", "muscle_rear_bump_02.png", "car_oil_trailer.png", "car_truck.png", "performance_front_bump_01.png", "performance_front_bump_02.png", "performance_rear_bump_01.png", "performance_rear_bump_02.png", "pickup_front_bump_01.png", "pickup_front_bump_02.png", "pickup_rear_bump_01.png", "pickup_rear_bump_02.png", "car_prisonbus.png", "sports_front_bump01.png", "sports_front_bump02.png", "sports_rear_bump01.png", "sports_rear_bump02.png"};
    }

    public final int getCarCount() {
        return carCount;
    }

    public final int getMeshPartCount() {

        return meshPartCount;
    }

    public CarAppManager(GameCanvas engine, ModelRenderer resources) {
        this.engine = engine;
        this.resources = resources;

        carCount = 0;
        cars = null;

        carModelCount = 0;
        carModels = null;

        meshPartCount = 0;
        meshParts = null;

        partIndexes = null;

        standardSetupCount = 0;
        standardSetups = null;

        gearSetupCount = 0;
        gearSetups = null;

        driftSetupCount = 0;
        driftSetups = null;

        nitroMesh = null;
        nitroTextures = null;

        reflectionTexture = null;

        brakeLightSprite = null;
        pinkSlipSprite = null;
        damageSprite0 = null;
        damageSprite1 = null;
        damageSprite2 = null;
        damageSprite3 = null;

        dataLoaded = false;
        spritesLoaded = false;
        nitroLoaded = false;
        extraLoaded = false;
        unusedFlag = false;
    }

    /**
     * Runs loadData once. An exception is swallowed and leaves dataLoaded false, so the next call
     * reopens chunk 689 and rereads the whole table; arrays assigned before the failure remain in
     * the fields until then.
     */
    public final void ensureData() {
        if (dataLoaded) {
            return;
        }
        try {
            loadData();
            dataLoaded = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same once-only pattern as ensureData: a failed load leaves the flag false, and the
     * retry replaces any sprites created before the failure.
     */
    public final void ensureSprites() {
        if (spritesLoaded) {
            return;
        }
        try {
            loadSprites();
            spritesLoaded = true;
        } catch (Exception ex) {
        }
    }

    public final void ensureNitro() {
        if (nitroLoaded) {
            return;
        }
        try {
            loadNitro();
            nitroLoaded = true;
        } catch (Exception ex) {
        }
    }

    public final void ensureExtra() {
        if (extraLoaded) {
            return;
        }
        try {

            extraLoaded = true;

        } catch (Exception ex) {
        }
    }

    /**
     * Detaches texture unit 0 from the first appearance of meshes[0] for each car model, and for
     * each mesh part whose appearanceKind is non-zero. For those parts, CarMeshPart.loadMeshes
     * gives every mesh one shared Appearance, so clearing it through meshes[0] clears the whole
     * part. Parts of kind 0 keep the appearances from their model files and are left alone.
     */
    public final void clearTextures() {
        for (int i = 0; i < carModelCount; i++) {
            Appearance appearance = carModels[i].meshes[0].getAppearance(0);
            appearance.setTexture(0, null);
        }
        for (int i = 0; i < meshPartCount; i++) {
            if (meshParts[i].appearanceKind != 0) {
                Appearance appearance = meshParts[i].meshes[0].getAppearance(0);
                appearance.setTexture(0, null);
            }
        }
    }

    public final CarData getCarInfo(int index) {
        // Index 60 is remapped to 33 before the range check, so a request for 60 returns car 33
        // and is checked as 33.
        if (index == 60) {
            index = 33;
        }
        GameCanvas.assertTrue((index >= 0) && (index < carCount), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 337, engine);

        return cars[index];
    }

    public final CarModel getCarModel(int index) {
        GameCanvas.assertTrue((index >= 0) && (index < carModelCount), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 347, engine);

        return carModels[index];
    }

    public final CarMeshPart getMeshPart(int index) {
        GameCanvas.assertTrue((index >= 0) && (index < meshPartCount), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 357, engine);

        return meshParts[index];
    }

    /**
     * loadData relies on each call to these two readers consuming the next value of the open
     * chunk, in order.
     */
    private int readByte() {
        return engine.readChar(resourceId);
    }

    private int readShort() {
        return engine.readShort(resourceId);
    }

    /**
     * Reads the table in one fixed order: car models, mesh parts, texture index table, cars, standard
     * setups, gear setups, drift setups. Each count sizes the array after it, so adding, dropping or reordering a
     * read shifts every later field.
     */
    private void loadData() throws Exception {
        resourceId = engine.openChunkItem(689);

        carModelCount = readByte();

        carModels = new CarModel[carModelCount];

        for (int i = 0; i < carModelCount; i++) {
            int halfLength = readShort();
            int halfWidth = readShort();

            carModels[i] = new CarModel(engine, i, halfLength, halfWidth);
        }
        meshPartCount = readByte();

        meshParts = new CarMeshPart[meshPartCount];

        for (int i = 0; i < meshPartCount; i++) {
            // A part record is three bytes (expected mesh count, appearance kind, placement
            // count), followed by placementCount offset bytes.
            int expectedMeshes = readByte();
            int appearanceKind = readByte();
            int placementCount = readByte();

            meshParts[i] = new CarMeshPart(engine, i, expectedMeshes, appearanceKind, placementCount);
            for (int j = 0; j < placementCount; j++) {
                int offsetIndex = readByte();

                // Offset bytes are stored one-based. A stored 1 becomes index 0, and a stored 16
                // becomes 15, the highest accepted value; a stored 0 would give -1 and fail the
                // check.
                offsetIndex--;

                GameCanvas.assertTrue((offsetIndex >= 0) && (offsetIndex < 16), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 465, engine);
                meshParts[i].offsetIndexes[j] = offsetIndex;
            }
        }

        // The texture index table has indexCount rows. Each row is one byte for partIndexes,
        // followed by two bytes for every car model in model order.
        int indexCount = readByte();

        partIndexes = new int[indexCount];

        for (int i = 0; i < indexCount; i++) {
            partIndexes[i] = readByte();
            for (int j = 0; j < carModelCount; j++) {
                // textureIds is allocated during the first row and sized for all rows: an
                // indexCount of 3 gives length 6, with row i at positions 2i and 2i+1. When
                // indexCount is 0, the loop body never runs and loadData allocates no textureIds.
                if (i == 0) {
                    carModels[j].textureIds = new int[indexCount << 1];
                }
                carModels[j].textureIds[(i << 1)] = readByte();
                carModels[j].textureIds[((i << 1) + 1)] = readByte();
            }
        }

        carCount = readByte();

        cars = new CarData[carCount];

        for (int i = 0; i < carCount; i++) {
            cars[i] = new CarData();

            int nameLength = readByte();

            // A name is stored as a length byte followed by one value per character; each value
            // read becomes one char and is appended in order.
            cars[i].name = new String();
            for (int j = 0; j < nameLength; j++) {
                StringBuffer buffer = new StringBuffer();
                cars[i].name = buffer.append(cars[i].name).append((char) readByte()).toString();
            }
            cars[i].modelIndex = readByte();
            cars[i].standardSetupIndex = readByte();
            cars[i].gearSetupIndex = readByte();
            cars[i].driftSetupIndex = readByte();

            // This reads one byte per mesh part, so meshPartCount must already be known; that is
            // why parts are read before cars.
            cars[i].partMeshIndexes = new int[meshPartCount];
            for (int j = 0; j < meshPartCount; j++) {
                cars[i].partMeshIndexes[j] = readByte();
            }
            cars[i].extraCount = readByte();
            if (cars[i].extraCount > 0) {
                cars[i].extraData = new int[cars[i].extraCount];
                for (int j = 0; j < cars[i].extraCount; j++) {
                    cars[i].extraData[j] = readByte();
                }
            }
        }
        standardSetupCount = readByte();

        standardSetups = new StandardSetup[standardSetupCount];

        for (int i = 0; i < standardSetupCount; i++) {
            standardSetups[i] = new StandardSetup();
            standardSetups[i].rating = readShort();
            standardSetups[i].topSpeed = readShort();
            standardSetups[i].steerRate = readShort();
            standardSetups[i].brakeShift = readShort();
            standardSetups[i].steerLimit = readShort();
            standardSetups[i].sideFrictionDivisor = readShort();
            standardSetups[i].yawDamping = readShort();
            standardSetups[i].reverseSpeed = readShort();
            // Masking with 0xFFFF reads the nitro fields as unsigned: a stored value that
            // readShort returns as -1 becomes 65535. The other setup fields keep whatever sign
            // readShort gives.
            standardSetups[i].nitroDuration = (readShort() & 0xFFFF);
            standardSetups[i].nitroRecharge = (readShort() & 0xFFFF);
            standardSetups[i].extra = readShort();
        }
        gearSetupCount = readByte();

        gearSetups = new GearSetup[gearSetupCount];

        for (int i = 0; i < gearSetupCount; i++) {
            gearSetups[i] = new GearSetup();
            gearSetups[i].rating = readShort();
            gearSetups[i].topSpeed = readShort();
            gearSetups[i].accelRate = readShort();

            // Always five gears of rpm values per gear setup, one entry per gear in each array.
            for (int j = 0; j < 5; j++) {
                gearSetups[i].rpmMin[j] = readShort();
                gearSetups[i].rpmLimit[j] = readShort();

                gearSetups[i].rpmMax[j] = readShort();
                gearSetups[i].shiftRpm[j] = readShort();
            }
            // Two values that are read but not used
            readShort();
            readShort();

            gearSetups[i].nitroDuration = (readShort() & 0xFFFF);
            gearSetups[i].nitroRecharge = (readShort() & 0xFFFF);
        }
        driftSetupCount = readByte();

        driftSetups = new DriftSetup[driftSetupCount];

        for (int i = 0; i < driftSetupCount; i++) {
            driftSetups[i] = new DriftSetup();
            driftSetups[i].rating = readShort();
            driftSetups[i].slipAngle = readShort();
            driftSetups[i].steerGain = readShort();
            driftSetups[i].speedLoss = readShort();
            driftSetups[i].counterSteer = readShort();
            driftSetups[i].slipTurn = readShort();
            driftSetups[i].topSpeed = readShort();
            driftSetups[i].accelRate = readShort();

            driftSetups[i].nitroDuration = (readShort() & 0xFFFF);
            driftSetups[i].nitroRecharge = (readShort() & 0xFFFF);

            // Only the drift setup's topSpeed is converted with mphToSpeed here; the standard and
            // gear setups keep their topSpeed as read.
            driftSetups[i].topSpeed = GameCanvas.mphToSpeed(driftSetups[i].topSpeed);
        }

        // The table is fully read and the chunk closed before models and parts load their meshes.
        // An exception in those loads propagates to ensureData, which leaves dataLoaded false and
        // forces a full reread.
        engine.closeChunkItem(689);
        for (int i = 0; i < carModelCount; i++) {
            carModels[i].load();
        }
        for (int i = 0; i < meshPartCount; i++) {
            meshParts[i].reload();
        }
    }

    /**
     * The brake light sprite is scaled and additive, drawn without depth. The pink slip and the four
     * damage sprites are unscaled and share one alpha-blended Appearance that writes depth without
     * testing it.
     */
    private void loadSprites() throws Exception {
        Image image = null;

        Appearance appearance = new Appearance();
        appearance.setCompositingMode(resources.additiveNoDepthCompositing);

        Appearance appearance2 = new Appearance();
        appearance2.setCompositingMode(resources.alphaBlendDepthWriteCompositing);

        image = ModelRenderer.loadImage("brake_light.png");
        Image2D image2D = new Image2D(Image2D.RGBA, image);
        brakeLightSprite = new Sprite3D(true, image2D, appearance);

        image = ModelRenderer.loadImage("Pink_Slip.png");
        image2D = new Image2D(Image2D.RGBA, image);
        pinkSlipSprite = new Sprite3D(false, image2D, appearance2);

        image = ModelRenderer.loadImage("pursuit_damage_00.png");
        image2D = new Image2D(Image2D.RGBA, image);
        damageSprite0 = new Sprite3D(false, image2D, appearance2);

        image = ModelRenderer.loadImage("pursuit_damage_01.png");
        image2D = new Image2D(Image2D.RGBA, image);
        damageSprite1 = new Sprite3D(false, image2D, appearance2);

        image = ModelRenderer.loadImage("pursuit_damage_02.png");
        image2D = new Image2D(Image2D.RGBA, image);
        damageSprite2 = new Sprite3D(false, image2D, appearance2);

        image = ModelRenderer.loadImage("pursuit_damage_03.png");
        image2D = new Image2D(Image2D.RGBA, image);
        damageSprite3 = new Sprite3D(false, image2D, appearance2);
    }

    private void loadNitro() throws Exception {
        // Only the first mesh of nitro.m3g is kept. The file must leave appearance slot 0 empty,
        // which the check below asserts before a new additive, non-perspective Appearance is
        // installed.
        nitroMesh = ModelRenderer.loadMeshArray("nitro.m3g")[0];

        Appearance appearance = new Appearance();
        appearance.setPolygonMode(resources.noPerspectivePolygonMode);
        appearance.setCompositingMode(engine.renderer3d.additiveNoDepthCompositing);

        GameCanvas.assertTrue(nitroMesh.getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 814, engine);
        nitroMesh.setAppearance(0, appearance);

        String[] textureFiles = {"nitro_01.png", "nitro_02.png"};

        Image image = null;

        // The two textures are kept in nitroTextures and not set on the mesh's Appearance here.
        // Both use base-level nearest filtering, repeat wrapping and replace blending.
        nitroTextures = new Texture2D[2];

        for (int i = 0; i < 2; i++) {
            image = ModelRenderer.loadImage(textureFiles[i]);
            Image2D image2D = new Image2D(Image2D.RGBA, image);
            nitroTextures[i] = new Texture2D(image2D);
            nitroTextures[i].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            nitroTextures[i].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            nitroTextures[i].setBlending(Texture2D.FUNC_REPLACE);
        }

        // Requests a garbage collection once the decoded Image objects are no longer referenced.
        System.gc();
    }

    /**
     * No flag guards this method: every call decodes the image again and replaces
     * reflectionTexture, while unloadReflection only drops the reference.
     */
    public final void loadReflection() {
        Image image = null;

        image = ModelRenderer.loadImage("reflection_plane_java.png");
        Image2D image2D = new Image2D(Image2D.RGBA, image);
        this.reflectionTexture = new Texture2D(image2D);
        this.reflectionTexture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        this.reflectionTexture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        this.reflectionTexture.setBlending(Texture2D.FUNC_REPLACE);

        System.gc();
    }

    public final void unloadReflection() {
        reflectionTexture = null;
    }

    /**
     * Forwards the setting to each car model. Before ensureData succeeds, carModelCount is 0 and
     * nothing happens.
     */
    public final void setPerspectiveCorrection(boolean enabled) {
        for (int i = 0; i < carModelCount; i++) {
            carModels[i].setPerspectiveCorrection(enabled);
        }
    }
}
