/*
 * Shows a paged credit ranking. The first server response fills a fixed row for the current user,
 * or hides it when their rank is 0, and each successful page appends its entries to
 * RankingAdapter. A scroll listener tracks whether the end of the list is visible. Once scrolling
 * stops there, it calls loadRanking again if isLoading and isLastPage allow it, and page advances
 * only after a page that carried a ranking list. Rows are styled by rank (1, 2–3, or 4 and below),
 * and formatCredit turns every credit amount into a currency string using stored exchange
 * settings.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.chat.ChatApi;
import co.zalravel.data.model.ChatCreditRanking;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.ArrayList;

public class CreditRankingActivity extends BaseActionBarActivity {


    private final String logTag = CreditRankingActivity.class.getSimpleName();
    private RankingAdapter adapter; // 下のリストを含む大きなアダプタ

    private RelativeLayout rankRowLayout; // 上のベースのRowのコンテナ
    private RelativeLayout loadingLayout; // データの読み込み中インジケータ
    private RelativeLayout myCreditLayout; // 自分のデータ
    private RelativeLayout loadingBeginLayout; // 一番最初のローディングインジケータ

    private TextView rankText; // ランキング
    private TextView nameText; // 名前
    private TextView amountText; // クレジット量

    private BridgeNetworkImageView rankingImage;

    private ListView rankingListView;
    /**
     * Next page number to request. It starts at 1 in initLayout and is incremented in loadRanking
     * only after a page that carried a ranking list.
     */
    private int page;

    private boolean isLastPage; // 最後ページフラグ
    /**
     * Set before each request and cleared in both callbacks, so the scroll path never starts a
     * second request while one is outstanding.
     */
    private boolean isLoading; // 読み込み中フラグ
    /**
     * Recomputed on every onScroll call; true when the last adapter row is at least partly on
     * screen.
     */
    private boolean atBottom; // 更にページを読み込むかのフラグ

    public static Intent createIntent(Context context, String to) {

        // Passing null as the varargs array leaves flags null, which the overload below checks
        // before looping.
        return createIntent(context, to, null);
    }

    public static Intent createIntent(Context context, String to, int... flags) {
        final Intent intent = new Intent(context, CreditRankingActivity.class);
        intent.putExtra("to", to);

        if (flags != null && flags.length > 0) {
            for (int flag : flags) {
                intent.addFlags(flag);
            }
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_ranking);
        this.setActionBarTitle((CharSequence) this.getString(R.string.activity_credit_ranking_title));
        this.setBackButtonEnabled(true);
        // These views are the activity's own copy of the ranking row, using the same view ids as
        // row_credit_ranking. They show the current user's position above the list.
        this.rankRowLayout = (RelativeLayout) this.findViewById(R.id.credit_ranking_row_layout);
        this.loadingBeginLayout = (RelativeLayout) this.findViewById(R.id.ranking_loading_layout_begin);
        this.loadingLayout = (RelativeLayout) this.findViewById(R.id.ranking_loading_layout);
        this.myCreditLayout = (RelativeLayout) this.findViewById(R.id.my_credit_layout);
        this.rankText = (TextView) this.findViewById(R.id.credit_rank);
        this.nameText = (TextView) this.findViewById(R.id.ranking_name);
        this.amountText = (TextView) this.findViewById(R.id.credit_amount);
        this.rankingImage = (BridgeNetworkImageView) this.findViewById(R.id.ranking_image);
        this.initLayout();
    }

    private void initLayout() {
        this.rankingListView = (ListView)this.findViewById(R.id.ranking_listview);
        // The adapter must be attached before loadRanking runs, because the response callback adds
        // items to it.
        adapter = new RankingAdapter();
        this.rankingListView.setAdapter(adapter);
        page = 1;
        isLastPage = false;
        atBottom = false;
        this.rankingListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is SCROLL_STATE_IDLE. The next page is requested only once scrolling has
                // stopped at the bottom, the server has not flagged the last page and no request
                // is pending.
                if (scrollState == 0 && atBottom && !isLastPage && !isLoading) {
                    CreditRankingActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                    CreditRankingActivity.this.loadRanking();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 15, visibleItemCount 5 and totalItemCount 20 give 20
                // >= 20, so atBottom is true. An empty list never counts as being at the bottom.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    atBottom = true;
                } else {
                    atBottom = false;
                }
            }
        });
        // Fetches page 1 directly; later pages come only from the scroll listener.
        this.loadRanking();
    }

    private void loadRanking() {
        // Set before the request so a scroll stop during the wait cannot trigger a second request
        // for the same page.
        isLoading = true;
        ChatApi.getInstance().getCreditRanking(page, new BaseApi2.ErrorListener<ChatCreditRanking>() {
            @Override
            public void onResponse(ChatCreditRanking response) {
                isLoading = false;
                // Only result 1000 updates the screen. Any other result just clears isLoading and
                // keeps page as it is, so the next scroll asks for the same page again.
                if (response.result == 1000) {
                    CreditRankingActivity.this.loadingLayout.setVisibility(View.GONE);

                    isLastPage = response.row.last_page;
                    final ChatCreditRanking.User userRank = response.row.user;
                    final ArrayList<ChatCreditRanking.Ranking> rankList = response.row.ranking;

                    // The user's own row is filled only from the first page's response, so later
                    // pages cannot change it.
                    if (page == 1) {
                        CreditRankingActivity.this.loadingBeginLayout.setVisibility(View.GONE);
                        if (userRank != null) {
                            // A rank number of 0 hides the user's row. Any other number fills it
                            // with white text on the bridge_bar_free background.
                            if (userRank.no == 0) {
                                myCreditLayout.setVisibility(View.GONE);
                            } else {
                                myCreditLayout.setVisibility(View.VISIBLE);
                                rankRowLayout.setBackgroundColor(getResources().getColor(R.color.bridge_bar_free));
                                rankText.setText(userRank.no + "");
                                rankText.setTextColor(getResources().getColor(R.color.white));
                                nameText.setText(userRank.name);
                                nameText.setTextColor(getResources().getColor(R.color.white));
                                amountText.setText(formatCredit(userRank.credit));
                                amountText.setTextColor(getResources().getColor(R.color.white));
                                ApiClient.loadUrlImage(userRank.image_icon, rankingImage, 4, R.drawable.credit_r_profile, R.drawable.credit_r_profile);
                                Log.d(logTag, "ranking");
                            }
                        }
                    }

                    if (rankList != null) {
                        int size = rankList.size();
                        for (int i = 0; i < size; i ++) {
                            // Items are appended in server order, and the adapter neither sorts
                            // nor drops duplicates, so ranks appear exactly as each page returns
                            // them.
                            adapter.addItem(rankList.get(i).no, rankList.get(i).name, rankList.get(i).credit, rankList.get(i).image_icon);
                            adapter.notifyDataSetChanged();
                        }
                        // Because page advances only when a list was present, a response without
                        // ranking data is requested again at the same page number.
                        page++;
                    }
                }
            }

            @Override
            public void onError(int code, String data) {
                // A failed page can be asked for again by the next scroll.
                isLoading = false;
            }
        });
    }

    // 強調タグを取り除き、その範囲を太字にする
    private SpannableString highlightTags(String text) {
        // 太字化タグを指定する
        final String tag1 = "[start1]";
        // Strips the four marker tags one after another and bolds the text that lay between each
        // pair. Each index is found after the earlier removals, so it already refers to the
        // stripped text. Example: "a[start1]bc[end1]d[start2]e[end2]" becomes "abcde" with start
        // 1, end 3, start2 4 and end2 5, which bolds "bc" and "e". The input must hold all four
        // tags, each start before its end and the first pair before the second. A missing tag
        // makes indexOf return -1, and substring then throws.
        final String tag1_ = "[end1]";

        final String tag2 = "[start2]";
        final String tag2_ = "[end2]";

        String highlightedText = text;

        // 一つ目の強調タグを処理
        final int start = highlightedText.indexOf(tag1);
        highlightedText = highlightedText.substring(0, start) +
                highlightedText.substring(start + tag1.length(), highlightedText.length());
        final int end = highlightedText.indexOf(tag1_);
        highlightedText = highlightedText.substring(0, end) +
                highlightedText.substring(end + tag1_.length(), highlightedText.length());

        // 二つマの強調タグを処理
        final int start2 = highlightedText.indexOf(tag2);
        highlightedText = highlightedText.substring(0, start2) +
                highlightedText.substring(start2 + tag2.length(), highlightedText.length());
        final int end2 = highlightedText.indexOf(tag2_);
        highlightedText = highlightedText.substring(0, end2) +
                highlightedText.substring(end2 + tag2_.length(), highlightedText.length());

        final SpannableString spannableString = new SpannableString(highlightedText);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text inserted at either edge
        // of the range.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    //クレジットをフォーマッティングする
    private String formatCredit(float credit) {
        // unit stays null for any currency other than KRW, PHP or INR, including an unset
        // preference, and that case selects the dollar format below.
        String unit = null;

        final String currency = SpUtils.getString2("credit_currency");
        if ("KRW".equals(currency)) {
            unit = this.getString(R.string.fragment_setting_won);

        } else if ("PHP".equals(currency)) {
            unit = "Pesos";

        } else if ("INR".equals(currency)) {
            unit = "Rupees";
        }

        final float rate = SpUtils.getFloat2("credit_exchange_rate");
        final float rubyRate = SpUtils.getFloat2("ruby_credit");
        // Converts the credit count into rubies and then into money. With rate 2, rubyRate 10 and
        // credit 50, the result is 2 * (50 / 10) = 10.
        final float rubyPrice = rate * (credit / rubyRate);
        String ret;
        // Dollar amounts keep two decimals after a leading "$ ", so 10 gives "$ 10.00". Other
        // units are rounded to whole numbers with the unit appended directly; in a locale that
        // groups with commas, 1234.5 gives "1,235" followed by the unit.
        if (unit == null) {
            ret = String.format("$ %,.2f", rubyPrice);
        } else {
            ret = String.format("%,.0f%s", rubyPrice, unit);
        }
        return ret;
    }

    /**
     * Holds every ranking row loaded so far in one growing list. loadRanking appends to it and
     * calls notifyDataSetChanged so the ListView rereads the count.
     */
    private class RankingAdapter extends BaseAdapter {
        // リストの各rowのデータ
        private ArrayList<RankingItem> items = new ArrayList<RankingItem>();
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }


        @Override
        public long getItemId(int i) {
            // The row position doubles as the id; rows are never removed, so a position keeps its
            // item.
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated only when there is nothing to recycle or the recycled view has
            // no holder tag. Otherwise the old view is reused and fully restyled below.
            if(view == null || view.getTag() == null) {
                view = inflater.inflate(R.layout.row_credit_ranking, null);
                view.setTag(new RowHolder(view));
            }

            // 個別アイテム
            final RankingItem item = items.get(i);
            // A fresh holder is built from the view on every call and stored as its tag at the end
            // of the method.
            RowHolder rowHolder = new RowHolder(view);
            // 一番第一位はデザイン違うので個別処理
            switch (item.rank)
            {
                // Rank 1 gets the header row with the crown and explanation, and ranks 2 and 3
                // share bindRow. Every other rank, including 0 or a negative number, falls to
                // bindOtherRow.
                case 1:
                    this.bindTopRow(rowHolder, item.rank, item.imageUrl, item.name, item.credit);
                    break;
                case 2:
                case 3:
                    this.bindRow(rowHolder, item.rank, item.imageUrl, item.name, item.credit);
                    break;
                default:
                    this.bindOtherRow(rowHolder, item.rank, item.imageUrl, item.name, item.credit);
            }
            view.setTag(rowHolder);
            return view;
        }

        public void addItem(int rank, String name, float credit, String imageUrl) {
            final RankingItem rankingItem = new RankingItem(rank, name, credit, imageUrl);
            items.add(rankingItem);
        }

        //一番上のRowにフォーマッティングする
        public void bindTopRow(RowHolder holder, int rank, String imageUrl, String name, float credit) {
            // Each bind method sets text size, colors, weight and header and crown visibility
            // explicitly. A recycled view may still carry the styling of a row of a different
            // rank.
            bindTexts(holder, rank, name, credit);
            holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,23);
            loadImage(holder, imageUrl);
            setTextColorRes(holder, R.color.bridge_bar_free);
            setBackgroundColorRes(holder, R.color.white);
            setBold(holder, true);
            // The explanation text is set only here; the other bind methods hide the header
            // instead.
            holder.explanationText.setText(highlightTags(getString(R.string.activity_credit_ranking_text)));
            setHeaderVisible(holder, true);
            setCrownVisible(holder, true);
        }

        //二番目と三番目のRowにフォーマッティングする
        public void bindRow(RowHolder holder, int rank, String imageUrl, String name, float credit) {
            bindTexts(holder, rank, name, credit);
            holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,16);
            loadImage(holder, imageUrl);
            setTextColorRes(holder, R.color.bridge_bar_free);
            setBackgroundColorRes(holder, R.color.white);
            setBold(holder, false);
            setHeaderVisible(holder, false);
            setCrownVisible(holder, false);
        }

        //その他のRowにフォーマッティングする
        public void bindOtherRow(RowHolder holder, int rank, String imageUrl, String name, float credit) {
            bindTexts(holder, rank, name, credit);
            // ランカー４位以下
            holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,16);
            // Longer rank numbers get smaller text: 1234 gives 11dp, 250 gives 14dp, and 42 keeps
            // the 16dp set above.
            if ((rank / 1000) >= 1) {
                holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,11);
            } else if ((rank / 100) >= 1) {
                holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,14);
            }
            loadImage(holder, imageUrl);
            setTextColorRes(holder, R.color.black);
            setBackgroundColorRes(holder, R.color.white);
            setBold(holder, false);
            setHeaderVisible(holder, false);
            setCrownVisible(holder, false);
        }

        //各データをセットする
        public void bindTexts(RowHolder holder, int rank, String name, float credit) {
            holder.rankText.setText(rank + "");
            holder.nameText.setText(name + "");
            // Each row's amount uses the same formatCredit conversion as the user's own row at the
            // top.
            holder.amountText.setText(formatCredit(credit));
        }

        //文字を太字にする
        public void setBold(RowHolder holder, boolean bold) {
            if (bold) {
                // Passing null as the typeface keeps the default font family and changes only its
                // style.
                holder.rankText.setTypeface(null, Typeface.BOLD);
                holder.nameText.setTypeface(null, Typeface.BOLD);
                holder.amountText.setTypeface(null, Typeface.BOLD);
            } else {
                holder.rankText.setTypeface(null, Typeface.NORMAL);
                holder.nameText.setTypeface(null, Typeface.NORMAL);
                holder.amountText.setTypeface(null, Typeface.NORMAL);
            }
        }

        //各テキストの色をセットする
        public void setTextColorRes(RowHolder holder, int colorRes) {
            holder.rankText.setTextColor(getResources().getColor(colorRes));
            holder.nameText.setTextColor(getResources().getColor(colorRes));
            holder.amountText.setTextColor(getResources().getColor(colorRes));
        }

        //各Rowの背景色をセットする
        public void setBackgroundColorRes(RowHolder holder, int colorRes) {
            holder.rowLayout.setBackgroundColor(getResources().getColor(colorRes));
        }

        //ユーザーの写真を読み込む
        public void loadImage(RowHolder holder, String imageUrl) {
            // Uses the same loader call and fallback drawable as the user's own row in the
            // activity.
            ApiClient.loadUrlImage(imageUrl, holder.profileImage, 4, R.drawable.credit_r_profile, R.drawable.credit_r_profile);
        }

        //ヘッダーの表示/非表示を切り替える
        public void setHeaderVisible(RowHolder holder, boolean toVisible) {
            if (toVisible) {
                holder.headerLayout.setVisibility(View.VISIBLE);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
        }

        //各Rowの冠の表示/非表示を切り替える
        public void setCrownVisible(RowHolder holder, boolean toVisible) {
            if (toVisible) {
                holder.crownView.setVisibility(View.VISIBLE);
            } else {
                holder.crownView.setVisibility(View.GONE);
            }
        }

        //リストRowの各データ型
        public class RankingItem {
            /**
             * Plain holder for one entry copied from ChatCreditRanking.Ranking; the image URL is
             * passed to ApiClient.loadUrlImage as it is.
             */
            public int rank; // ランキング
            public String name; // 名前
            public float credit; // クレジット量
            public String imageUrl; //画像URL

            public RankingItem(int rank, String name, float credit, String imageUrl) {
                this.rank = rank;
                this.name = name;
                this.credit = credit;
                this.imageUrl = imageUrl;
            }
        }

        /**
         * Collects a row's child views by id so the bind methods can reach them through one
         * object. The activity layout uses the same ids for the user's own row.
         */
        private class RowHolder {
            public RelativeLayout rowLayout;
            public TextView rankText;
            public TextView nameText;
            public TextView amountText;
            public TextView explanationText;
            public RelativeLayout headerLayout;
            public ImageView crownView;
            public BridgeNetworkImageView profileImage;

            public RowHolder(View view) {
                rowLayout = (RelativeLayout) view.findViewById(R.id.credit_ranking_row_layout);
                rankText = (TextView) view.findViewById(R.id.credit_rank);
                nameText = (TextView) view.findViewById(R.id.ranking_name);
                amountText = (TextView) view.findViewById(R.id.credit_amount);
                explanationText = (TextView) view.findViewById(R.id.credit_ranking_explanation);
                headerLayout = (RelativeLayout) view.findViewById(R.id.credit_ranking_header_layout);
                crownView = (ImageView) view.findViewById(R.id.ranking_crown);
                profileImage = (BridgeNetworkImageView)view.findViewById(R.id.ranking_image);
            }

        }
    }
}
