package net.parentlink.common.util;

/** A one-argument function (PLUtil.map). */
public interface Function<A, B>
{
	B apply( A value );
}
