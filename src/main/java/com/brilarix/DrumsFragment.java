/*
 * Shows one of two drum screens, chosen by the fragment tag parsed as an integer. A negative tag
 * inflates the sequencer layout and then asks the host Drums activity to set up its views. Zero or
 * more inflates the composer layout and selects that track. onCreateView stores trackIndex, and
 * onViewCreated reads it afterwards.
 */
package com.brilarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brilarix.lite.R;

public class DrumsFragment extends Fragment {

    private int trackIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // the fragment tag holds the track index; negative means the sequencer view
        trackIndex = Integer.parseInt(getTag());

        if (trackIndex < 0) {
            return inflater.inflate(R.layout.drums_sequencer, container, false);
        } else {
            return inflater.inflate(R.layout.drums_composer, container, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The host activity must be a Drums, or this cast throws.
        Drums drumsActivity = (Drums) getActivity();

        if (trackIndex < 0) {
            drumsActivity.initViews();
        } else {
            drumsActivity.selectTrack(trackIndex);
        }

    }

}
