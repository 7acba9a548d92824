/*
 * Immutable holder of a key, label and value implementing IStatusMessage; each getter returns its
 * constructor argument unchanged.
 */
package fr.alnetix.com.sofime.reloc.status;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;

public class StatusMessage implements IStatusMessage {

    private final String _key;
    private final String _label;
    private final String _value;

    public StatusMessage(final String key, final String label, final String value) {

        _key = key;
        _label = label;
        _value = value;
    }

    public String getKey() {

        return _key;
    }

    public String getLabel() {

        return _label;
    }

    public String getValue() {

        return _value;
    }
}
