package com.brilarix;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.brilarix.lite.R;

import java.io.IOException;

/**
 * Holds the composer of the active pattern, with its snap choice and pattern playback. A new
 * composer is made each time the fragment is attached, for the pattern the host then names.
 */
public class PianoRollFragment extends Fragment {

    /**
     * Host activity of the piano roll.
     */
    public interface PianoRollHost {
        void setComposerView(InstrumentsComposerView pianoRollView);
        boolean writePatternMidi(boolean withStartDelay);
        int getInstrumentIndex();
        boolean showDemoIfNeeded(boolean showAlways);
        void refreshPatternTabs();
    }

    private InstrumentsComposerView composerView;
    private Spinner snapSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PianoRollHost host = (PianoRollHost) getActivity();
        View view = inflater.inflate(R.layout.instruments_piano_roll, container, false);
        composerView = view.findViewById(R.id.instruments_composer);
        snapSpinner = view.findViewById(R.id.instruments_snap);
        snapSpinner.setSaveEnabled(false);
        refresh();
        // Snap codes start at 1 in the order of the spinner's entries.
        snapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                composerView.setSnapCoded(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        view.findViewById(R.id.instruments_play_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host.writePatternMidi(false))
                    play(BrilarixActivity.getTempPath() + "temp.mid");
            }
        });
        host.setComposerView(composerView);
        return view;
    }

    /**
     * Leaving the piano roll shows the playlist again, and a song switched meanwhile rebuilds its
     * tabs now that the playlist tab is selected.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((PianoRollHost) getActivity()).refreshPatternTabs();
    }

    void refresh() {
        snapSpinner.setSelection(composerView.getSnapCoded() - 1);
    }

    /**
     * Sounds the note for a quarter at 120 BPM with the song's instrument.
     */
    void previewNote(int pitch) {
        String path = BrilarixActivity.getTempPath() + "preview.mid";
        MidiWriter midiWriter = new MidiWriter(path, 120, 480);
        if (!midiWriter.open())
            return;
        midiWriter.writeProgramChange(0, ((PianoRollHost) getActivity()).getInstrumentIndex());
        midiWriter.writeNoteOn(0, 0, pitch, 100);
        midiWriter.writeNoteOff(480, 0, pitch);
        midiWriter.close();
        play(path);
    }

    /**
     * Renders the MIDI file and plays it on a thread of its own; one file plays after the other.
     */
    private static void play(final String midiPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PianoRollFragment.class) {
                    final short[] samples;
                    try {
                        samples = MidiRenderer.render(midiPath, BrilarixActivity.sampleRate, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    final ConditionVariable done = new ConditionVariable();
                    NativeAudio.configure(new NativeAudio.BufferHandler() {
                        private int position;

                        @Override
                        public void onPlayerIdle() {
                            done.open();
                        }

                        @Override
                        public void processRecording(byte[] bytes, int num, short max) {
                        }

                        // Counted in bytes, as the other handlers count
                        @Override
                        public int fillBuffer(short[] buf, boolean blocking) {
                            int n = Math.min(buf.length, samples.length - position);
                            System.arraycopy(samples, position, buf, 0, n);
                            position += n;
                            return 2 * n;
                        }
                    }, BrilarixActivity.sampleRate, false, false, 0, 0, false, false);
                    if (NativeAudio.start() == 0)
                        done.block();
                    NativeAudio.stop();
                }
            }
        }).start();
    }
}
