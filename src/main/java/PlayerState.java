/*
 * Holds the player's state in static fields: a list of stackable goods, twelve equipment slots,
 * gold and two hotkey goods, plus the role and shop tables that loadData reads. loadRole and
 * applyRoleLevel turn role table rows into a hero's level, stats, skills and starting equipment.
 * save and load write and read the inventory in one fixed order, with each hotkey stored as its
 * position in the goods list so that it points at the rebuilt objects after loading. loadData must
 * run before any role, level or shop lookup.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class PlayerState {
   public static SkillTreeState skillTree;
   private static int gold;
   private static Vector itemList;
   public static Goods hotkeyGoods1;
   public static Goods hotkeyGoods2;
   /**
    * Twelve slots; setItem uses the item's id as the slot index.
    */
   private static Item[] equipSlots;
   private static short[][][] roleInfo;
   private static short[][][][] roleLvUpProp;
   private static short[][][] shopInfo;

   private PlayerState() {
   }

   public static void clearInventory() {
      itemList.removeAllElements();

      for (int slot = 0; slot < equipSlots.length; slot++) {
         equipSlots[slot] = null;
      }
   }

   /**
    * Stores the level in extraData[9], property 6 of the previous level in extraData[15] (0 at
    * level 1) and property 6 of this level in extraData[11], recalculates stats, then grants the
    * skills in column 7 of the level row, skipping negative ids. Example: level 3 puts level 2's
    * property 6 in [15] and level 3's in [11]. After that, [1] is copied into [2] and [3] into
    * [4].
    */
   public static void applyRoleLevel(Hero hero, int level) {
      if (hero != null) {
         int roleId = hero.extraData[0];
         hero.extraData[9] = level;
         hero.extraData[15] = level > 1 ? getLevelUpValue(roleId, level - 1, 6) : 0;
         hero.extraData[11] = getLevelUpValue(roleId, level, 6);
         hero.recalcStats();
         roleId = hero.extraData[0];
         // loadData fills only index 0 of roleLvUpProp, so roleId has to be 0 here.
         short[] skillIds = roleLvUpProp[roleId][level][7];

         for (int n = 0; n < skillIds.length; n++) {
            if (skillIds[n] >= 0) {
               hero.setSlot(new SkillDef(skillIds[n]));
            }
         }

         hero.extraData[2] = hero.extraData[1];
         hero.extraData[4] = hero.extraData[3];
      }
   }

   /**
    * Uses props[18] as the roleInfo row: column 8 gives the starting level, column 6 the primary
    * and secondary skills, column 7 further skills and column 9 the starting items, with negative
    * ids skipped. The skill tree is then created with entries 0 and 6 unlocked.
    */
   public static void loadRole(Hero hero) {
      if (hero != null) {
         short role = hero.props[18];
         applyRoleLevel(hero, roleInfo[role][8][0]);
         if (roleInfo[role][6].length > 0 && roleInfo[role][6][0] >= 0) {
            hero.primarySlot = new SkillDef(roleInfo[role][6][0]);
         }

         if (roleInfo[role][6].length > 1 && roleInfo[role][6][1] >= 0) {
            hero.secondarySlot = new SkillDef(roleInfo[role][6][1]);
         }

         for (int n = 0; n < roleInfo[role][7].length; n++) {
            if (roleInfo[role][7][n] >= 0) {
               hero.setSlot(new SkillDef(roleInfo[role][7][n]));
            }
         }

         for (int n = 0; n < roleInfo[role][9].length; n++) {
            if (roleInfo[role][9][n] >= 0) {
               Item item = Item.create(roleInfo[role][9][n]);
               setItem(item);
            }
         }

         skillTree = SkillTreeState.create(hero, (byte)0);
         skillTree.unlock(0);
         skillTree.unlock(6);
      }
   }

   public static short getLevelUpValue(int roleId, int level, int property) {
      return roleLvUpProp[roleId][level][property][0];
   }

   /**
    * A goods id already in the list increments that entry's count and drops the passed object;
    * otherwise it is appended, so this method keeps at most one entry per id.
    */
   public static void addGoods(Goods goods) {
      if (goods != null) {
         boolean found = false;
         Enumeration items = itemList.elements();

         while (items.hasMoreElements()) {
            Goods existing = (Goods)items.nextElement();
            if (existing.id == goods.id) {
               existing.count++;
               found = true;
               break;
            }
         }

         if (!found) {
            itemList.addElement(goods);
         }
      }
   }

   /**
    * Takes amount away from entries with goodsId in list order, removing any entry whose count
    * falls to 0. Example: an entry of 3 with amount 5 is removed and 2 remains to take from later
    * matches; the loop stops once amount reaches 0.
    */
   public static void removeGoods(int goodsId, int amount) {
      Enumeration items = itemList.elements();

      while (items.hasMoreElements()) {
         Goods goods;
         if ((goods = (Goods)items.nextElement()).id == goodsId) {
            if (goods.count <= amount) {
               amount -= goods.count;
               goods.count = 0;
               itemList.removeElement(goods);
            } else {
               goods.count -= amount;
               amount = 0;
            }

            if (amount <= 0) {
               break;
            }
         }
      }
   }

   /**
    * Copies the list in its current order, which is the order save writes.
    */
   public static Goods[] getGoodsArray() {
      Goods[] result = new Goods[itemList.size()];

      for (int n = 0; n < result.length; n++) {
         result[n] = (Goods)itemList.elementAt(n);
      }

      return result;
   }

   /**
    * Null is ignored; an item replaces whatever occupies the slot matching its id, and the current
    * hero's stats are recalculated when there is one.
    */
   public static void setItem(Item item) {
      if (item != null) {
         equipSlots[item.id] = item;
         if (Hero.current != null) {
            Hero.current.recalcStats();
         }
      }
   }

   /**
    * Returns the slot array itself, so a caller's writes change the equipment.
    */
   public static Item[] getItemSlots() {
      return equipSlots;
   }

   /**
    * Adds up the counts of every entry with this id.
    */
   public static int countGoods(int goodsId) {
      int total = 0;
      Enumeration items = itemList.elements();

      while (items.hasMoreElements()) {
         Goods goods;
         if ((goods = (Goods)items.nextElement()).id == goodsId) {
            total = goods.count + total;
         }
      }

      return total;
   }

   /**
    * Reads the "role" and then the "shop" resources; an exception is printed and leaves the
    * remaining fields unset.
    */
   public static void loadData() {
      try {
         DataInputStream in = GameCanvas.openResource("role");
         DataTable table = TableLoader.load(in);
         table.getEntry("role_name");
         roleInfo = (short[][][])table.getEntry("role_property").getValue();
         (roleLvUpProp = new short[1][][][])[0] = (short[][][])table.getEntry("role_levelup_0").getValue();
         in.close();
         in = GameCanvas.openResource("shop");
         table = TableLoader.load(in);
         shopInfo = (short[][][])table.getEntry("shop_data").getValue();
         table.getEntry("shop_name");
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Lists the shop's goods from column 0 and then its items from column 1, skipping negative ids,
    * so goods always come before items.
    */
   public static Entity[] getShopItems(byte shopId) {
      Vector entries = new Vector();
      short[] goodsIds = shopInfo[shopId][0];
      short[] itemIds = shopInfo[shopId][1];

      for (int n = 0; n < goodsIds.length; n++) {
         if (goodsIds[n] >= 0) {
            Goods goods = Goods.create(goodsIds[n]);
            entries.addElement(goods);
         }
      }

      for (int n = 0; n < itemIds.length; n++) {
         if (itemIds[n] >= 0) {
            Item item = Item.create(itemIds[n]);
            entries.addElement(item);
         }
      }

      Entity[] result = new Entity[entries.size()];
      int index = 0;
      Enumeration elements = entries.elements();

      while (elements.hasMoreElements()) {
         result[index++] = (Entity)elements.nextElement();
      }

      return result;
   }

   /**
    * Writes the goods count, then a short id and short count for each goods entry, then for each
    * of the 12 slots a flag followed by id and count when filled, then gold and both hotkey
    * positions, with -1 for a hotkey not in the list. load reads back in exactly this order.
    */
   public static void save(DataOutputStream out) throws IOException {
      out.writeInt(itemList.size());
      int hotkey1Index = -1;
      int hotkey2Index = -1;
      int index = 0;
      Enumeration items = itemList.elements();

      while (items.hasMoreElements()) {
         Goods goods;
         out.writeShort((short)(goods = (Goods)items.nextElement()).id);
         out.writeShort((short)goods.count);
         if (goods == hotkeyGoods1) {
            hotkey1Index = index;
         }

         if (goods == hotkeyGoods2) {
            hotkey2Index = index;
         }

         index++;
      }

      for (int slot = 0; slot < equipSlots.length; slot++) {
         if (equipSlots[slot] != null) {
            out.writeBoolean(true);
            out.writeShort((short)equipSlots[slot].id);
            out.writeShort((short)equipSlots[slot].count);
         } else {
            out.writeBoolean(false);
         }
      }

      out.writeInt(gold);
      out.writeInt(hotkey1Index);
      out.writeInt(hotkey2Index);
   }

   /**
    * Replaces the goods list with new objects, so the hotkeys can only be resolved by position
    * after the list is rebuilt.
    */
   public static void load(DataInputStream in) throws IOException {
      itemList.removeAllElements();
      int count = in.readInt();

      for (int n = 0; n < count; n++) {
         short goodsId = in.readShort();
         short goodsCount = in.readShort();
         Goods goods;
         (goods = Goods.create(goodsId)).count = goodsCount;
         itemList.addElement(goods);
      }

      for (int slot = 0; slot < equipSlots.length; slot++) {
         if (in.readBoolean()) {
            short itemId = in.readShort();
            short itemCount = in.readShort();
            Item item;
            (item = Item.create(itemId)).count = itemCount;
            equipSlots[slot] = item;
         } else {
            equipSlots[slot] = null;
         }
      }

      gold = in.readInt();
      int index;
      if ((index = in.readInt()) >= 0) {
         hotkeyGoods1 = (Goods)itemList.elementAt(index);
      } else {
         hotkeyGoods1 = null;
      }

      if ((index = in.readInt()) >= 0) {
         hotkeyGoods2 = (Goods)itemList.elementAt(index);
      } else {
         hotkeyGoods2 = null;
      }
   }

   static {
      // Starting state: 200 gold, an empty goods list and 12 empty slots.
      gold = 200;
      itemList = new Vector();
      equipSlots = new Item[12];
   }
}
