/*
 * Loads a node file into an ordered list, then writes each segment's bytes out as the files that
 * list assigns to it, in list order. check reports the first file that is still missing or short.
 */
package net.galrinia.gp.androidsdk.csres;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Unpacks the segments res%05d.bin (also resC/resU%05d.bin) with the help of their node file
 * (csres.node.bin, csresC.node.bin, csresU.node.bin).
 * Node file: UTF-8 text, one packed file a line: segment,name,size (decimal). Segment N is the
 * plain concatenation of the bytes of its files, in the order of the node file. Files are written
 * in that order, so the first one missing or short in the output directory shows where an
 * interrupted unpack stands.
 */
public class unpack {
	private ArrayList<node> _nodes = new ArrayList<node>();

	/** ノードファイルを読む。なければfalse */
	public boolean open(String nodeFilePath) {
		// Clears first, so reopening replaces the list. Lines without exactly three columns are
		// skipped, but a bad number on a three-column line makes the whole open fail.
		_nodes.clear();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(nodeFilePath), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] col = line.split(",");
				if (col.length == 3) {
					_nodes.add(new node(Integer.parseInt(col[0].trim()), col[1].trim(), Long.parseLong(col[2].trim())));
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if (br != null) br.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The first file not yet complete in outDirPath, or null when nothing is unpacked yet or
	 * everything is.
	 */
	public node check(String outDirPath) {
		for (int i = 0; i < _nodes.size(); i++) {
			node n = _nodes.get(i);
			File f = new File(outDirPath, n._name);
			if (!f.isFile() || f.length() != n._size) {
				// A gap at the first entry means nothing is unpacked yet, so the result is null;
				// e.g. with a and b complete and c short, c is returned.
				return i == 0 ? null : n;
			}
		}
		return null;
	}

	/** セグメントファイルを展開する (deleteSegment: 読み込み後にセグメントを消す) */
	public boolean resegmentation(String segmentFilePath, String outDirPath, boolean deleteSegment) {
		File f = new File(segmentFilePath);
		byte[] data = new byte[(int) f.length()];
		FileInputStream is = null;
		try {
			is = new FileInputStream(f);
			for (int n = 0, r; n < data.length && (r = is.read(data, n, data.length - n)) > 0; n += r);
		} catch (Exception e) {
			return false;
		} finally {
			try { if (is != null) is.close(); } catch (Exception e) {}
		}
		if (deleteSegment) {
			// The segment is deleted right after reading and before unpacking, so it is gone even
			// if unpacking then fails.
			f.delete();
		}
		return resegmentation(data, f.getName(), outDirPath);
	}

	/** セグメントの中身(名前 xxx%05d.bin)を展開する */
	public boolean resegmentation(byte[] data, String segmentName, String outDirPath) {
		// The five digits before .bin give the segment number, e.g. resC00012.bin gives 12.
		int segment = Integer.parseInt(segmentName.substring(segmentName.length() - 9, segmentName.length() - 4));
		int pos = 0;
		try {
			for (node n : _nodes) {
				if (n._segment != segment) {
					continue;
				}
				File f = new File(outDirPath, n._name);
				f.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(f);
				try {
					os.write(data, pos, (int) n._size);
				} finally {
					os.close();
				}
				pos += n._size;
			}
		} catch (Exception e) {
			return false;
		}
		// True only when the segment's file sizes add up exactly to the data, e.g. sizes 100 and
		// 50 against 150 bytes; too little data throws and returns false.
		return pos == data.length;
	}
}
