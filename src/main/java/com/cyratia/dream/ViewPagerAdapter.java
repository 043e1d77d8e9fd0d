/*
 * Supplies a fixed array of views to a ViewPager and shows only those whose flag in visible is
 * true. In circular mode, with more than two visible views, it reports a large page count and
 * wraps positions modulo the visible count. Views are reused and never destroyed. Returning
 * POSITION_NONE makes every page rebind after notifyDataSetChanged.
 */
package com.cyratia.dream;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

class ViewPagerAdapter extends PagerAdapter
{
	Context context;
	View[] views;
	boolean[] visible;
	boolean circular;
    
	/**
	 * The visible array must be at least as long as views.
	 */
	public int num_visible()
	{
		int num = 0;
		for (int i=0; i<views.length; i++)
			if (visible[i]) num++;
		return num;
	}
	
	// maps a pager position to the index of the matching visible view
	public int position_to_view(int position)
	{
		position = position % num_visible();
		int i = 0;
		while ((i < views.length))
		{
			if (visible[i]) {
				if (position == 0) break;
				position--;
			}
			i++;
		}
		// Returns 0 if the walk runs past the end.
		return (i < views.length) ? i : 0;
	}
    
    ViewPagerAdapter(Context context, View[] views, boolean[] visible, boolean circular)
    {
        this.context = context;
        this.views = views;
        this.visible = visible;
        this.circular = circular;
    }

    @Override
    public int getCount()
    {
    	int num = num_visible();
        // The circular count is based on views.length, not on the visible count; 5 views give 500
        // pages, which position_to_view then wraps.
        return ((circular) && (num > 2)) ? views.length * 100 : num;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {   	
        ViewPager viewPager = (ViewPager) container;
        
        int p = position_to_view(position);
        View view = views[p];		
        
        // One View can back several positions, so it is detached before being re-added at index 0;
        // a View can have only one parent.
        if (view.getParent() == viewPager) viewPager.removeView(view);
		viewPager.addView(view, 0);
        
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) { }
    
    public void finishUpdate(ViewGroup container) { }
    
    public int getItemPosition(Object object) { return POSITION_NONE; }
    
    @Override
    public CharSequence getPageTitle(int position)
    {
    	return "Page " + position;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {}
    public Parcelable saveState() { return null; }
    public void startUpdate(ViewGroup container) { }
}
