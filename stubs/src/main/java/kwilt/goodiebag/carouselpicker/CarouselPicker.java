/*
 * Stand-in for the carousel picker (a fork of a "goodiebag" CarouselPicker published under this
 * package by nobody), which no registry here serves: a ViewPager showing three image items at a time.
 */
package kwilt.goodiebag.carouselpicker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;
import java.util.List;

public class CarouselPicker extends ViewPager {
    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(3);
    }

    /** An item shown by its drawable, with the type the app gives it. */
    public static class DrawableItem implements Parcelable, Serializable {
        private final int drawable;
        private final int type;

        public DrawableItem(int drawable, int type) {
            this.drawable = drawable;
            this.type = type;
        }

        public int getDrawable() {
            return drawable;
        }

        public int getType() {
            return type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(drawable);
            dest.writeInt(type);
        }

        public static final Creator<DrawableItem> CREATOR = new Creator<DrawableItem>() {
            @Override
            public DrawableItem createFromParcel(Parcel in) {
                return new DrawableItem(in.readInt(), in.readInt());
            }

            @Override
            public DrawableItem[] newArray(int size) {
                return new DrawableItem[size];
            }
        };
    }

    /** Pages of image items, three to a screen. */
    public static class CarouselViewAdapter extends PagerAdapter {
        private final Context context;
        private final List<DrawableItem> items;

        /**
         * The layout argument is ignored here, while the library's adapter inflates each item from
         * that layout; this stub builds a bare ImageView for every item instead.
         */
        public CarouselViewAdapter(Context context, List<DrawableItem> items, int layout) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public float getPageWidth(int position) {
            return 1f / 3f;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView view = new ImageView(context);
            view.setImageResource(items.get(position).getDrawable());
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
