/*
 * Parses one list line into a file name, download URL, expected size, CRC and line number.
 */
package net.galrinia.gp.androidsdk.csres;

/**
 * One line of downloadlist.csv.
 * Format: name,size,crc (comma separated, no header; size in bytes and the unsigned CRC32 of the
 * whole file, both decimal), e.g. "res00000.bin,1048576,3735928559". The file is fetched from
 * baseUrl + name. A line that does not parse keeps size and CRC at -1, so it never matches a file.
 */
public class GPResCSVInfo {
	public String _url;
	public String _resName;
	public long _filesize = -1;
	public long _crc = -1;
	public int _lineNum;

	public GPResCSVInfo(String baseUrl, String csvLine, int lineNumber) {
		String[] col = csvLine.split(",");
		_resName = col[0].trim();
		_url = baseUrl + _resName;
		_lineNum = lineNumber;
		try {
			// Missing columns throw inside the try and leave -1; if the size parses but the CRC
			// does not, only the CRC stays -1.
			_filesize = Long.parseLong(col[1].trim());
			_crc = Long.parseLong(col[2].trim());
		} catch (Exception e) {
		}
	}
}
