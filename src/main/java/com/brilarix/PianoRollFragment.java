package com.brilarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.brilarix.lite.R;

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
                host.writePatternMidi(false);
                // Playing temp.mid needs the MIDI renderer, which the instrument track brings.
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
     * Sounding the note needs the MIDI renderer, which the instrument track brings.
     */
    void previewNote(int pitch) {
    }
}
