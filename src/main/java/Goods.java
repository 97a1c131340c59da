/*
 * Wraps one row of the goods table: loadGoodsData reads the "goods" resource into shared static
 * arrays once, and each object built by create copies its name and description from those arrays
 * by id, while property lookups read the shared arrays on every call. loadGoodsData must run
 * before create.
 */
import java.io.DataInputStream;

public final class Goods extends Entity {
   private static DataTable goodsData;
   private static String[][][] goodsNames;
   private static short[][][] goodsProperties;
   public final int id;
   public final String name;
   public final String description;

   public static void loadGoodsData() {
      try {
         DataInputStream in = GameCanvas.openResource("goods");
         goodsData = TableLoader.load(in);
         goodsNames = (String[][][])goodsData.getEntry("goods_name").getValue();
         goodsProperties = (short[][][])goodsData.getEntry("goods_property").getValue();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Negative ids give null; any other id indexes the loaded arrays directly and must lie inside
    * the table.
    */
   public static Goods create(int goodsId) {
      if (goodsId < 0) {
         return null;
      } else {
         Goods goods = new Goods(goodsId);
         return goods;
      }
   }

   private Goods(int id) {
      this.id = id;
      this.name = goodsNames[id][0][0];
      this.description = goodsNames[id][1][0];
   }

   public final String getName() {
      return this.name;
   }

   public final String getDescription() {
      return this.description;
   }

   /**
    * Properties 0 to 9 return the first value of that column; any other property number gives -1.
    */
   public final short getProperty(int property, int unused) {
      return property >= 0 && property < 10 ? goodsProperties[this.id][property][0] : -1;
   }

   public final short[] getPropertyRow(int unused) {
      return goodsProperties[this.id][4];
   }

   public final int getId() {
      return this.id;
   }
}
