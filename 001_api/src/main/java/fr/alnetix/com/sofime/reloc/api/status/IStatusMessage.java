package fr.alnetix.com.sofime.reloc.api.status;

/**
 * {@link TypedMap} key - value pairs.
 *
 */
public interface IStatusMessage {
    /**
     * {@link TypedMap} keys and fields are <b>connected</b>.
     * @return the {@link TypedMap} key
     */
    public String getKey();
    /**
     * The display label and the value paired with the key above.
     */
    public String getLabel();
    public String getValue();
}
