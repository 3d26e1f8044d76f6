package com.lanteza.wms.parsers.atom;

/**
 * A box (atom) of an ISO/IEC 14496-12 byte stream and its child boxes.
 */
public interface IAtom
{
	/**
	 * The box payload: the bytes after the header (and after the usertype of a uuid box).
	 */
	public byte[] getData();

	/**
	 * The first child box of that type, or null.
	 */
	public IAtom getAtom(String type);

	/**
	 * The first child box of that type and usertype (uuid boxes), or null.
	 */
	public IAtom getAtom(String type, byte[] uuid);
}
