package com.ixtatec.fastfurious63d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Holds live particles in a doubly linked list, at most 60. It also holds the three shared sprite
 * appearances.
 */
final class ParticleEmitter
{
	public static final int PARTICLE_TYPE_TIRE_SMOKE = 0;
	public static final int PARTICLE_TYPE_SMOKE = 1;
	public static final int PARTICLE_TYPE_SPARK_BURST = 2;
	public static final int PARTICLE_TYPE_NITRO_FLAME = 3;
	public static final int PARTICLE_TYPE_BLACK_SMOKE = 4;
	public GameCanvas game;
	Appearance smokeAppearance;
	Appearance sparkAppearance;
	Appearance blackSmokeAppearance;
	Particle head;
	int particleCount;
	int viewDirX;
	int viewDirY;
	int viewDirZ;

	ParticleEmitter(GameCanvas game)
	{
		this.game = game;
		viewDirX = 0;
		viewDirY = 0;
		viewDirZ = 0;
		smokeAppearance = null;
		sparkAppearance = null;
		blackSmokeAppearance = null;
		head = null;
	}

	/**
	 * Each appearance is built only while its field is null, so repeated calls reuse it;
	 * releaseAppearances forces a rebuild.
	 */
	final void loadAppearances()
	{
		// Particles are dropped first, so none survive across a reload.
		clearParticles();
		if (sparkAppearance == null)
		{
			Image sprite = ModelRenderer.loadImage("sparks.png");
			Image2D sparkImage = new Image2D(Image2D.RGBA, sprite);
			sparkAppearance = new Appearance();
			Texture2D texture = new Texture2D(sparkImage);
			sparkAppearance.setTexture(0, texture);
			sparkAppearance.setCompositingMode(game.renderer3d.additiveNoDepthCompositing);
		}
		if (smokeAppearance == null)
		{
			Image sprite = ModelRenderer.loadImage("smoke.png");
			Image shaded = game.renderer3d.applyTextureShading(sprite, "mask_nos_plain_0.png", 722, false);
			Image2D smokeImage = new Image2D(Image2D.RGBA, shaded);
			smokeAppearance = new Appearance();
			Texture2D texture = new Texture2D(smokeImage);
			smokeAppearance.setTexture(0, texture);
			smokeAppearance.setCompositingMode(game.renderer3d.additiveNoDepthCompositing);
		}
		if (blackSmokeAppearance == null)
		{
			Image sprite = ModelRenderer.loadImage("blacksmoke.png");
			Image2D blackImage = new Image2D(Image2D.RGBA, sprite);
			blackSmokeAppearance = new Appearance();
			Texture2D texture = new Texture2D(blackImage);
			blackSmokeAppearance.setTexture(0, texture);
			// Black smoke is alpha blended (depth tested); sparks and smoke are additive and ignore
			// depth.
			blackSmokeAppearance.setCompositingMode(game.renderer3d.alphaBlendDepthTestCompositing);
		}
	}

	final void clearParticles()
	{
		particleCount = 0;
		head = null;
	}

	final void releaseAppearances()
	{
		smokeAppearance = null;
		sparkAppearance = null;
		blackSmokeAppearance = null;
		clearParticles();
	}

	/**
	 * When the list already holds 60 particles, the call is silently ignored. Z and vertical
	 * velocity are negated on the way into Particle, so callers that pre-negate Z get it back
	 * unchanged.
	 */
	final void emit(Appearance appearance, int worldX, int worldZ, int height, int velX, int velZ, int velY, int type, int lifetime)
	{
		Particle particle;
		if (particleCount < 60)
		{
			particle = new Particle(game, type, appearance, lifetime, worldX, height, -worldZ, velX, -velY, velZ);
			if (head != null)
			{
				head.prev = particle;
				particle.next = head;
			}
			head = particle;
			particleCount++;
		}
	}

	final void setViewDirection(int x, int y, int z)
	{
		viewDirX = x;
		viewDirY = y;
		viewDirZ = z;
	}

	/**
	 * Removes each particle whose update returns false. Survivors get a depth equal to their
	 * position dotted with the camera's view direction, shifted right by 16, and the list is then
	 * sorted on that depth.
	 */
	final void update(int dt)
	{
		for (Particle particle = head; particle != null;)
		{
			if (particle.update(dt))
			{
				particle.depth = (particle.x * viewDirX + particle.y * viewDirY + particle.z * viewDirZ) >> 16;
				particle = particle.next;
			}
			else
			{
				Particle next = particle.next;
				Particle prev = particle.prev;
				if (particle == head)
					head = particle.next;
				if (next != null)
					next.prev = prev;
				if (prev != null)
					prev.next = next;
				particle = next;
				particleCount--;
			}
		}
		sortParticles();
	}

	// Insertion sort of the list by depth, ascending from the head.
	private void sortParticles()
	{
		if (head != null)
		{
			Particle outer = head;
			while (outer.next != null)
			{
				Particle inner2 = outer.next;
				while (inner2 != null)
				{
					Particle inner = inner2;
					Particle candidate = inner2;
					while (inner.prev != null && inner.prev.depth > candidate.depth)
						inner = inner.prev;
					if (inner != candidate)
					{
						if (candidate.next != null)
							candidate.next.prev = candidate.prev;
						candidate.prev.next = candidate.next;
						inner2 = inner2.next;
						if (inner.prev != null)
						{
							candidate.next = inner;
							candidate.prev = inner.prev;
							inner.prev.next = candidate;
							inner.prev = candidate;
						}
						else
						{
							head = candidate;
							candidate.prev = null;
							candidate.next = inner;
							inner.prev = candidate;
						}
						continue;
					}
					break;
				}
				if (inner2 == null)
					break;
				outer = inner2;
			}
		}
	}

	/**
	 * Draws from the head, so lower depths are drawn first. A type outside 0 to 4 reuses whatever
	 * spriteAppearance was set last. Colour channels are packed as ARGB and each must stay within
	 * 0 to 255.
	 */
	final void render()
	{
		for (Particle particle = head; particle != null;)
		{
			switch (particle.type)
			{
			case 0:
			case 1:
				game.renderer3d.spriteAppearance = smokeAppearance;
				break;
			case 2:
				game.renderer3d.spriteAppearance = sparkAppearance;
				break;
			case 3:
				game.renderer3d.spriteAppearance = particle.appearance;
				break;
			case 4:
				game.renderer3d.spriteAppearance = blackSmokeAppearance;
				break;
			}
			game.renderer3d.renderBillboard(
				particle.x, particle.y, particle.z, 
				particle.angle, particle.scaleX, particle.scaleY, 
				(particle.alpha << 24) | (particle.red << 16) | (particle.green << 8) | particle.blue
			);
			particle = particle.next;
		}
	}
}
