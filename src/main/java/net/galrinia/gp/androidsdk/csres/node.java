/*
 * Holds one packed file's segment number, name and byte length, read from a node file line.
 */
package net.galrinia.gp.androidsdk.csres;

/**
 * One file packed in the res%05d.bin segments, as listed in a node file (see unpack).
 */
public class node {
	int _segment;
	String _name;
	long _size;

	node(int segment, String name, long size) {
		_segment = segment;
		_name = name;
		_size = size;
	}

	// このファイルを収めたセグメントの番号
	public int segment_begin() {
		return _segment;
	}
}
