/*
 * Edits a project's track WAV files, using a shared Clipboard.wav and a scratch temp.wav. Track
 * files are named "Track<n>.wav" with n = trackIndex+1, under the project path. Edits that rewrite
 * a track rename it to temp.wav, call TrackState.deleteTrack, create a new track WavFile, and then
 * stream samples in 8192-sample blocks from temp, the clipboard or a zero buffer. Selection times
 * in seconds become sample counts as sampleRate*t+0.5, truncated. Each edit deletes any existing
 * temp.wav first, so two edits must not overlap.
 */
package com.brilarix;

import java.io.File;
import java.util.Arrays;

public class TrackEditor {

    /**
     * The paste methods below return false in the same case that makes this return false.
     */
    public static boolean clipboardExists() {

        File clipboardFile = new File(BrilarixActivity.getProjectPath() + "Clipboard.wav");

        return clipboardFile.exists();
    } // end clipboardExists()

    /**
     * Zeroes the selected span in the track, which keeps its length, and copies the original span
     * to a new clipboard. Without a track file or a selection it returns before touching any file,
     * leaving the old clipboard in place.
     */
    public static void silenceTrackSection(int trackIndex, boolean hasSelection, float selectionRange[]) {

        String trackFilename = BrilarixActivity.getProjectPath() + "Track" + Integer.toString(trackIndex+1) + ".wav";
        File trackFile = new File(trackFilename);
        int readBufferSize = 8192;
        short readBuf[] = new short[readBufferSize];

        if ((trackFile.exists()==false) || (hasSelection==false)) {
            return;
        }

        String clipFilename = BrilarixActivity.getProjectPath() + "Clipboard.wav";
        File clipFile = new File(clipFilename);
        if (clipFile.exists()) {
            clipFile.delete();
        }

        String tempFilename = BrilarixActivity.getProjectPath() + "temp.wav";
        File tempFile = new File(tempFilename);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        // The track becomes the read source under the name temp.wav; deleteTrack runs only after
        // the rename.
        trackFile.renameTo(tempFile);

        TrackState.deleteTrack(trackIndex, true, null);

        WavFile trackWav = new WavFile(trackIndex, false);
        trackWav.createFile(BrilarixActivity.sampleRate);
        WavFile clipboardWav = new WavFile(clipFilename, false);
        clipboardWav.createFile(BrilarixActivity.sampleRate);
        WavFile tempWav = new WavFile(tempFilename, false);
        tempWav.openAtOffset(0);

        // Rounds to the nearest sample. At 44100 Hz, a range of 1.0 to 1.5 s gives start 44100,
        // length 22050 and end 66150.
        int selectionStart = (int)(BrilarixActivity.sampleRate * selectionRange[0] + 0.5);
        int selectionLength = (int)(BrilarixActivity.sampleRate * (selectionRange[1] - selectionRange[0]) + 0.5);
        int selectionEnd = selectionStart + selectionLength;

        int count;

        // Copies the lead-in as full blocks and then one read of exactly the rest. If temp ends
        // early, the loop stops with selectionStart still above zero.
        while (selectionStart > 0) {
            if (selectionStart >= readBufferSize) {
                count = tempWav.readSamples(readBuf);
            } else {
                count = tempWav.readSamplesCount(readBuf,  selectionStart);
            }
            if (count <= 0) {
                break;
            }
            trackWav.writeSamples(readBuf, count);
            selectionStart -= count;
        }

        // The selection and the tail are written only when the whole lead-in was copied. Otherwise
        // the new track holds only what was read, and the clipboard gets no samples.
        if (selectionStart==0) {

            // A newly allocated short array is all zeros, so this buffer supplies the silence.
            short[] emptyBuf = new short[readBufferSize];
            // Each block goes to the clipboard and, as the same number of zeros, to the track, so
            // track positions stay aligned with the original.
            while (selectionLength > 0) {
                if (selectionLength >= readBufferSize) {
                    count = tempWav.readSamples(readBuf);
                    if (count <= 0) {
                        break;
                    }
                    clipboardWav.writeSamples(readBuf, count);
                    trackWav.writeSamples(emptyBuf, count);
                } else {
                    count = tempWav.readSamplesCount(readBuf, selectionLength);
                    if (count <= 0) {
                        break;
                    }
                    clipboardWav.writeSamples(readBuf, count);
                    trackWav.writeSamples(emptyBuf, count);
                }
                selectionLength -= count;
            }

            // If temp ended inside the selection, zeros pad the clipboard to the full selection
            // length. For example, 22050 requested and 10000 read leaves 12050: one 8192 block,
            // then 3858.
            while (selectionLength >= readBufferSize) {
                clipboardWav.writeSamples(emptyBuf, readBufferSize);
                selectionLength -= readBufferSize;
            }
            clipboardWav.writeSamples(emptyBuf, selectionLength);

            // The tail resumes at selectionEnd in the original. If seekSample returns false, the
            // track ends after the silenced span.
            if (tempWav.seekSample(selectionEnd)) {
                while (true) {
                    count = tempWav.readSamples(readBuf);
                    if (count <= 0) {
                        break;
                    }
                    trackWav.writeSamples(readBuf, count);
                }
            }
        }
        tempWav.closeReader();
        tempFile.delete();

        clipboardWav.finishWrite();
        trackWav.finishWrite();

    } // end silenceTrackSection()

    /**
     * Removes the selected span and joins the samples before and after it, so the track gets
     * shorter; the span goes to the clipboard. Unlike silenceTrackSection, this also runs without
     * a selection.
     */
    public static void cutTrackSection(int trackIndex, boolean hasSelection, float selectionRange[]) {

        String trackFilename = BrilarixActivity.getProjectPath() + "Track" + Integer.toString(trackIndex+1) + ".wav";
        File trackFile = new File(trackFilename);
        int readBufferSize = 8192;
        short readBuf[] = new short[readBufferSize];

        if (trackFile.exists()==false) {
            return;
        }

        String clipFilename = BrilarixActivity.getProjectPath() + "Clipboard.wav";
        File clipFile = new File(clipFilename);
        if (clipFile.exists()) {
            clipFile.delete();
        }

        String tempFilename = BrilarixActivity.getProjectPath() + "temp.wav";
        File tempFile = new File(tempFilename);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        trackFile.renameTo(tempFile);

        // Without a selection, the whole track becomes the clipboard by renaming temp.wav, and the
        // track is left with no file.
        TrackState.deleteTrack(trackIndex, true, null);

        if (hasSelection) {

            WavFile trackWav = new WavFile(trackIndex, false);
            trackWav.createFile(BrilarixActivity.sampleRate);
            WavFile clipboardWav = new WavFile(clipFilename, false);
            clipboardWav.createFile(BrilarixActivity.sampleRate);
            WavFile tempWav = new WavFile(tempFilename, false);
            tempWav.openAtOffset(0);

            // Uses the same rounding as silenceTrackSection. No end index is needed because the
            // tail is read straight on from the current position.
            int selectionStart = (int) (BrilarixActivity.sampleRate * selectionRange[0] + 0.5);
            int selectionLength = (int) (BrilarixActivity.sampleRate * (selectionRange[1] - selectionRange[0]) + 0.5);

            int count;

            while (selectionStart > 0) {
                if (selectionStart >= readBufferSize) {
                    count = tempWav.readSamples(readBuf);
                } else {
                    count = tempWav.readSamplesCount(readBuf, selectionStart);
                }
                if (count <= 0) {
                    break;
                }
                trackWav.writeSamples(readBuf, count);
                selectionStart -= count;
            }

            // Selected samples go only to the clipboard, never to the track, so the tail joins the
            // lead-in directly.
            if (selectionStart == 0) {

                while (selectionLength > 0) {
                    if (selectionLength >= readBufferSize) {
                        count = tempWav.readSamples(readBuf);
                        if (count <= 0) {
                            break;
                        }
                        clipboardWav.writeSamples(readBuf, count);
                    } else {
                        count = tempWav.readSamplesCount(readBuf, selectionLength);
                        if (count <= 0) {
                            break;
                        }
                        clipboardWav.writeSamples(readBuf, count);
                    }
                    selectionLength -= count;
                }

            }
            // This zero padding also runs when the lead-in stopped short. In that case the
            // clipboard receives the full selection length as silence.
            Arrays.fill(readBuf, (short)0x0);

            while (selectionLength >= readBufferSize) {
                clipboardWav.writeSamples(readBuf, readBufferSize);
                selectionLength -= readBufferSize;
            }
            clipboardWav.writeSamples(readBuf, selectionLength);

            // Appends whatever remains in temp.wav after the selected samples; if temp already
            // ended, the first read returns nothing.
            while (true) {
                count = tempWav.readSamples(readBuf);
                if (count <= 0) {
                    break;
                }
                trackWav.writeSamples(readBuf, count);
            }

            tempWav.closeReader();
            tempFile.delete();

            clipboardWav.finishWrite();
            trackWav.finishWrite();
        } else {
            tempFile.renameTo(clipFile);
        }
    } // end cutTrackSection()

    /**
     * Leaves the track unchanged. It copies the whole track when there is no selection, or else
     * the selected span, padded with zeros to its full length.
     */
    public static void copyTrackSection(int trackIndex, boolean hasSelection, float selectionRange[]) {

        String trackFilename = BrilarixActivity.getProjectPath() + "Track" + Integer.toString(trackIndex+1) + ".wav";

        File trackFile = new File(trackFilename);
        if (trackFile.exists()==false) {
            return;
        }

        short[] readBuf = new short[8192];
        String clipFilename = BrilarixActivity.getProjectPath() + "Clipboard.wav";
        File clipFile = new File(clipFilename);
        // Any old clipboard is removed before the track is read, even if the read then yields
        // nothing.
        if (clipFile.exists()) {
            clipFile.delete();
        }
        WavFile clipboardWav = new WavFile(clipFilename, false);
        clipboardWav.createFile(BrilarixActivity.sampleRate);

        WavFile trackWav = new WavFile(trackIndex, false);
        int n;

        if (hasSelection==false) {
            trackWav.openAtOffset(0);
            while (true) {
                n = trackWav.readSamples(readBuf);
                if (n <= 0) {
                    break;
                }
                clipboardWav.writeSamples(readBuf, n);
            }
        } else {
            int selectionStart = (int)(BrilarixActivity.sampleRate * selectionRange[0] + 0.5);
            int selectionLength = (int)(BrilarixActivity.sampleRate * (selectionRange[1] - selectionRange[0]) + 0.5);

            // If openAtOffset returns false, nothing is read and the padding below fills the whole
            // selection with silence.
            if (trackWav.openAtOffset(selectionStart)) {
                while (true) {
                    n = trackWav.readSamples(readBuf);
                    if (n <= 0) {
                        break;
                    }
                    // Reads always ask for a full buffer, and the last block is cut to what
                    // remains. For a length of 10000, 8192 samples are written, then 1808 from the
                    // next block.
                    if (selectionLength <= 0) {
                        break;
                    }
                    if (selectionLength <= n) {
                        clipboardWav.writeSamples(readBuf, selectionLength);
                        selectionLength = 0;
                        break;
                    }
                    clipboardWav.writeSamples(readBuf, n);
                    selectionLength -= n;
                }
            }
            Arrays.fill(readBuf, (short)0x0);

            while (selectionLength >= readBuf.length) {
                clipboardWav.writeSamples(readBuf, readBuf.length);
                selectionLength -= readBuf.length;
            }
            clipboardWav.writeSamples(readBuf, selectionLength);
        }

        trackWav.closeReader();
        clipboardWav.finishWrite();

    } // end copyTrackSection()

    /**
     * Splits the track at selectionStart and inserts the whole clipboard there, so the track grows
     * by the clipboard's length. The clipboard is only read. Returns false only when no clipboard
     * file exists.
     */
    public static boolean insertClipboardAt(int trackIndex, float selectionStart) {

        int readBufferSize = 8192;
        short readBuf[] = new short[readBufferSize];

        int selectionStartFrame = (int) (BrilarixActivity.sampleRate * selectionStart + 0.5);
        String clipFilename = BrilarixActivity.getProjectPath() + "Clipboard.wav";
        File clipFile = new File(clipFilename);
        if (clipFile.exists() == false) {
            return false;
        }

        String tempFilename = BrilarixActivity.getProjectPath() + "temp.wav";
        File tempFile = new File(tempFilename);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        String trackFilename = BrilarixActivity.getProjectPath() + "Track" + Integer.toString(trackIndex + 1) + ".wav";
        File trackFile = new File(trackFilename);

        WavFile tempWav = new WavFile(tempFilename, false);
        boolean trackFileExisted = false;

        // When there is no track file, the new track starts with silence up to the insert point.
        if (trackFile.exists()) {
            trackFile.renameTo(tempFile);
            tempWav.openAtOffset(0);
            TrackState.deleteTrack(trackIndex, true, null);
            trackFileExisted = true;
        }

        WavFile clipboardWav = new WavFile(clipFilename, false);
        clipboardWav.openAtOffset(0);
        WavFile trackWav = new WavFile(trackIndex, false);
        trackWav.createFile(BrilarixActivity.sampleRate);

        int frames;

        if (trackFileExisted) {
            // The loop's only exit is a read of zero or fewer samples. That happens once
            // selectionStartFrame reaches 0 and a zero-count read is requested, or when temp runs
            // out.
            while (true) {
                if (selectionStartFrame >= readBufferSize) {
                    frames = tempWav.readSamples(readBuf);
                    if (frames <= 0) {
                        break;
                    }
                    trackWav.writeSamples(readBuf, frames);
                } else {
                    frames = tempWav.readSamplesCount(readBuf, selectionStartFrame);
                    if (frames <= 0) {
                        break;
                    }
                    trackWav.writeSamples(readBuf, frames);
                }
                selectionStartFrame -= frames;
            }
        }
        // If the old track was shorter than the insert point, or absent, zeros fill the gap. For
        // example, inserting at 3 s into a 2 s track at 44100 Hz writes 44100 zeros: five 8192
        // blocks, then 3140.
        Arrays.fill(readBuf, (short) 0x0);

        while (selectionStartFrame >= readBufferSize) {
            trackWav.writeSamples(readBuf, readBufferSize);
            selectionStartFrame -= readBufferSize;
        }

        // When the split point was reached exactly, this writes zero samples.
        trackWav.writeSamples(readBuf, selectionStartFrame);

        while (true) {
            frames = clipboardWav.readSamples(readBuf);
            if (frames <= 0) {
                break;
            }
            trackWav.writeSamples(readBuf, frames);
        }

        // After the clipboard comes the rest of the original track, from the split point on.
        if (trackFileExisted) {
            while (true) {
                frames = tempWav.readSamples(readBuf);
                if (frames <= 0) {
                    break;
                }
                trackWav.writeSamples(readBuf, frames);
            }
            tempWav.closeReader();
            tempFile.delete();
        }

        trackWav.finishWrite();
        clipboardWav.closeReader();

        return true;

    } // end insertClipboardAt()

    /**
     * Follows the same steps as insertClipboardAt except for the tail.
     */
    public static boolean overwriteWithClipboard(int trackIndex, float selectionStart) {

        int readBufferSize = 8192;
        short readBuf[] = new short[readBufferSize];

        int selectionStartFrame = (int)(BrilarixActivity.sampleRate * selectionStart + 0.5);
        String clipFilename = BrilarixActivity.getProjectPath() + "Clipboard.wav";
        File clipFile = new File(clipFilename);
        if (clipFile.exists()==false) {
            return false;
        }

        String tempFilename = BrilarixActivity.getProjectPath() + "temp.wav";
        File tempFile = new File(tempFilename);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        String trackFilename = BrilarixActivity.getProjectPath() + "Track" + Integer.toString(trackIndex+1) + ".wav";
        File trackFile = new File(trackFilename);

        WavFile tempWav = new WavFile(tempFilename, false);
        boolean trackFileExisted = false;
        if (trackFile.exists()) {
            trackFile.renameTo(tempFile);
            tempWav.openAtOffset(0);
            TrackState.deleteTrack(trackIndex, true, null);
            trackFileExisted = true;
        }

        WavFile clipboardWav = new WavFile(clipFilename, false);
        clipboardWav.openAtOffset(0);
        WavFile trackWav = new WavFile(trackIndex, false);
        trackWav.createFile(BrilarixActivity.sampleRate);

        int frames;

        if (trackFileExisted ) {
            while (true) {
                if (selectionStartFrame >= readBufferSize) {
                    frames = tempWav.readSamples(readBuf);
                    if (frames <= 0) {
                        break;
                    }
                    trackWav.writeSamples(readBuf, frames);
                } else {
                    frames = tempWav.readSamplesCount(readBuf, selectionStartFrame);
                    if (frames <= 0) {
                        break;
                    }
                    trackWav.writeSamples(readBuf, frames);
                }
                selectionStartFrame -= frames;
            }
        }

        Arrays.fill(readBuf, (short)0x0);

        while (selectionStartFrame >= readBufferSize) {
            trackWav.writeSamples(readBuf, readBufferSize);
            selectionStartFrame -= readBufferSize;
        }

        trackWav.writeSamples(readBuf, selectionStartFrame);

        // The clipboard length tells the tail copy how many original samples were replaced and
        // must be skipped.
        int clipboardLength = 0;

        while (true) {
            frames = clipboardWav.readSamples(readBuf);
            if (frames <= 0) {
                break;
            }
            trackWav.writeSamples(readBuf, frames);
            clipboardLength += frames;
        }

        if (trackFileExisted) {

            // selectionStartFrame was used up as a counter, so the start is computed again. A
            // start of 1.0 s at 44100 Hz with a 22050-sample clipboard resumes the original at
            // 66150. If seekSample returns false, the track ends with the clipboard.
            int newTempPosition = (int) (BrilarixActivity.sampleRate * selectionStart + 0.5) + clipboardLength;

            if (tempWav.seekSample(newTempPosition)) {
                while (true) {
                    frames = tempWav.readSamples(readBuf);
                    if (frames <= 0) {
                        break;
                    }

                    trackWav.writeSamples(readBuf, frames);
                }
            }

            tempWav.closeReader();
            tempFile.delete();
        }

        trackWav.finishWrite();
        clipboardWav.closeReader();

        return true;

    } // end overwriteWithClipboard()

    /**
     * Writes the old track and then the whole clipboard into a new track file. Returns false only
     * when no clipboard file exists.
     */
    public static boolean appendClipboard(int trackIndex) {

        int readBufferSize = 8192;
        short readBuf[] = new short[readBufferSize];

        String clipFilename = BrilarixActivity.getProjectPath() + "Clipboard.wav";
        File clipFile = new File(clipFilename);
        if (clipFile.exists()==false) {
            return false;
        }

        String tempFilename = BrilarixActivity.getProjectPath() + "temp.wav";
        File tempFile = new File(tempFilename);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        String trackFilename = BrilarixActivity.getProjectPath() + "Track" + Integer.toString(trackIndex+1) + ".wav";
        File trackFile = new File(trackFilename);
        boolean trackFileExisted = false;

        WavFile tempWav = new WavFile(tempFilename, false);

        if (trackFile.exists()) {
            trackFile.renameTo(tempFile);
            tempWav.openAtOffset(0);
            TrackState.deleteTrack(trackIndex, true, null);
            trackFileExisted = true;
        }

        WavFile clipboardWav = new WavFile(clipFilename, false);
        clipboardWav.openAtOffset(0);
        WavFile trackWav = new WavFile(trackIndex, false);
        trackWav.createFile(BrilarixActivity.sampleRate);

        int frames;

        // When there is no track file, the new track holds only the clipboard.
        if (trackFileExisted) {
            while (true) {
                frames = tempWav.readSamples(readBuf);
                if (frames <= 0) {
                    break;
                }
                trackWav.writeSamples(readBuf, frames);
            }
            tempWav.closeReader();
            tempFile.delete();
        }

        while (true) {
            frames = clipboardWav.readSamples(readBuf);
            if (frames <= 0) {
                break;
            }
            trackWav.writeSamples(readBuf, frames);
        }

        trackWav.finishWrite();
        clipboardWav.closeReader();

        return true;

    } // end appendClipboard()

}
