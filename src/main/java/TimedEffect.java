/**
 * Plays an animation on behalf of a parent actor. attach records the parent, countdown and loop,
 * then switches to state 1 and plays the given animation. In state 1, each update on which the
 * sprite reports the last frame lowers countdown. At zero it clears the parent's waiting flag, so
 * advance resumes the parent's paused script, and a looping effect returns to state 0. A countdown
 * of 0 never releases the parent.
 */
public final class TimedEffect extends LevelObject
{
    @Override
    public final boolean update(final short phase) {
        switch (phase) {
            case 1: {
                final LevelObject self = this;
                final AnimationData animData = GameCanvas.sprites[self.props[6]];
                if (animData.isLastFrame((int)self.props[7], self.dirs) && self.countdown > 0) {
                    --self.countdown;
                    if (self.countdown <= 0) {
                        self.parent.waiting = false;
                        if (self.loop) {
                            self.setState((short)0);
                        }
                    }
                    break;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public final byte mapDir(final short dir) {
        return (byte)dir;
    }

    @Override
    public final short mapAnim(final short anim) {
        return anim;
    }

    @Override
    public final void init() {
    }

    @Override
    public final void attach(final LevelObject parent, final int anim, final int countdown, final boolean loop) {
        super.attach(parent, anim, countdown, loop);
        this.setState((short)1);
        this.playAnim((short)anim, this.props[15]);
    }
}
