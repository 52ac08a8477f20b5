package com.evdedex.help;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.agora.R;

/**
 * The help index: a list of the help pages, with headers and a feedback button. It must be
 * hosted by a HelpActivity, which handles the taps.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.help_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new HelpFragmentRecyclerListAdapter((HelpActivity) getActivity()));
        return view;
    }
}
