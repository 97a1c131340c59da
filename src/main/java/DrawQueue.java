/*
 * Keeps a per-frame draw list ordered back to front: enqueue stores each entry in the next free
 * slot of a fixed 256-slot pool and links it into a doubly linked chain by depth and then y, and
 * flush walks that chain from head and sends each entry to the drawer for its type. Slots are
 * handed out in order and only become free again through clearQueue, so clearQueue has to run
 * before each new frame's entries are queued. reset also wipes every slot to -1 before clearing.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawQueue {
   // each node: [0] previous, [1] id, [2] x, [3] y, [4] depth, [5] next
   private static short[][] nodes = new short[256][6];
   /**
    * Type code per slot, read by flush to pick the drawer; shares its index with nodes.
    */
   private static byte[] types = new byte[256];
   private static int head = 0;
   /**
    * Count of used slots, which is also the index of the next slot enqueue fills.
    */
   private static int size = 0;

   private DrawQueue() {
   }

   public static void reset() {
      for (int n = 0; n < nodes.length; n++) {
         types[n] = -1;

         for (int field = 0; field < nodes[n].length; field++) {
            nodes[n][field] = -1;
         }
      }

      clearQueue();
   }

   public static void clearQueue() {
      head = -1;
      size = 0;
   }

   /**
    * Walks from head to the first node the new entry must precede, or to the tail, and links slot
    * size there; returns false without storing anything once all 256 slots are used.
    */
   public static boolean enqueue(short id, byte type, short x, short y, short depth) {
      if (size >= 0 && size < nodes.length) {
         // Empty chain: the new entry becomes head with no neighbours.
         if (head < 0) {
            nodes[size][0] = -1;
            nodes[size][1] = id;
            nodes[size][2] = x;
            nodes[size][3] = y;
            nodes[size][4] = depth;
            nodes[size][5] = -1;
            types[size] = type;
            head = size;
         } else {
            int node = head;

            while (true) {
               short nodeY = nodes[node][3];
               short nodeDepth = nodes[node][4];
               // sorted by depth, then by y; entries with depth -1 come last
               boolean insertBefore;
               // Example: a new entry with depth 1 and y 40 goes before a node with depth 1 and y
               // 60, but after one with depth 1 and y 40, so entries with equal keys stay in the
               // order they were queued.
               if (depth != -1 || nodeDepth == -1) {
                  if (depth != -1 && nodeDepth == -1) {
                     insertBefore = true;
                  } else if (depth <= nodeDepth) {
                     if (depth < nodeDepth) {
                        insertBefore = true;
                     } else {
                        insertBefore = y < nodeY;
                     }
                  } else {
                     insertBefore = false;
                  }
               } else {
                  insertBefore = false;
               }

               // Links the new slot between node and its previous node; when there is no previous
               // node the new slot becomes head.
               if (insertBefore) {
                  short previous = nodes[node][0];
                  nodes[size][0] = previous;
                  nodes[size][1] = id;
                  nodes[size][2] = x;
                  nodes[size][3] = y;
                  nodes[size][4] = depth;
                  nodes[size][5] = (short)node;
                  types[size] = type;
                  nodes[node][0] = (short)size;
                  if (nodes[size][0] < 0) {
                     head = size;
                  } else {
                     nodes[previous][5] = (short)size;
                  }
                  break;
               }

               // Reached the tail without finding a node to precede, so the entry is appended.
               if (nodes[node][5] == -1) {
                  nodes[size][0] = (short)node;
                  nodes[size][1] = id;
                  nodes[size][2] = x;
                  nodes[size][3] = y;
                  nodes[size][4] = depth;
                  nodes[size][5] = -1;
                  types[size] = type;
                  nodes[node][5] = (short)size;
                  break;
               }

               node = nodes[node][5];
            }
         }

         size++;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws every queued entry from head to tail and leaves the chain in place; queued positions
    * are world pixels, so the camera offset is subtracted here. Actors are drawn only when flag 16
    * is set and flag 256 is clear, at their own props[8] and props[9] instead of the queued x and
    * y. Type codes outside 0 to 5 draw nothing.
    */
   public static void flush(Graphics graphics) {
      if (head < 0) {
         return;
      } else {
         boolean done = false;
         int node = head;

         do {
            short id = nodes[node][1];
            switch (types[node]) {
               case 0: {
                  Actor actor;
                  if ((actor = GameCanvas.getActor(id)) != null && actor.hasFlag(16) && !actor.hasFlag(256)) {
                     actor.draw(graphics, actor.props[8] - Camera.getX(), actor.props[9] - Camera.getY());
                  }
                  break;
               }
               case 1: {
                  int drawX = nodes[node][2] - Camera.getX();
                  int drawY = nodes[node][3] - Camera.getY();
                  GameCanvas.map.drawSprites(graphics, drawX, drawY, id);
                  break;
               }
               case 2:
                  SpriteEffect.draw(graphics, id);
                  break;
               case 3:
                  SpriteEffect.draw(graphics, id);
                  break;
               case 4:
                  Projectile.drawOne(graphics, id);
                  break;
               case 5:
                  Projectile.drawOne(graphics, id);
            }

            // A next link of -1 marks the tail.
            if ((node = nodes[node][5]) < 0) {
               done = true;
            }
         } while (!done);
      }
   }
}
