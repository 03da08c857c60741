/*
 * Sets five star ImageViews to empty, half or full images for a rating. The float version rounds
 * the rating to the nearest half star. The string version accepts only the whole numbers 0 to 5
 * and never uses a half image. Every branch either method takes writes all five views, so images
 * from an earlier rating are overwritten. Both methods index views 0 through 4, so the array needs
 * at least five entries.
 */
package co.zalravel.tool;

import android.widget.ImageView;

/**
 * 별 평점 입력에 필요한 별 이미지 표시함수
 */
public class StarRatingImages {
	
	/**
	 * Each branch covers a half-open interval of width 0.5 centred on a multiple of 0.5, so a
	 * boundary value rounds up: 2.25 shows two full stars and a half, while 2.24 shows two full
	 * stars. Values below 0.25, including negatives, show five empty stars, and values of 4.75 or
	 * more, including those above 5, show five full stars. A NaN rating fails every comparison and
	 * leaves the views unchanged.
	 */
	public static void setRatingImages(float rating, ImageView[] ratingViews, int emptyStarImg, int halfStarImg, int fullStarImg) {
		if(rating < .25) {
			ratingViews[0].setImageResource(emptyStarImg);
			ratingViews[1].setImageResource(emptyStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= .25 && rating < .75) {
			// A rating in [0.25, 0.75) shows only a half first star.
			ratingViews[0].setImageResource(halfStarImg);
			ratingViews[1].setImageResource(emptyStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= .75 && rating < 1.25) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(emptyStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 1.25 && rating < 1.75) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(halfStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 1.75 && rating < 2.25) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 2.25 && rating < 2.75) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			// For example, 2.6 falls here: two full stars, a half third star and two empty ones.
			ratingViews[2].setImageResource(halfStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 2.75 && rating < 3.25) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 3.25 && rating < 3.75) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(halfStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 3.75 && rating < 4.25) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(fullStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		}
		else if(rating >= 4.25 && rating < 4.75) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(fullStarImg);
			ratingViews[4].setImageResource(halfStarImg);
		}
		else if(rating >= 4.75) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(fullStarImg);
			ratingViews[4].setImageResource(fullStarImg);
		}
	}
	
	/**
	 * Matches exact strings only. "3.0", " 3" or "6" match no branch and leave the views
	 * unchanged, and a null rating throws NullPointerException.
	 */
	public static void setRatingImagesFromString(String rating, ImageView[] ratingViews, int emptyStarImg, int fullStarImg) {
		if(rating.equals("0")) {
			ratingViews[0].setImageResource(emptyStarImg);
			ratingViews[1].setImageResource(emptyStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		} else if(rating.equals("1")) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(emptyStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		} else if(rating.equals("2")) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(emptyStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		} else if(rating.equals("3")) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(emptyStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		} else if(rating.equals("4")) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(fullStarImg);
			ratingViews[4].setImageResource(emptyStarImg);
		} else if(rating.equals("5")) {
			ratingViews[0].setImageResource(fullStarImg);
			ratingViews[1].setImageResource(fullStarImg);
			ratingViews[2].setImageResource(fullStarImg);
			ratingViews[3].setImageResource(fullStarImg);
			ratingViews[4].setImageResource(fullStarImg);
		}
	}
}
