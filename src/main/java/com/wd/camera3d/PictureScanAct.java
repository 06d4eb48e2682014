/*
 * A gallery screen that shows the pictures in one directory: a background task lists and sorts the
 * files, then the UI thread adds each one to both fileNameList and the thumbnail adapter, and the
 * first picture is shown as a downsampled preview. The static ImagePositions index into
 * fileNameList marks the picture on screen. Flings, the nav methods and deletion move that index,
 * while edit, share, info and delete act on the file it points to. A one-finger drag slides the
 * preview and a two-finger pinch shrinks its layout.
 */
package com.wd.camera3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PictureScanAct extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * Size of the placeholder bitmap handed to each LoadImage by the loader; the visible preview
	 * is decoded separately from the file.
	 */
	private static final int ThumbnailWIDTH = 1;
	private static final int ThumbnailHEIGHT = 1;
	/**
	 * Thresholds for onFling: horizontal travel in pixels and GestureDetector velocity in pixels
	 * per second.
	 */
	private static final int FLING_MIN_DISTANCE = 120;
	private static final int FLING_MIN_VELOCITY = 100;
	/**
	 * Filled only in onProgressUpdate on the UI thread, in the same order as the adapter, so one
	 * index addresses both.
	 */
	private List<LoadImage> fileNameList = new ArrayList<LoadImage>();
	private ImageView imageViewBig;
	private String picturesDirPath;
	private TextView textViewPicNo;
	private ImageAdapter imgAdapter;
	private GestureDetector mygesture;
	/**
	 * Static, so it is shared by every instance of this activity; it must stay within 0..size-1
	 * whenever the list is non-empty.
	 */
	private static int ImagePositions;
	private float lastFingerPos = 0;
	private float lastImagePos = 0;
	int imgMaxHeight, imgMaxWidth;
	float downPosX = 0;
	float downPosY = 0;
	/**
	 * A negative baseValue means no two-finger baseline distance has been recorded yet.
	 */
	double moveValue,baseValue = -1;
	private Animation anim ;
	/**
	 * Static flag read in onResume to force a reload of the directory.
	 */
	public static boolean isNewPhotoSaved;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturescan);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
		// The caller may name the directory; without extras the path is built from MainActivity's
		// storage fields.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			picturesDirPath = extras.getString("3DPicturesDirPath");// 读取图片目录

		} else {
			picturesDirPath = MainActivity.mediaStorageDirPath + File.separator + MainActivity.NAME_3D_TV + File.separator;
		}
		GridView gridview = findViewById(R.id.picture_grid);
		imageViewBig = findViewById(R.id.imageViewBig);
		// 获取屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// 设定imageView大小
		imgMaxWidth = 600;
		imgMaxHeight = 300;
		// 设定imageView动态宽高，屏幕居中
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		imageViewBig.setLayoutParams(params1);

		// 异步显示图片
		new AsyncLoadedImage().execute();
		// 获取图片缩略图adapter
		imgAdapter = new ImageAdapter(this);
		mygesture = new GestureDetector(this, this);// 用户手势
		gridview.setAdapter(imgAdapter);

		textViewPicNo = findViewById(R.id.textViewPicNo);
		ImageView imgViewEdit = findViewById(R.id.imageViewEdit);
		ImageView imgViewDelete = findViewById(R.id.imageViewDelete);
		ImageView imgViewShare = findViewById(R.id.imageViewShare);
		ImageView imgViewInfo = findViewById(R.id.imageViewInfo);
		ImageView imgViewBack = findViewById(R.id.imageViewBack);
		RelativeLayout actionBar = findViewById(R.id.layoutActionBar);
		actionBar.bringToFront();// 显示在顶部
		anim = AnimationUtils.loadAnimation(this,	R.anim.scale_up);
		// 编辑按钮
		imgViewEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ib) {
				ib.startAnimation(anim);
				// Reads the current index, so an empty list has nothing to edit.
				if (fileNameList.isEmpty()) {
					return;
				}
				String fileName = fileNameList.get(ImagePositions).getFileName();
				showEditDialog(fileName);
			}
		});
		// 删除按钮
		imgViewDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ib) {
				ib.startAnimation(anim);
				deletePicture();
			}
		});
		// 分享按钮
		imgViewShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ib) {
				ib.startAnimation(anim);
				SharePhotoIntent();
			}
		});
		// 信息按钮
		imgViewInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ib) {
				ib.startAnimation(anim);
				pictureInfo();
			}
		});
		// back按钮
		imgViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ib) {
				ib.startAnimation(anim);
				goToMainActivity();
			}
		});
		// 重写touch事件: 单指滑动平移图片, 双指捏合缩小图片
		imageViewBig.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 获取触摸点的X坐标
				float x = event.getX();
				// 获取触摸动作
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				switch (action) {
				case MotionEvent.ACTION_DOWN: // 按下事件
					// 触摸点X坐标
					lastFingerPos = x;
					lastImagePos = 0.0001f;
					// 记录用户按下时的坐标可能是滚动事件
					downPosX = event.getX();
					downPosY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE: // 滑动事件
					if (event.getPointerCount() > 1) {// 手指数大于1,证明放大或者缩小图片
						// Only pinches that start after a baseline was stored in
						// ACTION_POINTER_DOWN are measured.
						if (baseValue > 0) {
							float x1 = event.getX(0) - event.getX(1);// 两指间X坐标距离
							float y1 = event.getY(0) - event.getY(1);// 两指间Y坐标距离
							// 滑动距离
							moveValue = Math.sqrt(x1 * x1 + y1 * y1);
							if (Math.abs(baseValue - moveValue) > 10) {
								// 缩放值move/base
								double scale = moveValue / baseValue;
								if (scale < 1) {
									zoom(screenWidth, screenHeight, scale);
								}
							}
						}
					} else {// 1根手指滑动
						// The offset accumulates the drag: down at x=200 then a move to x=260
						// shifts the animation target by 60 px from the previous target.
						float offset = lastImagePos + x - lastFingerPos;
						// 平滑滑动效果优化
						TranslateAnimation animation = new TranslateAnimation(lastImagePos, offset, 0, 0);
						animation.setDuration(1000);
						imageViewBig.startAnimation(animation);
						// offset为负表示矩阵左移,显示右边;offset为正表示矩阵右移,显示左边;
						lastFingerPos = x;
						lastImagePos = offset;
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// 获取两根手指按下时的距离
					if (event.getPointerCount() > 1) {
						// The baseline is taken once, on the first extra finger; later pinches
						// reuse it.
						if (baseValue < 0) {
							float x2 = event.getX(0) - event.getX(1);// 两指间X坐标距离
							float y2 = event.getY(0) - event.getY(1);// 两指间Y坐标距离
							// 两点间距离
							baseValue = Math.sqrt(x2 * x2 + y2 * y2);
						}
					}
					break;
				}
				// Forwarding every event to the gesture detector is what lets onFling switch
				// pictures.
				return mygesture.onTouchEvent(event);
			}
		});
		// 必须要打开imageview的长按点击事件
		imageViewBig.setLongClickable(true);
	}
	@Override
	protected void onResume() {
		// Reload only when another screen set the flag and a list exists: both adapter and list
		// are emptied first so the reload does not duplicate entries.
		if(isNewPhotoSaved&&!fileNameList.isEmpty()){
			imgAdapter.deletePhoto(fileNameList);//删除图片对象,更新缩略图表格
			fileNameList.clear();
			new AsyncLoadedImage().execute();
			isNewPhotoSaved = false;
		}
		super.onResume();
	}
	// 异步加载图片并显示出来
	class AsyncLoadedImage extends AsyncTask<Object, LoadImage, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean increased = false;
			String path = picturesDirPath;
			File f = new File(path);
			File[] files = f.listFiles();
			if (files != null && files.length > 0) {
				// FileSorter decides the order, and that order becomes the display and index
				// order.
				Arrays.sort(files, new FileSorter(1));
				// Preload empty image
				Bitmap emptyImg = Bitmap.createBitmap(ThumbnailWIDTH, ThumbnailHEIGHT, Bitmap.Config.ALPHA_8);
				for (File picFile : files) {
					LoadImage loadImage = new LoadImage(picFile.getPath(), emptyImg);
					// Each file is published on its own, so thumbnails appear as they are listed
					// rather than after the whole scan.
					this.publishProgress(loadImage);// 调用图片预览读取
					increased = true;
				}
				emptyImg.recycle();// 调用图片回收机制
			}
			// True only when the directory held at least one file; onPostExecute relies on this
			// before reading index 0.
			return increased;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		// 返回图片预览的结果，每完成一次图片预览增加pictureListview
		@Override
		public void onProgressUpdate(LoadImage... progress) {
			// The list is filled here, on the UI thread that reads it.
			for (LoadImage aProgress : progress) {
				fileNameList.add(aProgress);
				imgAdapter.addPhoto(aProgress);
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// With an empty or unreadable directory nothing is shown and the index is left as it
			// was.
			if (result) {
				ImagePositions = 0;// 设定当时图片位置
				String fileName = fileNameList.get(0).getFileName();
				// Decoded at a reduced size through calculateInSampleSize to limit memory for
				// large photos.
				Bitmap b = decodeSampledBitmapFromFile(fileName, 500, 250);// 转换成预览大小
				imageViewBig.setImageBitmap(b);
				// 载入显示的动画
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_showup);
				imageViewBig.startAnimation(animation);
				textViewPicNo.setText("1" + "/" + fileNameList.size());// 显示当前图片张数
			}
		}
	}
	// 下一张图片
	public void showNextImage() {
		if (fileNameList.size() == 0) {
			goToMainActivity();
			return;
		}
		int position = ImagePositions;
		// Wraps forward: with 3 pictures at index 2, 2+1 > 2 so the index returns to 0.
		if (position + 1 > (fileNameList.size() - 1)) {
			ImagePositions = 0;
			position = ImagePositions;// 已经是最后一张图片,到下张时就是第一张图片
		} else {
			position++;
			ImagePositions = position;// 保存当时图片位置
		}
		imageInAnimate();
		// 获取当前图片预览图
		Bitmap b = decodeSampledBitmapFromFile(fileNameList.get(position).getFileName(), 500, 250);
		imageViewBig.setImageBitmap(b);
		textViewPicNo.setText(position + 1 + "/" + fileNameList.size());// 显示当前图片张数
	}
	// 上一张图片
	public void showLastImage() {
		if (fileNameList.size() == 0) {
			goToMainActivity();
			return;
		}
		int position = ImagePositions;
		// Wraps backward: at index 0 with 3 pictures the index becomes 2.
		if (position - 1 < 0) {
			ImagePositions = fileNameList.size() - 1;
			position = ImagePositions;// 已经是第一张图片,到上张时就是最后一张图片
		} else {
			position--;
			ImagePositions = position;// 保存当时图片位置
		}
		imageInAnimate();
		// 获取当前图片预览图
		Bitmap b = decodeSampledBitmapFromFile(fileNameList.get(position).getFileName(), 500, 250);
		imageViewBig.setImageBitmap(b);
		textViewPicNo.setText(position + 1 + "/" + fileNameList.size());// 显示当前图片张数
	}
	// 载入显示的动画
	public void imageInAnimate() {
		// Fades the new picture from 30% to full opacity over one second.
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setDuration(1000);
		imageViewBig.startAnimation(animation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.content_actions, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_edit:// 编辑图片
			if (fileNameList.isEmpty()) {
				break;
			}
			String fileName = fileNameList.get(ImagePositions).getFileName();
			showEditDialog(fileName);
			break;
		case R.id.menu_delete:// 删除图片
			deletePicture();
			break;
		case R.id.menu_share:// 分享图片
			SharePhotoIntent();
			break;
		case R.id.menu_info:// 图片信息
			pictureInfo();
			break;
		}
		// The menu cases do not consume the event; every selection is still passed to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}
	// 分享图片到其他app
	private void SharePhotoIntent() {
		if (fileNameList.isEmpty()) {
			return;
		}
		String fileName = fileNameList.get(ImagePositions).getFileName();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/*");
		File file = new File(fileName);
		// FileProvider throws IllegalArgumentException unless this authority matches a provider
		// configured for the app, which exposes the file to the receiving app as a content URI.
		Uri photoURI = FileProvider.getUriForFile(PictureScanAct.this,
				getApplicationContext().getPackageName() + ".com.wd.camera3d.provider", file);
		sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
		startActivity(Intent.createChooser(sendIntent,
				getResources().getString(R.string.text_share_image)));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	// 后退键
	@Override
	public void onBackPressed() {
		goToMainActivity();
	}
	// 实现左右滑动切换图片
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A leftward swipe of more than 120 px goes to the next picture and a rightward one to the
		// previous; slow or short swipes do nothing.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			showNextImage();
		}
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			showLastImage();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	// 图片文件路径及预览图
	public class LoadImage {
		private String fileName;
		private Bitmap bitmap;
		public LoadImage() {
		}
		public LoadImage(String pPath, Bitmap pBitmap) {
			super();
			fileName = pPath;
			bitmap = pBitmap;
		}
		public String getFileName() {
			return fileName;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		public Bitmap getBitmap() {
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * Example: a 3000x1000 image with a 500x250 target gives heightRatio 4 and widthRatio 6, so 4
	 * is used and the decode is about 750x250; images already within the target keep 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 图像的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// 计算出实际高度和宽度与目标的比率
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图像的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	public Bitmap decodeSampledBitmapFromFile(String picPath, int reqWidth, int reqHeight) {

		// 首先通过options.inJustDecodeBounds=true来获得图片的大小
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(picPath, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(picPath, options);
	}
	// 显示图片信息
	public void pictureInfo() {
		String fileName;
		try {
			// Any failure, such as an empty list or an unreadable EXIF block, is caught and
			// printed, and no dialog is shown.
			fileName = fileNameList.get(ImagePositions).getFileName();
			ExifInterface exifInterface = new ExifInterface(fileName);
			String picWidth = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);// 拍摄图片宽度
			String picHeight = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);// 拍摄图片高度
			File file = new File(fileName);
			String shortName = file.getName();
			long lastModified = file.lastModified();// 最后修改日期
			String lastModifiedDate =new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(lastModified));
			String infoString = getResources().getString(R.string.text_file_name) + ": " + shortName + "\n\n"
					+ getResources().getString(R.string.text_last_modified) + ": " + lastModifiedDate + "\n\n"
					+ getResources().getString(R.string.text_pic_size) + ": " + picWidth + " * " + picHeight + "\n\n"
					+ getResources().getString(R.string.text_pic_path) + ": " + fileName;
			showInfoDialog(infoString);// 打开自定义弹窗显示图片信息
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 删除图片文件
	public void deletePicture() {
		if (fileNameList.isEmpty()) {
			return;
		}
		final String fileName = fileNameList.get(ImagePositions).getFileName();
		final File file = new File(fileName);
		// 弹窗提示
		new AlertDialog.Builder(PictureScanAct.this)
				.setMessage(R.string.text_dialog_del)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list and adapter are updated only when the file is really gone from
						// disk.
						boolean isDeleted = file.delete();// 成功删除返回"true"否则返回"false"
						if (isDeleted) {
							imgAdapter.deleteSinglePhoto(ImagePositions);//缩略图表中删除指定图片对象
							fileNameList.remove(ImagePositions);//删除对象文件目录
							Toast.makeText(PictureScanAct.this, R.string.text_dialog_deleted, Toast.LENGTH_SHORT)
									.show();
							int position = ImagePositions;//获取图片位置
							// When a later picture slid into the freed slot, stepping back one
							// lets showNextImage land on that same slot: deleting index 2 of 5
							// leaves 4, the index becomes 1, then 2.
							if (position < fileNameList.size()) {
								position--;
								ImagePositions = position;// 显示下一张图片
								showNextImage();
							} else {
								// The deleted picture was last, so the index equals the new size
								// and showLastImage steps to the new last entry; if the list is
								// now empty it closes the screen.
								showLastImage();// 没有下一张图片时，显示最后一张图片
							}

						} else {
							Toast.makeText(PictureScanAct.this, R.string.text_dialog_del_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show();
	}
	// 打开自定义弹窗显示图片信息
	public void showInfoDialog(String infoString) {
		FragmentManager fm = getFragmentManager();
		String infoTitleString = getResources().getString(R.string.text_pic_info_title);
		MyDialogFragment info_dialog = MyDialogFragment.newInstance(MyDialogFragment.TYPE_INFO, infoString);
		info_dialog.show(fm, infoTitleString);
	}
	// 打开自定义弹窗进行编辑
	public void showEditDialog(String fineName) {
		FragmentManager fm = getFragmentManager();
		String EdittitleString = getResources().getString(R.string.text_pic_Edit_title);
		// The dialog receives the file path of the current picture to edit.
		MyDialogFragment edit_dialog = MyDialogFragment.newInstance(MyDialogFragment.TYPE_EDIT, fineName);
		edit_dialog.show(fm, EdittitleString);
	}
	// 图片缩小效果
	public void zoom(int width, int height, double d) {
		// 将图片更改到相应大小(重设布局的宽高)
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * d), (int) (height * d));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		imageViewBig.setLayoutParams(params);
	}
	// 退出图片查看,返回至首页
	private void goToMainActivity() {
		// Finishing returns to whichever activity launched this one, since no new intent is
		// started.
		finish();
	}
}
