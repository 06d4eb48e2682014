/*
 * Keeps the gallery's LoadImage entries for a grid and builds one square cell per entry, with a
 * thumbnail decoded from the entry's file by the owning PictureScanAct. Every add or removal calls
 * notifyDataSetChanged so the grid redraws. The context must be a PictureScanAct, because getView
 * casts it to one.
 */
package com.wd.camera3d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery's thumbnail grid, for PictureScanAct. Each cell decodes a small thumbnail from the
 * picture file itself, since the bitmap held by LoadImage is only a recycled 1x1 placeholder.
 */
public class ImageAdapter extends BaseAdapter {
	/**
	 * Side length in dp. getView scales it by screen density for the cell size, e.g. 64 * 1.5 = 96
	 * px, while the decode request gets the plain 64.
	 */
	private static final int THUMBNAIL_SIZE = 64;

	private final Context mContext;
	private final List<PictureScanAct.LoadImage> photos = new ArrayList<PictureScanAct.LoadImage>();

	public ImageAdapter(Context context) {
		mContext = context;
	}

	public void addPhoto(PictureScanAct.LoadImage photo) {
		photos.add(photo);
		notifyDataSetChanged();
	}

	public void deletePhoto(List<PictureScanAct.LoadImage> list) {
		photos.removeAll(list);
		notifyDataSetChanged();
	}

	public void deleteSinglePhoto(int position) {
		photos.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			int size = (int) (THUMBNAIL_SIZE * mContext.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		// Runs on every bind, reused cells included, so each scroll decodes the file again.
		imageView.setImageBitmap(((PictureScanAct) mContext).decodeSampledBitmapFromFile(
				photos.get(position).getFileName(), THUMBNAIL_SIZE, THUMBNAIL_SIZE));
		return imageView;
	}
}
