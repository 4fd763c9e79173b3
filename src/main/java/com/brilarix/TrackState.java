/*
 * Keeps shared state for a project's eight tracks in static arrays. For each track it records
 * whether the WAV is missing, whether it is muted, whether it can be selected, its duration, its
 * min/max envelope and its peak levels. Constructing an instance resets availability and cached
 * file peaks, reads the "muted" file, then runs loadTrack on every track. loadTrack checks the WAV
 * header, quarantines files that fail, and then reads or rebuilds the .env envelope. The selection
 * is the lowest-numbered missing track, and it is the only track marked unavailable. deleteTrack
 * and restoreTrack move a track's files and values to and from an undo directory. Because every
 * field is static, all instances and callers see the same state.
 */
package com.brilarix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TrackState {

	private static boolean[] missing = new boolean[8];
	private static boolean[] muted = new boolean[8];
	private static boolean[] available = new boolean[8];
	private static int[] durations = new int[8];
	/**
	 * Each track starts with a one-element placeholder, which loadTrack replaces with an array of
	 * frameCounts[track] entries. Index i of maxima and minima describes the same envelope frame.
	 */
	public static short[][] maxima = new short[8][1];
	public static short[][] minima = new short[8][1];
	private static short[] maxLevel = new short[8];
	private static short[] minLevel = new short[8];
	/**
	 * Extremes of the envelope saved under Original. NaN means not yet computed: getFilePeakDb
	 * fills these lazily and deleteTrack resets them to NaN.
	 */
	private static float[] fileMax = new float[8];
	private static float[] fileMin = new float[8];
	private static int[] frameCounts = new int[8];
	/**
	 * Set by isValidWav from the last header it checked; stays -1 until then.
	 */
	private static int sampleRate = -1;
	/**
	 * -1 means no track is missing, so there is nothing to select.
	 */
	private static int selected = -1;

	/**
	 * Reads length bytes as an unsigned little-endian number. The loop folds bytes from the
	 * highest address down to offset+1, then adds the byte at offset last as the lowest byte. For
	 * example, bytes 0x01, 0x02 with length 2 give 0x0201.
	 */
	private static long getLongLittleEndian(byte[] buffer, int offset, int length) {
		long value = 0;
		length--;
		for ( int b = offset + length; b > offset; b-- ) {
			value = (value << 8) + (buffer[b] & 0xFF);
		}
		value = (buffer[offset] & 0xFF) + (value<<8);
		return value;
	}

	public TrackState() {
		for (int t=0; t<8; t++) {
			// NaN is the "not computed" marker that getFilePeakDb tests with Float.compare.
			fileMax[t] = Float.NaN;
			fileMin[t] = Float.NaN;
			// All tracks are made available before loading, so afterwards only the chosen
			// selection is unavailable.
			available[t] = true;
		}
		
		loadTracks();
		
		// Select the first missing track
		selected = firstMissing();
		if (selected >= 0)
			available[selected] = false;
	}
	
	public static int getDuration(int track) {		
		return durations[track];
	}
	
	/**
	 * Re-picks the first missing track. With none missing, every track becomes available again.
	 * Otherwise selectTrack applies the choice, but it changes nothing if that track is already
	 * unavailable.
	 */
	public static void refreshSelection() {
		selected = firstMissing();
		
		if (selected < 0) {
			for (int t=0; t<8; t++) {
				available[t] = true;
			}
		} else {
			selectTrack(selected);
		}
	}

	private static int firstMissing() {
		for (int t=0; t<8; t++) {
			if (missing[t])
				return t;
		}
		return -1;
	}	
	
	/**
	 * Gets the file peak level in dB for a given track
	 */
	public static float getFilePeakDb(int track) {
		float peak;
		
		// Float.compare treats NaN as equal to NaN, unlike ==, so this detects the not-computed
		// marker.
		if (Float.compare(fileMax[track], Float.NaN) == 0) {
			File envFile = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".env");
			// Each frame takes 4 bytes: a 2-byte minimum in the first half of the file and a
			// 2-byte maximum in the second half. A 400-byte file gives 100 frames, with minima in
			// bytes 0–199 and maxima in bytes 200–399.
			int nbFrames = (int) envFile.length() / 4;
			// An empty or absent envelope returns the -1000 dB sentinel and leaves the cache as
			// NaN, so the file is read again on the next call.
			if (nbFrames == 0)
				return -1000.0F;
			short[] minTem = new short[nbFrames];
			short[] maxTem = new short[nbFrames];
			byte[] env = new byte[nbFrames*2];
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(envFile);
				fis.read(env, 0, nbFrames*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ByteBuffer.wrap(env).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(minTem);
			try {
				// The second read continues from where the first stopped, so it picks up the
				// maxima half.
				fis.read(env, 0, nbFrames*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ByteBuffer.wrap(env).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(maxTem);
			try {
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileMax[track] = maxTem[0];
			fileMin[track] = minTem[0];
			for (int f=1; f<nbFrames; f++) {
				if (maxTem[f] > fileMax[track])
					fileMax[track] = maxTem[f];
				if (minTem[f] < fileMin[track])
					fileMin[track] = minTem[f];
			}
		}
		
		// Takes the larger magnitude and clamps it to at least 1 so log10 never sees zero. Peak
		// 32767 gives 0 dB; peak 1 gives about -90.3 dB.
		peak = Math.max(Math.abs(fileMax[track]), Math.abs(fileMin[track]));
		peak = Math.max(peak, 1);
		return 20*(float) Math.log10(peak/Short.MAX_VALUE);
	}
	
	/**
	 * Gets the peak level in dB for a given track
	 */
	public static float getPeakDb(int track) {
		
		if (isMissing(track)) {
			// Missing tracks report -100 dB, which is distinct from the -1000 dB that
			// getFilePeakDb uses for an empty envelope.
			return -100.0F;
		}
		
		float peak = Math.max(Math.abs((float) maxLevel[track]), Math.abs((float) minLevel[track]));
		peak = Math.max(peak, 1);
		return 20*(float) Math.log10(peak/Short.MAX_VALUE);
	}
	
	public static boolean isPlayable(int track) {
		return !missing[track] && !muted[track];
	}

	public static boolean isMissing(int track) {
		return missing[track];
	}
	
	public static boolean isAvailable(int track) {
		return available[track];
	}
	
	public static boolean isMuted(int track) {
		return muted[track];
	}

	/**
	 * Loads a track: checks its WAV file, then reads its peak envelope
	 * or computes and saves it, and updates the peak levels.
	 */
	public static void loadTrack(int track) {
		// Files on disk are numbered from one, so track 0 is Track1.wav.
		File file = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav");
		
		// isValidWav also quarantines a file that fails its checks, and marks the track missing.
		if (isValidWav(file)) {
			missing[track] = false;
		} else {
			missing[track] = true;
			// A duration of -1 marks a missing track; getMaxDuration never picks it because its
			// maximum starts at 1.
			durations[track] = -1;
			return;
		}
		
		WavFile w = new WavFile(track, false);
		durations[track] = w.getDurationMs();
				
		FileInputStream envFis = null;
		
		File envFile = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".env");

		// A file shorter than 4 bytes cannot hold one whole frame, so the envelope is rebuilt from
		// the WAV instead.
		if (envFile.exists() && envFile.length() > 3) {
			// Each frame is one 2-byte minimum plus one 2-byte maximum, so frames = bytes / 4.
			frameCounts[track] = (int) envFile.length() / 4;
			minima[track] = new short[frameCounts[track]];
			maxima[track] = new short[frameCounts[track]];
			byte[] env = new byte[frameCounts[track]*2];

			try {
				envFis = new FileInputStream(envFile);
				envFis.read(env, 0, frameCounts[track]*2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ByteBuffer.wrap(env).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(minima[track]);
			try {
				envFis.read(env, 0, frameCounts[track]*2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ByteBuffer.wrap(env).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(maxima[track]);
			try {
				envFis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// The rebuilt envelope has one more frame than getEnvelopeFrameCount reports.
			frameCounts[track] = w.getEnvelopeFrameCount() + 1;
			minima[track] = new short[frameCounts[track]];
			maxima[track] = new short[frameCounts[track]];
			
			w.computePeaks(minima[track], maxima[track]);

			// The buffer holds one half of the file: frameCounts 2-byte values, either minima or
			// maxima.
			byte[] env = new byte[frameCounts[track]*2];
			FileOutputStream envFos = null;
			try {
				envFos = new FileOutputStream(envFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Minima go out first and maxima second through the same buffer, the order both
			// readers of .env files expect. An envelope that can't be saved is kept in memory only.
			if (envFos != null) {
				ByteBuffer.wrap(env).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(minima[track]);
				try {
					envFos.write(env, 0, frameCounts[track]*2);
				} catch (IOException e) {
					e.printStackTrace();
				}
				ByteBuffer.wrap(env).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(maxima[track]);
				try {
					envFos.write(env, 0, frameCounts[track]*2);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					envFos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Scans the whole envelope to set the track's overall extremes, which getPeakDb turns into
		// decibels.
		maxLevel[track] = maxima[track][0];
		minLevel[track] = minima[track][0];
		for (int i=1; i<maxima[track].length; i++) {
			if (maxima[track][i] > maxLevel[track])
				maxLevel[track] = maxima[track][i];
			if (minima[track][i] < minLevel[track])
				minLevel[track] = minima[track][i];
		}
	}
	
	public static void selectTrack(int track) {
		// Only a missing track that is still available can become the selection; a negative index,
		// the current selection or a loaded track are ignored.
		if (track < 0) return;
		if (!available[track]) return;
		if (!missing[track]) return;
		
		// Every other track is freed so that exactly one track is unavailable after a selection.
		for (int t=0; t<8; t++) {
			available[t] = true;
		}
		available[track] = false;
		selected = track;
	}

	public void loadTracks() {
		// Muted flags are read before any track loads, because markCorrupt (reached through
		// loadTrack) rewrites the muted file from the in-memory flags.
		loadMuted();
		
		// Load the tracks
		for (int t=0; t<8; t++) {
			loadTrack(t);
		}
	}
		
	private void loadMuted() {
		File muteFile = new File(BrilarixActivity.getProjectPath() + "muted");
		char[] filec = new char[(int) (muteFile.length()*2)];
		String fileStr = null;
		
		for (int track = 0; track < 8; track++) {
			// Every flag is cleared first, so an absent or unreadable file leaves all tracks
			// unmuted.
			muted[track] = false;
		}
		
		FileInputStream fl = null;
		InputStreamReader isr = null;
		try {
			fl = new FileInputStream(muteFile);
			isr = new InputStreamReader(fl);
			isr.read(filec);
			fileStr = new String(filec);
		} catch (Exception e) {
			if (isr != null) {
				try {isr.close();
					fl.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return;
		} 
		try {isr.close();
			fl.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String [] lines = fileStr.split("\n");
		
		for (int i=0; i<lines.length - 1; i++) {// The last line is empty
			// Each line is a zero-based track index as written by saveMuted.
			muted[Integer.decode(lines[i]).intValue()] = true;
		}
		
	}
	
	/**
	 * Saves backup tracks in the Original directory.
	 */
	public static void backupOriginal(int track) throws IOException {
		File originalDir = new File(BrilarixActivity.getProjectPath() + "Original");
		if (! originalDir.exists())
			originalDir.mkdir();
		
		File file = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav");
		if (file.exists()) {
			File target = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".wav");
			if (! target.exists())
				AppUtils.copy(file, target);
		}
		
		File envFile = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".env");
		if (envFile.exists()) {
			File envTarget = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".env");
			if (! envTarget.exists())
				AppUtils.copy(envFile, envTarget);
		}
	}
	
	/**
	 * Reads the basic WAV header information (sample rate, channels, frames, header size).
	 * @param file The WAV file
	 * @param intValues Receives the sample rate, channels, frame count and header size
	 * @return true if the file is a 16-bit PCM WAV
	 */
	public static boolean readWavHeader(File file, int[] intValues) {

		FileInputStream fis;
		
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return false;
		}
		
		byte[] buffer = new byte[16]; // Max needed
		
		long chunkID;
		long chunkSize;
		// Counts down the bytes read so far. file.length() minus this value becomes the header
		// size reported in intValues[3].
		long remainingSize = file.length();
		
		boolean fmtFound = false;
		long audioSize = 0;
		
		boolean lookingInteresting = true;

		// This local shadows the static field, so reading a header here never changes what
		// getSampleRate returns.
		int sampleRate = 0;
		int nbChannels = 0;
		
		// RIFF
		try {
			if (fis.read(buffer, 0, 8) != 8) {
				lookingInteresting = false;
			}
		} catch (IOException e) {
			lookingInteresting = false;
		}
		if (lookingInteresting) {
			remainingSize -= 8;
			chunkID = getLongLittleEndian(buffer, 0, 4);
			chunkSize = getLongLittleEndian(buffer, 4, 4);
			// Chunk IDs are four ASCII bytes compared as one little-endian number.
			if (chunkID != 0x46464952) {// "RIFF")
				lookingInteresting = false;
			}
		}
		
		// WAVE
		try {
			if (lookingInteresting && fis.read(buffer, 0, 4) != 4) {
				lookingInteresting = false;
			}
		} catch (IOException e) {
			lookingInteresting = false;
		}
		if (lookingInteresting) {
			remainingSize -= 4;
			chunkID = getLongLittleEndian(buffer, 0, 4);
			if (chunkID != 0x45564157) {// "WAVE")
				lookingInteresting = false;
			}
		}
		
		// Chunks between "WAVE" and end of "data"
		while (lookingInteresting) {
			
			try {
				if (fis.read(buffer, 0, 8) != 8) {
					lookingInteresting = false;
					break;
				}
			} catch (IOException e) {
				lookingInteresting = false;
				break;
			}
			remainingSize -= 8;
			chunkID = getLongLittleEndian(buffer, 0, 4);
			chunkSize = getLongLittleEndian(buffer, 4, 4);
			
			if (chunkID == 0x20746d66) { // "fmt " PCM
				
				// Let's hope it's the correct fmt
				try {
					if (chunkSize < 16 || fis.read(buffer, 0, 16) != 16) {
						lookingInteresting = false;
						break;
					}
				} catch (IOException e) {
					lookingInteresting = false;
					break;
				}
				remainingSize -= 16;
				
				long format = getLongLittleEndian(buffer, 0, 2);
				if (format != 1) { // PCM
					lookingInteresting = false;
					break;
				}
				nbChannels = (int) getLongLittleEndian(buffer, 2, 2);
				if (nbChannels != 1 && nbChannels != 2) {
					lookingInteresting = false;
					break;
				}
				sampleRate = (int) getLongLittleEndian(buffer, 4, 4);
				int byteRate = (int) getLongLittleEndian(buffer, 8, 4);
				// For 16-bit samples, one frame takes 2 bytes per channel.
				int blockAlign = 2 * nbChannels;
				if (byteRate != blockAlign * sampleRate) {
					lookingInteresting = false;
					break;
				}
				format = getLongLittleEndian(buffer, 12, 2);
				if (format != blockAlign) {
					lookingInteresting = false;
					break;
				}
				format = getLongLittleEndian(buffer, 14, 2);
				if (format != 16) { // Bits per sample
					lookingInteresting = false;
					break;
				}
				
				// Skip and ignore surplus fmt bytes
				chunkSize -= 16;
				try {
					// Any fmt bytes beyond the 16 standard ones are skipped so that the next read
					// lands on the following chunk header.
					if (chunkSize > 0 && (int) fis.skip(chunkSize) != chunkSize) {
						lookingInteresting = false;
						break;
					}
				} catch (IOException e) {
					lookingInteresting = false;
					break;
				}
				remainingSize -= chunkSize;
				fmtFound = true;
			}
			else if (chunkID == 0x61746164) { // "data"
				// fmt should have come before data
				if (! fmtFound || chunkSize > remainingSize) {
					lookingInteresting = false;
					break;
				}
				// Ignore further bytes
				audioSize = chunkSize;
				break;
			}
			else { // No need for these additional chunks
				try {
					if ((int) fis.skip(chunkSize) != chunkSize) {
						lookingInteresting = false;
						break;
					}
				} catch (IOException e) {
					lookingInteresting = false;
					break;
				}
				remainingSize -= chunkSize;
			}
		}

		try {
			fis.close();
		} catch (IOException e) {
			return false;
		}
		
		if (lookingInteresting) {
			
			intValues[0] = sampleRate;
			intValues[1] = nbChannels;
			// Data bytes divided by 2 bytes per sample and by the channel count gives the frame
			// count.
			intValues[2] = (int) (audioSize / 2 / nbChannels); // Frames
			intValues[3] = (int) (file.length() - remainingSize); // Read bytes

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns defaultValue until isValidWav has stored a positive rate.
	 */
	public int getSampleRate (int defaultValue) {
		if (sampleRate <= 0)
			return defaultValue;

		return sampleRate;
	}
	
    /**
     * Stricter than readWavHeader. It expects the fixed 44-byte mono 16-bit PCM layout, with data
     * straight after a 16-byte fmt chunk and both size fields matching the file length. Any read
     * error or mismatch quarantines the file through markCorrupt.
     */
    private static boolean isValidWav(File file) {
    	
    	if (! file.exists()) {
			return false;
    	}
    	
    	byte[] header = new byte[44];
    	// The zero fill makes a file shorter than 44 bytes fail the checks below.
    	Arrays.fill(header, (byte) 0x00);
    	
    	try {
    		FileInputStream fis = new FileInputStream(file);
    		fis.read(header, 0, 44);
    		fis.close();
    	} catch (Exception e) {
    		markCorrupt(file);
    		return false;
    	}
    	
    	ByteBuffer buffer = ByteBuffer.wrap(header);
    	buffer.order(ByteOrder.LITTLE_ENDIAN);
    	
    	int length = (int) file.length();

		if (buffer.getInt(0) != 0x46464952) {// "RIFF"
			markCorrupt(file);
			return false;
		}
		// The RIFF size counts every byte after its own 8-byte header.
		if (buffer.getInt(4) != length - 8) {
			markCorrupt(file);
			return false;
		}
		if (buffer.getInt(8) != 0x45564157) { // "WAVE"
			markCorrupt(file);
			return false;
		}
		if (buffer.getInt(12) != 0x20746d66) { // "fmt "
			markCorrupt(file);
			return false;
		}
		if (buffer.getInt(16) != 16) {
			markCorrupt(file);
			return false;
		}
		if (buffer.getShort(20) != 1) { // PCM
			markCorrupt(file);
			return false;
		}
		if (buffer.getShort(22) != 1) { // mono
			markCorrupt(file);
			return false;
		}
		// The rate is stored before the byte-rate check, so even a file rejected below updates it.
		// At 44100 Hz mono, the expected byte rate is 88200.
		sampleRate = buffer.getInt(24);
		if (buffer.getInt(28) != 2*sampleRate) {
			markCorrupt(file);
			return false;
		}
		if (buffer.getShort(32) != 2) {
			markCorrupt(file);
			return false;
		}
		if (buffer.getShort(34) != 16) {
			markCorrupt(file);
			return false;
		}
		if (buffer.getInt(36) != 0x61746164) { // "data"
			markCorrupt(file);
			return false;
		}
		// The audio must run exactly from byte 44 to the end of the file.
		if (buffer.getInt(40) != length - 44) {
			markCorrupt(file);
			return false;
		}
		
		return true;
    }
    
	/**
	 * Toggles the mute/unmute state and saves the track status in the "muted" file.
	 * @param track
	 */
	public void toggleMute(int track) {
		
		muted[track] = !muted[track];
		saveMuted();
		// The view is refreshed only after the new state is saved.
		BrilarixActivity.trackViews[track].refresh();
	}
	
	/**
	 * Saves the muted tracks status in the "muted" file.
	 */	
	private static	void saveMuted() {
		// Rewrites the whole file with one muted index per line, each ending in "\n". This leaves
		// the trailing empty piece that loadMuted skips.
		File muteFile = new File(BrilarixActivity.getProjectPath() + "muted");
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(muteFile);
			osw = new OutputStreamWriter(fos);
			for (int t=0; t<8; t++) {
				if (muted[t])
					osw.write(Integer.toString(t) + "\n");
			}
			
			osw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				osw.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static int getMaxDuration() {
		
		// Starting at 1 means the result is at least 1, and missing tracks (duration -1) never
		// count. Muted tracks are also ignored.
		int max = 1;
		for (int t=0; t<8; t++) {
			if (durations[t] > max && !muted[t])
				max = durations[t];
		}
		return max;
	}
	
	
	// Quarantine a corrupt track file and remove its envelope
	private static void markCorrupt(File file) {
		// The track index comes from the last character before the 4-character extension.
		// ".../Track3.wav" becomes ".../Track3", whose last character '3' gives index 2.
		String path = file.getPath();
		path = path.substring(0, path.length() - 4);
		int track = Integer.parseInt(path.substring(path.length() - 1, path.length())) - 1;
		
		// The file is renamed to "<name>.wav.qua", and any earlier quarantined copy is deleted
		// first so the rename has a free target.
		File corrupted = new File(file.getPath() + ".qua");
		if (corrupted.exists())
			corrupted.delete();
		file.renameTo(corrupted);

		File peakFile = new File(path + ".env");
		if (peakFile.exists())
			peakFile.delete();
		// The track is unmuted and its duration and missing flag are set, which is the state
		// loadTrack leaves for an absent WAV.
		setMuted(track, false);
		durations[track] = -1;
		missing[track] = true;
	}
	
	/**
	 * Stores the gain as text, followed by a newline, in Track<n>.pef.
	 */
	public static void saveGain(int track, float gain) {
		File gainFile = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".pef");
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(gainFile);
			osw = new OutputStreamWriter(fos);
			
			osw.write(Float.toString(gain) + "\n");
			osw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				osw.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getFrameCount(int track) {
		return frameCounts[track];
	}
	
	public int getSelected() {
		return selected;
	}

	public static void setMuted(int track, boolean mute) {
		muted[track] = mute;
		saveMuted();
	}
	
	/**
	 * Removes a track and all related files, saves the undo information.
	 * If no track is selected, selects this one.
	 * Resets the track peak levels to 0.
	 * @param track
	 * @param clear If true clears the track mixer settings.
	 * @param undo Where the files are saved for undo, or null
	 */
	public static void deleteTrack(int track, boolean clear, UndoEntry undo) {
		
		File f;
		
		int t = track + 1;
		
		f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(t) + ".wav");
		if (f.exists()) {
			if (undo != null) {
				AppUtils.copy(f, new File(undo.getPath() + "Track" + Integer.toString(t) + ".wav"));
			}
			f.delete();
		}
		
		File envFile = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(t) + ".env");
		if (envFile.exists()) {
			if (undo != null) {
				AppUtils.copy(envFile, new File(undo.getPath() + "Track" + Integer.toString(t) + ".env"));
			}
			envFile.delete();
		}
		
		if (clear) {
			
			// Pan
			int pan = 0;
			// The track's pan is read and reset only when an undo entry will keep it.
			if (undo != null) {
				int[] values = new int[8];
				Mixer.readPanoramaIni(values);
				pan = values[track];
				values[track] = 0;
				Mixer.writePanoramaIni(values);
			}
			
			// Levels and other values
			if (undo != null) {
				FileOutputStream fos = null;
				OutputStreamWriter osw = null;
				// Writes eight lines in the order restoreTrack reads them back as lines[0] to
				// lines[7].
				File valuesFile = new File(undo.getPath() + "values");
				try {
					fos = new FileOutputStream(valuesFile);
					osw = new OutputStreamWriter(fos);
					
					osw.write(Short.toString(maxLevel[track]) + "\n");
					osw.write(Short.toString(minLevel[track]) + "\n");
					osw.write(Float.toString(fileMax[track]) + "\n");
					osw.write(Float.toString(fileMin[track]) + "\n");
					osw.write(Integer.toString(durations[track]) + "\n");
					osw.write(Boolean.toString(muted[track]) + "\n");
					osw.write(Integer.toString(selected) + "\n");
					osw.write(Integer.toString(pan) + "\n");
					
					osw.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						osw.close();
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			}
			
			f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".lev");
			if (f.exists()) {
				if (undo != null) {
					AppUtils.copy(f, new File(undo.getPath() + "Track" + Integer.toString(track + 1) + ".lev"));
				}
				f.delete();
			}
			f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".tsh");
			if (f.exists()) {
				if (undo != null) {
					AppUtils.copy(f, new File(undo.getPath() + "Track" + Integer.toString(track + 1) + ".tsh"));
				}
				f.delete();
			}
			
			// Original
			f = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".wav");
			if (f.exists()) {
				if (undo != null) {
					AppUtils.copy(f, new File(undo.getPath() + "Original/Track" + Integer.toString(track + 1) + ".wav"));
				}
				f.delete();
			}
			f = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".env");
			if (f.exists()) {
				if (undo != null) {
					AppUtils.copy(f, new File(undo.getPath() + "Original/Track" + Integer.toString(track + 1) + ".env"));
				}
				f.delete();
			}

			// Clearing the cached file peaks makes getFilePeakDb re-read the envelope next time.
			fileMax[track] = Float.NaN;
			fileMin[track] = Float.NaN;

			// Effects
			Effects.exportTrack(track, undo);
			
			durations[track] = -1;
			missing[track] = true;
			setMuted(track, false);
			
			// Select it if nothing is selected
			if (selected < 0) {
				// The freed track becomes the selection when none exists; selectTrack then frees
				// every other track and marks this one unavailable.
				selected = track;
				selectTrack(track);
			}
		}
		
		// Levels are zeroed whether or not clear is set, so getPeakDb reflects the deletion.
		maxLevel[track] = 0;
		minLevel[track] = 0;
		BrilarixActivity.trackViews[track].refresh();
	}
	
	/**
	 * Copies back each file present in the undo directory, then restores the values file, the pan
	 * and the effects. It finishes by reloading the track from disk. It does nothing without an
	 * undo entry.
	 */
	public static void restoreTrack(int track, UndoEntry undo) {

		File f, g;
		
		if (undo == null) {
			return;
		}
		
		int t = track + 1;
		
		f = new File(undo.getPath() + "Track" + Integer.toString(t) + ".wav");
		if (f.exists()) {
			g = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(t) + ".wav");
			AppUtils.copy(f, g);
		}
		
		f = new File(undo.getPath() + "Track" + Integer.toString(t) + ".env");
		if (f.exists()) {
			g = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(t) + ".env");
			AppUtils.copy(f, g);
		}
		
		f = new File(undo.getPath() + "Track" + Integer.toString(t) + ".lev");
		if (f.exists()) {
			g = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(t) + ".lev");
			AppUtils.copy(f, g);
		}
		
		f = new File(undo.getPath() + "Track" + Integer.toString(t) + ".tsh");
		if (f.exists()) {
			g = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(t) + ".tsh");
			AppUtils.copy(f, g);
		}
		
		// Original
		f = new File(undo.getPath() + "Original/Track" + Integer.toString(t) + ".wav");
		if (f.exists()) {
			g = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(t) + ".wav");
			AppUtils.copy(f, g);
		}
		f = new File(undo.getPath() + "Original/Track" + Integer.toString(t) + ".env");
		if (f.exists()) {
			g = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(t) + ".env");
			AppUtils.copy(f, g);
		}
		
		// Effects
		Effects.importTrack(track, undo);
		
		// Others
		int pan = 0;
		File values = new File(undo.getPath() + "values");
		if (values.exists()) {
			// Line order matches what deleteTrack writes: levels, file peaks, duration, muted
			// flag, selection and pan.
			String[] lines = BrilarixActivity.readLines(values);
			maxLevel[track] = Short.parseShort(lines[0]);
			minLevel[track] = Short.parseShort(lines[1]);
			fileMax[track] = Float.parseFloat(lines[2]);
			fileMin[track] = Float.parseFloat(lines[3]);
			durations[track] = Integer.parseInt(lines[4]);
			setMuted(track, Boolean.parseBoolean(lines[5]));
			selected = Integer.parseInt(lines[6]);
			pan = Integer.parseInt(lines[7]);
		}
		missing[track] = false;
		
		// Pan
		int[] pans = new int[8];
		Mixer.readPanoramaIni(pans);
		pans[track] = pan;
		Mixer.writePanoramaIni(pans);

		// This only takes effect if the restored selection is a missing track that is still
		// available.
		selectTrack(selected);
		
		// Reloading recomputes the missing flag from the WAV. For a valid WAV, it also overwrites
		// the duration and levels that were just read from the values file.
		loadTrack(track);
		
		BrilarixActivity.trackViews[track].refresh();
	}
}
