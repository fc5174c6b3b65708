package com.brilatia.utility;

import java.io.Serializable;

/**
 * One element of a fixed set of values, known by its id. Each element registers itself with
 * the extent that holds the set.
 */
public class EnumeratedElement implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String m_elementId;

	protected EnumeratedElement(EnumeratedElementExtent extent, String id)
	{
		m_elementId = id;
		extent.add(this);
	}

	public String toString()
	{
		return m_elementId;
	}
}
