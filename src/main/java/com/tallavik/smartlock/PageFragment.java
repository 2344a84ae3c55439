/*
 * Builds one page of a set of fragments, choosing the layout from a page number passed in the
 * arguments bundle. Pages 1 to 3 get the visibility, icon-size and grid layouts. Any other number
 * gets the info slide, with a bold font from assets applied to its text.
 */
package com.tallavik.smartlock;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PageFragment extends Fragment {

     private int pageNumber;

    /**
     * Putting the page in arguments lets it survive when the system recreates the fragment.
     */
    public static PageFragment newInstance(int page) {
        PageFragment pageFragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance, so the fragment must be created through it;
        // otherwise getArguments returns null here.
        pageNumber = getArguments().getInt("page");

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout;
        if(pageNumber == 1) {
            layout = (ViewGroup) inflater.inflate(R.layout.visibility, container, false);
        }else if(pageNumber == 2){
            layout = (ViewGroup) inflater.inflate(R.layout.iconsize, container, false);
        }else if(pageNumber == 3) {
            layout = (ViewGroup) inflater.inflate(R.layout.grid, container, false);
        }else{
            layout = (ViewGroup) inflater.inflate(R.layout.slideinfo, container, false);
            Typeface font =Typeface.createFromAsset(getActivity().getAssets(), "fonts/Sansation_Bold.ttf");
            TextView info = layout.findViewById(R.id.info);
            info.setTypeface(font,Typeface.NORMAL);
        }
        return layout;
    }
}
