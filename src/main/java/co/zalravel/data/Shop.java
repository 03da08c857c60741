/*
 * A shop entry copied from a search result row and passed between Android components as a
 * Parcelable. Parcel has no field names, so writeToParcel and the Parcel constructor must handle
 * the sixteen fields in the same order and with the same types. A new field has to be added at the
 * same position in both. getRating turns the text average rate into a float.
 */
package co.zalravel.data;

import android.os.Parcel;
import android.os.Parcelable;

import co.zalravel.data.model.SearchResult;

import java.util.ArrayList;

public class Shop implements Parcelable {
    public ArrayList<String> categories;
   public double distance;
  public String telephone;
  public String name;
  public int searchCallCount;
  public String thumbUrl;
  public ArrayList<Double> locations;
  public String phone;
  public String roadAddress;
  public String address;
  public String mapX;
  public String mapY;
  public String type;
  public String callCount;
  public String reviewCount;
  public String averageRate;

    public Shop(SearchResult.Row row) {
        // The list references are shared with the row, not copied.
        this.categories = row.category;
        this.distance = row.distance;
        this.telephone = row.tel;
        this.name = row.name;
        this.searchCallCount = row.call_count_search;
        this.thumbUrl = row.thumUrl;
        this.locations = row.locs;
        this.phone = row.phone;
        this.roadAddress = row.roadAddress;
        this.address = row.address;
        this.mapX = row.x;
        this.mapY = row.y;
        this.type = row.type;
        this.callCount = row.call_count;
        this.reviewCount = row.rvw_cnt;
        this.averageRate = row.avg_rate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getRating() {
        float result = 0;

        try {
            // Null or unparsable text throws and is caught, leaving 0; e.g. "4.5" gives 4.5f and
            // "" gives 0.
            result = Float.parseFloat(this.averageRate);
            return result;
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element together with its type, which lets readArrayList restore
        // the lists.
        dest.writeList(this.categories);
        dest.writeDouble(this.distance);
        dest.writeString(this.telephone);
        dest.writeString(this.name);
        dest.writeInt(this.searchCallCount);
        dest.writeString(this.thumbUrl);
        dest.writeList(this.locations);
        dest.writeString(this.phone);
        dest.writeString(this.roadAddress);
        dest.writeString(this.address);
        dest.writeString(this.mapX);
        dest.writeString(this.mapY);
        dest.writeString(this.type);
        dest.writeString(this.callCount);
        dest.writeString(this.reviewCount);
        dest.writeString(this.averageRate);
    }

    /**
     * Creator the framework uses to rebuild Shop objects; both methods only delegate to the Parcel
     * constructor or to array allocation.
     */
    public static final Creator<Shop> CREATOR = new Creator<Shop>() {
        public Shop createFromParcel(Parcel source) {
            return newShop(source);
        }

        public Shop[] newArray(int size) {
            return newShopArray(size);
        }

        public Shop newShop(Parcel in) {
            return new Shop(in);
        }

        public Shop[] newShopArray(int size) {
            return new Shop[size];
        }
    };

    public Shop(Parcel in) {
        // Reads must mirror writeToParcel exactly; the class loader argument is used to restore
        // the boxed String and Double elements.
        this.categories = in.readArrayList(String.class.getClassLoader());
        this.distance = in.readDouble();
        this.telephone = in.readString();
        this.name = in.readString();
        this.searchCallCount = in.readInt();
        this.thumbUrl = in.readString();
        this.locations = in.readArrayList(Double.class.getClassLoader());
        this.phone = in.readString();
        this.roadAddress = in.readString();
        this.address = in.readString();
        this.mapX = in.readString();
        this.mapY = in.readString();
        this.type = in.readString();
        this.callCount = in.readString();
        this.reviewCount = in.readString();
        this.averageRate = in.readString();
    }
}
