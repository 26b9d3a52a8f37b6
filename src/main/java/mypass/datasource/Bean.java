package mypass.datasource;

/**
 * Common read-only view of a stored entry; each subclass supplies its own title, contact fields,
 * position and type code.
 */
public abstract class Bean {

    public abstract String getDescription();

    public abstract String getEmail();

    public abstract String getTitle();

    public abstract String getUsername();

    public abstract int getPos();

    public abstract int getType();

}
