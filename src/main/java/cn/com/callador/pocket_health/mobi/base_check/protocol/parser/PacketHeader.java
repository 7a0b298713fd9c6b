/*
 * Holds one packet header found by PacketParser. It keeps the first three raw header bytes, the
 * payload length and the command taken from the decoded seven-byte window, and the seventh byte as
 * checksum. The parser uses the three raw bytes as inputs when decoding each payload byte, the
 * length to know when the payload is complete, and the command to choose how to handle it.
 */
package cn.com.callador.pocket_health.mobi.base_check.protocol.parser;

final class PacketHeader {
	private int header1;
	private int header2;
	private int header3;
	private int length;
	private int command;
	private int checksum;

	final PacketParser parser;

	PacketHeader(PacketParser parser) {
		this.parser = parser;
	}

	public final int getHeader1() {
		return header1;
	}

	public final void setHeader1(int header1) {
		this.header1 = header1;
	}

	public final int getHeader2() {
		return header2;
	}

	public final void setHeader2(int header2) {
		this.header2 = header2;
	}

	public final int getHeader3() {
		return header3;
	}

	public final void setHeader3(int header3) {
		this.header3 = header3;
	}

	public final int getLength() {
		return length;
	}

	public final void setLength(int length) {
		this.length = length;
	}

	public final int getCommand() {
		return command;
	}

	public final void setCommand(int command) {
		this.command = command;
	}

	public final void setChecksum(int checksum) {
		this.checksum = checksum;
	}
}
