/*
 * Full-screen three-page help pager whose pictures depend on the product type passed in the launch
 * intent. Each page is inflated from the same layout and has a bottom picture and a top caption
 * image. resetPageImage hides and offsets a caption, and animatePageImage fades and slides it back
 * in 200 ms later. Page changes and taps coordinate the two calls: a swipe hides the other pages'
 * captions, selecting a page animates its caption, and a single tap moves to the next page or
 * closes the activity after the last page. The installed version name is shown at the bottom.
 */
package com.welroza.yooolife.flexwarm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welroza.b.DensityUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class HelpActivity extends Activity {
    protected static final String TAG = "HelpActivity";
    //帮助页的图片
    protected int[] pageImages;
    /**
     * Drawable ids for the top caption images, paired by index with pageImages.
     */
    protected int[] pageTexts;
    //帮助页面的View, 共3页
    protected List<View> pageViews;

    protected ViewPager pager;
    protected TextView versionText;
    /**
     * Used only to delay the caption animations.
     */
    protected Handler handler;

    protected GestureDetector gestureDetector;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉title
        setContentView(R.layout.activity_help);//设置此界面为主layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//设置透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.activity_help_layout);
        handler = new Handler();
        //获取从其他类传进来的页面参数: 2为包, 1为配件, 其他为衣服
        int type = getIntent().getIntExtra("com.welroza.yooolife.flexwarm.HelpActivity.EXTRA_TYPE", -1);
        // Type 2 uses the bag pictures and captions on a light grey background. Type 1 and every
        // other value, including the -1 default for a missing extra, share the general captions on
        // a dark background and differ only in their pictures.
        if (type == 2) {
            pageImages = new int[]{R.drawable.bag_help1, R.drawable.bag_help2, R.drawable.bag_help3};
            pageTexts = new int[]{R.drawable.bag_help_text1, R.drawable.bag_help_text2, R.drawable.bag_help_text3};
            rootLayout.setBackgroundColor(0xFFEBEBEB);
        } else {
            if (type == 1) {
                pageImages = new int[]{R.drawable.accessory_help1, R.drawable.accessory_help2, R.drawable.accessory_help3};
            } else {
                pageImages = new int[]{R.drawable.clothe_help1, R.drawable.clothe_help2, R.drawable.clothe_help3};
            }
            pageTexts = new int[]{R.drawable.help_text1, R.drawable.help_text2, R.drawable.help_text3};
            rootLayout.setBackgroundColor(0xFF08033B);
        }

        LayoutInflater inflater = getLayoutInflater();
        View view;

        // The three pages are built one by one, so both arrays need at least three entries; any
        // entry past the third would never be shown.
        pageViews = new ArrayList<View>();
        //第一页
        view = inflater.inflate(R.layout.pager_help, null);
        ((ImageView) view.findViewById(R.id.pager_help_bottom_image)).setImageResource(pageImages[0]);
        ((ImageView) view.findViewById(R.id.pager_help_top_image)).setImageResource(pageTexts[0]);
        pageViews.add(view);
        //第二页
        view = inflater.inflate(R.layout.pager_help, null);
        ((ImageView) view.findViewById(R.id.pager_help_bottom_image)).setImageResource(pageImages[1]);
        ((ImageView) view.findViewById(R.id.pager_help_top_image)).setImageResource(pageTexts[1]);
        pageViews.add(view);
        //第三页
        view = inflater.inflate(R.layout.pager_help, null);
        ((ImageView) view.findViewById(R.id.pager_help_bottom_image)).setImageResource(pageImages[2]);
        ((ImageView) view.findViewById(R.id.pager_help_top_image)).setImageResource(pageTexts[2]);
        pageViews.add(view);

        gestureDetector = new GestureDetector(this, new PageTapListener());//设置点击事件

        pager = (ViewPager) findViewById(R.id.activity_help_pager);//关联viewPager
        pager.setAdapter(new ViewPagerAdapter(pageViews));//设置viewPage的adapter

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps are only observed here: returning false lets the ViewPager still receive
                // the same events and handle swiping.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        //设置页面监听, 切换时更新图片
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // handled limits the hiding of other pages to the first scroll callback of a gesture.
            // It is cleared again when onPageScrollStateChanged receives 0.
            private boolean handled = false;

            @Override
            public void onPageSelected(int position) {//滚到新页面时
                animatePageImage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {//滚动时重置图片
                // At the first scroll callback of a gesture, every caption except the current
                // page's is hidden, so a page being swiped in shows no caption until
                // onPageSelected animates it.
                if (!handled) {
                    handled = true;
                    //重置页面图片的信息
                    for (int i = 0; i < pageViews.size(); i++) {
                        if (i != pager.getCurrentItem()) {
                            resetPageImage(i);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {//停止滚动时
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    handled = false;
                }
            }
        });

        //设置版本信息
        versionText = (TextView) findViewById(R.id.activity_help_version);
        try {
            // Reads this app's own package; on NameNotFoundException the stack trace is printed
            // and the text keeps whatever the layout defines.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);//获取包名及版本号
            versionText.setText("v" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //页面点击监听
    protected class PageTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on page 0 goes to page 1 and a tap on page 1 goes to page 2. On page 2,
            // nextIndex equals the size 3, so the activity finishes.
            int nextIndex = pager.getCurrentItem() + 1;
            if (nextIndex < pageViews.size()) {//如果不是最后一页, 则跳转到下一页
                pager.setCurrentItem(nextIndex);
                // setCurrentItem has already fired onPageSelected, which posts the caption
                // animation with a 200 ms delay, so this reset hides and offsets the caption
                // before that animation moves it back.
                resetPageImage(nextIndex);
            } else {//如果没有下一页, 则finish页面
                finish();
            }
            // The pager's touch listener ignores this return value anyway.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus, including first display, page 0's caption is reset and
        // animated in, whichever page is showing.
        if (hasFocus) {
            resetPageImage(0);
            animatePageImage(0);
        }
    }

    protected void resetPageImage(int page) {
        // The offset is 100 dp converted to pixels, so the caption starts the same visual distance
        // away at any screen density.
        int yTrans = DensityUtil.dip2px(this, 100.0F);
        ImageView image = (ImageView) pageViews.get(page).findViewById(R.id.pager_help_top_image);
        image.setTranslationY(page == 1 ? -yTrans : yTrans);//第2页上面的图片上移100dp, 其他页上面的图片下移100dp, 页面切换时播放动画移回原位
        // Only animatePageImage undoes this by moving the translation back to 0 and the alpha to
        // 1.
        image.setAlpha(0.0f);//alpha设置为0
    }


    protected void animatePageImage(int page) {
        final Interpolator interpolator = new DecelerateInterpolator();
        final ImageView image = (ImageView) pageViews.get(page).findViewById(R.id.pager_help_top_image);
        //handler延迟200ms播放动画
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both calls go to the same view animator, so alpha and translation run together
                // for 700 ms on a decelerating curve.
                image.animate().alpha(1.0f).setDuration(700).setInterpolator(interpolator);
                image.animate().translationY(0.0f).setDuration(700).setInterpolator(interpolator);
            }
        }, 200);
    }
}
