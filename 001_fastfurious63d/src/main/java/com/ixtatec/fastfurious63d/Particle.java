/*
 * One effect particle in integer fixed point: scales default to 65536, and each per-update change
 * is multiplied by dt and shifted right by 10. The constructor sets shared defaults, then runs a
 * per-type setup. update ages the particle by dt, returns false once life drops below zero, and
 * otherwise runs the matching per-type motion. Types 0 and 1 behave alike, and any type above 4
 * only ages. prev and next let an outside list chain particles.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.m3g.Appearance;

final class Particle {

    public int type;
    public int life;
    public int x;
    public int y;
    public int z;
    public int vx;
    public int vy;
    public int vz;
    public int angle;
    public int spin;
    public int scaleX;
    public int scaleY;
    public int growth;
    public int red;
    public int green;
    public int blue;
    public int alpha;
    public int fade;
    public int randomSeed;
    public int depth;
    public Appearance appearance;
    public Particle prev;
    public Particle next;
    public GameCanvas engine;

    Particle(GameCanvas engine, int kind, Appearance appearance, int ttl,
            int x, int y, int z, int vx, int vy, int vz) {
        this.engine = engine;
        prev = null;
        next = null;
        type = kind;
        life = ttl;

        this.appearance = appearance;
        this.x = x;
        this.y = y;
        this.z = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;

        angle = 0;
        spin = 0;
        scaleX = 65536;
        scaleY = 65536;
        growth = 0;

        red = 255;
        green = 255;
        blue = 255;
        alpha = 255;
        fade = 0;

        randomSeed = (engine.nextRandom() & 0xFF);

        // Every setup for types 0 to 4 divides by life, so ttl must be non-zero for them; a zero
        // ttl throws ArithmeticException.
        switch (type) {
            case 0:
            case 1:
                initTireSmoke();
                break;
            case 2:
                initBurst();
                break;
            case 3:
                initFlare();
                break;
            case 4:
                initSmoke();
                break;
            default:
                break;
        }
    }

    final boolean update(int dt) {
        life -= dt;
        if (life < 0) {
            return false;
        }
        switch (type) {
            case 0:
            case 1:
                moveTireSmoke(dt);
                break;
            case 2:
                moveBurst(dt);
                break;
            case 3:
                moveFlare(dt);
                break;
            case 4:
                moveSmoke(dt);
                break;
            default:
                break;
        }
        return true;
    }

    private void initTireSmoke() {
        angle = (engine.nextRandom() & 0xFFFFFF);
        spin = ((engine.nextRandom() & 0xFFFF) - 32767);

        scaleX = 8192;
        scaleY = scaleX;
        // growth makes the scale climb from 8192 to 65536 once the dt values sum to life: with a
        // life of 1024, growth is 57344, and each dt of 1 adds 56. The vy passed to the
        // constructor is then overwritten.
        growth = (65536 - scaleX << 10) / life;

        vy = 65536;

        // fade spreads an alpha drop of 256 across the whole life. A life of 1024 makes fade
        // 65536, and a dt of 16 then removes 65536*16>>18 = 4 per update.
        fade = (65536 << 10) / life;
    }

    private void moveTireSmoke(int dt) {
        x += (vx * dt >> 10);
        y += (vy * dt >> 10);
        z += (vz * dt >> 10);
        angle = (angle + (spin * dt >> 10 << 8)) & 0xFFFFFF;
        scaleX += (growth * dt >> 10);
        scaleY = scaleX;

        int fadeStep = (fade * dt >> 18);
        alpha = ((alpha - fadeStep) & 0xFF);
    }

    private void initBurst() {
        angle = (engine.nextRandom() & 0xFFFFFF);
        spin = ((engine.nextRandom() & 0x1FFFE) - 65535);

        scaleX = (1279 + (engine.nextRandom() & 0x3FF));
        scaleY = (1279 + (engine.nextRandom() & 0x3FF));

        // Random offsets are added to the launch velocity passed in, so bursts from one point
        // spread out in different directions.
        vx += ((engine.nextRandom() & 0xFFFFF) - 524287);
        vy += ((engine.nextRandom() & 0x4FFFF) - 65535);

        vz += ((engine.nextRandom() & 0xFFFFF) - 524287);
        fade = (65536 << 10) / life;
    }

    private void moveBurst(int dt) {
        // Gravity pull on the vertical speed
        vy -= (642252 * dt >> 10);
        x += (vx * dt >> 10);
        y += (vy * dt >> 10);
        z += (vz * dt >> 10);
        angle = (angle + (spin * dt >> 10 << 8)) & 0xFFFFFF;

        int fadeStep = (fade * dt >> 18);
        alpha = ((alpha - fadeStep) & 0xFF);
    }

    private void initFlare() {
        angle = (engine.nextRandom() & 0xFFFFFF);
        spin = ((engine.nextRandom() & 0xFFFF) - 32767);

        // A flare starts at 49152, and moveFlare subtracts growth, so over its life it shrinks to
        // 32768 rather than growing.
        scaleX = 49152;
        scaleY = scaleX;
        growth = (65536 - scaleX << 10) / life;

        fade = (65536 << 10) / life;
    }

    private void moveFlare(int dt) {
        x += (vx * dt >> 10);
        y += (vy * dt);
        z += (vz * dt >> 10);
        angle = (angle + (spin * dt >> 10 << 8)) & 0xFFFFFF;
        scaleX -= (growth * dt >> 10);
        scaleY = scaleX;

        int fadeStep = (fade * dt >> 18);
        alpha = ((alpha - fadeStep) & 0xFF);
    }

    private void initSmoke() {
        angle = (engine.nextRandom() & 0xFFFFFF);
        spin = ((engine.nextRandom() & 0xFFFF) - 32767);

        scaleX = 8192;
        scaleY = scaleX;

        growth = (65536 - scaleX << 10) / life;

        fade = (65536 << 10) / life;
    }

    private void moveSmoke(int dt) {
        x += (vx * dt >> 10);
        y += (vy * dt >> 10);
        z += (vz * dt >> 10);
        angle = (angle + (spin * dt >> 10 << 8)) & 0xFFFFFF;
        // Shifting by 9 instead of 10 doubles the growth rate, so when dt sums to life, smoke
        // gains 114688 and ends at 122880, twice the gain of tire smoke.
        scaleX += (growth * dt >> 9);
        scaleY = scaleX;

        int fadeStep = (fade * dt >> 18);
        alpha = ((alpha - fadeStep) & 0xFF);
    }
}
