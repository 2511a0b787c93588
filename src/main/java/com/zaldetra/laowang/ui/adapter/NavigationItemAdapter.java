/*
 * Drives a RecyclerView navigation drawer in which adapter position 0 is always a header showing
 * the logged-in user, and positions 1 and up show the entries of items shifted by one, as menu
 * rows or dividers. Callers fill it with addItems, then change checked, enabled and notification
 * state by item id. Each change is stored on the Item and followed by a notify call, so
 * onBindViewHolder repaints the row from that state. Taps on menu rows go through
 * MenuItemClickListener to the registered OnNavigationItemClickListener. Taps on the avatar go to
 * OnHeaderAvatarClickListener along with the current loginUser.
 */
package com.zaldetra.laowang.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.model.SimpleUser;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.ui.glide.GlideCircleTransform;

import java.util.ArrayList;
import java.util.List;

public class NavigationItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The entry at index i is shown at adapter position i + 1, because the header takes position
     * 0.
     */
    private List<Item> items = new ArrayList<>();

    private OnNavigationItemClickListener onNavigationItemClickListener;
    private OnHeaderAvatarClickListener onHeaderAvatarClickListener;

    /**
     * Index into items, not an adapter position, of the checked entry. It is -1 until checkItem
     * runs, and unCheckItem adds 1 to it to reach the row.
     */
    private int checkedPosition = -1;
    private SimpleUser loginUser;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_DIVIDER = 2;

    private Context context;

    public NavigationItemAdapter(Context context){
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // The extra 1 is the header row, so an empty list still reports a count of 1 and shows the
        // header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position other than 0 reads the Item one slot back to choose between divider and
        // menu row; for example, position 3 reads items.get(2).
        return position == 0 ? TYPE_HEADER : items.get(position - 1).isDivider() ?
                TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        // Click listeners are attached once per holder here and read the holder's position at tap
        // time, so they stay correct when the holder is rebound to another row.
        if(viewType == TYPE_ITEM){
            holder = new MenuItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_navigation,parent,false));
            ((MenuItemViewHolder) holder).itemView.setOnClickListener(
                    new MenuItemClickListener(((MenuItemViewHolder) holder)));
        }else if(viewType == TYPE_HEADER){

            // The header avatar gets a click listener that forwards to onHeaderAvatarClickListener
            // and a long-click listener that passes this holder to showEgg.
            holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_header,parent,false));

            ((HeaderViewHolder) holder).ivAvatar.setOnClickListener(new HeaderAvatarClickListener());

            ((HeaderViewHolder) holder).ivAvatar.setOnLongClickListener(
                    new HeaderAvatarLongClickListener(
                        ((HeaderViewHolder) holder)));

        }else if(viewType == TYPE_DIVIDER){
            // Divider rows get no listener, and onBindViewHolder binds nothing for them.
            holder = new DividerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_divider,parent,false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            if (getItemViewType(position) == TYPE_ITEM){

                MenuItemViewHolder menuHolder = ((MenuItemViewHolder) holder);
                Item item = items.get(position - 1);
                // Only the first menu row, directly under the header, gets the 8dp top margin; a
                // holder recycled from it loses it again.
                if(position == 1){
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) menuHolder.itemView.getLayoutParams();
                    layoutParams.topMargin = Utils.dpToPx(8);
                    menuHolder.itemView.setLayoutParams(layoutParams);

                }else{
                    ((ViewGroup.MarginLayoutParams) menuHolder.itemView.getLayoutParams()).topMargin = 0;
                }
                // Clickable is reset on every bind because the disabled branch below turns it off
                // and holders are reused across rows.
                menuHolder.itemView.setClickable(true);
                // Only an enabled, checkable, checked item gets the checked background; the other
                // branches set text color only, over the layout's own background put back here.
                menuHolder.itemView.setBackgroundDrawable(menuHolder.background);
                if(item.isEnabled() &&
                        item.isCheckable() && item.isChecked()){
                    menuHolder.itemView.setBackgroundColor(
                            context.getResources().getColor(
                                    R.color.nav_item_backgound_checked));
                    menuHolder.tvTitle.setTextColor(
                            context.getResources().getColor(
                                    R.color.nav_item_text_checked));
                }else if(item.isEnabled() &&
                        item.isCheckable() && !item.isChecked()){

                    menuHolder.tvTitle.setTextColor(
                            context.getResources().getColor(
                                    R.color.nav_item_text_normal));
                }else if(item.isEnabled() &&
                        !item.isCheckable()){
                    menuHolder.tvTitle.setTextColor(
                            context.getResources().getColor(
                                    R.color.nav_item_text_checked));
                }
                else if(!item.isEnabled()){
                    menuHolder.itemView.setClickable(false);
                    menuHolder.tvTitle.setTextColor(
                            context.getResources().getColor(
                                    R.color.nav_item_text_enable));
                }

                // The notification text is appended to the title and only the appended part is
                // colored red. For example, title "Inbox" with notification "(3)" gives
                // "Inbox(3)", with the span running from 5 to 8.
                if(item.hasNotification){
                    String navTitle = item.getTitle() + item.getNotification();
                    SpannableString s = new SpannableString(navTitle);
                    s.setSpan(new ForegroundColorSpan(Color.RED), item.getTitle().length(),
                            s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    menuHolder.tvTitle.setText(s);
                }else{
                    menuHolder.tvTitle.setText(item.getTitle());
                }


            }else if (getItemViewType(position) == TYPE_HEADER){

                    HeaderViewHolder headerViewHolder = ((HeaderViewHolder) holder);
                    // A non-null user shows its login and loads its avatar with Glide through
                    // GlideCircleTransform. The placeholder stays visible while the avatar loads.
                    if(loginUser != null){
                        headerViewHolder.tvAuthor.setText(loginUser.login);
                        Glide.with(context)
                                .load(loginUser.avatar)
                                .fitCenter()
                                .placeholder(R.drawable.img_circle_placeholder_light)
                                .transform(new GlideCircleTransform(context))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(headerViewHolder.ivAvatar);
                    }else{

                        // Without a user, the name falls back to a fixed text and the avatar to
                        // the same placeholder used while loading.
                        headerViewHolder.tvAuthor.setText("未登录");
                        headerViewHolder.ivAvatar.setImageResource(
                                R.drawable.img_circle_placeholder_light);
                    }
            }
    }

    /**
     * Clears the old checked flag and rebinds that row at checkedPosition + 1. checkedPosition
     * itself is left unchanged.
     */
    private void unCheckItem(){

        if(checkedPosition != -1){
            items.get(checkedPosition).setChecked(false);
            notifyItemChanged(checkedPosition + 1);
        }
    }


    public void setOnNavigationItemClickListener(
            OnNavigationItemClickListener onNavigationItemClickListener){

        this.onNavigationItemClickListener = onNavigationItemClickListener;
    }


    public void setOnHeaderAvatarClickListener(
            OnHeaderAvatarClickListener onHeaderAvatarClickListener){
        this.onHeaderAvatarClickListener = onHeaderAvatarClickListener;
    }


    /**
     * Marks every item whose id matches as checked and all others as unchecked, records the index,
     * then rebinds every row. With duplicate ids, every match is checked but the last match's
     * index is the one recorded.
     */
    public void checkItem(int itemId){

        int size = items.size();
        int checkPositon = 0;
        for (int i = 0;i < size;i++){

            Item item = items.get(i);
            if(itemId == items.get(i).getId()){
                checkPositon = i;
                item.setChecked(true);
            }else{
                item.setChecked(false);
            }
        }

        checkedPosition = checkPositon;
        notifyDataSetChanged();
    }

    /**
     * Only the first item with a matching id is enabled, thanks to the break, and only its row at
     * i + 1 is rebound.
     */
    public void enableItem(int itemId){

        int size = items.size();
        for (int i = 0;i < size;i++){

            Item item = items.get(i);
            if(itemId == items.get(i).getId()){

                item.setEnabled(true);
                notifyItemChanged(i + 1);
                break;
            }
        }
    }

    /**
     * Only the first matching item is disabled. On rebind its row becomes non-clickable and uses
     * the disabled text color.
     */
    public void disableItem(int itemId){

        int size = items.size();
        for (int i = 0;i < size;i++){

            Item item = items.get(i);
            if(itemId == items.get(i).getId()){

                item.setEnabled(false);
                notifyItemChanged(i + 1);
                break;
            }
        }
    }

    /**
     * Sets the flag and suffix text on the first matching item. Nothing in this adapter clears the
     * flag again.
     */
    public void setItemHasNotification(int itemId,String notification){

        int size = items.size();
        for (int i = 0;i < size;i++){

            Item item = items.get(i);
            if(itemId == items.get(i).getId()){

                item.setHasNotification(true);
                item.setNotification(notification);

                notifyItemChanged(i + 1);
                break;
            }
        }
    }

    /**
     * Appends to the existing entries rather than replacing them, so calling this twice with the
     * same list shows every entry twice.
     */
    public void addItems(List<Item> items){
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Rebinds only position 0. Passing null brings back the logged-out header.
     */
    public void updateLoginUser(SimpleUser user){
        loginUser = user;
        notifyItemChanged(0);
    }

    /**
     * The second argument is the adapter's current loginUser, which is null when no user is set.
     */
    public interface OnHeaderAvatarClickListener{
        void OnHeaderAvatarClick(View v,SimpleUser loginUser);
    }

    /**
     * State for one drawer row. By default an item is enabled, checkable, unchecked, not a divider
     * and has no notification. The isDivider flag alone decides the row type.
     */
    public static class Item {

        private String title;
        private int id;
        private boolean enabled = true;
        private boolean checked;
        private boolean checkable = true;
        private boolean isDivider = false;
        private boolean hasNotification = false;
        private String notification = null;


        public Item(int id,String title){
            this.id = id;
            this.title = title;
        }


        public void setNotification(String notification) {
            this.notification = notification;
        }

        public String getNotification() {
            return notification;
        }

        public void setHasNotification(boolean hasNotification) {
            this.hasNotification = hasNotification;
        }

        public boolean isHasNotification() {
            return hasNotification;
        }

        public void setIsDivider(boolean isDivider){
            this.isDivider = isDivider;
        }

        public boolean isDivider(){
            return this.isDivider;
        }

        public void setCheckable(boolean checkable){
            this.checkable = checkable;
        }

        public boolean isCheckable(){
            return this.checkable;
        }


        public void setChecked(boolean checked){
            this.checked = checked;
        }

        public boolean isChecked(){
            return this.checked;
        }

        public void setEnabled(boolean enabled){
            this.enabled = enabled;
        }

        public boolean isEnabled(){
            return enabled;
        }

        public void setId(int id){
            this.id = id;
        }

        public int getId(){
            return id;
        }

        public void setTitle(String title){
            this.title = title;
        }

        public String getTitle(){
            return title;
        }

    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder{

        TextView tvAuthor;
        ImageView ivAvatar;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_drawer_header_avatar);
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_drawer_header_username);
        }
    }

    /**
     * The layout's own background is captured once at construction, so onBindViewHolder can put it
     * back after a checked color replaced it.
     */
    public static class MenuItemViewHolder extends RecyclerView.ViewHolder{
        TextView tvTitle;
        Drawable background;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_navigation_item_title);
            background = itemView.getBackground();
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder{
        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnNavigationItemClickListener{
        void OnNavigationItemClick(Item item);
    }

    class MenuItemClickListener implements View.OnClickListener{

        private NavigationItemAdapter adapter;
        private MenuItemViewHolder holder;

        MenuItemClickListener(MenuItemViewHolder holder){
            this.adapter = NavigationItemAdapter.this;
            this.holder = holder;
        }


        @Override
        public void onClick(View v) {

            // Adapter position minus 1 for the header gives the item index. A tap between a data
            // change and the next layout has no position yet.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The adapter position minus 1 gives the index into items.
            Item item = items.get(holder.getAdapterPosition() - 1);
            // Items that are non-checkable or disabled are reported straight away, with no change
            // to the check state.
            if(!item.isCheckable() || !item.isEnabled()){
                adapter.onNavigationItemClickListener.OnNavigationItemClick(item);
                return;
            }

            // Tapping a different item than checkedPosition first unchecks the old one. The tapped
            // row is painted directly here, while its Item checked flag and checkedPosition are
            // left as they are.
            if(adapter.checkedPosition != holder.getAdapterPosition() - 1){
                unCheckItem();
            }
            holder.itemView.setBackgroundColor(
                    context.getResources().getColor(R.color.nav_item_backgound_checked));
            adapter.onNavigationItemClickListener.OnNavigationItemClick(item);
        }
    }

    class HeaderAvatarClickListener implements View.OnClickListener{

        private NavigationItemAdapter adapter;

        HeaderAvatarClickListener(){
            adapter = NavigationItemAdapter.this;
        }
        @Override
        public void onClick(View v) {

            // The avatar tap is forwarded only when a listener has been registered.
            if(adapter.onHeaderAvatarClickListener != null){
                adapter.onHeaderAvatarClickListener.OnHeaderAvatarClick(v,loginUser);
            }

        }
    }

    class HeaderAvatarLongClickListener implements View.OnLongClickListener{

        private NavigationItemAdapter adapter;
        private HeaderViewHolder holder;

        HeaderAvatarLongClickListener(HeaderViewHolder holder){
            this.holder = holder;
            adapter = NavigationItemAdapter.this;
        }
        @Override
        public boolean onLongClick(View v) {
            adapter.showEgg(holder);
            // Returning true consumes the long press, so the avatar's click listener does not fire
            // as well.
            return true;
        }
    }

    private void showEgg(HeaderViewHolder holder){
    }

}
