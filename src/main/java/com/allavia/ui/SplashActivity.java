/*
 * Plays a splash screen in which a disabled grid of logo cells cross-fades while a logo layout
 * fades in, then opens the home screen. onCreate lists the logo file names under the intro/Logos
 * asset folder and sizes the grid from them. It then posts beginAnimations, which gives the
 * visible cells distinct logos through a two-phase fade per cell and starts the logo fade. The
 * logo's animation listener chains two steps: its first end starts the fade-out, and its second
 * end launches HomeActivity. The grid's view holders are shared with the animation code through
 * gridViews, which is indexed by grid position.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.allavia.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SplashActivity extends Activity {

    private LinearLayout mLogo;
    private List<String> logoImages;
    private GridView gv;
    private ListAdapter gridAdapter;
    private ArrayList<GridAdapter.ViewHolder> gridViews = new ArrayList<GridAdapter.ViewHolder>();
    private ArrayList<Integer> gridPositions = new ArrayList<Integer>();
    private List<String> visibleImages = new ArrayList<String>();
    private List<String> availableImages = new ArrayList<String>();
    private boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        gv = (GridView) findViewById(R.id.splash_grid_view);
        mLogo = (LinearLayout) findViewById(R.id.lyt_logo);

        try {
            // Lists the asset file names; availableImages keeps them in asset order and later
            // supplies the images handed out to cells.
            logoImages = Arrays.asList(this.getAssets().list("intro/Logos"));
            availableImages.addAll(logoImages);
        } catch (IOException e) {
            finish();
        }

        // Seeding from System.nanoTime gives a different shuffle on each launch.
        long seed = System.nanoTime();
        Collections.shuffle(logoImages, new Random(seed));

        gridAdapter = new GridAdapter();
        gv.setAdapter(gridAdapter);
        // Disabling the grid keeps the decorative cells from reacting to touches or selection.
        gv.setEnabled(false);

        // beginAnimations reads the last visible position, so it runs after the grid's first layout.
        gv.post(new Runnable() {
            @Override
            public void run() {
                beginAnimations();
            }
        });

    }

    /**
     * Returns the grid's column width on Jelly Bean and later, otherwise the measured width of the
     * first child cell, or 0 when no cell has been laid out yet.
     */
    @SuppressLint("NewApi")
    private int getColumnWidthCompat(){
        int returnVal = 0;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            returnVal = gv.getColumnWidth();
        } else {
            int count = gv.getChildCount();
            if(count > 0){
                View view = gv.getChildAt(0);
                int width = view.getMeasuredWidth();
                return width;
            }
        }
        return returnVal;
    }

    /**
     * Setting finished before the fade starts makes the shared listener's next onAnimationEnd
     * leave the splash instead of fading again; the 800 ms offset holds the logo on screen first.
     */
    private void fadeScreenOut() {

        finished = true;
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        simpleAnimationListener listener = new simpleAnimationListener();
        anim.setAnimationListener(listener);
        anim.setStartOffset(800);
        mLogo.setAnimation(anim);
        mLogo.startAnimation(anim);
    }

    private void beginAnimations() {
        // Counts the cells laid out from position 0: a last visible position of 11 gives 12
        // positions, 0 to 11.
        int count = gv.getLastVisiblePosition() + 1;

        for (int i=0; i<count; i++ ) {
            gridPositions.add(i);
        }

        long seed = System.nanoTime();
        Collections.shuffle(gridPositions, new Random(seed));

        // For each shuffled position, takes the first available image not yet in visibleImages,
        // marks it visible and starts that cell's fade-out. For example, with 3 positions and
        // images a, b, c, d, the cells in shuffled order receive a, b and c. The lookup
        // gridViews.get(position) relies on holders having been added in position order when the
        // cells were first inflated.
        for (int position : gridPositions) {
            for (String image : availableImages) {
                if (!visibleImages.contains(image)) {
                    visibleImages.add(image);
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    splashAnimationListener listener = new splashAnimationListener();
                    anim.setAnimationListener(listener);
                    listener.setImagePosition(position, false, image, null);
                    gridViews.get(position).frontImageView.startAnimation(anim);
                    break;
                }
            }
        }

        // The logo fade starts at once and does not wait for the cell fades to end.
        showLogo();

    }

    /**
     * Decodes a logo from the intro/Logos asset folder; returns null when the file cannot be
     * opened or decoded, and callers skip null bitmaps.
     */
    private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("intro/Logos/" + strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    private void showLogo() {
        Animation anim;
        anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_very_slow);
        anim.setStartOffset(100);

        simpleAnimationListener listener = new simpleAnimationListener();
        anim.setAnimationListener(listener);

        mLogo.setVisibility(View.VISIBLE);
        // Clearing the layout's current animation first lets the fade-in replace it.
        mLogo.clearAnimation();
        mLogo.setAnimation(anim);
        mLogo.startAnimation(anim);
    }

    /**
     * One listener class drives the two logo steps: the end of the fade-in, with finished false,
     * starts fadeScreenOut, and the end of the fade-out, with finished true, hides the views,
     * starts HomeActivity and finishes the splash.
     */
    public class simpleAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation arg0) {
            if (finished) {
                gv.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), com.allavia.ui.HomeActivity.class);
                SplashActivity.this.startActivity(intent);
                finish();
            } else {
                fadeScreenOut();
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    /**
     * Per-cell listener with two phases. When isEnding is false (after the fade-out), it sets the
     * new bitmap, frees the previous image name and starts a slow fade-in with a second listener
     * whose isEnding is true. That second listener does nothing on end, which stops the chain.
     */
    public class splashAnimationListener implements Animation.AnimationListener {

        int position;
        String previousImageName;
        String imageName;
        boolean isEnding;

        public void setImagePosition(int pos, boolean isFinished, String currentImage, String previousImage) {
            this.position = pos;
            this.isEnding = isFinished;
            this.imageName = currentImage;
            this.previousImageName = previousImage;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            GridAdapter.ViewHolder holder = gridViews.get(this.position);
            if (!isEnding) {
                Bitmap bm = getBitmapFromAsset(this.imageName);
                if (bm != null) {
                    holder.frontImageView.setImageBitmap(bm);
                }
                // Removing the previous name from visibleImages lets a later assignment pick that
                // image again.
                if (this.previousImageName != null) {
                    visibleImages.remove(this.previousImageName);
                }

                Animation anim;
                anim = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in_slow);
                splashAnimationListener listener = new splashAnimationListener();
                anim.setAnimationListener(listener);
                listener.setImagePosition(position, true, imageName, null);
                holder.frontImageView.clearAnimation();
                holder.frontImageView.setAnimation(anim);
                holder.frontImageView.startAnimation(anim);
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    /**
     * The grid has one cell per logo asset. getItem returns the position itself, and every item id
     * is 0.
     */
    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logoImages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // keep reference to parent view
            View v = convertView;
            ViewHolder holder;

            // A holder is created and appended to gridViews only when a new cell is inflated; a
            // recycled view reuses the holder stored in its tag.
            if (v == null) {
                // inflate grid view layout
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.view_flipper_layout, null);
                holder = new ViewHolder();

                holder.frontImageView = (ImageView) v.findViewById(R.id.frontPicture);
                // Holds the position the cell had when it was first inflated; a recycled view
                // keeps this value.
                holder.position = position;

                gridViews.add(holder);

                // set view holder to the tag
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            return v;
        }

        public class ViewHolder {
            ImageView frontImageView;
            int position;
        }

    }

}
