/*
 * Feeds the help menu list built by HelpItem.getHelpIndex into a RecyclerView. Each item's type
 * constant serves as the view type and also decides the layout, the separator and the click
 * handling. Normal and last items share one row layout and differ only in whether the separator
 * shows, while headers and the feedback button have their own layouts. A tap looks up the item at
 * the holder's current adapter position and asks the HelpActivity either to open its url or to
 * show the feedback dialog.
 */
package com.evdedex.help;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.utility.AnalyticsManager;

import in.agora.R;

import java.util.List;

/**
 * Adapter for helpmenu RecyclerView fragment
 */
public class HelpFragmentRecyclerListAdapter extends RecyclerView.Adapter<HelpFragmentRecyclerListAdapter.ViewHolder> {
    private List<HelpItem> itemList;
    private HelpActivity helpActivity;


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position){
            // The title is set for every type. The separator is only touched for the two row
            // types, and the default branch leaves headers and the feedback button alone.
            viewHolder.title.setText(itemList.get(position).getTitle());
            switch(itemList.get(position).getType())
            {
                case HelpItem.NORMAL_LISTITEM: //Show separator
                    viewHolder.mView.findViewById(R.id.helpitem_seperator).setVisibility(View.VISIBLE);
                    break;
                case HelpItem.LAST_LIST_ELEMENT: //Hide separator
                    // INVISIBLE hides the separator but keeps its space, so the last row has the
                    // same height as the others.
                    viewHolder.mView.findViewById(R.id.helpitem_seperator).setVisibility(View.INVISIBLE);
                    break;
                default: break;
            }
    }

    @Override
    public int getItemViewType(int position) {
        // The type constant is returned unchanged, so onCreateViewHolder receives one of the
        // values 1 to 4 and picks the layout from it.
        return itemList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return itemList != null? itemList.size() : 0;
    }

    public HelpFragmentRecyclerListAdapter(HelpActivity parent) {
        helpActivity = parent;
        itemList = HelpItem.getHelpIndex();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // Only the four HelpItem type constants have a layout. NORMAL_LISTITEM and
        // LAST_LIST_ELEMENT inflate the same row.
        switch(viewType) {
            case HelpItem.NORMAL_LISTITEM:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.helplistitem, viewGroup, false);
                break;
            case HelpItem.LAST_LIST_ELEMENT:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.helplistitem, viewGroup, false);
                break;
            case HelpItem.HEADER:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.helplist_headers, viewGroup, false);
                break;
            case HelpItem.FEEDBACK_BUTTON:
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.helpactivity_feedback_button, viewGroup, false);
                break;

            default:
                return null;

        }
        return new ViewHolder(view, viewType);
    }


        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public View mView;
            public TextView title;

            public ViewHolder(View view, int viewType) {
                super(view);
                mView = view;
                title = (TextView) mView.findViewById(R.id.helpitem_title);
                mView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Log.d("HereNow help", "RecyclerView onClick");
                // The position is read at click time, so it reflects the row's current place in
                // the list. Headers match no case and do nothing when tapped.
                switch(itemList.get(getAdapterPosition()).getType()) {
                    case HelpItem.LAST_LIST_ELEMENT:
                    case HelpItem.NORMAL_LISTITEM:
                        helpActivity.switchContent(itemList.get(getAdapterPosition()).getUrl());
                        break;
                    case HelpItem.FEEDBACK_BUTTON:
                        helpActivity.showFeedbackFragment();
                        AnalyticsManager.sendEvent("drawer", "help", "feedbackpressed");

                        break;
                }
            }
        }
}
