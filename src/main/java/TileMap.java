/*
 * Loads one map from a packed resource and draws it. load walks forward through offset tables to
 * the chosen map's three tile layers and to its ground and top tile sets, and then loads only the
 * parts those sets reference into the shared parts array, leaving other entries as they were.
 * drawLayers draws the ground layer with those parts directly and queues each visible object tile
 * into DrawQueue, whose flush later calls drawSprites with the object index. getTerrain and
 * isBlocked read the top layer as a collision grid, while setTile edits any layer in place.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
   /**
    * Indexed by part id and shared by every map; load writes only the parts the current map uses.
    */
   public static Part[] parts;
   private short cols;
   private short rows;
   private byte tileWidth;
   private byte tileHeight;
   private short pixelWidth;
   private short pixelHeight;
   /**
    * Each layer holds cols * rows bytes row by row, so cell (col, row) is at row * cols + col.
    */
   private byte[] groundLayer;
   private byte[] objectLayer;
   private byte[] topLayer;
   private byte groundId;
   private short[] groundIds;
   private short[][] groundVariants;
   /**
    * Pairs of part id and part frame, indexed by frame number times 2.
    */
   private byte[] groundFrames;
   /**
    * Pairs of frame number and transform, indexed by ground tile value times 2.
    */
   private byte[] groundOffsets;
   private byte groundCount;
   private byte topId;
   private short[] topIds;
   private short[][] topVariants;
   /**
    * Part id and part frame pairs used by the object sprites in objectData.
    */
   private byte[] topFrames;
   /**
    * One entry per object, holding groups of 4 bytes: frame, transform, dx and dy.
    */
   private byte[][] objectData;
   private byte topCount;
   /**
    * View window for the current drawLayers call, recomputed every time.
    */
   private static int startCol = 0;
   private static int startRow = 0;
   private static int offsetX = 0;
   private static int offsetY = 0;
   private static int endCol = 0;
   private static int endRow = 0;
   /**
    * Tile counts that cover the 240 by 320 screen, set by load.
    */
   private static byte visibleCols = 0;
   private static byte visibleRows = 0;

   /**
    * Draws each 4-byte group of the object: frame picks a part id and frame from topFrames, and
    * the sprite goes at x + dx, y + dy with the top-left anchor (Graphics.TOP | Graphics.LEFT =
    * 20). dx and dy are signed bytes, so each offset lies in -128 to 127.
    */
   public final void drawSprites(Graphics graphics, int x, int y, int objectIndex) {
      int count = this.objectData[objectIndex].length >> 2;

      for (int n = 0; n < count; n++) {
         int pos = n << 2;
         byte frame = this.objectData[objectIndex][pos++];
         byte transform = this.objectData[objectIndex][pos++];
         byte dx = this.objectData[objectIndex][pos++];
         byte dy = this.objectData[objectIndex][pos];
         int framePos = frame << 1;
         byte partId = this.topFrames[framePos++];
         byte partFrame = this.topFrames[framePos];
         parts[partId].draw(graphics, partFrame, x + dx, y + dy, 20, transform);
      }
   }

   /**
    * The stream only moves forward, so the sections are read in file order: the header table, the
    * map table and the chosen map's layers, the ground set table and chosen set, the top set table
    * and chosen set, and then the parts. Any exception is printed and null is returned.
    */
   public static TileMap load(int mapIndex) {
      TileMap map = null;

      try {
         // one bit per part used by this map's tile sets
         long[] usedParts = new long[GameCanvas.partCount / 64 + 1];
         DataInputStream in;
         // The count byte is one less than the number of offsets that follow.
         int[] headerOffsets = new int[(in = GameCanvas.openResource("resmap6.bin")).readByte() + 1];

         for (int n = 0; n < headerOffsets.length; n++) {
            headerOffsets[n] = in.readInt();
         }

         int[] mapOffsets = new int[in.readByte() + 1];

         for (int n = 0; n < mapOffsets.length; n++) {
            mapOffsets[n] = in.readInt();
         }

         // Offsets count from the end of the offset table, so skipping one lands on that map's
         // data.
         in.skipBytes(mapOffsets[mapIndex]);
         (map = new TileMap()).cols = (short)(in.readByte() & 255);
         map.rows = (short)(in.readByte() & 255);
         map.tileWidth = in.readByte();
         map.tileHeight = in.readByte();
         map.pixelWidth = (short)(map.cols * map.tileWidth);
         map.pixelHeight = (short)(map.rows * map.tileHeight);
         map.groundId = in.readByte();
         map.topId = in.readByte();
         map.groundLayer = new byte[map.cols * map.rows];
         in.readFully(map.groundLayer);
         map.objectLayer = new byte[map.cols * map.rows];
         in.readFully(map.objectLayer);
         map.topLayer = new byte[map.cols * map.rows];
         in.readFully(map.topLayer);
         // Skips past the rest of the map section: from this map's end offset to the last offset.
         in.skipBytes(mapOffsets[mapOffsets.length - 1] - mapOffsets[mapIndex + 1]);
         int[] groundSetOffsets = new int[(in.readByte() & 255) + 1];

         for (int n = 0; n < groundSetOffsets.length; n++) {
            groundSetOffsets[n] = in.readInt();
         }

         in.skipBytes(groundSetOffsets[map.groundId]);
         map.groundCount = in.readByte();
         map.groundIds = new short[map.groundCount];
         map.groundVariants = new short[map.groundCount][];

         for (int n = 0; n < map.groundCount; n++) {
            map.groundIds[n] = in.readShort();
            usedParts[map.groundIds[n] / 64] = usedParts[map.groundIds[n] / 64] | 1L << map.groundIds[n] % 64;
         }

         for (int n = 0; n < map.groundCount; n++) {
            short variantCount = in.readShort();
            map.groundVariants[n] = new short[variantCount];

            for (int v = 0; v < variantCount; v++) {
               map.groundVariants[n][v] = in.readShort();
            }
         }

         // The count is read unsigned and doubled because each frame is a pair of bytes.
         map.groundFrames = new byte[(in.readByte() & 255) << 1];
         in.readFully(map.groundFrames);
         map.groundOffsets = new byte[(in.readByte() & 255) << 1];
         in.readFully(map.groundOffsets);
         in.skipBytes(groundSetOffsets[groundSetOffsets.length - 1] - groundSetOffsets[map.groundId + 1]);
         int[] topSetOffsets = new int[in.readByte() + 1];

         for (int n = 0; n < topSetOffsets.length; n++) {
            topSetOffsets[n] = in.readInt();
         }

         in.skipBytes(topSetOffsets[map.topId]);
         map.topCount = in.readByte();
         map.topIds = new short[map.topCount];
         map.topVariants = new short[map.topCount][];

         for (int n = 0; n < map.topCount; n++) {
            map.topIds[n] = in.readShort();
            usedParts[map.topIds[n] / 64] = usedParts[map.topIds[n] / 64] | 1L << map.topIds[n] % 64;
         }

         for (int n = 0; n < map.topCount; n++) {
            short variantCount = in.readShort();
            map.topVariants[n] = new short[variantCount];

            for (int v = 0; v < variantCount; v++) {
               map.topVariants[n][v] = in.readShort();
            }
         }

         map.topFrames = new byte[in.readByte() << 1];
         in.readFully(map.topFrames);
         byte objectCount = in.readByte();
         map.objectData = new byte[objectCount][];

         for (int n = 0; n < objectCount; n++) {
            byte spriteCount = in.readByte();
            map.objectData[n] = new byte[spriteCount << 2];
            in.readFully(map.objectData[n]);
         }

         in.skipBytes(topSetOffsets[topSetOffsets.length - 1] - topSetOffsets[map.topId + 1]);
         // partCount + 1 offsets, so part n's length is partOffsets[n + 1] - partOffsets[n].
         int[] partOffsets = new int[GameCanvas.partCount + 1];

         for (int n = 0; n < partOffsets.length; n++) {
            partOffsets[n] = in.readInt();
         }

         // only the parts marked as used are loaded, the rest is skipped
         for (int n = 0; n < GameCanvas.partCount; n++) {
            if ((usedParts[n / 64] & 1L << n % 64) != 0L) {
               parts[n] = Part.load(in);
               if (DebugFlags.enabled) {
                  System.out.print(n + ",");
               }
            } else {
               in.skipBytes(partOffsets[n + 1] - partOffsets[n]);
            }
         }

         in.close();
         // Tiles needed across the screen, rounded up and plus one for a partly shown tile at each
         // edge; example: 16-pixel tiles give 240 / 16 = 15 with no remainder, then 16, and
         // 24-pixel tiles give 320 / 24 = 13 remainder 8, then 14, then 15.
         visibleCols = (byte)(240 / map.tileWidth);
         visibleRows = (byte)(320 / map.tileHeight);
         if (240 % map.tileWidth != 0) {
            visibleCols++;
         }

         if (320 % map.tileHeight != 0) {
            visibleRows++;
         }

         visibleCols++;
         visibleRows++;
      } catch (Exception e) {
         e.printStackTrace();
         map = null;
      }

      return map;
   }

   /**
    * With inPixels the coordinates are divided by the tile size first; the result is the signed
    * byte stored in the top layer.
    */
   public final int getTopTile(byte layer, int col, int row, boolean inPixels) {
      if (inPixels) {
         row /= this.tileHeight;
         col /= this.tileWidth;
      }

      int index = row * this.cols + col;
      return this.topLayer[index];
   }

   /**
    * Ground values must be below the number of groundOffsets pairs and object values below the
    * object count, while top layer values are not checked; a rejected value gives -1, and
    * otherwise the cell index is returned. Example: with 10 ground pairs, 9 is stored and 10 is
    * rejected. Negative values pass, and drawLayers skips negative ground and object cells, so -1
    * empties a cell.
    */
   public final short setTile(byte layer, int col, int row, byte value) {
      int limit = 0;
      if (layer == 0) {
         limit = this.groundOffsets.length >> 1;
      } else if (layer == 1) {
         limit = this.objectData.length;
      }

      if (layer != 2 && value > limit - 1) {
         return -1;
      } else {
         int index = row * this.cols + col;
         switch (layer) {
            case 0:
               this.groundLayer[index] = value;
               break;
            case 1:
               this.objectLayer[index] = value;
               break;
            case 2:
               this.topLayer[index] = value;
         }

         return (short)index;
      }
   }

   /**
    * Pixel coordinates pick a top layer cell: with 16-pixel tiles and 20 columns, (40, 50) gives 3
    * * 20 + 2 = 62. Positions outside the map count as 3; top values 1 and 4 to 7 give 3, 2 gives
    * 1, 3 gives 4, and anything else gives 0.
    */
   public final byte getTerrain(int x, int y) {
      int index;
      if ((x < 0 || y < 0 || x >= this.pixelWidth || y > this.pixelHeight)
         ? false
         : (index = y / this.tileHeight * this.cols + x / this.tileWidth) >= 0
            && index < this.groundLayer.length) {
         byte terrain;
         if ((terrain = this.topLayer[index]) > 0) {
            switch (terrain) {
               case 1:
               case 4:
               case 5:
               case 6:
               case 7:
                  return 3;
               case 2:
                  return 1;
               case 3:
                  return 4;
            }
         }

         return 0;
      } else {
         return 3;
      }
   }

   public final void clearLayers() {
      this.groundLayer = null;
      this.objectLayer = null;
      this.topLayer = null;
      this.groundIds = null;
      this.groundVariants = null;
      this.groundFrames = null;
      this.groundOffsets = null;
      this.topIds = null;
      this.topVariants = null;
      this.topFrames = null;
      this.objectData = null;
   }

   /**
    * First draws the ground cells in view and then queues the object cells, so ground has to be
    * drawn before DrawQueue.flush runs. The first tile is shifted by the camera remainder: cameraX
    * 37 with 16-pixel tiles gives startCol 2 and offsetX -5.
    */
   public final void drawLayers(Graphics graphics, int cameraX, int cameraY) {
      startRow = cameraY / this.tileHeight;
      startCol = cameraX / this.tileWidth;
      endRow = startRow + visibleRows;
      endCol = startCol + visibleCols;
      offsetY = -(cameraY % this.tileHeight);
      offsetX = -(cameraX % this.tileWidth);

      for (int row = startRow; row < endRow; row++) {
         if (row >= 0) {
            if (row >= this.rows) {
               break;
            }

            int rowStart = row * this.cols;

            for (int col = startCol; col < endCol; col++) {
               if (col >= 0) {
                  if (col >= this.cols) {
                     break;
                  }

                  // Negative ground values are empty cells and draw nothing.
                  if (this.groundLayer[rowStart + col] >= 0) {
                     int tile = this.groundLayer[rowStart + col] & 255;
                     int drawX = (col - startCol) * this.tileWidth + offsetX;
                     int drawY = (row - startRow) * this.tileHeight + offsetY;
                     if (tile != 255) {
                        // The tile's pair in groundOffsets gives a frame and transform, and the
                        // frame's pair in groundFrames gives the part and its frame.
                        int frame = this.groundOffsets[tile << 1] & 255;
                        int transform = this.groundOffsets[(tile << 1) + 1] & 255;
                        int framePos = frame << 1;
                        int partId = this.groundFrames[framePos++] & 255;
                        int partFrame = this.groundFrames[framePos] & 255;
                        parts[partId].draw(graphics, partFrame, drawX, drawY, 20, transform);
                     }
                  }
               }
            }
         }
      }

      // objects are queued with a wider margin so large sprites near the edge still show
      startRow -= 4;
      endRow += 4;
      startCol -= 4;
      endCol += 4;

      for (int row = startRow; row < endRow; row++) {
         if (row >= 0) {
            if (row >= this.rows) {
               return;
            }

            int rowStart = row * this.cols;

            for (int col = startCol; col < endCol; col++) {
               if (col >= 0) {
                  if (col >= this.cols) {
                     break;
                  }

                  byte object;
                  if ((object = this.objectLayer[rowStart + col]) >= 0) {
                     // Queued as type 1 with depth 1 at the tile's world position; DrawQueue
                     // orders these by y and subtracts the camera when flushing, and an object is
                     // dropped if the queue is already full.
                     DrawQueue.enqueue(
                        (short)object,
                        (byte)1,
                        (short)(col * GameCanvas.map.tileWidth),
                        (short)(row * GameCanvas.map.tileHeight),
                        (short)1
                     );
                  }
               }
            }
         }
      }
   }

   public final int getPixelWidth() {
      return this.pixelWidth;
   }

   public final int getPixelHeight() {
      return this.pixelHeight;
   }

   public final int getRowCount() {
      return this.rows;
   }

   public final int getTileWidth() {
      return this.tileWidth;
   }

   public final int getTileHeight() {
      return this.tileHeight;
   }

   /**
    * A top layer value of 2 marks a blocked cell.
    */
   public final boolean isBlocked(short col, short row) {
      return this.getTopTile((byte)2, col, row, false) == 2;
   }
}
