/*
 * Shows a swipeable, zoomable full-resolution view of a list of images, opening at a chosen index.
 * onCreate reads the list and the index from the Bundle that the launching intent carries under
 * "bean", builds the pager adapter over that list, and selects the page. onPause sets an exit
 * flag, so every later resume hides the pager and calls Utilities.login unless
 * Utilities.viewLoginUp is set. showViews makes the pager visible again.
 */
package mypass.controller.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

import mypass.adapters.MediaBean;
import mypass.controller.R;
import mypass.utilities.Utilities;

/**
 * Display the image in its original resolution using a pager of images.
 */
public class FullViewImageActivity extends FragmentActivity {

    private ViewPager page;
    /**
     * Stays false through the first onResume after creation, so opening the viewer does not ask
     * for login; onPause sets it and nothing clears it.
     */
    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_view_img);

        page = findViewById(R.id.viewPager);
        SlidingImageAdapter adapter = new SlidingImageAdapter(this, getBeanList());
        page.setAdapter(adapter);
        // The index comes from the "pos" key and is set after the adapter, so the pager already
        // knows how many pages there are.
        page.setCurrentItem(getBeanPosition());
    }

    private ArrayList<MediaBean> getBeanList(){
        Bundle bundle = getIntent().getBundleExtra("bean");
        return bundle.getParcelableArrayList("bean");
    }

    private int getBeanPosition(){
        Bundle bundle = getIntent().getBundleExtra("bean");
        return bundle.getInt("pos");
    }

    @Override
    protected void onPause() {
        super.onPause();
        exit = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        page = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(exit){
            hideViews();
            //only call the login activity if it is not already shown
            if(!Utilities.viewLoginUp) Utilities.login(false,this);
        }
    }

    /*
    * The pager is shown again after login and hidden while the login activity is on top.
    * */
    public void showViews(){
        page.setVisibility(View.VISIBLE);
    }

    private void hideViews(){
        page.setVisibility(View.GONE);
    }

    public static class SlidingImageAdapter extends PagerAdapter {

        private final ArrayList<MediaBean> images;
        private final Context context;

        /**
         * Keeps the list passed in, so the page count follows that list's size.
         */
        SlidingImageAdapter(Context context, ArrayList<MediaBean> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {

            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(context);
            imageView.setImage(ImageSource.uri(images.get(position).path));
            //add the image as the first child
            view.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
