package rs.paragraf.android.paragraflex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

/**
 * A user's list of documents, as sent by the REST service:
 * {"id": 3, "title": "...", "quantity": "12", "user": "..."}. A null user marks the built-in
 * favourites list, which cannot be renamed or deleted.
 */
public class MyList implements Parcelable {

    /**
     * Orders lists by title, ignoring case.
     */
    public static final Comparator<MyList> COMPARATOR_TITLE = new Comparator<MyList>() {
        @Override
        public int compare(MyList lhs, MyList rhs) {
            return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }
    };

    public static final Parcelable.Creator<MyList> CREATOR = new Parcelable.Creator<MyList>() {
        @Override
        public MyList createFromParcel(Parcel source) {
            return new MyList(source);
        }

        @Override
        public MyList[] newArray(int size) {
            return new MyList[size];
        }
    };

    private Integer id;

    private String title;

    /**
     * Number of documents in the list, as text.
     */
    private String quantity;

    /**
     * Owner's username; null for the favourites list.
     */
    private String user;

    /**
     * Empty constructor, used by Jackson.
     */
    public MyList() {
    }

    private MyList(Parcel source) {
        id = source.readInt();
        title = source.readString();
        quantity = source.readString();
        user = source.readString();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Only the user's own lists may be renamed or deleted; the favourites list has no user.
     * Not a JSON property.
     */
    @JsonIgnore
    public boolean isMutable() {
        return user != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(quantity);
        dest.writeString(user);
    }

    /**
     * The title, used as the item label in list dialogs.
     */
    @Override
    public String toString() {
        return title;
    }

}
