/*
 * Lays a ListView side by side with a vertical strip of letters, and touching a letter jumps the
 * list to the first row that starts with it. setList installs the list. createSectionIndex must
 * run after the list has an adapter; it casts that adapter to ShopsFragment.ShopsAdapter to read
 * each row's text, then fills mListPositions and the strip's TextViews in the same order. The
 * strip's touch listener turns a touch Y into a child index with findTextViewIndexAtPosition and
 * uses that index into mListPositions for setSelection.
 */
package com.allavia.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allavia.R;
import com.allavia.fragment.ShopsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SectionedListViewContainer extends LinearLayout {

	private Context mContext;
	
	private ListView mList;
	private LinearLayout mIndexContainer;
	/**
	 * Adapter position of the first row for each index letter, kept in the same order as the
	 * letter TextViews, so child i of the strip maps to entry i.
	 */
	private ArrayList<Integer> mListPositions;
	
	float mDensityFactor;
	/**
	 * Width in dp; setIndexViewWidth multiplies it by mDensityFactor, so 23 dp at density 2.0
	 * becomes 46 px.
	 */
	private int INDEX_VIEW_WIDTH = 23;
	
	public SectionedListViewContainer(Context context) {
		super(context);
		init(context);
	}
	
	public SectionedListViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(context);
	}

	public SectionedListViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		mDensityFactor = mContext.getResources().getDisplayMetrics().density;
		mListPositions = new ArrayList<Integer>();
	}

	
	/**
	 * The new list is detached from any current parent first, because a view can have only one
	 * parent. It then gets zero width and weight 1 so it fills whatever width the index strip
	 * leaves. It is appended after any child already added.
	 */
	public void setList(ListView list) {
		if(mList != null)
			removeView(mList);
		
		mList = list;
		if(mList.getParent() != null) {
			ViewGroup parent = (ViewGroup)mList.getParent();
			parent.removeView(mList);
		}
		
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		mList.setLayoutParams(params);
		addView(mList);
	}
	
	public ListView getList() {
		return mList;
	}
	
	/**
	 * Add Index Container and set its width. 
	 * 
	 * @param indexWidth
	 */
	public void addIndexView(int indexWidth) {
		// The strip is built only once, so later calls leave its existing width unchanged.
		if(mIndexContainer == null) {
			mIndexContainer = new LinearLayout(mContext);
			mIndexContainer.setBackgroundColor(getResources().getColor(R.color.allavia_row_background));
			mIndexContainer.setOrientation(LinearLayout.VERTICAL);
			
			setIndexViewWidth(indexWidth);
			addView(mIndexContainer);
		}
	}
	
	
	/**
	 * Requires mIndexContainer to exist, which means addIndexView has run. A width of 0 hides the
	 * strip instead of sizing it; a nonzero width does not change its visibility.
	 */
	public void setIndexViewWidth(int width) {
		if(width == 0) {
			mIndexContainer.setVisibility(GONE);
		}else {
			int scaledWidth = (int) (width * mDensityFactor);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scaledWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			mIndexContainer.setLayoutParams(params);
		}
	}
	
	
	/**
	 * Get a list of unique starting chars and create Index TextViews.
	 * Also add the on touch listener to the index container that will scroll the list.
	 */
	public void createSectionIndex() {
		if(mIndexContainer == null) {
			addIndexView(INDEX_VIEW_WIDTH);
		}
		// Shows the strip again in case hideSectionIndex or a zero width hid it, and clears the
		// old letters so a repeated call rebuilds the strip rather than appending to it.
		mIndexContainer.setVisibility(VISIBLE);
		mIndexContainer.removeAllViews();
		
		List<String> alphabet = new ArrayList<String>();
		mListPositions.clear();
		
		if(mList.getAdapter() == null)
			throw new RuntimeException("Please add the ListView adapter first before trying to create the indexes");
		
		//Get the first char of each item and build a list of alphabet 
		for(int i = 0; i < mList.getAdapter().getCount(); i++) {
			// Upper-casing makes "a" and "A" share one entry.
			String startCharacter = ((ShopsFragment.ShopsAdapter)mList.getAdapter()).getItemString(i).toString().substring(0, 1).toUpperCase(Locale.getDefault());
			if(!alphabet.contains(startCharacter)) {
				alphabet.add(startCharacter);
				mListPositions.add(i);
			}
		}
		
		//Add Index TextViews
		int indexListSize = alphabet.size();
		// With no rows, the strip stays empty and no touch listener is attached.
		if (indexListSize == 0) { return; }
		measure(0, 0);
		for (int i = 0; i < indexListSize; i++) {
			TextView letterTextView = new TextView(mContext);
			letterTextView.setText(alphabet.get(i));
			letterTextView.setGravity(Gravity.CENTER);
			letterTextView.setTextSize(10f);
			letterTextView.setTypeface(null, Typeface.BOLD);
			letterTextView.setBackgroundColor(Color.TRANSPARENT);
			
			// Every letter has the same weight, so the strip's spare height is split equally among
			// them.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			letterTextView.setLayoutParams(params);
			
			mIndexContainer.addView(letterTextView);
		}
	
		//Add On touch listener
		mIndexContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;
				final float sideIndexY = event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// DOWN and MOVE are handled alike, so dragging along the strip keeps
						// scrolling the list.
						int letterIndex = findTextViewIndexAtPosition(sideIndexY);
						
						//letterIndex is -1 when the touch is outside every letter
						if(letterIndex >= 0)
							if(letterIndex < mListPositions.size()){
								int position = mListPositions.get(letterIndex);
								mList.setSelection(position);
						}
						
						// Returning true on DOWN is what makes the strip receive the later MOVE
						// events; other actions return false.
						consume = true;
						break;
				}
				return consume;
			}
		});
	}
	
	/**
	 * Finds the index of the textview that contains the position passed in
	 * 
	 * @param yPos
	 * @return Index (Array index for the Linear Layout container of the TextViews)
	 */
	private int findTextViewIndexAtPosition(float yPos) {
		// The touch Y and each child's top share the strip's coordinates. The bounds are strict,
		// so a Y exactly on a letter's edge matches none and returns -1.
		int index = -1;
		for(int i = 0; i < mIndexContainer.getChildCount(); i++) {
			TextView txt = (TextView) mIndexContainer.getChildAt(i);
			if(yPos > txt.getTop() && yPos < txt.getTop() + txt.getHeight()) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public void hideSectionIndex() {
		if(mIndexContainer != null)
			mIndexContainer.setVisibility(View.GONE);
	}
}
