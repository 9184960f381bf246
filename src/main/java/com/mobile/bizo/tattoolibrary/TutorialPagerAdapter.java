/*
 * Pager adapter for the four-page simple-mode tutorial. Each page inflates a layout and loads its
 * drawable into the image through the activity's Picasso instance. Views are added to the
 * container when a page is created and removed when it is destroyed, and each view also serves as
 * its page's key. Taps report the page position to an optional listener.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

public class TutorialPagerAdapter extends PagerAdapter {
    protected MainActivity activity;
    protected OnPageClickListener pageListener;

    /**
     * Array order sets page order, and getCount follows the array's length.
     */
    protected TutorialPage[] tutorialPages = {
            new TutorialPage(R.drawable.simple_tutorial_move),
            new TutorialPage(R.drawable.simple_tutorial_edit),
            new TutorialPage(R.drawable.simple_tutorial_effects),
            new TutorialPage(R.drawable.simple_tutorial_share),
    };

    public TutorialPagerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return tutorialPages.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = tutorialPages[position].createPageView(activity, container);
        // The position is captured when the page is created, while the listener is read at tap
        // time. A listener set later therefore still receives taps, and with no listener set, taps
        // are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageListener != null) {
                    pageListener.onPageClick(position);
                }
            }
        });
        container.addView(view);
        return view;
    }

    public void setPageListener(OnPageClickListener pageListener) {
        this.pageListener = pageListener;
    }

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    private static class TutorialPage {
        int resId;

        public TutorialPage(int resId) {
            this.resId = resId;
        }

        View createPageView(MainActivity activity, ViewGroup container) {
            // Inflated without attaching to the container, because instantiateItem adds the view
            // itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.simple_tutorial_page, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.simple_tutorial_image);
            activity.getPicasso().load(resId).into(image);
            return view;
        }
    }
}
