/*
 * Base for the paged cloud-backed lists: it keeps the hosting Activity and the ListView, and
 * triggers the next page when a row near the end is drawn. The default getView uses the holder
 * pattern: onCreateViewHolder builds a holder on first inflation, the holder is stored as the
 * view's tag, and onBindViewHolder fills it on every bind. Subclasses either override
 * onCreateViewHolder or replace getView. getDataItem maps a row view back to its item through the
 * ListView, after subtracting header rows.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Type;

public class OmnioAdapter<ParseDatatype> extends
        ParseCloudAdapter<ParseDatatype> {

    /**
     * Rows at positions greater than count minus 5 trigger prefetch, meaning the last four rows.
     */
    public static final int LIST_END_BUFFER = 5;

    Activity activity;
    protected ListView list;

    public void setList(ListView lv) {
        list = lv;
    }

    public interface OmnioViewHolder<T> {
        public View getRootView();

        /**
         * Called on every bind, both fresh and recycled, so it must overwrite every field a
         * previous item set.
         */
        public void onBindViewHolder(T t);
    }

    public OmnioAdapter(Activity activity, int resource, String classUrl,
                        String tag, Type type) {
        super(activity, resource, classUrl, tag, type);
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Relies on a subclass's onCreateViewHolder returning a holder; the base version returns null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > getCount() - LIST_END_BUFFER && has_more_data()) {
            loadNextPage();
        }

        ParseDatatype data = getItem(position);
        OmnioViewHolder<ParseDatatype> holder;

        if (convertView == null) {
            holder = onCreateViewHolder(data, parent);
            holder.onBindViewHolder(data);
            convertView = holder.getRootView();
            convertView.setTag(holder);
        } else {
            holder = (OmnioViewHolder<ParseDatatype>) convertView.getTag();
            holder.onBindViewHolder(data);
        }

        return convertView;
    }

    public boolean onContextItemSelected(MenuItem aItem) {
        // The default reports the menu item as not handled.
        return false;
    }

    public ParseDatatype getDataItem(View view) {
        // List positions count header rows and adapter positions do not: with one header, a row at
        // list position 3 is item 2.
        int position = list.getPositionForView(view)
                - list.getHeaderViewsCount();
        return getItem(position);
    }

    public OmnioViewHolder<ParseDatatype> onCreateViewHolder(ParseDatatype t,
                                                             ViewGroup parent){
        return null;
    }

}
