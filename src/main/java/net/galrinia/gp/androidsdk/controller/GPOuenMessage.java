/*
 * Holds one cheer message's sender name, text and optional color and size strings, with a running
 * flag that start and end switch.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * 応援メッセージ. 色・サイズはnull可。
 */
public class GPOuenMessage {
	private String _name;
	private String _text;
	private String _color;
	private String _size;
	private boolean _running;

	public GPOuenMessage(String name, String text, String color, String size) {
		_name = name;
		_text = text;
		_color = color;
		_size = size;
	}

	public void start() { _running = true; }
	public void end() { _running = false; }
}
