/*
 * Stand-in for the maker's common library (com.dalnonex.common.misc): casts of generic types that
 * the compiler cannot check, kept in one place.
 */
package com.dalnonex.common.misc;

import java.util.Collection;

public final class UncheckedCast
{
	private UncheckedCast()
	{
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> collection(Collection<?> collection)
	{
		return (Collection<T>) collection;
	}
}
