package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;

/**
 * Keeps live particles in a doubly linked list. head is the newest node, and older links lead
 * toward the tail. After each update the list runs from head in non-decreasing depth.
 */
final class ParticleEmitter {
   public static final int PARTICLE_TYPE_SPARK = 0;
   public static final int PARTICLE_TYPE_SMOKE = 1;
   public static final int PARTICLE_TYPE_LUMP = 2;
   public static final int PARTICLE_TYPE_DUST = 3;
   public static final int PARTICLE_TYPE_SPRAY = 4;

   ParticleEmitter(GameCanvas gameEngine) {
      this.owner = gameEngine;
      this.windX = 0;
      this.windY = 0;
      this.windZ = 0;
      this.appearancePrimary = null;
      this.appearanceSecondary = null;
      this.appearanceTertiary = null;
      this.head = null;
   }

   final void clear() {
      this.particleCount = 0;
      this.head = null;
   }

   final void spawn(Appearance appearance, int px, int py, int pz, int vx, int vy, int vz, int type, int life) {
      // At most 60 particles are kept. Spawns beyond that are dropped, not recycled.
      if(this.particleCount >= 60) {
         return;
      }
      // y and z swap argument places, with py and vz negated.
      Particle particle = new Particle(this.owner, type, appearance, life, px, pz, -py, vx, -vz, vy);

      if(this.head == null) {
         this.head = particle;
      } else {
         this.head.newer = particle;
         particle.older = this.head;
         this.head = particle;
      }

      ++this.particleCount;
   }

   final void setWind(int windX, int windY, int windZ) {
      this.windX = windX;
      this.windY = windY;
      this.windZ = windZ;
   }

   final void update(int frameDelta) {
      Particle node = this.head;

      while(node != null) {
         boolean alive = true;
         (node).life -= frameDelta;

         // A particle whose life reaches exactly 0 survives this frame and is removed once life
         // goes negative.
         if((node).life < 0) {
            alive = false;
         } else {
            switch((node).kind) {
            case PARTICLE_TYPE_SPARK:
            case PARTICLE_TYPE_SMOKE:
               (node).x += (node).vx * frameDelta >> 10;
               (node).y += (node).vy * frameDelta >> 10;
               (node).z += (node).vz * frameDelta >> 10;
               (node).colour += (node).colourStep * frameDelta >> 10 << 8;
               (node).colour &= 16777215;
               (node).angle += (node).spin * frameDelta >> 10;
               (node).renderAngle = (node).angle;
               // A shift of 18 means alpha falls by alphaStep/262144 per frame unit. The 0..255
               // mask makes a drop below zero wrap around rather than clamp.
               int alphaStep = (node).alphaStep * frameDelta >> 18;
               (node).alpha -= alphaStep;
               (node).alpha &= 255;
               break;

            case PARTICLE_TYPE_LUMP:
               (node).vy -= frameDelta * 642252 >> 10;
               (node).x += (node).vx * frameDelta >> 10;
               (node).y += (node).vy * frameDelta >> 10;
               (node).z += (node).vz * frameDelta >> 10;
               (node).colour += (node).colourStep * frameDelta >> 10 << 8;
               (node).colour &= 16777215;
               alphaStep = (node).alphaStep * frameDelta >> 18;
               (node).alpha -= alphaStep;
               (node).alpha &= 255;
               break;

            case PARTICLE_TYPE_DUST:
               (node).x += (node).vx * frameDelta >> 10;
               (node).y += (node).vy * frameDelta;
               (node).z += (node).vz * frameDelta >> 10;
               (node).colour += (node).colourStep * frameDelta >> 10 << 8;
               (node).colour &= 16777215;
               (node).angle -= (node).spin * frameDelta >> 10;
               (node).renderAngle = (node).angle;
               alphaStep = (node).alphaStep * frameDelta >> 18;
               (node).alpha -= alphaStep;
               (node).alpha &= 255;
               break;

            case PARTICLE_TYPE_SPRAY:
               (node).x += (node).vx * frameDelta >> 10;
               (node).y += (node).vy * frameDelta >> 10;
               (node).z += (node).vz * frameDelta >> 10;
               (node).colour += (node).colourStep * frameDelta >> 10 << 8;
               (node).colour &= 16777215;
               (node).angle += (node).spin * frameDelta >> 9;
               (node).renderAngle = (node).angle;
               alphaStep = (node).alphaStep * frameDelta >> 18;
               (node).alpha -= alphaStep;
               (node).alpha &= 255;
               break;
            }
         }

         if(alive) {
            (node).depth = (this.windX * (node).x + this.windY * (node).y + this.windZ * (node).z) >> 16;
            node = (node).older;
         } else {
            Particle older = (node).older;
            Particle newer = (node).newer;
            if(node == this.head) {
               // Removing the head moves head to the next older node. The walk then continues from
               // that older neighbour.
               this.head = (node).older;
            }

            if(older != null) {
               (older).newer = newer;
            }

            if(newer != null) {
               (newer).older = older;
            }

            node = older;
            --this.particleCount;
         }
      }

      if(this.head == null) {
         return;
      }

      // insertion sort of the list by depth
      Particle pSorted;

      // Starting from the second node, each node moves toward head past newer nodes with greater
      // depth. On equal depth it stays on the older side, so ties keep their order.
      for(node = this.head.older; node != null; ) {
         pSorted = node;
         Particle slot = node;

         while((slot).newer != null && (slot).newer.depth > pSorted.depth) {
            slot = (slot).newer;
         }

         if(slot == pSorted) {
            node = node.older;
            continue;
         }

         if(pSorted.older != null) {
            (pSorted.older).newer = pSorted.newer;
         }

         (pSorted.newer).older = pSorted.older;
         // Advance before relinking, because pSorted's links are overwritten below.
         node = node.older;
         if((slot).newer != null) {
            pSorted.older = slot;
            pSorted.newer = slot.newer;
            (slot.newer).older = pSorted;
            slot.newer = pSorted;
         } else {
            // The node went past every newer node, so it becomes the new head.
            this.head = pSorted;
            pSorted.newer = null;
            pSorted.older = slot;
            slot.newer = pSorted;
         }
      }
   }

   public GameCanvas owner;
   Particle head;
   Appearance appearancePrimary;
   Appearance appearanceSecondary;
   Appearance appearanceTertiary;
   private int particleCount;
   private int windX;
   private int windY;
   private int windZ;
}
