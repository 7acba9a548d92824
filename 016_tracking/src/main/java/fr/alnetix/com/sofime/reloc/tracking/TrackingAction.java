package fr.alnetix.com.sofime.reloc.tracking;

import java.util.HashMap;
import java.util.Map;

public enum TrackingAction {

	CREATE(1),
	READ(2),
	UPDATE(3),
	DELETE(4),
	READ_BINARY(5);


	private int value;
	private static Map map = new HashMap<>();

	TrackingAction(int value) {
		this.value = value;
	}

	static {
		for (final TrackingAction cat : values()) {
			map.put(cat.value, cat);
		}
	}

	public static TrackingAction valueOf(int action) {
		return (TrackingAction) map.get(action);
	}

	public int getValue() {
		return value;
	}
}
