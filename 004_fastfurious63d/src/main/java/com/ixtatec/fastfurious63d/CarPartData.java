package com.ixtatec.fastfurious63d;

/**
 * One car record, laid out like CarData, which CarAppManager.loadData fills in this field order.
 */
final class CarPartData {
   public String name = null;
   public int modelIndex = 0;
   public int standardSetupIndex;
   public int gearSetupIndex;
   public int driftSetupIndex;
   public int[] partMeshIndexes = null;
   public int extraCount = 0;
   public int[] extraIndices = null;

   public CarPartData() {
   }
}
