/*
 * Base list adapter that shows items grouped under title headers by placing headers and items in
 * one sequence of positions. Items are kept in one flat list, and headerPositions holds, in
 * ascending order, the positions where headers sit. getItem maps a position back to the list by
 * subtracting the headers before it, and getView sends header positions to getHeaderView and the
 * rest to getItemView. Subclasses supply both views.
 */
package com.allavia.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;

public abstract class SectionedListAdapter<E> extends BaseAdapter{

	/**
	 * Holds the items of every section in order, with no header entries.
	 */
	public ArrayList<E> items;
    private ArrayList<HeaderItem> headerItems = new ArrayList<HeaderItem>();
    /**
     * Stays in ascending order because each new header's position is larger than the last, which
     * the binary search in lowerBound relies on.
     */
    private ArrayList<Integer> headerPositions = new ArrayList<Integer>();

    public class HeaderItem {

        private String title;
        private int position;

        public HeaderItem(String title, int position) {
            this.title = title;
            this.position = position;
        }

        public String getTitle() {
            return this.title;
        }

        public int getPosition() {
            return this.position;
        }
    }

    public SectionedListAdapter() {
    	
    }
    
    public SectionedListAdapter(ArrayList<E> items) {
    	this.items = items;
    }
    
    public void addSection (String title, ArrayList<E> items) {
    	// The list must be set, either by the constructor or by a subclass, before sections are
    	// added.
    	if (this.items == null) 
    		throw new IllegalStateException("Cannot add a section to the Adapter. The adapter ArrayList has not been initialized yet");
        if (title != null) {
            // The header's position counts every item and header before it: after a section of 2
            // items under a header at 0, the next header lands at 2 + 1 = 3. A null title adds the
            // items with no header.
            int pos = this.items.size() + this.headerItems.size();
            this.headerItems.add(new HeaderItem(title, pos));
            this.headerPositions.add(pos);
        }
        this.items.addAll(items);
    }
    
    public void clear() {
    	
    	this.headerItems.clear();
    	this.headerPositions.clear();
    	this.items.clear();
    	notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
    	
        // The count includes one position per header; it is 0 while no list is set.
        return items != null ? items.size() + headerItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
    	
    	// Subtracts the headers before this position: with headers at 0 and 3, position 4 has 2
    	// headers before it and maps to items[2], the first item of the second section.
    	int itemOffset = lowerBound(position);
    	position -= itemOffset;
        return items.get(position);
    }
    
    private int lowerBound(int item) {
    	
        int result = Collections.binarySearch(headerPositions, item);
        // A negative result from binarySearch encodes -(insertion point) - 1, so ~result recovers
        // the insertion point, which is the number of headers at smaller positions.
        result = result < 0 ? ~result : result;  //invert the bits to get the insertion point
        return result;
    }
    
    public String getHeaderTitle (int position) {
    	
    	// Takes an index into the header list, not a list position, which matches what getView
    	// passes to getHeaderView.
    	return headerItems.get(position).getTitle();
    }

    @Override
    public long getItemId(int position) {
    	
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
    	
        // Header rows cannot be selected or clicked.
        return !headerPositions.contains(position); //Each item is enabled, except the headers
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// A header view receives the header's index among headers, while an item view receives the
    	// raw list position, which still includes headers and can be passed to getItem.
    	return headerPositions.contains(position) ?
                getHeaderView(headerPositions.indexOf(position), convertView, parent) :
                getItemView(position, convertView, parent);
    }

    //Here you can specify implementation-specific item and header views.
    protected abstract View getHeaderView(int position, View convertView, ViewGroup parent);
    protected abstract View getItemView(int position, View convertView, ViewGroup parent);
}
