package com.ixtatec.fastfurious63d;

/**
 * One part record, with fields filled in stream order by CarAppManager.load.
 */
final class CarPartData {
   public String name = null;
   public int group = 0;
   public int startIndex;
   public int endIndex;
   public int flags;
   public int[] groupIndices = null;
   public int extraCount = 0;
   public int[] extraIndices = null;

   public CarPartData() {
   }
}
