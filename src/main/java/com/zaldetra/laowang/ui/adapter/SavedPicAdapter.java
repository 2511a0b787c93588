/*
 * Shows a list of picture files in a RecyclerView, each with its file name, a selection overlay
 * color and a thumbnail. The thumbnail comes from ImageCache when that holds the path, otherwise
 * Glide decodes it at 150x150. mSelectesMap maps each adapter position to a selected flag. addData
 * and updateList fill it with false, updateItemSelectSatus, selectAll and clearSelect change it,
 * and binding reads it to pick the overlay color. An enter animation slides and fades rows in. It
 * is unlocked by updateList with true or by runEnterAnimation(), and the first animation to finish
 * locks it again.
 */
package com.zaldetra.laowang.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.zaldetra.laowang.MyApplication;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.ui.view.TopCropImageView;
import com.zaldetra.laowang.util.ImageCache;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.glide.FileImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedPicAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<File> mSavedPictures = new ArrayList<>();
    private MyApplication mMyApplication;
    /**
     * Keyed by adapter position. addData or updateList give each list index a false entry before
     * rows are bound.
     */
    private Map<Integer,Boolean> mSelectesMap = new HashMap<>();
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;


    private ImageCache imageCache;
    /**
     * True when the enter animation has finished or was not requested. animateLocked separately
     * blocks it until something unlocks it.
     */
    private boolean hasRunAnimation;
    private boolean animateLocked = true;
    /**
     * The highest position animated so far, so each position animates at most once and scrolling
     * back up does not replay it.
     */
    private int lastAnimatedItemPosition = -1;

    public SavedPicAdapter(Context context,MyApplication application,boolean runEnterAnimation){
        mContext = context;
        mMyApplication = application;
        imageCache = new ImageCache();
        // When false is passed, hasRunAnimation starts true. Nothing in this adapter sets it back
        // to false, so the enter animation then never runs.
        if(runEnterAnimation)
            hasRunAnimation = false;
        else
            hasRunAnimation = true;
    }

    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_saved_pic,parent,false);
        PicViewHolder picViewHolder = new PicViewHolder(v);
        // Listeners are attached only if they were set before this holder was created. Holders
        // created earlier keep no listener.
        if(mOnItemClickListener != null){
            picViewHolder.clickableView.setOnClickListener(new PicClickListener(picViewHolder));
        }
        if(mOnItemLongClickListener != null){
            picViewHolder.clickableView.setOnLongClickListener(
                    new PicLongClickListener(picViewHolder));
        }
        return picViewHolder;
    }

    public void onBindViewHolder(PicViewHolder holder, int position) {

        runEnterAnimation(holder.rootView, position);
        // 判断是否选中 根据result更新背景
        boolean result = mSelectesMap.get(new Integer(position));
        if(result){
            holder.selectableView.setBackgroundColor(0xD0009688);
        }else{
            holder.selectableView.setBackgroundColor(0xA5000000);
        }
        // The tag lets the static getImage find this holder from the item view alone.
        holder.itemView.setTag(R.id.tag_viewholder,holder);
        holder.tvTitle.setText(mSavedPictures.get(position).getName());

        // The absolute path serves as the ImageCache key and is handed to the Glide target.
        String path = mSavedPictures.get(holder.getPosition()).getAbsolutePath();

        Bitmap cacheBitmap;
        // A cache hit skips Glide entirely. Otherwise Glide shows a half-size thumbnail first,
        // caches the resized result on disk, and delivers the bitmap to GlideFileImageTarget with
        // its path.
        if((cacheBitmap = imageCache.getBitmapFromCache(path)) != null){
            holder.ivSavedPic.setImageBitmap(cacheBitmap);
        }else{
            Glide.with(mMyApplication.getApplicationContext())
                    .load(mSavedPictures.get(holder.getPosition()))
                    .asBitmap()
                    .dontTransform()
                    .override(150,150)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new GlideFileImageTarget(holder.ivSavedPic,path));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder creates only PicViewHolder instances, so this cast routes every bind
        // to the typed overload above.
        onBindViewHolder((PicViewHolder) holder, position);
    }

    private void runEnterAnimation(final View view,int position) {
        if (animateLocked || hasRunAnimation)
            return;

        // Worked example for position 3: the row starts 100 + 60 = 160dp lower with alpha 0, waits
        // 150ms, then rises and fades in over 400ms.
        if (position > lastAnimatedItemPosition) {


            view.setTranslationY(Utils.dpToPx(100 + position * 20));
            view.setAlpha(0);
            view.animate()
                    .alpha(1)
                    .translationY(0)
                    .setDuration(400)
                    .setStartDelay(position * 50)
                    .setInterpolator(new DecelerateInterpolator(2.f))
                    .setListener(new EnterAnimatorListener(view))
                    .start();
            lastAnimatedItemPosition = position;

        }
    }



    @Override
    public int getItemCount() {
        return mSavedPictures.size();
    }

    /**
     * Returns null when the view carries no holder tag, for example before it has been bound.
     */
    public static ImageView getImage(View itemView){

        PicViewHolder vh = (PicViewHolder) itemView.getTag(R.id.tag_viewholder);
        return vh == null ? null : vh.ivSavedPic;
    }

    public class PicViewHolder extends RecyclerView.ViewHolder {
        public TopCropImageView ivSavedPic;
        public TextView tvTitle;
        private View rootView;
        private View clickableView;
        private View selectableView;

        public PicViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            clickableView = itemView.findViewById(R.id.item_clickable_view);
            selectableView = itemView.findViewById(R.id.item_selectable_view);
            ivSavedPic = (TopCropImageView) itemView.findViewById(R.id.photo_view);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            ivSavedPic.setTopCrop(true, ImageView.ScaleType.CENTER_CROP);
        }
    }

    class PicClickListener implements View.OnClickListener{

        private SavedPicAdapter adapter;
        private PicViewHolder viewHolder;

        PicClickListener(PicViewHolder holder){
            adapter = SavedPicAdapter.this;
            viewHolder = holder;
        }
        @Override
        public void onClick(View v) {
            adapter.mOnItemClickListener.onItemClick(viewHolder.selectableView,
                    viewHolder.ivSavedPic,
                    viewHolder.getAdapterPosition());
        }
    }

    class PicLongClickListener implements View.OnLongClickListener{

        private SavedPicAdapter adapter;
        private PicViewHolder viewHolder;

        PicLongClickListener(PicViewHolder holder){
            adapter = SavedPicAdapter.this;
            viewHolder = holder;
        }
        @Override
        public boolean onLongClick(View v) {
            adapter.mOnItemLongClickListener.onItemLongClick(viewHolder.selectableView,
                    viewHolder.getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListner(OnItemLongClickListener listener){
        mOnItemLongClickListener = listener;
    }

    /**
     * Keeps the caller's list object itself as the backing list and does not notify, so the caller
     * must refresh. Map entries at indices beyond the new count keep their old flags.
     */
    public void addData(List<File> files){
        mSavedPictures = files;
        int count = mSavedPictures.size();
        for (int i = 0;i < count;i++){
            mSelectesMap.put(new Integer(i),new Boolean(false));
        }
    }

    /**
     * Copies the files into the current backing list and resets a false flag for each new index.
     * With true, it also unlocks the enter animation before rebinding all rows.
     */
    public void updateList(List<File> files,boolean runEnterAnimation){
        mSavedPictures.clear();
        mSavedPictures.addAll(files);
        int count = files.size();
        for (int i = 0;i < count;i++){
            mSelectesMap.put(new Integer(i),new Boolean(false));
        }
        if(runEnterAnimation)
            animateLocked = false;
        notifyDataSetChanged();
    }

    /**
     * Unlocks the animation and rebinds, so rows animate on their next bind, but only while
     * hasRunAnimation is still false.
     */
    public void runEnterAnimation(){
        animateLocked = false;
        notifyDataSetChanged();
    }


    /**
     * Does not notify, so the caller must refresh the row for the new overlay color to show.
     */
    public void updateItemSelectSatus(int pos,boolean status){
        mSelectesMap.put(new Integer(pos),new Boolean(status));
    }

    public void selectAll(){
        int count = mSavedPictures.size();
        for (int i = 0;i < count;i++){
            mSelectesMap.put(new Integer(i),new Boolean(true));
        }
        notifyDataSetChanged();
    }

    public void clearSelect(){
        // Resets as many keys as the map holds, counting from 0, rather than the current list
        // size.
        int count = mSelectesMap.size();
        for(int i = 0;i < count;i++){
            mSelectesMap.put(new Integer(i),new Boolean(false));
        }
        notifyDataSetChanged();
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(View backView,int position);
    }

    public interface OnItemClickListener{
        void onItemClick(View backView,TopCropImageView imageView,int position);
    }

    class GlideFileImageTarget extends FileImageViewTarget{

        GlideFileImageTarget(ImageView view,String path){
            super(view,path);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            super.onResourceReady(resource,glideAnimation);
        }
        @Override
        protected void setResource(Bitmap resource) {
            Log.d("","put ---- path:"+getFilePath()+"#### bitmap :" + resource);
            super.setResource(resource);
        }
    }

    /**
     * The view uses a hardware layer only while it animates. When any row's animation ends, the
     * animation is locked and marked done, so later binds skip it.
     */
    class EnterAnimatorListener extends AnimatorListenerAdapter {
        private SavedPicAdapter adapter;
        private View view;

        EnterAnimatorListener(View v){
            adapter = SavedPicAdapter.this;
            this.view = v;
        }
        @Override
        public void onAnimationStart(Animator animation) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
            adapter.animateLocked = true;
            adapter.hasRunAnimation = true;
        }
    }
}
