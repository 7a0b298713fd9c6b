/*
 * Decodes a stream by XOR-ing each byte with 0x6d as it is read.
 */
package cn.com.callador.pocket_health.mobi.util;

import java.io.IOException;
import java.io.InputStream;

//用于对输入流读取处理的功能
final class XorInputStream extends InputStream {
	private InputStream source = null;
	public XorInputStream(InputStream source) {
		this.source = source;
	}
	//对字节流进行异或解码
	//异或密钥是0x6d
	@Override
	public final int read() throws IOException {
		// Only read() is overridden, so bulk reads and close use InputStream's defaults, and close
		// leaves the source open. Each byte comes back in 0..255; a stored 0xff, for example,
		// reads as 0x92.
		int res = source.read();
		//流结束标记不参与异或
		if (res == -1) return -1;
		return res ^ 0x6d;  //异或加密,密钥是0x6d
	}
}
