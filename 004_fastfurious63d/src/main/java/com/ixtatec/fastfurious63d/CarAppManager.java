package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * Holds the car mesh, group, part, link, cell and hook tables read from stream 685, plus the
 * sprites, nitro and reflection assets loaded beside them. Each load method returns early once its
 * flag is set, so repeated calls are no-ops.
 */
final class CarAppManager {
   static {
      String[] bumpTextureNames = new String[]{"decal_pickup_side_01.png", "decal_pickup_side_02.png", "exotic_front_bump_01.png", "exotic_front_bump_02.png", "exotic_rear_bump_01.png", "exotic_rear_bump_02.png", "import_front_bump_01.png", "import_front_bump_02.png", "import_rear_bump_01.png", "import_rear_bump_02.png", "muscle_front_bump_01.png", "muscle_front_bump_02.png", "muscle_rear_bump_01.png", "muscle_rear_bump_02.png", "car_oil_trailer.png", "car_truck.png", "performance_front_bump_01.png", "performance_front_bump_02.png", "performance_rear_bump_01.png", "performance_rear_bump_02.png", "pickup_front_bump_01.png", "pickup_front_bump_02.png", "pickup_rear_bump_01.png", "pickup_rear_bump_02.png", "car_prisonbus.png", "sports_front_bump01.png", "sports_front_bump02.png", "sports_rear_bump01.png", "sports_rear_bump02.png"};
   }

   public final int getPartCount() {
      return this.partCount;
   }

   public final int getGroupCount() {
      return this.groupCount;
   }

   /**
    * All tables start null with zero counts. Until load() succeeds, the getters' bounds checks
    * fail for any index.
    */
   public CarAppManager(GameCanvas engine, ModelRenderer renderStates) {
      this.host = engine;
      this.renderStates = renderStates;
      this.partCount = 0;
      this.parts = null;
      this.meshCount = 0;
      this.meshes = null;
      this.groupCount = 0;
      this.groups = null;
      this.indexTable = null;
      this.linkCount = 0;
      this.links = null;
      this.cellCount = 0;
      this.cells = null;
      this.hookCount = 0;
      this.hooks = null;
      this.nitroMesh = null;
      this.nitroTextures = null;
      this.reflectionTexture = null;
      this.brakeLightSprite = null;
      this.pinkSlipSprite = null;
      this.damageSprite0 = null;
      this.damageSprite1 = null;
      this.damageSprite2 = null;
      this.damageSprite3 = null;
      this.dataLoaded = false;
      this.spritesLoaded = false;
      this.nitroLoaded = false;
      this.extrasLoaded = false;
      this.ready = false;
   }

   /**
    * Every read goes through one sequential stream, so the sections must be read in exactly this
    * order and field order. Reading one value too many or too few shifts every later field. Any
    * exception is swallowed and leaves dataLoaded false, so a later call starts again from
    * openStream.
    */
   public final void load() {
      if(this.dataLoaded) {
         return;
      }

      try {
         int indexCount;
         int i;
         int j;
         this.streamHandle = this.host.openStream(685);

         this.meshCount = this.readInt();
         this.meshes = new CarModel[this.meshCount];
         for(i = 0; i < this.meshCount; ++i) {
            j = this.readShort();
            indexCount = this.readShort();
            this.meshes[i] = new CarModel(this.host, i, j, indexCount);
         }

         this.groupCount = this.readInt();
         this.groups = new CarMeshPart[this.groupCount];
         for(i = 0; i < this.groupCount; ++i) {
            indexCount = this.readInt();
            j = this.readInt();
            int cnt = this.readInt();
            this.groups[i] = new CarMeshPart(this.host, i, indexCount, j, cnt);

            int el;
            int off;
            for(el = 0; el < cnt; ++el) {
               // Slots are stored one-based in the stream. After subtracting 1 they must lie in
               // 0..15.
               off = this.readInt() - 1;
               GameCanvas.check(off >= 0 && off < 16, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 465, this.host);
               this.groups[i].slots[el] = off;
            }
         }

         indexCount = this.readInt();
         this.indexTable = new int[indexCount];

         // Each index-table entry is followed by two ints for every mesh. Those pairs go into
         // indices[2*i] and indices[2*i+1], so with 3 entries each mesh gets a 6-int array.
         for(i = 0; i < indexCount; ++i) {
            this.indexTable[i] = this.readInt();
            for(int m = 0; m < this.meshCount; ++m) {
               // Arrays are allocated only on the first entry. If the count is 0, no indices array
               // is assigned here.
               if(i == 0) {
                  this.meshes[m].indices = new int[indexCount << 1];
               }
               this.meshes[m].indices[i << 1] = this.readInt();
               this.meshes[m].indices[(i << 1) + 1] = this.readInt();
            }
         }

         this.partCount = this.readInt();
         this.parts = new CarPartData[this.partCount];
         for(i = 0; i < this.partCount; ++i) {
            this.parts[i] = new CarPartData();
            j = this.readInt();
            this.parts[i].name = new String();
            // The name is stored as a length followed by one int per character. Each int is cast
            // to char, keeping its low 16 bits.
            for(int char1 = 0; char1 < j; ++char1) {
               StringBuffer builder;
               String combined = (builder = new StringBuffer()).append(this.parts[i].name).append((char)this.readInt()).toString();
               this.parts[i].name = combined;
            }
            this.parts[i].group = this.readInt();
            this.parts[i].startIndex = this.readInt();
            this.parts[i].endIndex = this.readInt();
            this.parts[i].flags = this.readInt();
            this.parts[i].groupIndices = new int[this.groupCount];
            for(indexCount = 0; indexCount < this.groupCount; ++indexCount) {
               this.parts[i].groupIndices[indexCount] = this.readInt();
            }
            this.parts[i].extraCount = this.readInt();
            if(this.parts[i].extraCount > 0) {
               this.parts[i].extraIndices = new int[this.parts[i].extraCount];
               for(indexCount = 0; indexCount < this.parts[i].extraCount; ++indexCount) {
                  this.parts[i].extraIndices[indexCount] = this.readInt();
               }
            }
         }

         this.linkCount = this.readInt();
         this.links = new TrackObject[this.linkCount];
         for(i = 0; i < this.linkCount; ++i) {
            this.links[i] = new TrackObject();
            this.links[i].cellA = this.readShort();
            this.links[i].cellB = this.readShort();
            this.links[i].originX = this.readShort();
            this.links[i].originY = this.readShort();
            this.links[i].originZ = this.readShort();
            this.links[i].axisX = this.readShort();
            this.links[i].axisY = this.readShort();
            this.links[i].axisZ = this.readShort();
            // The mask gives an unsigned 0..65535 value whatever the sign readShort returns.
            this.links[i].typeFlags = this.readShort() & '\uffff';
            this.links[i].linkFlags = this.readShort() & '\uffff';
            this.links[i].weight = this.readShort();
         }

         this.cellCount = this.readInt();
         this.cells = new AnimationFrames[this.cellCount];

         for(i = 0; i < this.cellCount; ++i) {
            this.cells[i] = new AnimationFrames();
            this.cells[i].id = this.readShort();
            this.cells[i].tileX = this.readShort();
            this.cells[i].tileY = this.readShort();
            // Every cell carries exactly five x/y/z/w samples.
            for(indexCount = 0; indexCount < 5; ++indexCount) {
               this.cells[i].xs[indexCount] = this.readShort();
               this.cells[i].ys[indexCount] = this.readShort();
               this.cells[i].zs[indexCount] = this.readShort();
               this.cells[i].ws[indexCount] = this.readShort();
            }
            // two values in the stream that are skipped
            this.readShort();
            this.readShort();
            this.cells[i].textureIndex = this.readShort() & '\uffff';
            this.cells[i].flags = this.readShort() & '\uffff';
         }

         this.hookCount = this.readInt();
         this.hooks = new SceneObject[this.hookCount];
         for(i = 0; i < this.hookCount; ++i) {
            this.hooks[i] = new SceneObject();
            this.hooks[i].partId = this.readShort();
            this.hooks[i].x = this.readShort();
            this.hooks[i].y = this.readShort();
            this.hooks[i].z = this.readShort();
            this.hooks[i].rotX = this.readShort();
            this.hooks[i].rotY = this.readShort();
            this.hooks[i].rotZ = this.readShort();
            this.hooks[i].rotW = this.readShort();
            this.hooks[i].scaleFlags = this.readShort() & '\uffff';
            this.hooks[i].hookFlags = this.readShort() & '\uffff';
            // rotZ is stored raw in the stream and passed through GameEngine.decode only after it
            // has been read.
            this.hooks[i].rotZ = GameCanvas.decode(this.hooks[i].rotZ);
         }

         this.host.closeStream(685);
         // Meshes and groups are built only after the stream is closed and every section has been
         // read.
         for(i = 0; i < this.meshCount; ++i) {
            this.meshes[i].build();
         }
         for(i = 0; i < this.groupCount; ++i) {
            this.groups[i].build();
         }
         // Set last, so a failure during the reads or builds leaves the data marked as not loaded.
         this.dataLoaded = true;
      } catch (Exception e) {
      }
   }

   /**
    * Loads the brake-light, pink-slip and four pursuit-damage sprites. Any failure leaves
    * spritesLoaded false, and sprites created before the failure stay assigned.
    */
   public final void loadSprites() {
      if(this.spritesLoaded) {
         return;
      }

      try {
         Texture2D texture = null;
         Texture2D overlayTexture = null;

         Appearance appearance;
         (appearance = new Appearance()).setCompositingMode(this.renderStates.compositingMode);
         Appearance overlayAppearance;
         (overlayAppearance = new Appearance()).setCompositingMode(this.renderStates.overlayCompositingMode);

         Image image = ModelRenderer.loadImage("brake_light.png");
         // 100 is M3G's Image2D.RGBA, so the image keeps its alpha channel.
         Image2D image2D = new Image2D(100, image);
         // Only the brake light is a scaled Sprite3D, sized in world units with the normal
         // compositing mode. The others are unscaled screen-space overlays.
         this.brakeLightSprite = new Sprite3D(true, image2D, appearance);

         image = ModelRenderer.loadImage("Pink_Slip.png");
         image2D = new Image2D(100, image);
         this.pinkSlipSprite = new Sprite3D(false, image2D, overlayAppearance);

         image = ModelRenderer.loadImage("pursuit_damage_00.png");
         image2D = new Image2D(100, image);
         this.damageSprite0 = new Sprite3D(false, image2D, overlayAppearance);

         image = ModelRenderer.loadImage("pursuit_damage_01.png");
         image2D = new Image2D(100, image);
         this.damageSprite1 = new Sprite3D(false, image2D, overlayAppearance);

         image = ModelRenderer.loadImage("pursuit_damage_02.png");
         image2D = new Image2D(100, image);
         this.damageSprite2 = new Sprite3D(false, image2D, overlayAppearance);

         image = ModelRenderer.loadImage("pursuit_damage_03.png");
         image2D = new Image2D(100, image);
         this.damageSprite3 = new Sprite3D(false, image2D, overlayAppearance);
         this.spritesLoaded = true;
      } catch (Exception e) {
      }
   }

   public final void loadNitro() {
      if(this.nitroLoaded) {
         return;
      }

      try {
         Mesh[] meshes = ModelRenderer.loadMeshes("nitro.m3g");
         this.nitroMesh = meshes[0];
         Appearance appearance;
         (appearance = new Appearance()).setPolygonMode(this.renderStates.fillPolygonMode);
         appearance.setCompositingMode(this.host.renderStates.compositingMode);
         // The mesh from nitro.m3g must arrive without an appearance in slot 0, because this one
         // replaces it.
         GameCanvas.check(this.nitroMesh.getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 814, this.host);
         this.nitroMesh.setAppearance(0, appearance);
         String[] names = new String[]{"nitro_01.png", "nitro_02.png"};
         Texture2D texture = null;
         Texture2D overlayTexture = null;
         this.nitroTextures = new Texture2D[2];
         for(int t = 0; t < 2; ++t) {
            Image image = ModelRenderer.loadImage(names[t]);
            Image2D image2D = new Image2D(100, image);
            this.nitroTextures[t] = new Texture2D(image2D);
            // The M3G constants are FILTER_BASE_LEVEL/FILTER_NEAREST, WRAP_REPEAT on both axes,
            // and FUNC_REPLACE blending.
            this.nitroTextures[t].setFiltering(208, 210);
            this.nitroTextures[t].setWrapping(241, 241);
            this.nitroTextures[t].setBlending(228);
         }

         // Asks for collection after the image decodes, so their temporary Image objects can be
         // reclaimed.
         System.gc();
         this.nitroLoaded = true;
      } catch (Exception e) {
      }
   }

   public final void loadExtras() {
      if(this.extrasLoaded) {
         return;
      }

      try {
         this.extrasLoaded = true;
      } catch (Exception e) {
      }
   }

   /**
    * Only texture unit 0 of appearance 0 on each first sub-mesh is cleared. Groups with active ==
    * 0 are skipped.
    */
   public final void clearTextures() {
      for(int i = 0; i < this.meshCount; ++i) {
         Mesh mesh = this.meshes[i].subMeshes[0];
         (mesh.getAppearance(0)).setTexture(0, (Texture2D)null);
      }

      for(int idx = 0; idx < this.groupCount; ++idx) {
         if(this.groups[idx].active != 0) {
            Mesh mesh = this.groups[idx].subMeshes[0];
            (mesh.getAppearance(0)).setTexture(0, (Texture2D)null);
         }
      }
   }

   /**
    * Index 60 is served by part 33. The remap runs before the bounds check, so 60 passes even when
    * partCount is 60 or less.
    */
   public final CarPartData getPart(int idx) {
      if(idx == 60) {
         idx = 33;
      }
      GameCanvas.check(idx >= 0 && idx < this.partCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 337, this.host);
      return this.parts[idx];
   }

   public final CarModel getMesh(int idx) {
      GameCanvas.check(idx >= 0 && idx < this.meshCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 347, this.host);
      return this.meshes[idx];
   }

   public final CarMeshPart getGroup(int idx) {
      GameCanvas.check(idx >= 0 && idx < this.groupCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 357, this.host);
      return this.groups[idx];
   }

   private int readInt() {
      return this.host.readInt(this.streamHandle);
   }

   private int readShort() {
      return this.host.readShort(this.streamHandle);
   }

   /**
    * Not guarded by a flag, so each call decodes the image again and replaces the previous
    * texture.
    */
   public final void loadReflection() {
      Texture2D texture = null;
      Texture2D overlayTexture = null;
      Image image = ModelRenderer.loadImage("reflection_plane_java.png");
      Image2D image2D = new Image2D(100, image);
      this.reflectionTexture = new Texture2D(image2D);
      this.reflectionTexture.setFiltering(208, 210);
      this.reflectionTexture.setWrapping(241, 241);
      this.reflectionTexture.setBlending(228);
      System.gc();
   }

   public final void releaseReflection() {
      this.reflectionTexture = null;
   }

   /**
    * Switches every sub-mesh of every mesh between the wire and fill polygon modes. Groups are
    * left unchanged.
    */
   public final void setWireframe(boolean wireframe) {
      for(int i = 0; i < this.meshCount; ++i) {
         CarModel mesh = this.meshes[i];
         if(wireframe) {
            for(int j = 0; j < mesh.subMeshes.length; ++j) {
               mesh.subMeshes[j].getAppearance(0).setPolygonMode(mesh.owner.renderStates.wirePolygonMode);
            }
         } else {
            for(int j = 0; j < mesh.subMeshes.length; ++j) {
               mesh.subMeshes[j].getAppearance(0).setPolygonMode(mesh.owner.renderStates.fillPolygonMode);
            }
         }
      }
   }

   private GameCanvas host;
   private ModelRenderer renderStates;
   private int partCount;
   private CarPartData[] parts;
   private int meshCount;
   private CarModel[] meshes;
   private int groupCount;
   private CarMeshPart[] groups;
   private int[] indexTable;
   private int linkCount;
   public TrackObject[] links;
   private int cellCount;
   public AnimationFrames[] cells;
   private int hookCount;
   public SceneObject[] hooks;
   public Mesh nitroMesh;
   public Texture2D[] nitroTextures;
   public Texture2D reflectionTexture;
   public Sprite3D brakeLightSprite;
   public Sprite3D pinkSlipSprite;
   public Sprite3D damageSprite0;
   public Sprite3D damageSprite1;
   public Sprite3D damageSprite2;
   public Sprite3D damageSprite3;
   private int streamHandle;
   private boolean dataLoaded;
   private boolean spritesLoaded;
   private boolean nitroLoaded;
   private boolean extrasLoaded;
   private boolean ready;
   /**
    * carModelNames, carTextureNames and carIds are parallel 9-entry tables in the same car order.
    */
   static final String[] carModelNames = new String[]{"car_exotic.m3g", "car_import.m3g", "car_muscle.m3g", "car_oil_trailer.m3g", "car_performance.m3g", "car_pickup.m3g", "car_prisonbus.m3g", "car_sports.m3g", "car_truck.m3g"};
   static final String[] carTextureNames = new String[]{"car_exotic.png", "car_import.png", "car_muscle.png", "car_oil_trailer.png", "car_performance.png", "car_pickup.png", "car_prisonbus.png", "car_sports.png", "car_truck.png"};
   static final int[] carIds = new int[]{682, 680, 678, 676, 674, 672, 670, 668, 666};
   /**
    * maskNames and maskIds are parallel 36-entry tables. The last three entries have no mask,
    * shown as null and -1.
    */
   static final String[] maskNames = new String[]{"car_basic_mask.png", "Pickup_stripes_mask.png", "Pickup_stripes_mask.png", "Pickup_combine_mask.png", "Pickup_bodykit_mask.png", "muscle_sidestripes_mask.png", "car_basic_mask.png", "muscle_topstripes_mask.png", "car_basic_mask.png", "muscle_roof_mask.png", "car_basic_mask.png", "car_basic_mask.png", "performance_bullet_mask.png", "performance_roof_mask.png", "performance_roof_mask.png", "sports_stripes_mask.png", "sports_3stripes_mask.png", "car_basic_mask.png", "sports_police_mask.png", "car_basic_mask.png", "sports_bottom_mask.png", "car_basic_mask.png", "Import_hood_mask.png", "Import_stripes_mask.png", "Import_stripes_mask.png", "Import_flames_mask.png", "Import_stripes_mask.png", "Exotic_stripes_mask.png", "car_basic_mask.png", "Exotic_combine_mask.png", "Exotic_wings_mask.png", "car_basic_mask.png", "Exotic_wings_mask.png", null, null, null};
   static final int[] maskIds = new int[]{728, 726, 724, 722, 720, 760, 758, 756, 754, 752, 738, 736, 734, 732, 730, 716, 714, 712, 710, 708, 706, 772, 770, 768, 766, 764, 762, 784, 782, 780, 778, 776, 774, -1, -1, -1};
   /**
    * nosMaskNames and nosIds are parallel 36-entry tables indexed like maskNames.
    */
   static final String[] nosMaskNames = new String[]{"mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_loops.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_4_twirled.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_plain_0.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png"};
   static final int[] nosIds = new int[]{744, 740, 748, 742, 746, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 748, 742, 750, 744, 740, 744, 748, 750, 750, 750};
   static final String[] hostMeshNames = new String[]{"bonnet_part.m3g", "police_lights.m3g", "wheels.m3g", "wing_part.m3g"};
   /**
    * A null entry means that host mesh gets no texture of its own.
    */
   static final String[] hostTextureNames = new String[]{"bonnet_part.png", null, null, "wing_part.png"};
}
