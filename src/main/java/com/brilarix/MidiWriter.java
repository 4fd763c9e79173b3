/*
 * Writes a one-track MIDI file: open() writes the file header, track header and a tempo event, the
 * write methods append channel events, and close() adds end-of-track and patches the track length.
 * trackSize tallies each track byte written, so calls must go open, then events, then close once.
 */
package com.brilarix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MidiWriter {

	private String path;
	private RandomAccessFile file;
	// number of tempo ticks in a beat
	private int division;
	private int tempo, lengthOffset, trackSize;
	
	public MidiWriter(String path, int tempo, int division) {
		this.path = path;
		// Beats per minute become microseconds per beat, rounded: 120 gives 500000.
		this.tempo = (int)((60f / tempo * 1000000f) + 0.5f);
		this.division = division;
	}
	
	/**
	 * Returns false when the file cannot be opened or its header not written; nothing else may be
	 * called then.
	 */
	public boolean open() {
		try {
			File f = new File(path);
			f.delete();
			file = new RandomAccessFile(path, "rw");
			// 14 bytes of file header (length 6, format 0, one track), 8 of track header whose
			// zero length close() fills in, and 7 of tempo event.
			ByteBuffer buffer = ByteBuffer.allocate(29);
			buffer.order(ByteOrder.BIG_ENDIAN);
			buffer.putInt(0x4D546864);
			buffer.putInt(6);
			buffer.putShort((short)0);
			buffer.putShort((short)1);
			buffer.putShort((short)division);
			buffer.putInt(0x4D54726B);
			buffer.putInt(0);
			// tempo
			buffer.putInt(0xFF5103);
			buffer.put((byte)(tempo >>> 16 & 0xFF));
			buffer.put((byte)(tempo >>> 8 & 0xFF));
			buffer.put((byte)(tempo & 0xFF));
			lengthOffset = 18;
			trackSize = 7;
			file.write(buffer.array());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void writeProgramChange(int channel, int instrument) {
		// delta time
		byte[] data = {0x0, (byte) (0xC0 | (channel & 0x0F)), (byte)instrument};
		trackSize += 3;
		try {
			file.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeNoteOn(int time, int channel, int note, int velocity) {
		// delta time
		byte[] data = new byte[10];
		int offset = writeVarLength(time, data);
		// note on + channel
		data[6] = (byte) (0x90 | (channel & 0x0F));
		data[7] = (byte)note;
		data[8] = (byte)velocity;
		// Bytes from offset through index 8 are sent: the delta time plus three event bytes.
		trackSize += 9 - offset;
		try {
			file.write(data, offset, 9 - offset);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeNoteOff(int time, int channel, int note) {
		// delta time
		byte[] data = new byte[10];
		int offset = writeVarLength(time, data);
		// note off + channel
		data[6] = (byte) (0x80 | (channel & 0x0F));
		data[7] = (byte)note;
		data[8] = 0;
		trackSize += 9 - offset;
		try {
			file.write(data, offset, 9 - offset);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.BIG_ENDIAN);
		try {
			buffer.putInt(0xFF2F00);
			file.write(buffer.array());
			trackSize += 4;
			((Buffer) buffer).rewind();
			buffer.putInt(trackSize);
			file.seek(lengthOffset);
			file.write(buffer.array());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Encodes value as a variable-length quantity ending at index 5, seven bits per byte with 0x80
	 * on all but the last, and returns its first index: 200 gives 0x81 0x48 and returns 4.
	 */
	private int writeVarLength(int value, byte[] data) {
		int offset = 5;
		data[offset] = (byte)(value & 0x7F);
		while ((value & ~0x7F) != 0) {
			value = value >>> 7;
			offset--;
			data[offset] = (byte)(0x80 | value & 0x7F);
		}
		return offset;
	}

}
