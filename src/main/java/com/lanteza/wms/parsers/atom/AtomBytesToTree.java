package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses ISO/IEC 14496-12 bytes into a tree of boxes. The root holds the top-level boxes; the
 * children of container boxes (moov, trak, mdia, minf, stbl, mvex, moof, traf) are parsed too.
 */
public class AtomBytesToTree
{
	/**
	 * Only these types are searched for child boxes; any other box keeps its children inside its
	 * data.
	 */
	private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf");

	static class Atom implements IAtom
	{
		String type = null;
		byte[] uuid = null;
		byte[] data = null;
		List<Atom> children = new ArrayList<Atom>();

		public byte[] getData()
		{
			return data;
		}

		public IAtom getAtom(String type)
		{
			return getAtom(type, null);
		}

		public IAtom getAtom(String type, byte[] uuid)
		{
			for (Atom child : children)
			{
				// A null uuid matches any usertype, and the first matching child wins.
				if (child.type.equals(type) && (uuid == null || Arrays.equals(uuid, child.uuid)))
					return child;
			}
			return null;
		}

		@Override
		public String toString()
		{
			return "["+type+(uuid == null ? "" : " "+BufferUtils.encodeHexString(uuid))+" "+data.length+" "+children+"]";
		}
	}

	public IAtom bytesToAtoms(byte[] buffer)
	{
		Atom root = new Atom();
		root.type = "root";
		// The root's data is the whole buffer, not a copy.
		root.data = buffer;
		parseChildren(root, buffer, 0, buffer.length);
		return root;
	}

	/**
	 * A box of size 1 has a 64-bit size after its type, a box of size 0 runs to the end; a box
	 * that does not fit ends the parse.
	 */
	private void parseChildren(Atom parent, byte[] buffer, int offset, int end)
	{
		// Eight bytes (size and type) must remain for another box header.
		while (offset + 8 <= end)
		{
			long size = BufferUtils.byteArrayToLong(buffer, offset, 4);
			int header = 8;
			// Worked: a size field of 1 followed by a 64-bit 0x20 gives a 32-byte box with its
			// payload at offset+16. Without those 16 bytes, size stays 1 and the box is dropped
			// below as smaller than its header.
			if (size == 1 && offset + 16 <= end)
			{
				size = BufferUtils.byteArrayToLong(buffer, offset + 8, 8);
				header = 16;
			}
			else if (size == 0)
				size = end - offset;
			Atom atom = new Atom();
			atom.type = new String(buffer, offset + 4, 4, StandardCharsets.ISO_8859_1);
			if (atom.type.equals("uuid"))
			{
				// Clamped to end. A box whose usertype is cut short also fails the check below.
				atom.uuid = Arrays.copyOfRange(buffer, offset + header, Math.min(end, offset + header + 16));
				header += 16;
			}
			// A box shorter than its own header, or running past end, stops this level; the boxes
			// after it are not parsed.
			if (size < header || offset + size > end)
				break;
			// offset + size is within end here, so the int casts cannot overflow.
			atom.data = Arrays.copyOfRange(buffer, offset + header, (int)(offset + size));
			if (CONTAINERS.contains(atom.type))
				parseChildren(atom, buffer, offset + header, (int)(offset + size));
			parent.children.add(atom);
			offset += size;
		}
	}
}
