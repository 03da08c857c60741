package co.zalravel.data;

import android.os.Parcel;
import android.os.Parcelable;

import co.zalravel.data.model.ReviewResult;

/**
 * A shop review: one of a shop's listed reviews, or the one the user is writing, which is passed
 * to ReviewActivity as an extra.
 */
public class Review implements Parcelable {
    /** Phone number of the user who wrote it (phone_user). */
    public String userNumber;
    public String userName;
    /** Stars, 0 to 5. */
    public float rating;
    /** reg_date as the server sends it. */
    public String date;
    public String content;
    public String shopName;
    /** Phone number of the shop (phone_local). */
    public String shopPhone;
    /** The row saying the shop has no reviews. */
    public boolean isEmptyRow;
    /** The row at the end of the list that loads the next page. */
    public boolean isLoaderRow;

    public Review() {
    }

    public Review(ReviewResult.Row row) {
        this.userNumber = row.phone_user;
        this.userName = row.name;
        this.rating = row.rate;
        this.date = row.reg_date;
        this.content = row.content;
        this.shopPhone = row.phone_local;
    }

    /**
     * rate is the rating as text; null gives 0.
     */
    public Review(String userNumber, String userName, String rate, String date, String content,
                  boolean isEmptyRow, boolean isLoaderRow) {
        this.userNumber = userNumber;
        this.userName = userName;
        this.rating = rate == null ? 0f : Float.parseFloat(rate);
        this.date = date;
        this.content = content;
        this.isEmptyRow = isEmptyRow;
        this.isLoaderRow = isLoaderRow;
    }

    protected Review(Parcel in) {
        userNumber = in.readString();
        userName = in.readString();
        rating = in.readFloat();
        date = in.readString();
        content = in.readString();
        shopName = in.readString();
        shopPhone = in.readString();
        isEmptyRow = in.readInt() != 0;
        isLoaderRow = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userNumber);
        dest.writeString(userName);
        dest.writeFloat(rating);
        dest.writeString(date);
        dest.writeString(content);
        dest.writeString(shopName);
        dest.writeString(shopPhone);
        dest.writeInt(isEmptyRow ? 1 : 0);
        dest.writeInt(isLoaderRow ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}
