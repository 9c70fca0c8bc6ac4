package com.ixtatec.fastfurious63d;

/**
 * Filled by CarAppManager.loadData. frames holds one value per mesh part, and extraData stays null
 * when extra is not positive.
 */
final class CarData {

    public String name = null;
    public int typeId = 0;
    public int start;
    public int length;
    public int flags;
    public int[] frames = null;
    public int extra = 0;
    public int[] extraData = null;

    public CarData() {
    }
}
