/*
 * Holds an isometric tile map read from resource streams. The map has three short layers per cell
 * (ground index, variant and collision value), a table of packed height and slope flags looked up
 * by ground index, object and spawnpoint coordinate triples, and a growable marker list. World
 * positions are fixed-point with 10 fractional bits (1024 units per tile), and heights use 7
 * fractional bits (128 per level). Collision queries scan the tiles under a rectangle, heights are
 * blended along slopes, and buildDrawList turns the scroll position into a flat list of tiles to
 * render. loadTileData must run before any tile, height or draw query, and loadObjectData before
 * any occupancy, object or marker call, because those arrays start out null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
   /**
    * Layer 0, stored row-major at x + y * mapWidth; its values also index tileFlags.
    */
   private short[] tileIndices;
   /**
    * Layer 1; getTileValue returns the stored value minus one, so a stored 0 reads back as -1 and
    * is not drawn.
    */
   private short[] tileVariants;
   /**
    * Layer 2, the collision value tested by the footprint, special-tile and avoidance scans.
    */
   private short[] tileHeights;
   /**
    * Five packed entries per flag record read by loadTileData; see the bit layout there.
    */
   private int[] tileFlags;
   private int mapWidth = 0;
   private int mapHeight = 0;
   private int tileCount;
   /**
    * Flat triples of shorts in tile units; the getters read index * 3 and index * 3 + 1.
    */
   private short[] objectData;
   /**
    * One slot per short in objectData, where -1 means empty; it is rebuilt on every
    * loadObjectData.
    */
   private int[] occupancy;
   private int firstReserved = 0;
   private int secondReserved = 0;
   /**
    * markerIds and markerData are parallel arrays that grow by one on each addMarker. markerData
    * packs the value in bits 0-7, the object index in bits 8-15 and the range from bit 16 up.
    */
   private int[] markerIds = null;
   private int[] markerData = null;
   private short[] spawnpointData;
   /**
    * Screen-pixel scroll offsets subtracted by viewX, viewY and buildDrawList.
    */
   private int scrollX = 0;
   private int scrollY = 0;
   private static GameContext context = null;

   /**
    * Only the first non-null context is kept; once context is set, later calls do nothing.
    */
   public static void setContext(GameContext newContext) {
      if (context == null) {
         context = newContext;
      }
   }

   /**
    * The map stream holds a width and a height, then width * height shorts for each layer in the
    * order index, variant, collision. The flag stream holds a short count, then count / 4 records
    * of four shorts. The method always returns 1; read failures surface as IOException.
    */
   public final int loadTileData(String mapFile, String flagFile) throws IOException {
      DataInputStream mapStream = new DataInputStream(this.getClass().getResourceAsStream(mapFile));
      DataInputStream flagStream = new DataInputStream(this.getClass().getResourceAsStream(flagFile));
      this.mapWidth = mapStream.readShort();
      this.mapHeight = mapStream.readShort();
      this.tileCount = this.mapWidth * this.mapHeight;
      this.tileIndices = new short[this.tileCount];
      this.tileVariants = new short[this.tileCount];
      this.tileHeights = new short[this.tileCount];

      for (int i = 0; i < this.tileCount; i++) {
         this.tileIndices[i] = 0;
         this.tileVariants[i] = 0;
         this.tileHeights[i] = 0;
      }

      for (int i = 0; i < this.tileCount; i++) {
         this.tileIndices[i] = mapStream.readShort();
      }

      for (int i = 0; i < this.tileCount; i++) {
         this.tileVariants[i] = mapStream.readShort();
      }

      for (int i = 0; i < this.tileCount; i++) {
         this.tileHeights[i] = mapStream.readShort();
      }

      short flagValueCount;
      // If the count is zero or negative, tileFlags is not reassigned.
      if ((flagValueCount = flagStream.readShort()) > 0) {
         // Integer division drops a trailing partial record, so a count of 10 gives 2 records and
         // 10 ints.
         this.tileFlags = new int[flagValueCount / 4 * 5];

         for (int entry = 0; entry < flagValueCount / 4; entry++) {
            // The first two shorts of every record are read and discarded.
            flagStream.readShort();
            flagStream.readShort();
            short slopeType = flagStream.readShort();
            short baseLevel = flagStream.readShort();
            int lowLevel;
            int highLevel;
            // In sloped records the high level starts one above the low level; in flat records the
            // two are equal.
            if (slopeType != 0) {
               lowLevel = 0;
               highLevel = 1;
            } else {
               lowLevel = 0;
               highLevel = 0;
            }

            // bits 0-3 low level, 4-7 high level, 8-11 slope type, 12-15 base level
            for (int step = 0; step < 5; step++) {
               this.tileFlags[entry * 5 + step] = lowLevel | highLevel << 4 | slopeType << 8 | baseLevel << 12;
               lowLevel++;
               highLevel++;
            }
         }
      }

      return 1;
   }

   /**
    * After this call, every tile, height and draw query needs a fresh loadTileData.
    */
   public final void releaseTileData() {
      this.tileIndices = null;
      this.tileVariants = null;
      this.tileHeights = null;
      this.tileFlags = null;
      System.gc();
   }

   /**
    * Allocates a new array of the given size with every slot set to -1, meaning unoccupied.
    */
   private void resetOccupancyGrid(int size) {
      if (this.occupancy != null) {
         this.occupancy = null;
      }

      this.occupancy = new int[size];

      for (int i = 0; i < size; i++) {
         this.occupancy[i] = -1;
      }
   }

   /**
    * Writes with an out-of-range index are ignored.
    */
   public final void setOccupancy(int index, int value) {
      if (index >= 0 && index < this.occupancy.length) {
         this.occupancy[index] = value;
      }
   }

   /**
    * Returns true only when the slot holds a non-negative occupant, the range of marker 0 (bits
    * 16-23) is positive, and occupant + range is below limit. For example, occupant 3, range 4 and
    * limit 8 give 7 < 8, so true. Only the first marker is consulted, so markerData must exist
    * whenever the slot is occupied.
    */
   public final boolean canFitAt(int type, int index, int limit) {
      int occupant;
      int markerRange;
      if ((occupant = index >= 0 && index < this.occupancy.length ? this.occupancy[index] : -1) >= 0
         && (markerRange = this.markerData[0] >> 16 & 255) > 0
         && occupant + markerRange < limit) {
         return true;
      } else {
         return false;
      }
   }

   public final void clearObjectData() {
      if (this.objectData != null) {
         this.objectData = null;
      }
   }

   /**
    * Returns 0 for a null name and leaves the current data untouched. Otherwise it skips two
    * header shorts, reads a count of shorts (not triples), loads them, and resizes occupancy to
    * that same count.
    */
   public final int loadObjectData(String fileName) throws IOException {
      if (fileName == null) {
         return 0;
      } else {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
         stream.readShort();
         stream.readShort();
         short count = stream.readShort();
         if (this.objectData != null) {
            this.clearObjectData();
         }

         this.objectData = new short[count];

         for (int i = 0; i < count; i++) {
            this.objectData[i] = stream.readShort();
         }

         this.resetOccupancyGrid(count);
         return 1;
      }
   }

   public final int getLayerCount() {
      return 0;
   }

   public final int getFlagCount() {
      return 0;
   }

   /**
    * The index * 3 <= length - 3 test makes sure a whole triple exists; with length 9, only
    * indices 0-2 pass.
    */
   public final int getObjectX(int index) {
      if (index >= 0 && index * 3 <= this.objectData.length - 3) {
         return this.objectData[index * 3];
      } else {
         return -1;
      }
   }

   public final int getObjectY(int index) {
      if (index >= 0 && index * 3 <= this.objectData.length - 3) {
         return this.objectData[index * 3 + 1];
      } else {
         return -1;
      }
   }

   /**
    * Returns the tile coordinate shifted into world units, so tile 5 becomes 5120.
    */
   public final int getObjectXPixels(int index) {
      if (index >= 0 && index * 3 <= this.objectData.length - 3) {
         return this.objectData[index * 3] << 10;
      } else {
         return -1;
      }
   }

   public final int getObjectYPixels(int index) {
      if (index >= 0 && index * 3 <= this.objectData.length - 3) {
         return this.objectData[index * 3 + 1] << 10;
      } else {
         return -1;
      }
   }

   public final void clearSpawnpoints() {
      if (this.spawnpointData != null) {
         this.spawnpointData = null;
      }
   }

   /**
    * The file layout matches loadObjectData, but occupancy is left alone.
    */
   public final int loadSpawnpointData(String fileName) throws IOException {
      System.out.println(new StringBuffer().append("loadSpawnpointData() - filename \"").append(fileName).append("\"").toString());
      if (fileName == null) {
         return 0;
      } else {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
         stream.readShort();
         stream.readShort();
         short count = stream.readShort();
         if (this.spawnpointData != null) {
            this.clearSpawnpoints();
         }

         this.spawnpointData = new short[count];

         for (int i = 0; i < count; i++) {
            this.spawnpointData[i] = stream.readShort();
         }

         return 1;
      }
   }

   /**
    * Returns the coordinate in world units, as getObjectXPixels does.
    */
   public final int getSpawnpointX(int index) {
      if (index >= 0 && index * 3 <= this.spawnpointData.length - 3) {
         return this.spawnpointData[index * 3] << 10;
      } else {
         return -1;
      }
   }

   public final int getSpawnpointY(int index) {
      if (index >= 0 && index * 3 <= this.spawnpointData.length - 3) {
         return this.spawnpointData[index * 3 + 1] << 10;
      } else {
         return -1;
      }
   }

   /**
    * Drops markers, objects and spawnpoints, but keeps the tile layers, flags, occupancy and
    * scroll.
    */
   public final void reset() {
      this.markerIds = null;
      this.markerData = null;
      this.clearObjectData();
      this.clearSpawnpoints();
   }

   public final void setScrollX(int scrollX) {
      this.scrollX = scrollX;
   }

   public final void setScrollY(int scrollY) {
      this.scrollY = scrollY;
   }

   /**
    * Returns -1 for off-map cells and for any layer other than 0-2. Because of the minus one on
    * layer 1, a stored 0 looks exactly like off-map.
    */
   public final int getTileValue(int tileX, int tileY, int layer) {
      if (tileX >= 0 && tileX < this.mapWidth && tileY >= 0 && tileY < this.mapHeight) {
         if (layer == 0) {
            return this.tileIndices[tileX + tileY * this.mapWidth];
         }

         if (layer == 1) {
            return this.tileVariants[tileX + tileY * this.mapWidth] - 1;
         }

         if (layer == 2) {
            return this.tileHeights[tileX + tileY * this.mapWidth];
         }
      }

      return -1;
   }

   /**
    * The argument is a flag-entry index, normally a ground tile value. The result is the low
    * nibble in height units, so low level 3 gives 384.
    */
   public final int getTileHeight(int index) {
      if (index >= 0 && index < this.tileFlags.length) {
         return (this.tileFlags[index] & 15) << 7;
      } else {
         return -1;
      }
   }

   /**
    * The same as getTileHeight but uses bits 4-7, the high level of a sloped entry.
    */
   public final int getTileSlope(int index) {
      if (index >= 0 && index < this.tileFlags.length) {
         return (this.tileFlags[index] & 240) >> 4 << 7;
      } else {
         return -1;
      }
   }

   /**
    * Arithmetic shifts round toward negative infinity, so -1 maps to tile -1, not 0.
    */
   public static int pixelToTile(int value) {
      return value >> 10;
   }

   public static int pixelToTileIndex(int value) {
      return value >> 10;
   }

   public static int tileToPixel(int value) {
      return value << 10;
   }

   public static int tileToPixelCoord(int value) {
      return value << 10;
   }

   /**
    * Each tile step along x or y moves 13 pixels down, so (1024, 0) gives 13.
    */
   public static int isoScreenY(int x, int y) {
      return (x + y) * 13 >> 10;
   }

   /**
    * Each tile step moves 25 pixels sideways, giving a diamond 50 wide and 26 tall. For example,
    * (2048, 1024) gives 25 before scrollX is subtracted.
    */
   public final int viewX(int x, int y) {
      return ((x - y) * 25 >> 10) - this.scrollX;
   }

   /**
    * One height level (128) raises the point by 26 pixels, so height 384 lifts it 78 pixels.
    */
   public final int viewY(int x, int y, int height) {
      return ((x + y) * 13 >> 10) - (height * 26 >> 7) - this.scrollY;
   }

   public static int isoScreenX(int x, int y) {
      return (x - y) * 25 >> 10;
   }

   public static int isoScreenYHeight(int x, int y, int height) {
      return ((x + y) * 13 >> 10) - (height * 26 >> 7);
   }

   /**
    * Keeps an 8-pixel margin inside a 176 by 220 area.
    */
   public static boolean isInsideViewport(int screenX, int screenY, int unused) {
      if (screenX - 8 >= 0 && screenX + 8 <= 176 && screenY - 8 >= 0 && screenY + 8 <= 220) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Covers tiles from x >> 10 to (x + width) >> 10 inclusive, so x = 1500 with width = 1024
    * checks columns 1 and 2. It returns -1 at the first blocked tile and 0 if none is blocked.
    * Off-map tiles have a ground value of -1, which fails the height test, so they block every
    * mover type.
    */
   public final int checkFootprintClear(int moverType, int x, int y, int height, int width, int depth, int unused) {
      int startX = x >> 10;
      int endX = x + width >> 10;
      int startY = y >> 10;
      int endY = y + depth >> 10;
      int spanX = endX - startX;
      int spanY = endY - startY;

      for (int row = 0; row <= spanY; row++) {
         for (int col = 0; col <= spanX; col++) {
            int tile = this.getTileValue(startX + col, startY + row, 2);
            int blocked = 0;
            // which collision values block depends on the mover type
            switch (moverType) {
               // Mover types not listed in the switch are never blocked by the collision value,
               // only by height.
               case 0:
                  if (tile >= 0 && tile <= 2) {
                     blocked = 1;
                  }
                  break;
               case 1:
               case 5:
               case 7:
                  if (tile >= 1 && tile <= 2) {
                     blocked = 1;
                  }
                  break;
               case 8:
                  if (tile >= 0 && tile <= 1) {
                     blocked = 1;
                  }
                  break;
               case 9:
                  if (tile == 1) {
                     blocked = 1;
                  }
                  break;
               default:
                  break;
            }

            if (blocked != 0) {
               return -1;
            }

            int tileHeight;
            // 384 is three height levels, so a step of more than three levels between the caller's
            // height and the ground blocks.
            if ((tileHeight = this.getTileHeight(this.getTileValue(startX + col, startY + row, 0))) < 0 || Math.abs(tileHeight - height) > 384) {
               return -1;
            }
         }
      }

      return 0;
   }

   /**
    * Scans row by row from the top-left tile. It returns 0-3 for the first tile whose collision
    * value is 36-39 and whose ground height is within 768 (six levels) of height, or -1 if no tile
    * qualifies.
    */
   public final int findSpecialTileType(int x, int y, int height, int width, int depth, int unused) {
      int startX = x >> 10;
      int endX = x + width >> 10;
      int startY = y >> 10;
      int endY = y + depth >> 10;
      int spanX = endX - startX;
      int spanY = endY - startY;

      for (int row = 0; row <= spanY; row++) {
         for (int col = 0; col <= spanX; col++) {
            int tile = this.getTileValue(startX + col, startY + row, 2);
            int special = -1;
            if (tile >= 36 && tile <= 39) {
               special = tile - 36;
            }

            int tileHeight;
            if (special != -1 && (tileHeight = this.getTileHeight(this.getTileValue(startX + col, startY + row, 0))) >= 0 && Math.abs(tileHeight - height) <= 768) {
               return special;
            }
         }
      }

      return -1;
   }

   /**
    * Returns 1 when any covered tile has the given collision value. Off-map tiles read -1, so a
    * value of -1 matches them.
    */
   public final int containsTileValue(int value, int x, int y, int width, int depth) {
      int startX = x >> 10;
      int endX = x + width >> 10;
      int startY = y >> 10;
      int endY = y + depth >> 10;
      int spanX = endX - startX;
      int spanY = endY - startY;

      for (int row = 0; row <= spanY; row++) {
         for (int col = 0; col <= spanX; col++) {
            if (this.getTileValue(startX + col, startY + row, 2) == value) {
               return 1;
            }
         }
      }

      return 0;
   }

   /**
    * The object index is checked against the number of shorts in objectData, which must already be
    * loaded. Value and object index are meant to fit in 8 bits; larger values overlap the next
    * field. For example, value 2, object 5 and range 3 pack to 2 + 1280 + 196608 = 197890.
    * Duplicate ids are allowed.
    */
   public final int addMarker(int id, int value, int objectIndex, int range) {
      if (id >= 0 && value >= 0 && objectIndex >= 0 && objectIndex < this.objectData.length && range >= 0) {
         if (this.markerIds != null) {
            int[] grown = new int[this.markerIds.length + 1];
            System.arraycopy(this.markerIds, 0, grown, 0, this.markerIds.length);
            this.markerIds = grown;
            this.markerIds[this.markerIds.length - 1] = id;
            grown = new int[this.markerData.length + 1];
            System.arraycopy(this.markerData, 0, grown, 0, this.markerData.length);
            this.markerData = grown;
            this.markerData[this.markerData.length - 1] = value | objectIndex << 8 | range << 16;
         } else {
            this.markerIds = new int[1];
            this.markerIds[0] = id;
            this.markerData = new int[1];
            this.markerData[0] = value | objectIndex << 8 | range << 16;
         }

         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Uses the first entry with a matching id and compares against its object-index byte. markerIds
    * must be non-null.
    */
   public final boolean isMarkerInRange(int id, int objectIndex) {
      int found = -1;

      for (int i = 0; i < this.markerIds.length; i++) {
         if (this.markerIds[i] == id) {
            found = i;
            break;
         }
      }

      if (found >= 0 && objectIndex <= (this.markerData[found] >> 8 & 255)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The entity record at offset holds x and y in world units at +1 and +2, and a waypoint index
    * at +15. The waypoint triple holds tile x, tile y and the test type. Type 0 scans along x and
    * type 1 along y. A hit overwrites the triple with the found tile, flips the type, and returns
    * 1.
    */
   public final int findAvoidanceTile(int[] entities, int offset, int targetTileX, int targetTileY, short[] waypoints) {
      int waypointIndex = entities[offset + 15];
      int tileX = entities[offset + 1] >> 10;
      int tileY = entities[offset + 2] >> 10;
      short testType = waypoints[waypointIndex + 2];
      System.out.println(
         new StringBuffer()
            .append("findAvoidanceTile() - cpw_index:")
            .append(waypointIndex)
            .append(", test_type:")
            .append(testType)
            .append(", my_tx:")
            .append(tileX)
            .append(", my_ty:")
            .append(tileY)
            .append(", inTargetTX:")
            .append(targetTileX)
            .append(", inTargetTY:")
            .append(targetTileY)
            .toString()
      );
      if (waypointIndex > -1) {
         if (testType == 0) {
            // Steps toward the target column until the map edge. The row step points toward the
            // target row, and the tile checked in that row is the "side" tile.
            int stepX = 1;
            int stepY = 1;
            int endX = this.mapWidth - 1;
            if (tileX > targetTileX) {
               stepX = -1;
               endX = 0;
            }

            if (tileY > targetTileY) {
               stepY = -1;
            }

            // collision values 1 and 2 block movement
            for (int x = tileX; x != endX + stepX; x += stepX) {
               if (x < 0 || x >= this.mapWidth) {
                  return 0;
               }

               int tile;
               // A clear tile with a clear side tile is accepted; a clear tile with a blocked side
               // keeps scanning. An off-map side tile reads -1, so it counts as clear.
               if ((tile = this.getTileValue(x, tileY, 2)) != 1 && tile != 2) {
                  int side;
                  if ((side = this.getTileValue(x, tileY + stepY, 2)) != 1 && side != 2) {
                     waypoints[waypointIndex] = (short)x;
                     waypoints[waypointIndex + 1] = (short)tileY;
                     waypoints[waypointIndex + 2] = 1;
                     return 1;
                  }
               } else if (x - stepX != tileX) {
                  int side;
                  if ((side = this.getTileValue(x, tileY + stepY, 2)) != 1 && side != 2) {
                     waypoints[waypointIndex] = (short)x;
                     waypoints[waypointIndex + 1] = (short)tileY;
                     waypoints[waypointIndex + 2] = 1;
                     return 1;
                  }

                  return 0;
               }
            }
         } else if (testType == 1) {
            // This mirrors the x scan with the axes swapped and writes type 0 for the next call.
            int step = 1;
            int stepX = 1;
            int endY = this.mapHeight - 1;
            if (tileY > targetTileY) {
               step = -1;
               endY = 0;
            }

            if (tileX > targetTileX) {
               stepX = -1;
            }

            for (int y = tileY; y != endY + step; y += step) {
               if (y < 0 || y >= this.mapHeight) {
                  return 0;
               }

               int tile;
               if ((tile = this.getTileValue(tileX, y, 2)) != 1 && tile != 2) {
                  int side;
                  if ((side = this.getTileValue(tileX + stepX, y, 2)) != 1 && side != 2) {
                     waypoints[waypointIndex] = (short)tileX;
                     waypoints[waypointIndex + 1] = (short)y;
                     waypoints[waypointIndex + 2] = 0;
                     return 1;
                  }
               } else if (y - step != tileY) {
                  int side;
                  if ((side = this.getTileValue(tileX + stepX, y, 2)) != 1 && side != 2) {
                     waypoints[waypointIndex] = (short)tileX;
                     waypoints[waypointIndex + 1] = (short)y;
                     waypoints[waypointIndex + 2] = 0;
                     return 1;
                  }

                  return 0;
               }
            }

            return 0;
         }
      }

      return 0;
   }

   /**
    * Returns 0 off-map or for a slope type above 8. The low height is the low nibble plus the base
    * nibble, each times 128; flat tiles return it directly.
    */
   public final int getInterpolatedHeight(int x, int y) {
      int tile = this.getTileValue(x >> 10, y >> 10, 0);
      int slopeType = tile >= 0 && tile < this.tileFlags.length ? (this.tileFlags[tile] & 3840) >> 8 : -1;
      int baseHeight = tile >= 0 && tile < this.tileFlags.length ? (this.tileFlags[tile] & 61440) >> 12 << 7 : -1;
      int lowHeight = this.getTileHeight(tile) + baseHeight;
      if (lowHeight < 0) {
         return 0;
      }

      if (slopeType == 0) {
         return lowHeight;
      }

      int highHeight;
      if ((highHeight = this.getTileSlope(tile) + baseHeight) < 0) {
         return 0;
      }

      // weight is the 10-bit position within the tile along the slope direction
      int weight;
      switch (slopeType) {
         case 1:
            weight = y & 1023;
            break;
         case 2:
            weight = 1023 - (y & 1023);
            break;
         case 3:
            weight = x & 1023;
            break;
         case 4:
            weight = 1023 - (x & 1023);
            break;
         case 5:
            weight = (x & 1023) + (y & 1023) - 1023;
            break;
         case 6:
            weight = 1023 - (x & 1023) + (y & 1023) - 1023;
            break;
         case 7:
            weight = (x & 1023) + (1023 - (y & 1023)) - 1023;
            break;
         case 8:
            weight = 1023 - (x & 1023) + (1023 - (y & 1023)) - 1023;
            break;
         default:
            return 0;
      }

      // Clamped so the half-tile regions of the corner slopes sit at the low height.
      if (weight < 0) {
         weight = 0;
      }

      // A linear blend: with low 384, high 512 and weight 512, (384 * 512 + 512 * 512) >> 10 =
      // 448.
      return lowHeight * (1024 - weight) + highHeight * weight >> 10;
   }

   /**
    * Writes 7-int entries: tile, left x (screen x - 25), screen y - 151, 0, an unwritten slot,
    * then tile x and tile y. It returns the number of ints used. Layer 1 starts one tile up-left,
    * covers 8 by 33 cells instead of 6 by 31, and sits 13 pixels higher.
    */
   public final int buildDrawList(int[] drawList, int layer) {
      int dataPointer = 0;
      int originX = this.scrollX;
      int originY = this.scrollY;
      if (layer == 1) {
         originX -= 50;
         originY -= 26;
      }

      // The inverse of the isometric projection: scroll (100, 52) gives tile (2 + 2, 2 - 2) = (4,
      // 0), which projects back to (100, 52). Division truncates toward zero, so negative origins
      // are adjusted below.
      int tileX = originX / 50 + originY / 26;
      int tileY = originY / 26 - originX / 50;
      if (originX < 0) {
         tileX--;
         tileY++;
      }

      if (originY < 0) {
         tileY--;
         tileX--;
      }

      // oddRow decides whether the next row steps down-left (tileY + 1, -25 pixels) or down-right
      // (tileX + 1, +25 pixels). It flips every row, so the strip zig-zags straight down.
      int rowScreenX = (tileX - tileY) * 25 - this.scrollX;
      int screenY = (tileX + tileY) * 13 - this.scrollY;
      boolean oddRow = false;
      if (rowScreenX < 0) {
         oddRow = true;
      }

      // Moving both tile coordinates back by one shifts the screen position by exactly (0, -26),
      // which adds a margin row above the view.
      screenY -= 26;
      tileX--;
      tileY--;
      int columns = 6;
      int rows = 31;
      if (layer == 1) {
         columns += 2;
         rows += 2;
      }

      for (int row = 0; row < rows; row++) {
         int screenX = rowScreenX;

         for (int col = 0; col < columns; col++) {
            int tile = this.getTileValue(tileX + col, tileY - col, layer);
            // ground tiles outside the map repeat the nearest edge tile
            if (layer == 0 && tile == -1) {
               if (tileX + col < 0) {
                  if (tileY - col < 0) {
                     tile = this.getTileValue(0, 0, layer);
                  } else if (tileY - col >= 0 && tileY - col < this.mapHeight) {
                     tile = this.getTileValue(0, tileY - col, layer);
                  } else if (tileY - col >= this.mapHeight) {
                     tile = this.getTileValue(0, this.mapHeight - 1, layer);
                  }
               } else if (tileX + col >= this.mapWidth) {
                  if (tileY - col < 0) {
                     tile = this.getTileValue(this.mapWidth - 1, 0, layer);
                  } else if (tileY - col >= 0 && tileY - col < this.mapHeight) {
                     tile = this.getTileValue(this.mapWidth - 1, tileY - col, layer);
                  } else if (tileY - col >= this.mapHeight) {
                     tile = this.getTileValue(this.mapWidth - 1, this.mapHeight - 1, layer);
                  }
               } else if (tileY - col < 0) {
                  tile = this.getTileValue(tileX + col, 0, layer);
               } else if (tileY - col >= this.mapHeight) {
                  tile = this.getTileValue(tileX + col, this.mapHeight - 1, layer);
               } else {
                  // A ground cell inside the map that stores -1 is drawn as tile 1.
                  tile = 1;
               }
            }

            if (tile >= 0) {
               // This only logs; the writes still go ahead. The caller must size the list for
               // columns * rows * 7 ints, which is 1302 for layer 0 and 1848 for layer 1.
               if (dataPointer >= drawList.length - 7) {
                  System.out
                     .println(
                        new StringBuffer()
                           .append("buildDrawList() - layer:")
                           .append(layer)
                           .append(", len:")
                           .append(drawList.length)
                           .append(", data_pointer:")
                           .append(dataPointer)
                           .toString()
                     );
               }

               drawList[dataPointer] = tile;
               drawList[dataPointer + 1] = screenX - 25;
               drawList[dataPointer + 2] = screenY - 151;
               drawList[dataPointer + 5] = tileX + col;
               drawList[dataPointer + 6] = tileY - col;
               drawList[dataPointer + 3] = 0;
               if (layer == 1) {
                  drawList[dataPointer + 2] -= 13;
               }

               dataPointer += 7;
            }

            screenX += 50;
         }

         if (oddRow) {
            rowScreenX -= 25;
            tileY++;
         } else {
            rowScreenX += 25;
            tileX++;
         }

         oddRow = !oddRow;
         screenY += 13;
      }

      return dataPointer;
   }

   /**
    * Uses the same truncating conversion as buildDrawList, without its correction for negative
    * scroll, and draws the label through the shared font.
    */
   public final void drawOriginLabel(Graphics graphics, int y) {
      int tileX = this.scrollX / 50 + this.scrollY / 26;
      int tileY = this.scrollY / 26 - this.scrollX / 50;
      String label = new StringBuffer()
         .append("OriginTile X=")
         .append(Integer.toString(tileX))
         .append(", Y=")
         .append(Integer.toString(tileY))
         .toString();
      GameContext.font.drawString(graphics, label, 0, y, false);
   }
}
