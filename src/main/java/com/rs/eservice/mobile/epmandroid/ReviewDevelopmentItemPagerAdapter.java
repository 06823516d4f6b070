package com.rs.eservice.mobile.epmandroid;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Pages a shared ArrayNode of review items, creating one ReviewAndDevelopmentItemFragment per
 * element from that element's node, type and position. Add and remove change that list in place
 * and notify the pager. fragmentArray tracks the fragments that are currently instantiated, by
 * position, so the parent can read their edits.
 */
public class ReviewDevelopmentItemPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayNode reviewItemList;
    /**
     * Holds only pages between instantiateItem and destroyItem; other positions return null.
     */
    private SparseArray<ReviewAndDevelopmentItemFragment> fragmentArray = new SparseArray<>();
    private String category;

    public ReviewDevelopmentItemPagerAdapter(FragmentManager fm, ArrayNode reviewItemList, String category) {
        super(fm);
        this.reviewItemList = reviewItemList;
        this.category = category;
    }

    public void addItem(JsonNode newReviewItem) {
        reviewItemList.add(newReviewItem);
        notifyDataSetChanged();
    }

    public void removeItem(int index) {
        reviewItemList.remove(index);
        notifyDataSetChanged();
    }

    public ReviewAndDevelopmentItemFragment getFragmentByIndex(int index) {
        return fragmentArray.get(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a restored fragment without calling getItem, and both cases
        // are recorded here.
        ReviewAndDevelopmentItemFragment createdFragment = (ReviewAndDevelopmentItemFragment) super.instantiateItem(container, position);
        fragmentArray.put(position, createdFragment);
        return createdFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentArray.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment number passed is the item's current position in the list. An item without
        // a type passes "".
        return ReviewAndDevelopmentItemFragment.newInstance(
                category,
                reviewItemList.get(position).path("type").asText(),
                reviewItemList.get(position), position);
    }

    @Override
    public int getCount() {
        return reviewItemList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is treated as changed, so each notifyDataSetChanged destroys and recreates
        // all pages, which keeps positions matched with list indices after an insert or removal.
        return POSITION_NONE;
    }
}
