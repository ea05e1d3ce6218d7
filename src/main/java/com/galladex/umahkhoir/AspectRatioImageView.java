package com.galladex.umahkhoir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can resize itself according to the aspect ratio of its drawable, optionally limited by a proportion of the width or
 * height of an ancestor. <br>
 * <br>
 * Styled attributes:
 * <ul>
 * <li>adjust: axis flags (1 = width, 2 = height). With the width flag the height is computed from the available (remaining) width
 * after padding, with the height flag the width is computed from the available height, with both the image is fitted inside the
 * available area.</li>
 * <li>parentId: the ID of an ancestor (parent or above) whose width or height should be taken into account when resizing the view.
 * The laid out or measured width or height of that ancestor is used.</li>
 * <li>widthRatio: the proportion of the ancestor's width that this view should take. Has no effect unless the ancestor ID is set.</li>
 * <li>heightRatio: the proportion of the ancestor's height that this view should take. Has no effect unless the ancestor ID is set.</li>
 * </ul>
 */
public class AspectRatioImageView extends ImageView {

   private final boolean adjustWidth, adjustHeight;
   private final double heightRatio, widthRatio;
   private final int parentId;

   public AspectRatioImageView(final Context context, final AttributeSet attrs) {

      this(context, attrs, 0);
   }

   public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {

      super(context, attrs, defStyle);

      final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

      // Bits 1 and 2 are tested separately, so a value of 3 sets both flags and the image is
      // fitted inside the available area.
      adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
      adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

      // View.NO_ID means no ancestor. The ancestor search runs only when an ID is set and at least
      // one ratio differs from 1.
      parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
      widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
      heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

      a.recycle();
   }

   /* (non-Javadoc) @see android.widget.ImageView#onMeasure(int, int) */
   @Override
   protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

      final int hPadding = getPaddingLeft() + getPaddingRight();
      final int vPadding = getPaddingTop() + getPaddingBottom();

      // Padding is left out of the available space and added back when the exact specs are built.
      // A spec smaller than the padding makes this negative.
      double newWidthAvailable = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
      double newHeightAvailable = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

      // Check to see if one of the ancestors of this view is specified as a
      // parent. If so then the width or height of that view will be used
      // to limit the resizing.
      if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
         View v = (View) getParent();
         while (v != null) {
            if (v.getId() == parentId) {
               final ViewGroup.LayoutParams lp = v.getLayoutParams();
               if (lp != null) {
                  // Values based on the ratio between the parent's width/height
                  // and this view's desired width/height.
                  final double maxWidthBasedOnParentWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth())
                        * widthRatio - hPadding;
                  final double maxHeightBasedOnParentHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight())
                        * heightRatio - vPadding;

                  // A cap of zero or below is ignored, and a cap can only shrink the available
                  // space, never enlarge it.
                  if (maxWidthBasedOnParentWidth > 0 && newWidthAvailable > maxWidthBasedOnParentWidth) {
                     newWidthAvailable = maxWidthBasedOnParentWidth;
                  }

                  if (maxHeightBasedOnParentHeight > 0 && newHeightAvailable > maxHeightBasedOnParentHeight) {
                     newHeightAvailable = maxHeightBasedOnParentHeight;
                  }
               }
               // Only the first ancestor with the matching ID is used.
               break;
            }
            v = (View) v.getParent();
         }
      }

      // We need the width/height ratio of the image bitmap
      final Drawable d = getDrawable();

      if (d != null) {
         // Do we need to change the height or the width of this image view?
         if (adjustWidth && adjustHeight) {
            final double bitmapwidth = d.getIntrinsicWidth();
            final double bitmapheight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size, which report -1, fall back to normal ImageView
            // measuring.
            if (bitmapwidth > 0 && bitmapheight > 0) {
               // The tighter axis decides the scale. Example: 400x300 available and an 800x400
               // image give min(0.5, 0.75) = 0.5, so the view is 400x200 plus padding.
               final double f = Math.min(Math.abs(newWidthAvailable / bitmapwidth), Math.abs(newHeightAvailable / bitmapheight));
               super.onMeasure(
                  MeasureSpec.makeMeasureSpec((int) ((bitmapwidth * f) + 0.5) + hPadding, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec((int) ((bitmapheight * f) + 0.5) + vPadding, MeasureSpec.EXACTLY)
               );
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (adjustWidth) {
            final double bitmapwidth = d.getIntrinsicWidth();

            if (bitmapwidth > 0) {
               final double bitmapheight = d.getIntrinsicHeight();
               // The width spec is passed on unchanged. Example: 300 px available and a 200x100
               // image give a height of 150 px.
               final double heightOrig = newWidthAvailable * bitmapheight / bitmapwidth;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (heightOrig + 0.5) + vPadding, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (adjustHeight) {
            final double bitmapheight = d.getIntrinsicHeight();

            if (bitmapheight > 0) {
               final double bitmapwidth = d.getIntrinsicWidth();
               // This mirrors the width case: 300 px of height and a 200x100 image give a width of
               // 600 px.
               final double widthOrig = newHeightAvailable * bitmapwidth / bitmapheight;
               super.onMeasure(MeasureSpec.makeMeasureSpec((int) (widthOrig + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
