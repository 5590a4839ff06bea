package com.raltefen.parchemobile.fragment.welcome;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltefen.parchemobile.R;
import com.viewpagerindicator.PageIndicator;

/**
 * Tap-through instructions. A single tap moves to the next page, and a tap on the last page
 * notifies the target fragment.
 */
public class InstructionsFragment extends Fragment implements View.OnTouchListener {

    private ViewPager pager;
    private PagerAdapter adapter;

    private GestureDetector gestureDetector;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built on attach, before touches reach the detector. The adapter keeps the pages of one
        // pager, so each view gets its own.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // The last index is count minus one, e.g. 2 for three pages. A tap there finishes
                // instead of advancing.
                if (pager.getCurrentItem() >= (adapter.getCount() - 1)) {
                    Fragment fragment = getTargetFragment();
                    if (fragment instanceof InstructionsListener) {
                        ((InstructionsListener) fragment).onInstructionsFinished();
                    } else {
                        // Leaves the tap unconsumed when the target fragment is not an
                        // InstructionsListener.
                        return false;
                    }
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }

                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_instructions, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.instructions_pager);
        pager.setAdapter(adapter = new InstructionsPagerAdapter(getContext()));
        // Only events the detector consumes, such as a single tap, are kept from the pager. The
        // rest still reach it for swiping.
        pager.setOnTouchListener(this);
        PageIndicator indicator = (PageIndicator) rootView.findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        adapter = null;
        super.onDestroyView();
    }

    // Released when detached, not with the view: a view made again without a new attach still
    // needs it.
    @Override
    public void onDetach() {
        gestureDetector = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        pager = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public interface InstructionsListener {
        void onInstructionsFinished();
    }
}
