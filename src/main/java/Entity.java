/**
 * Something the hero can own or learn: goods, equipment and skills.
 */
public abstract class Entity {
    /** How many the owner holds. */
    public int count = 1;

    public abstract String getName();

    public abstract String getDescription();

    public abstract int getId();
}
