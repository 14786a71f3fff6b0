/*
 * Keeps mImagePaths and the row of thumbnails in step. Each added path gets one thumbnail inserted
 * before the add tile, which always stays the last child, and tapping a thumbnail removes both its
 * path and itself. Gallery picks come back through onActivityResult, which the host activity must
 * forward, and every change reports the path list to the listener.
 */
package com.fm1031.app.widget.RichInput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fm1031.app.util.ScreenUtil;

import java.util.ArrayList;

/**
 * Thumbnails of the chosen images and an add tile that picks one more from the gallery; tapping a
 * thumbnail removes it.
 */
public class RIImageSelector extends LinearLayout {
  public interface ImageSelectChangeListener {
    void onImageSelectChanged(ArrayList<String> imageList);
  }

  /**
   * onActivityResult matches this request code, so results of other requests pass through
   * untouched.
   */
  private static final int REQUEST_PICK_IMAGE = 201;

  private final ArrayList<String> mImagePaths = new ArrayList<String>();

  /**
   * Field initializers run after super(...), so getContext() is already set; 64 dp is 128 px at
   * density 2.
   */
  private final int mTileSize = ScreenUtil.dip2px(getContext(), 64);

  private Activity mActivity;

  private ImageSelectChangeListener mListener;

  public RIImageSelector(Context context, AttributeSet attrs) {
    super(context, attrs);
    TextView addTile = new TextView(context);
    addTile.setText("+");
    addTile.setTextSize(32);
    addTile.setGravity(Gravity.CENTER);
    addTile.setBackgroundColor(Color.LTGRAY);
    addTile.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // mActivity must be set through setActivity before the tile is tapped.
        mActivity.startActivityForResult(new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
      }
    });
    addView(addTile, new LayoutParams(mTileSize, mTileSize));
  }

  public void setActivity(Activity activity) {
    mActivity = activity;
  }

  public void setImageSelectChangeListener(ImageSelectChangeListener listener) {
    mListener = listener;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_PICK_IMAGE || data == null || data.getData() == null) {
      return;
    }

    // Resolves the returned content URI to a file path through its DATA column; a missing cursor
    // or an empty row adds nothing.
    Cursor cursor = getContext().getContentResolver().query(data.getData(),
        new String[] {MediaStore.Images.Media.DATA}, null, null, null);
    if (cursor != null) {
      String path = cursor.moveToFirst() ? cursor.getString(0) : null;
      cursor.close();
      if (path != null) {
        addImage(path);
        notifyChanged();
      }
    }
  }

  /**
   * Appends to whatever is already shown and notifies once for the whole batch.
   */
  public void setData(ArrayList<String> imagePaths) {
    for (String path : imagePaths) {
      addImage(path);
    }
    notifyChanged();
  }

  private void addImage(final String path) {
    mImagePaths.add(path);
    final ImageView thumb = new ImageView(getContext());
    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes at a quarter of each side, which is one sixteenth of the pixels.
    options.inSampleSize = 4;
    thumb.setImageBitmap(BitmapFactory.decodeFile(path, options));
    thumb.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // List.remove(Object) drops the first entry equal to this path.
        mImagePaths.remove(path);
        removeView(thumb);
        notifyChanged();
      }
    });
    LayoutParams lp = new LayoutParams(mTileSize, mTileSize);
    lp.rightMargin = mTileSize / 8;
    // Index getChildCount() - 1 is the add tile's slot, so the thumbnail goes just before it.
    addView(thumb, getChildCount() - 1, lp);
  }

  /**
   * Passes the list object itself rather than a copy, so a listener that holds it sees later
   * changes.
   */
  private void notifyChanged() {
    if (mListener != null) {
      mListener.onImageSelectChanged(mImagePaths);
    }
  }
}
