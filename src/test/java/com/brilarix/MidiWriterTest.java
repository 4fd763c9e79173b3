/*
 * Writes a short file with MidiWriter and reads it back with javax.sound.midi, checking the
 * resolution, the tempo, the event order and the ticks. The times passed to the write calls are
 * deltas from the previous event: 0, 96, 200 and 96 become absolute ticks 0, 96, 296 and 392.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiWriterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenFileParsesBackToTheSameTempoAndNotes() throws Exception {
		File f = tmp.newFile("song.mid");
		// The resolution read back is 96, and 120 bpm must come back as 500000 microseconds per
		// quarter.
		MidiWriter w = new MidiWriter(f.getPath(), 120, 96);
		w.open();
		w.writeProgramChange(0, 5);
		w.writeNoteOn(0, 0, 69, 100);
		w.writeNoteOff(96, 0, 69);
		w.writeNoteOn(200, 0, 72, 64);
		w.writeNoteOff(96, 0, 72);
		w.close();

		Sequence seq = MidiSystem.getSequence(f);
		assertEquals(96, seq.getResolution());
		Track track = seq.getTracks()[0];
		List<String> notes = new ArrayList<>();
		int tempo = 0;
		for (int i = 0; i < track.size(); i++) {
			MidiEvent e = track.get(i);
			if (e.getMessage() instanceof MetaMessage && ((MetaMessage) e.getMessage()).getType() == 0x51) {
				byte[] d = ((MetaMessage) e.getMessage()).getData();
				// The tempo meta event (type 0x51) holds 3 big-endian bytes of microseconds per
				// quarter note.
				tempo = (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | d[2] & 0xFF;
			} else if (e.getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) e.getMessage();
				// Standard MIDI command values: 192 is program change, 144 is note on and 128 is
				// note off. Note-offs are expected with velocity 0.
				notes.add(e.getTick() + ":" + m.getCommand() + ":" + m.getData1() + ":" + m.getData2());
			}
		}
		assertEquals(500000, tempo);
		assertEquals(List.of("0:192:5:0", "0:144:69:100", "96:128:69:0", "296:144:72:64", "392:128:72:0"), notes);
	}
}
