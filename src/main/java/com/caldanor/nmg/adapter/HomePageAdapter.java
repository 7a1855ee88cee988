/*
 * Builds the home screen list by binding each MultipleItem to a layout chosen by its view type:
 * image banners, an important-message text banner, nested function-card lists, image sections, a
 * hot-recommend list and a county list. The constructor reads the screen width once and registers
 * type-to-layout pairs. convert then dispatches on the holder's view type, fills the view and
 * sizes banners and images from that width. Taps on banner pages, cards, images and more links go
 * through EntranceRouter.openEntranceChecked, while hot-recommend rows go to openHealthyInfo. The
 * last bound banner and message banner are kept in fields so the hosting screen can later toggle
 * banner visibility or push messages through the public setters.
 */
package com.caldanor.nmg.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.caldanor.core.glide.ImageLoader;
import com.caldanor.core.util.DensityUtil;
import com.caldanor.core.util.StringUtil;
import com.caldanor.nmg.MyApplication;
import com.caldanor.nmg.R;
import com.caldanor.nmg.bean.AppEntranceBean;
import com.caldanor.nmg.bean.HealthyInfoListBean;
import com.caldanor.nmg.bean.ImageBannerEntry;
import com.caldanor.nmg.bean.LinkBean;
import com.caldanor.nmg.bean.MultipleItem;
import com.caldanor.nmg.util.EntranceRouter;
import com.caldanor.nmg.view.GalleryPageTransformer;
import com.kelin.banner.view.BannerView;

import java.util.ArrayList;
import java.util.List;

import me.haowen.textbanner.TextBanner;

// 首页适配器
public class HomePageAdapter extends BaseMultiItemQuickAdapter<MultipleItem, BaseViewHolder> {

    public interface OnHomeListener {


    }

    /**
     * Holds the nested adapter created by the most recent function-card or county-list bind; each
     * bind replaces it, so it refers only to the last bound card.
     */
    private FragmentHomeV2FunctionAdapter functionAdapter = null;

    /**
     * Assigned only when a type-19 row is bound and null until then, so setTextBannerData must be
     * called after that row has been bound.
     */
    public TextBanner importMsgBanner;

    /**
     * Written by both the type-1 and the type-18 binds, so setBannerUserVisible reaches whichever
     * of the two was bound last.
     */
    private BannerView bannerView;
    private BannerView sideBannerView;

    /**
     * Pixel width read once in the constructor and not updated afterwards; every banner and image
     * size below is derived from it.
     */
    private int screenWidth;

    /**
     * Kept in dp; setBannerHeight converts it with DensityUtil.dp2px before subtracting it from
     * the pixel width.
     */
    private int horizontalMarginDp; // 首页横向间距 dp

    /**
     * Pixel paddings from 12dp and 17dp, handed to bindSectionFrame by the image-section cases.
     */
    private int topPadding;
    private int bottomPadding;

    public HomePageAdapter(List<MultipleItem> datas) {
        super(datas);
        screenWidth = MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
        horizontalMarginDp = 20;
        topPadding = DensityUtil.dp2px(12.0f);
        bottomPadding = DensityUtil.dp2px(17.0f);

        // Types 21 to 25 share one card layout and are told apart only later, in bindFunctionCard.
        addItemType(1, R.layout.template_banner_view);  // banner
        addItemType(18, R.layout.template_common_banner);  // 通用banner
        addItemType(19, R.layout.template_import_information);  // 重要消息
        addItemType(22, R.layout.template_health_code_view);  // 两列功能卡片
        addItemType(24, R.layout.template_health_code_view);  // 健康知识
        addItemType(25, R.layout.template_health_code_view);  // 同城应用
        addItemType(21, R.layout.template_health_code_view);  // 横向滚动功能卡片
        addItemType(23, R.layout.template_health_code_view);  // 更多功能
        addItemType(26, R.layout.template_plague_county_list_view);  // 疫情县(区)列表
    }

    // 处理功能卡片
    private void bindFunctionCard(BaseViewHolder holder, MultipleItem item) {
        // A null or empty entry list returns before any view is touched, so the card keeps
        // whatever its views last showed.
        List<AppEntranceBean> datas = item.getItemData().getItems();
        if (datas == null || datas.size() == 0) return;
        RecyclerView headFuncList = holder.getView(R.id.card_model_list);
        TextView title = holder.getView(R.id.tv_model_name);
        title.setText(item.getItemData().getTitle());
        // Each card type picks its own layout manager, item layout and spacing, and the type
        // number is also passed into the nested adapter.
        switch (holder.getItemViewType()) {
            case 22:
                headFuncList.setLayoutManager(new GridLayoutManager(getContext(), 2));
                functionAdapter = new FragmentHomeV2FunctionAdapter(R.layout.u2_2d_item, DensityUtil.dp2px(4.8f), datas, 22);
                break;
            case 24:
                headFuncList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                functionAdapter = new FragmentHomeV2FunctionAdapter(R.layout.health_know_item, 0, datas, 24);
                break;
            case 23:
                headFuncList.setLayoutManager(new GridLayoutManager(getContext(), 4));
                functionAdapter = new FragmentHomeV2FunctionAdapter(R.layout.other_item, 0, datas, 23);
                break;
            case 25:
                headFuncList.setLayoutManager(new GridLayoutManager(getContext(), 4));
                functionAdapter = new FragmentHomeV2FunctionAdapter(R.layout.city_app_item, 0, datas, 25);
                break;
            case 21:
                // Only type 21 makes the two scroll arrows visible.
                holder.getView(R.id.iv_right_scroll).setVisibility(View.VISIBLE);
                holder.getView(R.id.iv_left_scroll).setVisibility(View.VISIBLE);
                headFuncList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                functionAdapter = new FragmentHomeV2FunctionAdapter(R.layout.health_code_item, 0, datas, 21);
                break;
        }
        // convert calls this method only for types 21 to 25, so one of the cases above has just
        // assigned functionAdapter.
        headFuncList.setAdapter(functionAdapter);
        // The lambda captures datas, so the clicked position indexes the same list the nested
        // adapter was built from.
        functionAdapter.setOnItemClickListener((adapter, view, position) ->
                EntranceRouter.openEntranceChecked(getContext(), datas.get(position), true));
    }

    /**
     * Skips null entries; when datas holds no nulls, banner page i matches datas.get(i), which the
     * page click listeners rely on.
     */
    private List<ImageBannerEntry> toBannerEntries(final List<AppEntranceBean> datas) {
        final List<ImageBannerEntry> entrys = new ArrayList<>();
        for (AppEntranceBean entrance : datas) {
            if (entrance != null) {
                entrys.add(new ImageBannerEntry(entrance));
            }
        }
        return entrys;
    }

    /**
     * Gives an image section its rounded background. With a header shown, it gets no top padding
     * and may show a more link; without one, it gets startPadding on top. bottomPadding applies in
     * both branches.
     */
    private void bindSectionFrame(BaseViewHolder holder, AppEntranceBean itemInfo, int startPadding, int bottomPadding) {
        holder.itemView.setBackgroundResource(R.drawable.round_corner_shape_bg);
        if (itemInfo.isShowTitle()) {
            holder.getView(R.id.template_header_view).setVisibility(View.VISIBLE);
            // An empty title leaves the header text as it was instead of clearing it.
            if (!StringUtil.isEmpty(itemInfo.getTitle())) {
                holder.setText(R.id.template_header_name, itemInfo.getTitle());
            }
            holder.itemView.setPadding(0, 0, 0, bottomPadding);
            bindMoreLink(itemInfo.getMor(), holder);
        } else {
            holder.getView(R.id.template_header_view).setVisibility(View.GONE);
            holder.itemView.setPadding(0, startPadding, 0, bottomPadding);
        }
    }

    /**
     * Type 1 keeps the layout width and changes only the height. For example, with a 1080px
     * screen, dp2px(20) = 60 and dp2px(16) = 48, the height is (1080 - 120) * 140 / 300 - 48 = 448
     * - 48 = 400. Type 18 spans the screen at 151:360, so 1080 * 151 / 360 = 453.
     */
    private void setBannerHeight(BannerView bannerView, int itemType) {
        int viewHeight = 0;
        int viewWidth = 0;
        switch (itemType) {
            case 1:
                // 宽度保持布局设置，只调整高度
                viewHeight = (screenWidth - (DensityUtil.dp2px(horizontalMarginDp) * 2)) * 140 / 300 - DensityUtil.dp2px(16.0f);
                break;
            case 18:
                viewWidth = screenWidth;
                viewHeight = viewWidth * 151 / 360;
                break;
            case 13:
                viewWidth = screenWidth - (DensityUtil.dp2px(6.0f) * 2);
                viewHeight = viewWidth * 165 / 337;
                break;
            default:
                break;
        }
        // The cast requires the banner to sit directly in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        // Width is written only when a case set it; a type with no case still writes height 0.
        if (viewWidth != 0) {
            params.width = viewWidth;
        }
        params.height = viewHeight;
    }

    /**
     * A null item or view returns before loading, so that slot keeps its previous image and click
     * listener.
     */
    private void bindImageItem(AppEntranceBean itemInfo, ImageView imageView, int imageSizeType) {
        if (itemInfo == null || imageView == null) {
            return;
        }
        ImageLoader.loadImageWithPlaceholder(getContext(), itemInfo.getImage(),
                R.drawable.default_rectangle_icon, imageView);
        imageView.setOnClickListener(v -> {
            EntranceRouter.openEntranceChecked(getContext(), itemInfo, true);
        });
        setImageSize(imageView, imageSizeType);
    }

    /**
     * Width and height are derived from screenWidth with integer division. For type 3 with a
     * 1080px screen and dp2px(33) = 99, the width is (1080 - 99) / 2 = 490 and the height is 490 *
     * 19 / 34 = 273. Type 0 and unknown types leave both at 0, which sets the view to 0 by 0
     * pixels.
     */
    private void setImageSize(ImageView imageView, int imageSizeType) {
        int viewHeight = 0;
        int viewWidth = 0;
        switch (imageSizeType) {
            case 0:
                break;
            case 1:
                viewWidth = screenWidth - DensityUtil.dp2px(24.0f);
                viewHeight = viewWidth * 19 / 35;
                break;
            case 2:
                viewWidth = screenWidth - DensityUtil.dp2px(24.0f);
                viewHeight = viewWidth * 39 / 175;
                break;
            case 3:
                viewWidth = (screenWidth - DensityUtil.dp2px(33.0f)) / 2;
                viewHeight = viewWidth * 19 / 34;
                break;
            case 4:
                viewWidth = (screenWidth - DensityUtil.dp2px(38.0f)) / 3;
                viewHeight = viewWidth * 5 / 8;
                break;
            // Type 5 is two thirds of a banner height. With dp2px(12) = 36 on a 1080px screen,
            // that is (1080 - 72) * 165 / 337 = 493, then 493 * 2 / 3 = 328.
            case 5:
                viewWidth = screenWidth;
                int bannerHeight = (viewWidth - DensityUtil.dp2px(12.0f) * 2) * 165 / 337;
                viewHeight = bannerHeight * 2 / 3;
                break;
            default:
                break;
        }
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
    }

    /**
     * Shows the more link when the section has one, else hides it. The link is wrapped in a new
     * AppEntranceBean so the router opens it like any other entrance.
     */
    private void bindMoreLink(LinkBean link, BaseViewHolder holder) {
        // Hides the link first, so a header that earlier showed a link does not keep it when the
        // new section has none.
        holder.getView(R.id.template_header_more).setVisibility(View.GONE);
        if (link != null && !StringUtil.isEmpty(link.getForwardContent())) {
            TextView tvMore = holder.getView(R.id.template_header_more);
            tvMore.setVisibility(View.VISIBLE);
            tvMore.setOnClickListener(v -> {
                AppEntranceBean itemInfo = new AppEntranceBean();
                itemInfo.setLink(link);
                EntranceRouter.openEntranceChecked(getContext(), itemInfo, true);
            });
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, MultipleItem item) {
        // Each case reads its own part of MultipleItem: banners use getItemDataList, the
        // hot-recommend list uses getHealthyInfoBeans, and the sections and cards use getItemData.
        switch (holder.getItemViewType()) {
            case 1: {
                final List<AppEntranceBean> bannerDatas = item.getItemDataList();
                // An empty list returns before bannerView is reassigned, so the field keeps
                // pointing at the previously bound banner.
                if (bannerDatas == null || bannerDatas.size() == 0) {
                    return;
                }
                bannerView = holder.getView(R.id.banner_view);
                setBannerHeight(bannerView, 1);

                // Only type 1 shows the neighbouring pages at the sides, drawn with
                // GalleryPageTransformer.
                bannerView.setShowLeftAndRightPage(horizontalMarginDp, true, new GalleryPageTransformer());
                bannerView.setOnPageClickListener((v, pos) -> {
                    // pos is used directly as an index into bannerDatas.
                    EntranceRouter.openEntranceChecked(getContext(), bannerDatas.get(pos), true);
                });
                bannerView.setEntries(toBannerEntries(bannerDatas));
                break;
            }
            case 18: {
                final List<AppEntranceBean> bannerDatas = item.getItemDataList();
                if (bannerDatas == null || bannerDatas.size() == 0) {
                    return;
                }
                bannerView = holder.getView(R.id.health_common_view);
                setBannerHeight(bannerView, 18);

                bannerView.setOnPageClickListener((v, pos) ->
                        EntranceRouter.openEntranceChecked(getContext(), bannerDatas.get(pos), true));
                bannerView.setEntries(toBannerEntries(bannerDatas));
                break;
            }
            case 19: { // 重要消息
                // Only captures the view; its messages arrive later through setTextBannerData.
                importMsgBanner = holder.getView(R.id.tb_import_msg);
                break;
            }
            case 4: {   // 热门推荐
                List<HealthyInfoListBean.ItemBean> datas = item.getHealthyInfoBeans();
                if (datas == null || datas.size() == 0) return;
                holder.getView(R.id.template_header_view).setVisibility(View.VISIBLE);
                holder.setText(R.id.template_header_name, "热门推荐");
                holder.itemView.setBackgroundResource(R.drawable.round_corner_shape_bg);

                RecyclerView recommendList = holder.getView(R.id.recommend_list);
                recommendList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                // A new FragmentDashAdapter is built on every bind, with load-more turned off so
                // the list shows exactly datas.
                FragmentDashAdapter recommendAdapter = new FragmentDashAdapter(true);
                recommendAdapter.getLoadMoreModule().setEnableLoadMore(false);
                recommendList.setAdapter(recommendAdapter);
                recommendAdapter.setNewInstance(datas);
                recommendAdapter.notifyDataSetChanged();
                recommendAdapter.setOnItemClickListener((adapter, view, position) -> {
                    HealthyInfoListBean.ItemBean bean = datas.get(position);
                    EntranceRouter.openHealthyInfo(getContext(), bean);
                });
                break;
            }
            case 5: // 单图模块
                // Cases 5 to 11 bind images only when the section has at least as many items as
                // the layout has image slots; fewer items leave all the images untouched.
                AppEntranceBean entrySection = item.getItemData();
                if (entrySection == null) return;
                bindSectionFrame(holder, entrySection, topPadding, bottomPadding);

                List<AppEntranceBean> entrys1 = entrySection.getItems();
                if (entrys1 != null && entrys1.size() >= 1) {
                    AppEntranceBean itemInfo1 = entrys1.get(0);
                    // Size type 2 is a wide strip. For example, with a 1080px screen and dp2px(24)
                    // = 72, it is 1008 wide and 1008 * 39 / 175 = 224 high.
                    bindImageItem(itemInfo1, holder.getView(R.id.iv_one_image), 2);
                }
                break;
            case 6: // 带标题和副标题的单图模块
                AppEntranceBean entrySection1 = item.getItemData();
                if (entrySection1 == null) return;
                bindSectionFrame(holder, entrySection1, topPadding, bottomPadding);

                List<AppEntranceBean> entrys2 = entrySection1.getItems();
                if (entrys2 != null && entrys2.size() >= 1) {
                    AppEntranceBean itemInfo2 = entrys2.get(0);
                    bindImageItem(itemInfo2, holder.getView(R.id.iv_one_image), 1);
                    // bindImageItem already skips a null item, but the title checks below need
                    // their own guard.
                    if (itemInfo2 != null) {
                        if (itemInfo2.isShowTitle() && !StringUtil.isEmpty(itemInfo2.getTitle())) {
                            holder.getView(R.id.template_title_name).setVisibility(View.VISIBLE);
                            holder.setText(R.id.template_title_name, itemInfo2.getTitle());
                        } else {
                            holder.getView(R.id.template_title_name).setVisibility(View.GONE);
                        }
                        if (itemInfo2.isShowSubTitle() && !StringUtil.isEmpty(itemInfo2.getSubTitle())) {
                            holder.getView(R.id.template_sub_title_name).setVisibility(View.VISIBLE);
                            holder.setText(R.id.template_sub_title_name, itemInfo2.getSubTitle());
                        } else {
                            holder.getView(R.id.template_sub_title_name).setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 7: // 两图模块
                AppEntranceBean entrySection2 = item.getItemData();
                if (entrySection2 == null) return;
                // Multi-image sections pass 0 as bottom padding, while the single-image cases 5
                // and 6 pass bottomPadding.
                bindSectionFrame(holder, entrySection2, topPadding, 0);

                List<AppEntranceBean> entrys3 = entrySection2.getItems();
                if (entrys3 != null && entrys3.size() >= 2) {
                    AppEntranceBean itemInfo3 = entrys3.get(0);
                    bindImageItem(itemInfo3, holder.getView(R.id.iv_two_image), 3);
                    AppEntranceBean itemInfo4 = entrys3.get(1);
                    bindImageItem(itemInfo4, holder.getView(R.id.iv_three_image), 3);
                }
                break;
            case 8: // 三小图模块
                AppEntranceBean entrySection3 = item.getItemData();
                if (entrySection3 == null) return;
                bindSectionFrame(holder, entrySection3, topPadding, 0);

                List<AppEntranceBean> entrys4 = entrySection3.getItems();
                if (entrys4 != null && entrys4.size() >= 3) {
                    AppEntranceBean itemInfo5 = entrys4.get(0);
                    bindImageItem(itemInfo5, holder.getView(R.id.iv_one_image), 4);
                    AppEntranceBean itemInfo6 = entrys4.get(1);
                    bindImageItem(itemInfo6, holder.getView(R.id.iv_two_image), 4);
                    AppEntranceBean itemInfo7 = entrys4.get(2);
                    bindImageItem(itemInfo7, holder.getView(R.id.iv_three_image), 4);
                }
                break;
            case 9: // 两小图加一横图
                AppEntranceBean entrySection4 = item.getItemData();
                if (entrySection4 == null) return;
                bindSectionFrame(holder, entrySection4, topPadding, 0);

                List<AppEntranceBean> entrys5 = entrySection4.getItems();
                if (entrys5 != null && entrys5.size() >= 3) {
                    AppEntranceBean itemInfo8 = entrys5.get(0);
                    // The wide image goes into the iv_one_image slot but takes the third item;
                    // case 10 puts the first item there instead.
                    bindImageItem(itemInfo8, holder.getView(R.id.iv_two_image), 3);
                    AppEntranceBean itemInfo9 = entrys5.get(1);
                    bindImageItem(itemInfo9, holder.getView(R.id.iv_three_image), 3);
                    AppEntranceBean itemInfo10 = entrys5.get(2);
                    bindImageItem(itemInfo10, holder.getView(R.id.iv_one_image), 2);
                }
                break;
            case 10: // 一横图加两小图
                AppEntranceBean entrySection5 = item.getItemData();
                if (entrySection5 == null) return;
                bindSectionFrame(holder, entrySection5, topPadding, 0);

                List<AppEntranceBean> entrys6 = entrySection5.getItems();
                if (entrys6 != null && entrys6.size() >= 3) {
                    AppEntranceBean itemInfo11 = entrys6.get(0);
                    bindImageItem(itemInfo11, holder.getView(R.id.iv_one_image), 2);
                    AppEntranceBean itemInfo12 = entrys6.get(1);
                    bindImageItem(itemInfo12, holder.getView(R.id.iv_two_image), 3);
                    AppEntranceBean itemInfo13 = entrys6.get(2);
                    bindImageItem(itemInfo13, holder.getView(R.id.iv_three_image), 3);
                }
                break;
            case 11: // 四小图
                AppEntranceBean entrySection6 = item.getItemData();
                if (entrySection6 == null) return;
                bindSectionFrame(holder, entrySection6, topPadding, 0);

                List<AppEntranceBean> entrys7 = entrySection6.getItems();
                if (entrys7 != null && entrys7.size() >= 4) {
                    AppEntranceBean itemInfo14 = entrys7.get(0);
                    bindImageItem(itemInfo14, holder.getView(R.id.iv_one_image), 3);
                    AppEntranceBean itemInfo15 = entrys7.get(1);
                    bindImageItem(itemInfo15, holder.getView(R.id.iv_two_image), 3);
                    AppEntranceBean itemInfo16 = entrys7.get(2);
                    bindImageItem(itemInfo16, holder.getView(R.id.iv_three_image), 3);
                    AppEntranceBean itemInfo17 = entrys7.get(3);
                    bindImageItem(itemInfo17, holder.getView(R.id.iv_four_image), 3);
                }
                break;
            default: {
                // The second switch handles the card and county types, which the outer switch
                // leaves to its default branch.
                switch (holder.getItemViewType()) {
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        bindFunctionCard(holder, item);
                        break;
                    case 26: { // 疫情动态
                        AppEntranceBean itemSection = item.getItemData();
                        if (itemSection == null) return;
                        // Hides the separator line only when the county list is the first row of
                        // the adapter.
                        if (holder.getAdapterPosition() == 0) {
                            holder.getView(R.id.top_line).setVisibility(View.GONE);
                        } else {
                            holder.getView(R.id.top_line).setVisibility(View.VISIBLE);
                        }
                        RecyclerView headFuncList = holder.getView(R.id.card_model_list);
                        TextView title = holder.getView(R.id.tv_model_name);

                        String titleStr = itemSection.getTitle();
                        // A null or empty title is shown as an empty string, which clears the
                        // previous text.
                        title.setText(StringUtil.isEmpty(titleStr) ? "" : titleStr);

                        List<AppEntranceBean> datas = itemSection.getItems();
                        headFuncList.setLayoutManager(new GridLayoutManager(getContext(), 3));
                        // Uses another FragmentHomeV2FunctionAdapter constructor with the values
                        // 40 and 3; unlike bindFunctionCard, no item click listener is attached
                        // here.
                        functionAdapter = new FragmentHomeV2FunctionAdapter(R.layout.plague_county_list_item_view, 40, 3, datas, 26);
                        headFuncList.setAdapter(functionAdapter);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    public void setTextBannerData(final Context context, final List<Pair<String, String>> messages) {
        // A new TextBannerAdapter is built on each call, replacing whatever messages the banner
        // showed before.
        TextBannerAdapter adapter = new TextBannerAdapter(context, messages);
        importMsgBanner.setAdapter(adapter);
        adapter.setOnItemClickListener(new TextBannerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) { }
        });
    }

    public void setOnHomeListener(OnHomeListener listener) {
    }

    public void setSideBannerUserVisible(boolean isUserVisibleHint) {
        // Does nothing while sideBannerView is null.
        if (sideBannerView != null) {
            sideBannerView.setUserVisible(isUserVisibleHint);
        }
    }

    public void setBannerUserVisible(boolean isUserVisibleHint) {
        // Forwards the visibility hint to the last bound banner, and does nothing before any
        // type-1 or type-18 row has been bound.
        if (bannerView != null) {
            bannerView.setUserVisible(isUserVisibleHint);
        }
    }

}
