package com.ixtatec.fastfurious63d;

/**
 * Filled by CarAppManager.loadData. partMeshIndexes holds one value per mesh part (255 = part
 * absent), and extraData stays null when extraCount is not positive.
 */
final class CarData {

    public String name = null;
    public int modelIndex = 0;
    public int standardSetupIndex;
    public int gearSetupIndex;
    public int driftSetupIndex;
    public int[] partMeshIndexes = null;
    public int extraCount = 0;
    public int[] extraData = null;

    public CarData() {
    }
}
