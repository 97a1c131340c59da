/**
 * An actor with no behaviour: init gives it empty extraData and update always returns false. Both
 * mappings return -1, so playAnim does nothing.
 */
public final class PassiveActor extends LevelObject
{
    @Override
    public final void init() {
        this.extraData = new int[0];
    }

    public PassiveActor(final int id) {
        super();
    }

    @Override
    public final boolean update(final short phase) {
        return false;
    }

    @Override
    public final short mapAnim(final short anim) {
        return -1;
    }

    @Override
    public final byte mapDir(final short dir) {
        return -1;
    }
}
