package com.brilatia.utility;

/**
 * Two values used together as one key. Either value may be null.
 */
public class Pair
{
	private final Object m_first;

	private final Object m_second;

	public Pair(Object first, Object second)
	{
		m_first = first;
		m_second = second;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof Pair))
			return false;
		Pair pair = (Pair)other;
		return java.util.Objects.equals(m_first, pair.m_first) && java.util.Objects.equals(m_second, pair.m_second);
	}

	public int hashCode()
	{
		return java.util.Objects.hash(m_first, m_second);
	}
}
