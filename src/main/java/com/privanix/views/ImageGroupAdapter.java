package com.privanix.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.camera.model.GroupModel;
import com.privanix.contracts.ISelectionProvider;
import com.privanix.fragments.DecorationsFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One DecorationsFragment page per group. mMap tracks the fragments the pager holds, keyed by position.
 */
public class ImageGroupAdapter extends FragmentStatePagerAdapter {

	   ArrayList<GroupModel> mData;
	   ISelectionProvider mSelProvider;
	   private boolean mUnlockAll = false;
	   HashMap<Integer, DecorationsFragment> mMap;
	   
	   
	public ImageGroupAdapter(FragmentManager fm, ISelectionProvider selProvider) {
		super(fm);
		mSelProvider = selProvider;
		mMap=new HashMap<Integer, DecorationsFragment>();
	}
	
	public void setData(ArrayList<GroupModel> data){
		mData = data;
	}
	
	@Override
	public int getCount() {	
		// setData must be called before the pager asks for pages, since mData starts null.
		return mData.size();
	}
	
	

	@Override
	public Fragment getItem(int position) {
		DecorationsFragment fragment = new DecorationsFragment();
		GroupModel gm = mData.get(position);
		Bundle bundle = new Bundle();
		bundle.putInt(DecorationsFragment.GROUP_ID, gm.id);
		bundle.putString(DecorationsFragment.GROUP_NAME, gm.name);
		// Each page receives a copy of the currently selected items of its own group: the page
		// toggles its own list after the provider's, so sharing the live list undid each toggle.
		ArrayList<String> selected = mSelProvider.getSelectedItems(gm.id);
		bundle.putStringArrayList(DecorationsFragment.GROUP_SELECTED_ITEMS,  selected == null ? null : new ArrayList<String>(selected));
		// Only pages created after unlockAll see the new value, because existing fragments keep
		// their original arguments.
		bundle.putBoolean(DecorationsFragment.GROUP_FORCED_UNLOCKED, mUnlockAll);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		// Every page the pager holds is kept here: a new one (made by getItem) and one it restores
		// after recreation, which comes back without getItem.
		DecorationsFragment fragment = (DecorationsFragment) super.instantiateItem(container, position);
		mMap.put(position, fragment);
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		super.destroyItem(container, position, object);
		// Dropped on destroy, so getFragment returns null for pages no longer held.
		mMap.remove(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return mData.get(position).name;
	}
	
	public void unlockAll(boolean value)
	{
		mUnlockAll = value;
	}
	
	public DecorationsFragment getFragment(int position)
	{
		return (mMap.containsKey(position) ? mMap.get(position) : null);
	}

}
