/*
 * Describes one log level attribute for the metatype service: an integer with the options -1
 * inherit, 1 error, 2 warning, 3 info, 4 debug and 5 trace, inheriting by default. OCD lists one
 * for the bundle level and one per logger name.
 */
package com.zalnoren.mbs.impl.services.slf4j.meta;

import java.util.Arrays;

import org.osgi.service.metatype.AttributeDefinition;

public final class AD implements AttributeDefinition {
	private static final String[] LEVEL_VALUES = { "-1", "1", "2", "3", "4", "5" };
	private static final String[] LEVEL_LABELS = { "inherit", "error", "warning", "info", "debug", "trace" };

	/**
	 * The level of the whole bundle, under the key "level".
	 */
	public static final AD LOG_LEVEL_BUNDLE = newLogLevel("level", "Bundle log level",
			"Log level of the whole bundle");

	private final String id;
	private final String name;
	private final String description;

	private AD(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns a log level attribute with the given id, name and description.
	 */
	public static AD newLogLevel(String id, String name, String description) {
		return new AD(id, name, description);
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public int getCardinality() {
		return 0;
	}

	public int getType() {
		return INTEGER;
	}

	public String[] getOptionValues() {
		return LEVEL_VALUES.clone();
	}

	public String[] getOptionLabels() {
		return LEVEL_LABELS.clone();
	}

	/**
	 * Returns "" for one of the level options, else the reason it is none.
	 */
	public String validate(String value) {
		return Arrays.asList(LEVEL_VALUES).contains(value) ? "" : "Not a log level: " + value;
	}

	public String[] getDefaultValue() {
		return new String[] { "-1" };
	}
}
