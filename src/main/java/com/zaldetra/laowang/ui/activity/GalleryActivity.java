/*
 * Shows a swipeable viewer over the image paths passed in the launching Intent, opening at a given
 * index, and keeps the toolbar title set to the current file's name. Taps on a photo show or hide
 * the header by animating its translationY and switching full-screen mode. Creating the options
 * menu hides the header once automatically. Menu items share the image, show its details, or open
 * it in another app. The path list handed to the adapter is also read by the dialogs, and a
 * successful rename replaces its entry in place.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.adapter.GalleryViewPagerAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.zaldetra.laowang.ui.view.ViewPagerFixed;
import com.zaldetra.laowang.util.ShareUtil;
import com.zaldetra.laowang.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * </p><br>
 * Package:com.zaldetra.laowang.ui.activity.<br>
 * Project:LaoWang<br>
 */

public class GalleryActivity extends AppCompatActivity
        implements PhotoViewAttacher.OnViewTapListener {

    private Toolbar mToolbar;
    private GalleryViewPagerAdapter mViewPagerAdapter;
    /**
     * Paths in page order, so the index of a path equals its ViewPager position; filled once in
     * onCreate from the Intent extra.
     */
    private List<String> mSavedPicPath = new ArrayList<>();
    private ViewPagerFixed mViewPager;
    /**
     * Start page read from the Intent, default 0; only used to pick the first page and its title.
     */
    private int mCurrentPosition = 0;
    /**
     * Makes hideHeader ignore its first call: the first time the header would be hidden, only this
     * flag is cleared.
     */
    private boolean isFirstRun=true;
    /**
     * Moved only by translationY: 0 means shown, and onViewTap treats any other value as hidden.
     */
    private View mHeaderView;

    public static final String EXTRA_CURRENT_POSITION="extra_current_position";
    public static final String EXTRA_SAVED_PIC_PATH="extra_saved_pic_path";
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        mCurrentPosition=getIntent().getIntExtra(EXTRA_CURRENT_POSITION,0);
        // The Intent must carry this string array; its order becomes the page order.
        for(String path:getIntent().getStringArrayExtra(EXTRA_SAVED_PIC_PATH)){
            mSavedPicPath.add(path);
        }
        mRootView = findViewById(R.id.root_gallery);
        //设置透明状态栏
        Utils.setWindowTranslucent(mRootView);
        mHeaderView = findViewById(R.id.header_view);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.BLACK);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        setSupportActionBar(mToolbar);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initPadding();
        setupViewPager();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initPadding() {
        // On Lollipop and later the status bar spacer is resized from the insets each time they
        // are applied. On KitKat it is sized once from SystemBarTintManager's top inset. Below
        // KitKat it is left as the layout defines it.
        if (Utils.isLollipopOrUp()) {
            mRootView.setOnApplyWindowInsetsListener(
                    new StatusBarInsetsListener());
        } else {
            SystemBarTintManager.SystemBarConfig config =
                    new SystemBarTintManager(this).getConfig();
            if (Utils.isKitKatOrUp()) {
                //Android4.4 透明状态栏
                View status = findViewById(R.id.view_status_bar_bg);
                status.getLayoutParams().height =
                        config.getPixelInsetTop(false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class StatusBarInsetsListener
            implements View.OnApplyWindowInsetsListener {


        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            View status =
                    findViewById(R.id.view_status_bar_bg);
            // Makes the spacer exactly as tall as the status bar, so the toolbar below it is not
            // drawn under the bar.
            status.getLayoutParams().height = insets.getSystemWindowInsetTop();
            //消耗 Stable Insets
            return insets.consumeStableInsets();
        }
    }

    private void setupViewPager() {
        mViewPager = (ViewPagerFixed) findViewById(R.id.gallery_viewpager);
        mViewPagerAdapter = new GalleryViewPagerAdapter
                (getSupportFragmentManager(), mSavedPicPath, this);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        // The listener is attached before the page is chosen, so a start index other than 0 also
        // reaches onPageSelected. For the default 0 the pager reports no change, so the title
        // below is set directly. The start index must be within the path array, or the get below
        // throws.
        mViewPager.setCurrentItem(mCurrentPosition);
        //设置ToolBar标题为图片名字
        getSupportActionBar()
                .setTitle(new File(mSavedPicPath.get(mCurrentPosition))
                        .getName());
    }

    class PageChangeListener
            implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position,
                                   float positionOffset,
                                   int positionOffsetPixels) {

        }

        /**
         * Title is the file name of the new page's path; for example /sdcard/pics/cat.png gives
         * cat.png.
         */
        @Override
        public void onPageSelected(int position) {
            //滑动时重置ToolBar标题为当前显示的图片名字
            getSupportActionBar().setTitle(new File
                    (mSavedPicPath.get(position)).getName());

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * PhotoView tap callback: a header with non-zero translation is slid back, and one at 0 is
     * hidden.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        if (mHeaderView.getTranslationY() != 0) {
            showHeader();
        } else if (mHeaderView.getTranslationY() == 0) {
            hideHeader();
        }
    }

    /**
     * Slides the header up by its full height over 300 ms. Example after the menu auto-hide: the
     * first tap shows the header; the next tap only clears isFirstRun; a third tap hides it.
     */
    public void hideHeader() {
        if(isFirstRun){
            isFirstRun=false;
        }else {
            mHeaderView.animate().translationY(-mHeaderView.getHeight())
                    .setDuration(300).setListener(
                    new HideHeaderAnimatorListener()).start();
        }

    }

    /**
     * Returns the header to translation 0 and leaves full screen when the animation starts.
     */
    private void showHeader() {
        mHeaderView.animate().translationY(0).setDuration(300).setListener(
                new ShowHeaderAnimatorListener()).start();
    }

    /**
     * Used by the menu's delayed auto-hide; it enters full screen as soon as that animation
     * begins.
     */
    class MenuAnimatorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animation) {
            Utils.setFullScreen(GalleryActivity.this,mToolbar,true);
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }

    class ShowHeaderAnimatorListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationStart(Animator animation) {
            Utils.setFullScreen(GalleryActivity.this,mToolbar,false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {


        }
    }

    class HideHeaderAnimatorListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationStart(Animator animation) {
            Utils.setFullScreen(GalleryActivity.this,mToolbar,true);
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }


    public View getHeaderView() {
        return mHeaderView;
    }

    @Override
    protected void onDestroy() {
        // Releases Glide's in-memory image cache when the viewer closes; this runs before the
        // superclass teardown.
        Glide.get(getApplicationContext()).clearMemory();
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery,menu);
        // Slides the header from its current offset to minus its height, 400 ms long and starting
        // after 400 ms. Its height is read at the moment the menu is created. This path skips
        // isFirstRun, so it hides the header even before any tap.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mHeaderView,
                "translationY", mHeaderView.getTranslationY(),
                -mHeaderView.getHeight());
        objectAnimator.setDuration(400);
        objectAnimator.setStartDelay(400);
        objectAnimator.addListener(new MenuAnimatorListener());
        objectAnimator.start();
        return super.onCreateOptionsMenu(menu);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled case breaks, and every item, handled or not, is still passed to the
        // superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.item_pic_share:
                shareImage();
                break;
            case R.id.item_pic_detail:
                showDetailDialog();
                break;
            case R.id.item_pic_open_in_gallery:
                Intent open=new Intent(Intent.ACTION_VIEW);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens the current page's file as a file URI, always with type image/png whatever
                // the extension.
                open.setDataAndType(Uri.fromFile(new File(mSavedPicPath.get(mViewPager.getCurrentItem()))),"image/png");
                startActivity(open);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void shareImage(){
        File image = new File(mSavedPicPath.get(mViewPager.getCurrentItem()));
        // The extension test is case-sensitive. .png and .jpg are sent with false and .gif with
        // true. Any other ending, such as .jpeg or .PNG, shares nothing.
        if(image.getAbsolutePath().endsWith(".png")||image.getAbsolutePath().endsWith(".jpg")){
            ShareUtil.sendImage(GalleryActivity.this,
                    image.getAbsolutePath(),false,"分享到");
        }else if(image.getAbsolutePath().endsWith(".gif")){
            ShareUtil.sendImage(GalleryActivity.this,
                    image.getAbsolutePath(),true,"分享到");
        }
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    /**
     * 显示图片详情
     */
    private void showDetailDialog(){
        // Details come from the file at the current page. If the file is missing, lastModified
        // returns 0 and the date shown is the epoch in the local time zone.
        File image=new File(mSavedPicPath.get(mViewPager.getCurrentItem()));
        int currentPic = mViewPager.getCurrentItem();
        Calendar calendar = Calendar.getInstance();
        long modifiedTime = image.lastModified();
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        calendar.setTimeInMillis(modifiedTime);

        View view = getLayoutInflater()
                .inflate(R.layout.dialog_tv_saved_pic_info,null);
        TextView tv_name=(TextView) view.findViewById(R.id.tv_saved_pic_name);
        TextView tv_path=(TextView) view.findViewById(R.id.tv_saved_pic_path);
        TextView tv_size=(TextView) view.findViewById(R.id.tv_saved_pic_size);
        TextView tv_date=(TextView) view.findViewById(R.id.tv_saved_pic_date);
        tv_name.setText(image.getName());
        tv_path.setText(image.getParent() + "/");
        // Integer division rounds down to whole KB: 1536 bytes shows 1 KB, and anything under 1024
        // bytes shows 0 KB.
        tv_size.setText(image.length()/1024 + " KB");
        tv_date.setText(simpleDateFormat.format(calendar.getTime()));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title is the 1-based position over the total; index 2 of 10 paths shows 3/10.
        builder.setTitle((currentPic+1) + "/" + mSavedPicPath.size());
        builder.setView(view);
        builder.setPositiveButton("确定",new DialogDismissClickListener());
        builder.show();
    }
    class DialogDismissClickListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
    private void showDeleteDialog(){
        // The file and index are fixed when the dialog opens, so swiping before confirming still
        // deletes this file.
        File image=new File(mSavedPicPath.get(mViewPager.getCurrentItem()));
        int currentPic = mViewPager.getCurrentItem();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认删除");
        builder.setMessage("删除这个文件?\n"
                + image.getAbsolutePath());
        builder.setPositiveButton("确认",new DeleteConfirmClickListener
                (image,currentPic));
        builder.setNegativeButton("取消",new DeleteCancelClickListener());
        builder.show();
    }
    class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
        private final File file;
        private final int position;

        DeleteConfirmClickListener(File file,int position) {
            this.file=file;
            this.position=position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The page is removed through the adapter only after the file is actually deleted; if
            // delete fails, the pages are left as they were.
            if(file.delete()){
                //弹出提示
                Toast.makeText(GalleryActivity.this,"删除成功",Toast.LENGTH_LONG).show();
                mViewPagerAdapter.remove(position);
            }else {
               Toast.makeText(GalleryActivity.this,"删除失败",Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        }
    }
    class DeleteCancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
    private void showRenameDialog() {
        File image = new File
                (mSavedPicPath.get(mViewPager.getCurrentItem()));
        // The suffix is the last four characters of the name, so cat.png gives .png and cat.jpeg
        // gives jpeg. Names shorter than four characters make substring throw.
        String subFix = image.getName().substring(image.getName().length()-4,
                image.getName().length());
        View view = getLayoutInflater()
                .inflate(R.layout.dialog_edittext_rename,null);
        AppCompatEditText rename= (AppCompatEditText) view.
                findViewById(R.id.edittext_rename);
        // replaceAll reads the suffix as a regular expression and removes every match, not only
        // the trailing one; for cat.png the box shows cat.
        rename.setText(image.getName().replaceAll(subFix,""));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("重命名");
        builder.setView(view);
        builder.setPositiveButton("确认",new RenameConfirmClickListener
                (image,rename,subFix));
        builder.setNegativeButton("取消",new RenameCancelClickListener());
        builder.show();
    }
    class RenameConfirmClickListener implements DialogInterface.OnClickListener {
        private final File file;
        private final AppCompatEditText editText;
        private final String subFix;

        RenameConfirmClickListener(File file, AppCompatEditText editText,String subFix) {
            this.file=file;
            this.editText=editText;
            this.subFix=subFix;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The new path is the old directory plus the typed text plus the saved suffix:
            // /pics/cat.png renamed to dog becomes /pics/dog.png.
            String newPath=file.getParent() + "/"
                    + editText.getText().toString()
                    + subFix;
            File newFile=new File(newPath);
            // The unchanged-path case is checked first. With empty text the path becomes the
            // directory plus the suffix alone, which differs from the old path, so that case
            // reaches the empty-name message.
            if(editText.getText().toString().length()==0
                    || newFile.getAbsolutePath()
                    .equals(file.getAbsolutePath())){
                if(newFile.getAbsolutePath().equals(file.getAbsolutePath())){
                    Toast.makeText(GalleryActivity.this,
                            "没有改变",Toast.LENGTH_LONG).show();
                }else if(editText.getText().toString().length()==0) {
                    Toast.makeText(GalleryActivity.this,
                            "不能为空",Toast.LENGTH_LONG).show();
                }

            }else {
                // On success the title and the list entry change together. The entry replaced is
                // the one at the page shown when the button is pressed, while the file renamed is
                // the one captured when the dialog opened.
                if(file.renameTo(newFile)) {
                    Toast.makeText(GalleryActivity.this,
                            "重命名成功",Toast.LENGTH_LONG).show();
                    getSupportActionBar().setTitle(newFile.getName());
                    mSavedPicPath.set(mViewPager.getCurrentItem(),
                            newFile.getAbsolutePath());
                }else {
                    Toast.makeText(GalleryActivity.this,
                            "重命名失败",Toast.LENGTH_LONG).show();
                }
            }
            dialog.dismiss();

        }
    }
    class RenameCancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
