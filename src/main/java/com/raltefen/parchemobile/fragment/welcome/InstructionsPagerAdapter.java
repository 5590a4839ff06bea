/*
 * Supplies the instruction pages to a ViewPager. Each of the three positions is inflated once from
 * the same layout, given the title and body at that index from two parallel string arrays, and
 * shows the icon view matching its position. The page is then cached, so later instantiateItem
 * calls add the same view again.
 */
package com.raltefen.parchemobile.fragment.welcome;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltefen.parchemobile.R;

public class InstructionsPagerAdapter extends PagerAdapter {

    /**
     * Its length fixes the page count. The title and body arrays need at least this many entries,
     * or instantiateItem throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] instructionIcons = {R.id.instructions_1_icon, R.id.instructions_2_icon, R.id.instructions_3_icon};
    private Context context;
    private final View[] pageViews = new View[instructionIcons.length];

    public InstructionsPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return pageViews.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Each page is its own key object, so a view matches only the identical object returned by
        // instantiateItem.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pageViews[position];
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.instructions_screen, container, false);
            pageViews[position] = view;

            TextView title = (TextView) view.findViewById(R.id.instructions_title);
            title.setText(context.getResources().getStringArray(R.array.instructions_titles)[position]);
            TextView body = (TextView) view.findViewById(R.id.instructions_body);
            body.setText(context.getResources().getStringArray(R.array.instructions_bodies)[position]);
            view.findViewById(instructionIcons[position]).setVisibility(View.VISIBLE);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view from the container, and pageViews keeps it for reuse when that
        // position comes back.
        container.removeView((View) object);
    }

}
