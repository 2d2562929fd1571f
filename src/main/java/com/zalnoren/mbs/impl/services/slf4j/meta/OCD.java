/*
 * Describes one configuration object class for the metatype service: an id, a name, a description
 * and an ordered list of attribute definitions, given at construction or added one at a time.
 */
package com.zalnoren.mbs.impl.services.slf4j.meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public final class OCD  implements ObjectClassDefinition {
	private final String id;
	private final String name;
	private final String description;
	/**
	 * Stays null until a list or a non-null array is given, or until the first definition is
	 * added.
	 */
	private List definitions;
		
	public OCD(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}
	
	public OCD(String id, String name, String description, List definitions) {
		this(id, name, description);
		this.definitions = definitions;
	}
	
	public OCD(String id, String name, String description, AttributeDefinition[] definitions) {
		this(id, name, description);
		if(null != definitions) this.definitions = new ArrayList(Arrays.asList(definitions));
	}
	
	public void addAttributeDefinition(AttributeDefinition def) {
		if(null == definitions) definitions = new ArrayList();
		definitions.add(def);
	}
	
	public final String getName() {
		return this.name;
	}

	public final String getID() {
		return this.id;
	}

	public final String getDescription() {
		return this.description;
	}

	public final InputStream getIcon(int size) throws IOException {
		return null;
	}

	public AttributeDefinition[] getAttributeDefinitions(int filter) {
		// The filter argument is not consulted, so every stored definition is returned. When there
		// are none the result is null rather than an empty array.
		if(null == definitions || definitions.isEmpty()) return null;
		
		return (AttributeDefinition[])
			definitions.toArray(new AttributeDefinition[definitions.size()]);
	}
	
}
