/**
 * Holds three fixed hint strings in a public array; the class cannot be instantiated.
 */
public final class HintTexts
{
    public static final String[] hintTexts;

    static {
        hintTexts = new String[] { "按住\u201c8键\u201d可以蓄力，蓄满后松开，可以放出\u201c闪杀技\u201d。", "\u201c神物\u201d分布在游戏各个场景中，努力去探查地图吧。", "吸到足够的\u201c魂\u201d后，就去锻造自己的武具吧。" };
    }

    private HintTexts() {
    }
}
