/*
 * Shows a pager of full-screen images whose list and starting index come from the launching
 * intent, one SubsamplingScaleImageView per page. onCreate reads both from the nested "bean"
 * bundle, builds the adapter and jumps to the starting page. After the activity has been paused
 * once, each later resume hides the pager and calls Utilities.login(false, this) unless
 * Utilities.viewLoginUp is set; showViews makes the pager visible again.
 */
package mypass.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

import mypass.adapters.MediaBean;
import mypass.controller.R;
import mypass.utilities.Utilities;

public class FullViewImageActivity extends FragmentActivity
{
    private ViewPager page;
    /**
     * Set by onPause and never cleared here, so every resume after the first pause takes the
     * hide-and-login path.
     */
    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_view_img);

        page = findViewById(R.id.viewPager);
        SlidingImageAdapter adapter = new SlidingImageAdapter(FullViewImageActivity.this, getBeanList());
        page.setAdapter(adapter);
        // Called after setAdapter so the index is checked against the adapter's item count.
        page.setCurrentItem(getBeanPosition());
    }

    private ArrayList<MediaBean> getBeanList()
    {
        // The list is stored under "bean" inside a bundle that is itself the "bean" extra, the
        // same keys ImagesFragment.displayImageActivity writes.
        return getIntent().getBundleExtra("bean").getParcelableArrayList("bean");
    }

    private int getBeanPosition()
    {
        return getIntent().getBundleExtra("bean").getInt("pos");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        exit = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        page = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // False on the resume that follows onCreate, so the first display skips the login check.
        if(exit)
        {
            hideViews();
            if(!Utilities.viewLoginUp)
            {
                Utilities.login(false, this);
            }
        }
    }

    public void showViews()
    {
        page.setVisibility(View.VISIBLE);
    }

    private void hideViews()
    {
        page.setVisibility(View.GONE);
    }


    /**
     * Pages over the given list and creates each page's view only when the pager asks for it.
     */
    public static class SlidingImageAdapter extends PagerAdapter
    {
        private final Context context;
        private final ArrayList<MediaBean> images;

        SlidingImageAdapter(Context context, ArrayList<MediaBean> images)
        {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount()
        {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position)
        {
            // A new view per page, loaded from the bean's path; returning the view itself as the
            // page key is what lets isViewFromObject compare by identity and destroyItem cast it
            // back to a View.
            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
            imageView.setImage(ImageSource.uri(images.get(position).path));
            view.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
