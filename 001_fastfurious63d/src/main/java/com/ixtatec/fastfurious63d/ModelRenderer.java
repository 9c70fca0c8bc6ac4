/*
 * Sets up and drives M3G rendering for a 3D racing scene. init creates the Graphics3D handle, the
 * clear backgrounds, the camera, the shared polygon and compositing modes and a reusable textured
 * quad, and it must run before any drawing. Each frame is bracketed by beginFrame, which binds the
 * canvas graphics and clears depth, and endFrame, which releases the target; the render methods in
 * between draw level meshes, nearby items, car sprites, billboards and the checkpoint marker.
 * Level meshes are loaded into modelMeshes and drawn through renderCachedMesh, which lazily builds
 * a per-item Transform from placedMeshPose that lives until releaseMeshes. setFieldOfView caches a
 * focal length that renderTiledBackground uses to place the sky tiles on the horizon.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class ModelRenderer {
	Mesh[] meshes;
	/**
	 * Indexed as [group][part]. loadMeshGroup stores into an outer array that already exists, so
	 * that array has to be allocated before the first call. renderCachedMesh picks entries through
	 * placedMeshGroup and placedMeshPart.
	 */
	Mesh[][] modelMeshes;
	/**
	 * Holds one Transform per placed item, indexed like placedMeshPose. renderCachedMesh creates
	 * the array and fills it lazily, and releaseMeshes discards it.
	 */
	Transform[] transforms;
	Mesh checkpointMesh;
	GameCanvas game;
	/**
	 * Scratch transform shared by renderSprite and renderCheckpointMarker, which reset it to
	 * identity before each use.
	 */
	Transform tempTransform;		
	/**
	 * Static scratch for applyTextureShading; it holds the whole shade map, so the image width
	 * times height must not exceed 16384.
	 */
	static int[] pixelBuffer = new int[16384]; 	/* (128 * 128) */

	/* Render states */
	
	PolygonMode perspectivePolygonMode;
	PolygonMode noPerspectivePolygonMode;
	
	CompositingMode overlayCompositing;
	CompositingMode noDepthTestCompositing;
	CompositingMode transparentCompositing;
	CompositingMode additiveNoDepthCompositing;
	CompositingMode opaqueCompositing;
	CompositingMode additiveDepthTestWriteCompositing;
	CompositingMode alphaTestCompositing;
	CompositingMode alphaBlendDepthTestCompositing;
	CompositingMode alphaBlendDepthWriteCompositing;
	
	Background depthBackground;
	Background colorBackground;
	public Graphics3D graphics;
	
	/* Camera */
	float aspectRatio = 1.0f;
	float altAspectRatio = 1.0f;
	Camera camera;
	float[] cameraMatrix;
	/**
	 * Holds the field of view last passed to setFieldOfView, so focalLength is only recomputed
	 * when the value changes.
	 */
	float lastFov;
	/**
	 * Horizon projection distance in pixels, computed as half the screen width over tan(fov/2).
	 * Example: width 240 and fov 90 give 120 / tan 45° = 120.
	 */
	float focalLength;
	
	/* Temporary */
	float[] tempMatrix;
	int screenX;
	int screenY;			
	
	Appearance spriteAppearance;
	VertexArray texCoordArray;
	short[] texCoordData;	
	VertexArray  positionArray;
	short[] positionData;	
	VertexBuffer quadBuffer;
	int stripLengths[];
	TriangleStripArray quadStrip;
		
	public ModelRenderer(GameCanvas aGame) {
		super();
		this.game = aGame;
	}
	
	
	final void init() throws Exception {
		
		/* Create main Graphics3D object and settings */
		game.renderer3d.graphics = Graphics3D.getInstance();
		// Clears depth only, so whatever was already drawn on the canvas in 2D stays visible
		// behind the 3D geometry after beginFrame.
		depthBackground = new Background();
		depthBackground.setColor(0x577994);
		depthBackground.setColorClearEnable(false);
		depthBackground.setDepthClearEnable(true);
		// Clears color only and leaves depth untouched, the mirror of depthBackground.
		game.renderer3d.colorBackground = new Background();
		game.renderer3d.colorBackground.setColor(0x4d4345);
		game.renderer3d.colorBackground.setColorClearEnable(true);
		game.renderer3d.colorBackground.setDepthClearEnable(false);
		game.renderer3d.camera = new Camera();
		
		/* Create render states */
		game.renderer3d.createRenderStates();
		
		/* Allocate memory for temporary / cached objects */
		tempTransform = new Transform();
		tempMatrix = new float[16];
		cameraMatrix = new float[16];

		/* Billboarding setup */
		spriteAppearance = new Appearance();
		quadBuffer = new VertexBuffer();
		// Corner texture coordinates in 1/512 units (see the scale set below), so 512 is 1.0: the
		// corners are (1,0), (0,0), (1,1) and (0,1). This matches the right-up, left-up,
		// right-down, left-down order in which renderBillboard writes positions.
		texCoordData = new short[8];
		texCoordData[0] = 512;
		texCoordData[1] = 0;
		texCoordData[2] = 0;
		texCoordData[3] = 0;
		texCoordData[4] = 512;
		texCoordData[5] = 512;
		texCoordData[6] = 0;
		texCoordData[7] = 512;
		texCoordArray = new VertexArray(4, 2, 2);
		texCoordArray.set(0, 4, texCoordData);
		quadBuffer.setTexCoords(0, texCoordArray, 1.0f / 512.0f, null);
		positionData = new short[12];
		// Four vertices of three short components. renderBillboard rewrites them for each quad,
		// and the 1/32 scale makes a stored 32 equal one unit.
		positionArray = new VertexArray(4, 3, 2);
		quadBuffer.setPositions(positionArray, 1.0f / 32.0f, null);
		stripLengths = new int[1];
		stripLengths[0] = 4;
		// One strip of four vertices starting at vertex 0, giving the two triangles of the quad.
		quadStrip = new TriangleStripArray(0, stripLengths);
	}
	
	
	/**
	 * Drops the render states, scratch matrices, backgrounds and camera, which beginFrame and the
	 * render methods dereference, so init must run again before any further drawing. Meshes are
	 * dropped separately by releaseMeshes.
	 */
	final void release() {
		
		/* Clear cached render states */
		perspectivePolygonMode = null;
		noPerspectivePolygonMode = null;
		opaqueCompositing = null;
		additiveDepthTestWriteCompositing = null;
		alphaTestCompositing = null;
		noDepthTestCompositing = null;
		overlayCompositing = null;
		alphaBlendDepthTestCompositing = null;
		alphaBlendDepthWriteCompositing = null;
		transparentCompositing = null;
		additiveNoDepthCompositing = null;
	
		/* Clear cached transforms */
		tempMatrix = null;
		tempTransform = null;
		cameraMatrix = null;
	
		/* Clear things used for drawing the background */
		depthBackground = null;
		game.renderer3d.colorBackground = null;
	
		/* Clear camera */
		game.renderer3d.camera = null;	
	}
	
	
	/**
	 * The result is approximate; an input of 0 returns 0 because the final step multiplies by
	 * Value.
	 */
	static float fastSqrt(float Value) {
		
		// Quake-style invsqrt, multiplied by the value to give sqrt.
		int i=Float.floatToIntBits(Value);
		i = 0x5f3759df - (i >> 1); // initial guess for Newton's method
		float RootApprox = Float.intBitsToFloat(i);  // Convert new bit pattern to float
		RootApprox = RootApprox*(1.5f-0.5f*Value*RootApprox*RootApprox);  // One round of Newton's method
		
		return Value * RootApprox;
	}
	
	
	final void updateProjection() throws Exception {	
		// Uses the screen height minus 29 and 14 rows, the same band whose centre
		// renderTiledBackground uses for the horizon. Example: a 240x320 screen gives 240/277 ≈
		// 0.866, against 0.75 for the full screen.
		altAspectRatio = (float)GameCanvas.screenWidth / (float)((GameCanvas.screenHeight - 29) - 14);
		aspectRatio = (float)GameCanvas.screenWidth / (float)GameCanvas.screenHeight;
		// Uses a fixed 80° field with near 0.5 and far 400 until setFieldOfView replaces it.
		game.renderer3d.camera.setPerspective(80.0f, aspectRatio, .5f, 400);	
		
		// clear cached FOV value
		lastFov = 0.0f;
		// Until setFieldOfView runs, a zero focalLength makes renderTiledBackground put the
		// horizon at the centre of the band.
		focalLength = 0.0f;
		
	}
	
	/**
	 * Nulls every group and cached transform. Afterwards modelMeshes is null, so the outer array
	 * must be allocated again before loadMeshGroup or renderCachedMesh is used; the transforms are
	 * rebuilt on demand.
	 */
	final void releaseMeshes() {
		if (modelMeshes != null) {
			for (int i = 0; i < modelMeshes.length; i++) {
				for (int j = 0; j < modelMeshes[i].length; j++) {
					modelMeshes[i][j] = null;
				}
				modelMeshes[i] = null;													
			}
			modelMeshes = null;
		}
		
		if (transforms != null) {
			for (int i = 0; i < transforms.length; i++) {
				transforms[i] = null;					
			}
			transforms = null;
		}
	}
	
	/**
	 * Builds each shared mode once. Appearances keep references to these objects, so a later
	 * change to a mode affects every mesh using it.
	 */
	private void createRenderStates() {
	
		perspectivePolygonMode = new PolygonMode();
		noPerspectivePolygonMode = new PolygonMode();
	
		opaqueCompositing = new CompositingMode();
		additiveDepthTestWriteCompositing = new CompositingMode();
		alphaTestCompositing = new CompositingMode();
		noDepthTestCompositing = new CompositingMode();
		overlayCompositing = new CompositingMode();
		alphaBlendDepthTestCompositing = new CompositingMode();
		alphaBlendDepthWriteCompositing = new CompositingMode();
		transparentCompositing = new CompositingMode();
		additiveNoDepthCompositing = new CompositingMode();
	
		/* Flat shaded, back-face culled, no perspective correction */
	
		noPerspectivePolygonMode.setPerspectiveCorrectionEnable(false);
		noPerspectivePolygonMode.setCulling(PolygonMode.CULL_BACK);
		noPerspectivePolygonMode.setShading(PolygonMode.SHADE_FLAT);
	
		/* Flat shaded, back-face culled, perspective corrected */
	
		perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
		perspectivePolygonMode.setCulling(PolygonMode.CULL_BACK);
		perspectivePolygonMode.setShading(PolygonMode.SHADE_FLAT);
	
		/* No depth test and no depth write */
	
		overlayCompositing.setDepthTestEnable(false);
		overlayCompositing.setDepthWriteEnable(false);
		overlayCompositing.setAlphaWriteEnable(false);
	
		/* Additive blend, depth tested, no depth write */
	
		transparentCompositing.setDepthTestEnable(true);
		transparentCompositing.setDepthWriteEnable(false);
		transparentCompositing.setBlending(CompositingMode.ALPHA_ADD);
		transparentCompositing.setAlphaWriteEnable(false);
	
		/* Additive blend that ignores depth */
	
		additiveNoDepthCompositing.setDepthTestEnable(false);
		additiveNoDepthCompositing.setDepthWriteEnable(false);
		additiveNoDepthCompositing.setBlending(CompositingMode.ALPHA_ADD);
		additiveNoDepthCompositing.setAlphaWriteEnable(false);
	
		/* Alpha blend, depth tested, no depth write */
	
		alphaBlendDepthTestCompositing.setDepthTestEnable(true);
		alphaBlendDepthTestCompositing.setDepthWriteEnable(false);
		alphaBlendDepthTestCompositing.setBlending(CompositingMode.ALPHA);		
		
		alphaBlendDepthTestCompositing.setAlphaWriteEnable(false);
	
		/* Alpha blend that writes depth without testing it */
		
		alphaBlendDepthWriteCompositing.setDepthTestEnable(false);
		alphaBlendDepthWriteCompositing.setDepthWriteEnable(true);
		alphaBlendDepthWriteCompositing.setBlending(CompositingMode.ALPHA);
		alphaBlendDepthWriteCompositing.setAlphaWriteEnable(false);
	
		/* Additive blend that tests and writes depth */
	
		additiveDepthTestWriteCompositing.setDepthTestEnable(true);
		additiveDepthTestWriteCompositing.setDepthWriteEnable(true);
		additiveDepthTestWriteCompositing.setBlending(CompositingMode.ALPHA_ADD);
		additiveDepthTestWriteCompositing.setAlphaWriteEnable(false);
	
		/* Opaque geometry that writes depth */
	
		opaqueCompositing.setDepthTestEnable(true);
		opaqueCompositing.setDepthWriteEnable(true);	
		opaqueCompositing.setAlphaWriteEnable(false);
	
		/* Alpha cutouts */
		
		alphaTestCompositing.setAlphaThreshold(1.0f);
		alphaTestCompositing.setAlphaWriteEnable(false);
	
		/* Writes depth without testing it */
		
		noDepthTestCompositing.setDepthTestEnable(false);
		noDepthTestCompositing.setDepthWriteEnable(true);
		noDepthTestCompositing.setAlphaWriteEnable(false);
	}
		
	/**
	 * Puts the Mesh objects of the named M3G file into modelMeshes[aIndex], replacing any earlier
	 * group, and returns true. A failure to load, after retries, propagates as an exception.
	 */
	final boolean loadMeshGroup(String aName, int aIndex) throws Exception {
		Mesh[] group = loadMeshArray(aName);
		
		if (group == null) {
			return false;
		}
		
		modelMeshes[aIndex] = group;	
		
		System.gc();
		
		return true;
	}
	
	/**
	 * Gives appearance 0 of every loaded mesh the shared opaque compositing and
	 * perspective-corrected polygon mode, so createRenderStates must have run first.
	 */
	final void loadMeshes(String aName) throws Exception {

		meshes = loadMeshArray(aName);
		
		if (meshes == null) {
			return;
		}
		
		for (int i = 0; i < meshes.length; i++) {
		
			Appearance app = meshes[i].getAppearance(0);
		
			app.setCompositingMode(this.opaqueCompositing);
			app.setPolygonMode(this.perspectivePolygonMode);		
		}		
	}	
	
	static Mesh[] loadMeshArray(String modelName) throws Exception {
		System.out.println("modelName: " + modelName);
		Object3D[] data = null;
	
		// attempts is raised before each try. Failures on tries 1 to 3 are caught and retried, and
		// the fourth failure (attempts 4 > 3) is rethrown, so there are four tries in total.
		for (int attempts = 0;;) {
			try {
				attempts++;
				data = Loader.load("/" + modelName);
				break;
			} catch(Exception e) {
				if (attempts > 3) {
					throw e;
				}
			}
		}	
		
		// Two passes, first counting the meshes and then copying them, so the result is sized
		// exactly. Non-Mesh roots such as worlds or cameras are left out.
		int count = 0;		
		
		for (int i = 0; i < data.length; i++) {
			if (data[i] instanceof Mesh) {
				count++;
			}
		}	
				
		Mesh[] result = new Mesh[count];
		count = 0;

		for (int i = 0; i < data.length; i++) {
			if (data[i] instanceof Mesh) {
				result[count++] = (Mesh)data[i];
				data[i] = null;
			}
		}		
		
		System.gc();
		return result;
	}	
	
	/**
	 * Returns null unless ".png" occurs after the first character, or when loading fails. A name
	 * starting with ".png" at index 0 also yields null.
	 */
	static Image loadImage(String aName) {
		Image result = null;
		
		try {
			int pos = aName.indexOf(".png");
			
			if (pos > 0) {
				result = Image.createImage("/" + aName);
			}
		} catch (Exception e) {
			// intentionally left blank
		}
		
		return result;
	}

	/**
	 * The passed image acts as a shade map: its green channel picks a column of a ramp. The file
	 * aName is reloaded so that its colour picks one of eight ramps. Each output pixel is
	 * ramp[row][green], and the result is an opaque RGB image.
	 */
	final Image applyTextureShading(Image image, String aName, int shadeIndex, boolean greenOnly) {
	
		try {
			
			int w = image.getWidth();
			int h = image.getHeight();
						
			final int pixelData[] = ModelRenderer.pixelBuffer;
			image.getRGB(pixelData, 0, w, 0, 0, w, h);	
			image = null;
			System.gc();
		
			final int[][] SHADE_BUFFER = new int[8][256];		
		
			// Locate the shading ramp data
			game.acquireChunkRef(shadeIndex);
			// dataWords[shadeIndex] is the byte offset of the ramp data. The low 16 bits of
			// dataWords[shadeIndex + 1] index another word, whose high 16 bits select the
			// chunkData block.
			final short rdA = (short)(game.dataWords[shadeIndex + 1] & 0xFFFF);
			final short resourceBlock = (short)(((game.dataWords[rdA + 0]) & 0xFFFF0000) >> 16);
			final int offset = game.dataWords[shadeIndex];
			
			final byte[] data = game.chunkData[resourceBlock];
			int i = offset;
			
			final int encodedVal = data[i++]&0xFF;
			
			// The header bits run from 0x80 for ramp 0 down to 0x01 for ramp 7. A present ramp is
			// a segment count followed by count points of four bytes each: x, r, g, b.
			for (int chunk = 0, mask = 0x80; chunk < 8; chunk++, mask = (mask) >> 1) {
				// Each bit of the header tells whether the ramp has data
												
				if ((encodedVal&mask) != 0) {			
										
					int segments = data[i++];
										
					// Interpolate each segment
					for (int s = 0; s < segments - 1; s++) {
						int x1 = data[i+0+(s*4)]&0xFF, r1 = data[i+1+(s*4)]&0xFF, g1 = data[i+2+(s*4)]&0xFF, b1 = data[i+3+(s*4)]&0xFF;
						int x2 = data[i+4+(s*4)]&0xFF, r2 = data[i+5+(s*4)]&0xFF, g2 = data[i+6+(s*4)]&0xFF, b2 = data[i+7+(s*4)]&0xFF;
												
						// Define the step values for each color component
						float rs = (float)(r2-r1)/(x2-x1), gs = (float)(g2-g1)/(x2-x1), bs = (float)(b2-b1)/(x2-x1);
						
						// Create a gradient
						float rg = r1, gg = g1, bg = b1;
						for (int x = x1; x < x2; x++, rg += rs, gg += gs, bg += bs) {		
							SHADE_BUFFER[chunk][x] = 0xFF000000 + (((int)rg&0xFF)<<16) + (((int)gg&0xFF)<<8) + (((int)bg&0xFF));
						}
					}
					
					// The last entry takes the colour of the final segment
					int sn = segments-1;
					int r = data[i+1+(sn*4)]&0xFF, g = data[i+2+(sn*4)]&0xFF, b = data[i+3+(sn*4)]&0xFF;
					SHADE_BUFFER[chunk][255] = 0xFF000000 + ((r&0xFF)<<16) + ((g&0xFF)<<8) + ((b&0xFF));
					
					// Skips all the points of this ramp so that i lands on the next ramp's count
					// byte.
					i += (segments * 4);
				} else {
					
					// Define this as a pink value
					for (int x = 0; x < 256; x++) {
						SHADE_BUFFER[chunk][x] = 0xFFFE00FF;
					}
				}
			}
					
			image = Image.createImage("/" + aName);
			System.gc();
			
			// Reads the reloaded image one row at a time, so only one row buffer of width w is
			// needed.
			int[] color = new int[w];
			for (int y = 0; y < h; y++) {
				
				image.getRGB(color, 0, w, 0, y, w, 1);
									
				for (int x = 0; x < w; x++) {
					
					int shaderColor = pixelData[x + (y * w)];
					
					int sr = (shaderColor & 0xFF0000) >> 16;
					int sg = (shaderColor & 0x00FF00) >> 8;
					int sb = shaderColor & 0xFF;					
					
					// When checking, only recolor pixels whose red and blue are zero
					if ((sr != 0 || sb != 0) && greenOnly == true) {		
						continue;
					}
								
					int imgColor = color[x];
					
					int r = (imgColor & 0xFF0000) >> 16;
					int g = (imgColor & 0x00FF00) >> 8;
					int b = imgColor & 0x0000FF;	
					
					r >>= 7;
					g >>= 7;
					b >>= 7;
													
					// turn into intensity, 0 - 7						
					int intensity = r + (g << 1) + (b * 3);
					
					int brightness = (r + g + b) >= 2 ? 1 : 0;
									
					pixelData[x + (y * w)] = SHADE_BUFFER[intensity + brightness][sg];			
				}				
			}
		
			// Alpha is not processed, so the new image is fully opaque.
			image = Image.createRGBImage(pixelData, w, h, false);
		
			System.gc();
			
			return image;
					
		} catch (Exception e) {
			// intentionally left blank
		}	
		
		return image;
	}
	
	/**
	 * Binds the canvas with depth buffering on. game.cameraTransform should already hold this
	 * frame's view, and each call must be paired with endFrame.
	 */
	final void beginFrame() {
		/* Render background */
		game.renderer3d.graphics.bindTarget(GameCanvas.graphics, true, 0);
		game.renderer3d.graphics.clear(depthBackground);
		game.renderer3d.graphics.setCamera(game.renderer3d.camera, game.cameraTransform);
	}
	
	final void endFrame() {
		game.renderer3d.graphics.releaseTarget();
	}	
	
	final void renderTiledBackground() {

		int w = game.spriteWidth(game.levelData.skySpriteId);
		int h = game.spriteHeight(game.levelData.skySpriteId);		
		
		/* Get the focal length plus screen offset */
		game.cameraTransform.get(cameraMatrix);
		
		// The horizon row comes from row 1 of the row-major camera matrix: focalLength * m[1][2] /
		// m[1][1], measured from the centre of the band below row 29. Example: screen height 320
		// gives a centre of 138 + 29 = 167; a projected value of 20 puts the horizon at row 147.
		int y;
		
		if (cameraMatrix[1*4+1] == 0) {
			y = -game.levelData.skyBelowHorizon;			
		} else {
			y = (int)((focalLength * cameraMatrix[1*4+2]) / cameraMatrix[1*4+1]);
			y = ((GameCanvas.screenHeight - 29 - 14) >> 1) + 29 - y; 
		}
		
		// Tiles span from h-skyBelowHorizon rows above the horizon down to skyBelowHorizon rows
		// below it.
		final int tileTop = y - h + game.levelData.skyBelowHorizon;
		
		/* Scroll in the X axis */
		int xstart = ((game.cameraYaw >> 8) * (w * 10) >> 16) % w;
				
		while (xstart > 0) {
			xstart -= w;
		}
		
		for (int x = xstart; x < GameCanvas.screenWidth; x += w) {
			game.drawSprite(game.levelData.skySpriteId, x, tileTop);					
		}
		
		/* Fill the rest of the screen with the background color of the tiles */
		if (tileTop > 29) {
			game.fillRect(0, 29, GameCanvas.screenWidth, tileTop - 29, game.levelData.skyColor);
		}		
	}
	
	/**
	 * Rewrites only the texture-coordinate bias of each scroll layer's vertex buffer. Mode 0
	 * scrolls smoothly; mode 1 truncates through the >>24 shift, so the offset advances in
	 * discrete jumps of scrollStepInverse. Any other mode leaves u and v at 0, which resets the
	 * bias.
	 */
	final void scrollTextures() {
		float scale[] = new float[3];
		float uvBias[] = new float[2];		
		
		/* Scroll each texture layer */
		for (int i = 0; i < game.scrollLayerCount; i++) {
			
			short material;
			material = game.scrollLayerMaterial[i];
			
			int u = 0;
			int v = 0;
			// The modulus keeps the offset cycling; scrollPeriod must be non-zero. Direction codes:
			// 0 is +u, 1 is -u, 2 is +v, 3 is -v; other codes leave the layer still.
			int uvOffset = game.scrollPeriodInverse[material] * (game.screenTime % game.scrollPeriod[material]);
			
			switch (game.scrollMode[material]) {
				case 0:
					switch (game.scrollDirection[material]) {
						case 0:
							u = uvOffset;
							break;
						case 1:
							u = -uvOffset;
							break;	
						case 2:
							v = uvOffset;
							break;
						case 3:
							v = -uvOffset;
							break;
					}											
					
					break;
				case 1:
					switch (game.scrollDirection[material]) {
						case 0:
							u = (uvOffset * game.scrollStep[material] >> 24) * game.scrollStepInverse[material];
							break;
							
						case 1:
							u = -(uvOffset * game.scrollStep[material] >> 24) * game.scrollStepInverse[material];
							break;
							
						case 2:
							v = (uvOffset * game.scrollStep[material] >> 24) * game.scrollStepInverse[material];
							break;
							
						case 3:
							v = -(uvOffset * game.scrollStep[material] >> 24) * game.scrollStepInverse[material];
							break;
					}									
					
					break;
			} 
			
			/* 16.16 fixed point offsets to float */
			uvBias[0] = 1.5258789e-05F * u;
			uvBias[1] = 1.5258789e-05F * v;
			
			// Reading the current coordinates fills scale[0] with their scale, so it is kept and
			// only the bias changes.
			VertexArray uvs = game.vertexBuffers[i].getTexCoords(0, scale);
			game.vertexBuffers[i].setTexCoords(0, uvs, scale[0], uvBias);		
		}			
			
	}
	
	/**
	 * Resets visibleMeshCount and counts each mesh drawn. Example: entry 0x00050003 with
	 * viewSectorMask 0x2 draws placed item 5.
	 */
	final void renderVisibleObjects() {
		/* Draw the objects linked to the current node whose flags match */

		game.visibleMeshCount = 0;
		
		for (int i = 0; i < game.navNodeLinks[game.nearestNavNode].length; i++) {
			int data = game.navNodeLinks[game.nearestNavNode][i];
			// Packed entry: high 16 bits pick the mesh, low 16 bits are flags matched against
			// viewSectorMask.
			int itemIndex = (data >> 16) & 0xFFFF;				
			int bodyFlag = data & 0xFFFF;
											
			if ((bodyFlag & game.viewSectorMask) != 0) {
				game.renderer3d.renderCachedMesh(itemIndex);
				game.visibleMeshCount++;
			}
		}	
	}
		
	
	/**
	 * optionMeshes holds pairs of (option value, placed item index). Only items whose option
	 * matches the level's current option are tested.
	 */
	final void renderProximityItems() {
		/* Draw items of the current section that are near the player */		
		
		int playerX = game.racers[0].posX;
		// Player X is compared with placedMeshPose[+0] and Z with placedMeshPose[+2].
		int playerZ = game.racers[0].posZ;
		int y = game.racers[0].posY;				
		
		for (int parent = 0; parent < game.optionMeshCount; parent++) {
			int parentIndex = parent << 1;
			
			if (game.levelData.getCurrentOption() == game.optionMeshes[parentIndex + 0]) {
				int groupIndex = game.optionMeshes[parentIndex + 1];
				int groupOffset = groupIndex << 2;
								
				// The distance is a Manhattan sum compared with 40000. Example: offsets of 10000,
				// 0 and 20000 total 30000, so the item is drawn.
				int distance = Math.abs(playerX - game.placedMeshPose[groupOffset + 0]) + Math.abs(y - game.placedMeshPose[groupOffset + 1]) 
					+ Math.abs(playerZ - game.placedMeshPose[groupOffset + 2]);
				
				if (distance < (200*200)) {
					game.renderer3d.renderCachedMesh(groupIndex);
				}
			}
	    }
	}
	
	
	/**
	 * Applies the same Manhattan test as renderProximityItems to every entry of nearbyMeshes, with
	 * no option filter.
	 */
	final void renderNearbyList() {
		/* Draw listed items that are near the player */		
		
		int playerX = game.racers[0].posX;
		int playerZ = game.racers[0].posZ;
		int y = game.racers[0].posY;				
		
		for (int i = 0; i < game.nearbyMeshCount; i++) {
			int groupIndex = game.nearbyMeshes[i];
			int groupOffset = groupIndex << 2;
			
			int distance = Math.abs(playerX - game.placedMeshPose[groupOffset + 0]) + Math.abs(y - game.placedMeshPose[groupOffset + 1]) 
				+ Math.abs(playerZ - game.placedMeshPose[groupOffset + 2]);
			
			if (distance < (200*200)) {
				game.renderer3d.renderCachedMesh(groupIndex);
			}
		}
	}

		
	final void renderSprite(Sprite3D object, int index) {	

		// Cars at a camera distance of 25000 or more are not drawn.
		if (game.carsBySlot[index].cameraDistance >= 25000) {
			return;
		}
		
		final Car car = game.carsBySlot[index];
		int carX = car.posX;
		int y = car.posY;
		int carZ = car.posZ;
				
		// Raise the sprite further the farther it is from the player
		final Car playerCar = game.racers[0];
				
		int dp = Math.abs(carX - playerCar.posX);
		dp += Math.abs(carZ - playerCar.posZ);
		dp >>= 8;
		
		// The lift grows with the square of the ground distance. Example: dx=2560 and dz=0 give
		// dp=10, then 25, so y rises by 635 before the 1/256 scaling to world units.
		dp = (dp * dp) / 4;
		
		y += 610 + dp;
				
		tempTransform.setIdentity();	
		tempTransform.postTranslate(carX * 0.00390625F, y * 0.00390625F, carZ * 0.00390625F);
		
		graphics.render(object, tempTransform);		
	}

	
	/**
	 * Builds a quad from the camera's right axis (column 0) and up axis (column 1), scaled by w
	 * and h and optionally rolled by angle about the view axis, then draws it with a default
	 * colour. A new Transform and matrix are allocated on every call.
	 */
	final void renderBillboard(int cx, int cy, int cz, int angle, int w, int h, int color) {
		Transform t = new Transform();
		float[] m = new float[16];
		
		t.set(game.cameraTransform);
		
		if (angle != 0) {
			t.postRotate(angle * 2.1457672e-05F, 0, 0, 1);
		} 	
		
		t.get(m);
		
		// Extract the right and the up vectors
		int rvx =  (int)(m[0*4+0] * (w)),  rvy = (int)(m[1*4+0] * (w)), rvz = (int)(m[2*4+0] * (w));
		int uvx =  (int)(m[0*4+1] * (h)),  uvy = (int)(m[1*4+1] * (h)), uvz = (int)(m[2*4+1] * (h));
		
		// Apply the data to the buffer
		positionData[0] = (short)((cx+rvx+uvx) >> 11); positionData[1] = (short)((cy+rvy+uvy) >> 11); positionData[2] = (short)((cz+rvz+uvz) >> 11); 
		positionData[3] = (short)((cx-rvx+uvx) >> 11); positionData[4] = (short)((cy-rvy+uvy) >> 11); positionData[5] = (short)((cz-rvz+uvz) >> 11); 
		positionData[6] = (short)((cx+rvx-uvx) >> 11); positionData[7] = (short)((cy+rvy-uvy) >> 11); positionData[8] = (short)((cz+rvz-uvz) >> 11); 
		positionData[9] = (short)((cx-rvx-uvx) >> 11); positionData[10] = (short)((cy-rvy-uvy) >> 11); positionData[11] = (short)((cz-rvz-uvz) >> 11); 
				
		quadBuffer.setDefaultColor(color);
		positionArray.set(0, 4, positionData);
		
		game.renderer3d.graphics.render(quadBuffer, quadStrip, spriteAppearance, null);		
	}	

	
	final void renderCheckpointMarker(int x, int y, int z) {		

		if (game.renderer3d.checkpointMesh != null) {
		
			tempTransform.setIdentity();		
			// The caller's y and z are swapped here, so the z argument becomes the vertical
			// coordinate.
			tempTransform.postTranslate(x * 0.00390625F, z * 0.00390625F, y * 0.00390625F);
			// screenTime << 8 in 2^24-per-turn units: 65536 screenTime make one full turn.
			tempTransform.postRotate((game.screenTime << 8) * 2.1457672e-05F, 0, 1, 0);
			
			game.renderer3d.graphics.render(game.renderer3d.checkpointMesh, tempTransform);		
		}
	}	
	
	private void buildTransform(int i) {	
		// placedMeshPose holds four ints per item: x, y, z and a Y-axis angle.
		int x = game.placedMeshPose[(i << 2) + 0], y = game.placedMeshPose[(i << 2) + 1], z = game.placedMeshPose[(i << 2) + 2], 
			a = game.placedMeshPose[(i << 2) + 3];
		
		// Translates first and then rotates, so the item turns about its own origin. Example: a =
		// 2^22 gives 90°.
		transforms[i] = new Transform();			
		transforms[i].setIdentity();
		transforms[i].postTranslate(x * 0.00390625F, y * 0.00390625F, z * 0.00390625F);
		transforms[i].postRotate(a * 2.1457672e-05F, 0, 1, 0);				
	}	
	
	final void renderMesh(Mesh[] meshes, Transform t, int ai) {
		game.renderer3d.graphics.render(meshes[ai], t);
	}	
	
	private void renderCachedMesh(int ai) {
		short mi = game.placedMeshGroup[ai];
		short bi = game.placedMeshPart[ai];		
	
		if (transforms == null) {
			// Sized by placedMeshCount, so ai must be below it; each transform is built once and
			// reused until releaseMeshes.
			transforms = new Transform[game.placedMeshCount];
		}
		
		if (transforms[ai] == null) {
			game.renderer3d.buildTransform(ai);
		}
		
		// Placed item ai draws part placedMeshPart[ai] of group placedMeshGroup[ai] with its
		// cached transform.
		game.renderer3d.graphics.render(modelMeshes[mi][bi], transforms[ai]);
	}	
	
	final void setViewport(int x, int y, int w, int h) {
		game.renderer3d.graphics.setViewport(x, y, w, h);
	}
	
	final void setFieldOfView(float fov) {
	
		if (this.lastFov != fov) {
			this.lastFov = fov;
			// The constant is π/360, which halves fov and converts it to radians in one multiply.
			float tanAngle = (float) Math.tan(fov * 0.008726646F);
			focalLength = (GameCanvas.screenWidth >> 1) / tanAngle;
		}
		
		// Flag 0x2000 selects the alternate aspect ratio
		if ((game.gameMode & 0x2000) != 0) {
			// The projection is set on every call, even when fov is unchanged; only the focal
			// length is cached.
			game.renderer3d.camera.setPerspective(fov,  altAspectRatio, .5f, 400);
		} 
		else {
			game.renderer3d.camera.setPerspective(fov,  aspectRatio, .5f, 400);
		}
	}	
}
