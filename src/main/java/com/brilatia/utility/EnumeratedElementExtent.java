package com.brilatia.utility;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The set of elements of one EnumeratedElement type, looked up by id.
 */
public class EnumeratedElementExtent
{
	private final Map m_elements = new LinkedHashMap();

	protected EnumeratedElementExtent()
	{
	}

	void add(EnumeratedElement element)
	{
		m_elements.put(element.toString(), element);
	}

	public EnumeratedElement get(String id)
	{
		return (EnumeratedElement)m_elements.get(id);
	}

	public Collection getElements()
	{
		return Collections.unmodifiableCollection(m_elements.values());
	}
}
