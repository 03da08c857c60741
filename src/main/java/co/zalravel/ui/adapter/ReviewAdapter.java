/*
 * Shows a list of Review objects in a ListView, one row per review with the reviewer's image,
 * name, numeric and star rating, date and text. The list is kept by reference and replaced through
 * setReviews; a null list gives an adapter with no rows.
 */
package co.zalravel.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.data.Review;
import co.zalravel.tool.ApiClient;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.List;

public class ReviewAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<Review> reviews;


    public ReviewAdapter(Activity activity, LayoutInflater inflater, List<Review> reviews) {
        this.activity = activity;
        this.inflater = inflater;

        this.setReviews(reviews);
    }

    @Override
    public int getCount() {
        return reviews != null ? reviews.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getReview(position);
    }

    public Review getReview(int position) {
        return reviews != null ? reviews.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the ids do not tell reviews apart.
        return 0;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    /**
     * Does not notify observers; the list redraws on the next notifyDataSetChanged.
     */
    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if ( convertView == null ) {
            // Inflated with no parent. The holder stored as the tag saves the view lookups when
            // the row is recycled.
            convertView = inflater.inflate(R.layout.row_review_item, null);
            convertView.setTag(new ReviewViewHolder(convertView));
        }

        ReviewViewHolder holder = (ReviewViewHolder)convertView.getTag();

        Review review = getReview(position);
        bindReview(holder, review);

        return convertView;
    }

    private void bindReview(ReviewViewHolder holder, Review review) {
        // A null activity, holder or review leaves the row unbound, so a recycled row keeps its
        // previous contents.
        if ( activity == null || holder == null || review == null ) {
            return;
        }

        // The profile image is requested by the reviewer's number on every bind.
        ApiClient.loadUserImage(review.userNumber, holder.profileImage, 2);
        holder.nameView.setText(review.userName);
        // The rating is shown both as text and on the star bar.
        holder.ratingText.setText(review.rating + "");
        holder.ratingBar.setRating(review.rating);
        holder.dateView.setText(review.date);
        holder.contentView.setText(review.content);
    }

    private class ReviewViewHolder {
        public BridgeNetworkImageView profileImage;
        public TextView nameView;
        public TextView ratingText;
        public RatingBar ratingBar;
        public TextView dateView;
        public TextView contentView;

        public ReviewViewHolder(View view) {
            profileImage = (BridgeNetworkImageView) view.findViewById(R.id.itme_profile_image);
            nameView = (TextView) view.findViewById(R.id.item_name);
            ratingText = (TextView) view.findViewById(R.id.item_rating_text);
            ratingBar = (RatingBar) view.findViewById(R.id.item_rating_bar);
            dateView = (TextView) view.findViewById(R.id.item_date);
            contentView = (TextView) view.findViewById(R.id.item_content);
        }
    }

}
