package com.ixtatec.fastfurious63d;

/**
 * Bit-level stream: each read or write gives its field width in bits.
 */
interface DataStream
{
	void open() throws Exception;

	int readBits(int bitCount);
	void writeBits(int value, int bitCount);

	void flush();

	int available();
	int position();

	int readValue(int bitCount);
	void writeValue(int bit, int pos);
}
